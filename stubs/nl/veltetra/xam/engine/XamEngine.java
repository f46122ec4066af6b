// Stand-in for the XAM host engine (not the maker's code): hands out the datasets registered in the
// settings, and its main is the start that does the host's part of a run.
package nl.veltetra.xam.engine;

import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;
import nl.veltetra.xam.engine.dataset.jdbc.JdbcDataset;

public class XamEngine {

    /**
     * A dataset is registered as xam.dataset.NAME.class (created by class) or as
     * xam.dataset.NAME.pool (a JDBC dataset whose operations are xam.dataset.NAME.sql.OPERATION).
     */
    public Dataset getDataset(String pName) throws DatasetException {
        Properties lSettings = ConfigurationProperties.get();
        String lClass = lSettings.get("xam.dataset." + pName + ".class");
        String lPool = lSettings.get("xam.dataset." + pName + ".pool");
        Dataset lDataset;
        if (lClass != null) {
            try {
                lDataset = (Dataset) Class.forName(lClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new DatasetException("Cannot create dataset " + pName, e);
            }
        } else if (lPool != null) {
            lDataset = new JdbcDataset(pName, lPool);
        } else {
            throw new DatasetException("Unknown dataset " + pName);
        }
        lDataset.setProperties(lSettings);
        return lDataset;
    }

    /** Arguments: dataset operation [name=value ...]; prints one line per row of the result. */
    public static void main(String[] pArgs) {
        if (pArgs.length < 2) {
            System.err.println("usage: <dataset> <operation> [name=value ...]");
            System.exit(2);
        }
        try {
            Operation lOperation = new XamEngine().getDataset(pArgs[0]).getOperation(pArgs[1]);
            if (lOperation == null) {
                throw new OperationException("Unknown operation " + pArgs[1] + " of dataset " + pArgs[0]);
            }
            for (int i = 2; i < pArgs.length; i++) {
                String[] lParameter = pArgs[i].split("=", 2);
                lOperation.setParameter(lParameter[0], lParameter.length > 1 ? lParameter[1] : "");
            }
            for (Map<String, Object> lRow : lOperation.executeAsValueList()) {
                System.out.println(lRow);
            }
        } catch (DatasetException | OperationException e) {
            System.err.println(e.getMessage() + (e.getCause() == null ? "" : ", caused by: " + e.getCause().getMessage()));
            System.exit(1);
        }
    }
}
