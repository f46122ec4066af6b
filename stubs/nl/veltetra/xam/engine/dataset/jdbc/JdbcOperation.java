// Stand-in for the XAM host engine (not the maker's code): runs one SQL statement; each :name in it is
// bound as a JDBC parameter from the value set under that name.
package nl.veltetra.xam.engine.dataset.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import nl.knowledgeplaza.util.Properties;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.sql.JdbcBase;

public class JdbcOperation implements Operation {
    // :name, but not the second colon of a :: cast
    private static final Pattern PARAMETER = Pattern.compile("(?<!:):(\\w+)");

    private final String iName;
    private final String iSql;
    private final String iPoolName;
    private final Map<String, Object> iParams = new HashMap<>();

    JdbcOperation(String pName, String pSql, String pPoolName) {
        iName = pName;
        iSql = pSql;
        iPoolName = pPoolName;
    }

    @Override
    public void setParameter(String pName, Object pValue) {
        iParams.put(pName, pValue);
    }

    @Override
    public void setParameter(String pName, List<Object> pValue) {
        iParams.put(pName, pValue);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public boolean supportsResultset() {
        return true;
    }

    /** The rows are read in full, so the statement is closed before they are handed out. */
    @Override
    public ResultSet executeAsResultset() throws OperationException {
        List<Object> lValues = new ArrayList<>();
        Matcher lMatcher = PARAMETER.matcher(iSql);
        StringBuilder lSql = new StringBuilder();
        while (lMatcher.find()) {
            if (!iParams.containsKey(lMatcher.group(1))) {
                throw new OperationException("Parameter " + lMatcher.group(1) + " of operation " + iName + " is not set");
            }
            lValues.add(iParams.get(lMatcher.group(1)));
            lMatcher.appendReplacement(lSql, "?");
        }
        lMatcher.appendTail(lSql);
        try (PreparedStatement lStatement = JdbcBase.getConnection(iPoolName).prepareStatement(lSql.toString())) {
            for (int i = 0; i < lValues.size(); i++) {
                lStatement.setObject(i + 1, lValues.get(i));
            }
            CachedRowSet lRows = RowSetProvider.newFactory().createCachedRowSet();
            if (lStatement.execute()) {
                lRows.populate(lStatement.getResultSet());
            }
            return lRows;
        } catch (SQLException e) {
            throw new OperationException("Error in operation " + iName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        Map<String, List<Object>> lMap = new LinkedHashMap<>();
        for (Map<String, Object> lRow : executeAsValueList()) {
            lRow.forEach((lColumn, lValue) -> lMap.computeIfAbsent(lColumn, k -> new ArrayList<>()).add(lValue));
        }
        return lMap;
    }

    @Override
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        List<Map<String, Object>> lList = new ArrayList<>();
        try {
            ResultSet lRows = executeAsResultset();
            ResultSetMetaData lMeta = lRows.getMetaData();
            while (lMeta != null && lRows.next()) {
                Map<String, Object> lRow = new LinkedHashMap<>();
                for (int i = 1; i <= lMeta.getColumnCount(); i++) {
                    lRow.put(lMeta.getColumnLabel(i), lRows.getObject(i));
                }
                lList.add(lRow);
            }
        } catch (SQLException e) {
            throw new OperationException("Error in operation " + iName + ": " + e.getMessage(), e);
        }
        return lList;
    }

    @Override
    public void close() {
    }

    // The engine hands these to every operation; running SQL needs neither.
    @Override
    public void setProperties(Properties pProperties) {
    }

    @Override
    public void setDataset(Dataset pDataset) {
    }

    @Override
    public String getDescription() {
        return iName;
    }
}
