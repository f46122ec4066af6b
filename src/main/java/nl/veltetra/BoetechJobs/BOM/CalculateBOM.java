/*
 * Runs a BOM calculation as an engine operation and returns the calculated product tree as a list
 * of row maps. executeAsValueList is the only working execute path. It uses the shared status row
 * to refuse a second run, can run only when a run was scheduled, and records the outcome there.
 * Parameters are only collected into a map, and only the presence of checkStatus is checked.
 */
package nl.veltetra.BoetechJobs.BOM;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.Operator;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class CalculateBOM implements Operation {

    public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger log4j = Log4jUtil.createLogger();

    // Parameter list
    private Map<String, Object> iParams = new HashMap<>();

    private Dataset iDataset;
    private Properties iProperties;
    /**
     * Parameter name whose presence, whatever its value, restricts the run to a scheduled status.
     */
    private static String iCheckStatusParam = "checkStatus";

    public Operator getOperator(String pName) {
        throw new UnsupportedOperationException("Unimplemented method 'getOperator'");
    }

    @Override
    public void setParameter(String pName, Object pValue) throws OperationException {
        // Stores any value under its name, replacing an earlier one.
        iParams.put(pName, pValue);
        }

    @Override
    public void setParameter(String pName, List<Object> pValue) {
        throw new UnsupportedOperationException("Unimplemented method 'setParameter'");
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public boolean supportsResultset() {
        return false;
    }

    @Override
    public ResultSet executeAsResultset() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'executeAsResultset'");
    }

    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'executeAsValueMap'");
    }

    @Override
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        // Each call builds its own calculator, so product lists never carry over between runs.
        BOMCalculator lBOMCalculator = new BOMCalculator();
        // The status is checked and set under one lock, so of two calls arriving together in this
        // engine only one finds it idle.
        synchronized (CalculateBOM.class) {
            // Status 2 marks a run in progress; status 3, left by a failed run, also meets this
            // test and blocks a new run as well.
            if (lBOMCalculator.getBomCalcStatus() >= 2){
                log4j.info("BOM calculation is already in progress");
                throw new OperationException("BOM calculation is already in progress");
            }

            // With checkStatus present, a run happens only when the status is 1; otherwise an
            // empty list is returned and nothing changes. The status is read a second time here.
            if (iParams.containsKey(iCheckStatusParam) && lBOMCalculator.getBomCalcStatus() != 1) {
                log4j.info("BOM calculation is not scheduled");
                return new ArrayList<>();
            }

            // Set before the lock is released, so a concurrent caller reading the status sees 2.
            lBOMCalculator.setBomCalcStatus(2);
        }

        List<Map<String, Object>> lList = null;
        try {
            // The calculation runs outside the lock; meanwhile the status row, not the lock, keeps
            // other runs out.
            lBOMCalculator.calculate();

            lList = lBOMCalculator.getCalculatedProductList();
        } catch (BOMCalculationException e) {
            // A failed calculation leaves status 3 and is rethrown wrapped in an
            // OperationException.
            lBOMCalculator.setBomCalcStatus(3);
            throw new OperationException("Error during calculation of bom", e);
        }
        // Reset to 0 only after both the calculation and the report have succeeded.
        lBOMCalculator.setBomCalcStatus(0);
        return lList; 
    }

    @Override
    public void close() {
    }

    @Override
    public void setProperties(Properties pProperties) {
        this.iProperties = pProperties;
    }

    @Override
    public void setDataset(Dataset pDataset) {
        this.iDataset = pDataset;
    }

    @Override
    public String getDescription() {
        return "BOM Calculation of the bom value and product value of the entire bom";
    }

}
