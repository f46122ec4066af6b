// Stand-in for the XAM host engine (not the maker's code): a dataset whose operations are SQL
// statements from the settings (xam.dataset.NAME.sql.OPERATION), run on a JDBC pool.
package nl.veltetra.xam.engine.dataset.jdbc;

import java.util.List;
import java.util.stream.Collectors;

import nl.knowledgeplaza.util.Properties;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;

public class JdbcDataset implements Dataset {
    private final String iName;
    private final String iPoolName;
    private Properties iProperties;

    public JdbcDataset(String pName, String pPoolName) {
        iName = pName;
        iPoolName = pPoolName;
    }

    private String sqlKey(String pOperation) {
        return "xam.dataset." + iName + ".sql." + pOperation;
    }

    @Override
    public Operation getCreate() {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public Operation getRead() {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public Operation getUpdate() {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public Operation getDelete() {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public Operation getList() {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public List<String> listOperations() {
        return iProperties.stringPropertyNames().stream().filter(k -> k.startsWith(sqlKey(""))).map(k -> k.substring(sqlKey("").length())).sorted().collect(Collectors.toList());
    }

    @Override
    public Operation getOperation(String pOperation) {
        String lSql = iProperties.get(sqlKey(pOperation));
        return lSql == null ? null : new JdbcOperation(pOperation, lSql, iPoolName);
    }

    @Override
    public void setProperties(Properties pProperties) {
        iProperties = pProperties;
    }

    @Override
    public String getDescription() {
        return "JDBC dataset " + iName;
    }

    @Override
    public String getDocumentation() {
        return getDescription();
    }
}
