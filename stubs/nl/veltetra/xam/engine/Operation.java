// Stand-in for the XAM host engine (not the maker's code): an operation of a dataset.
package nl.veltetra.xam.engine;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import nl.knowledgeplaza.util.Properties;

public interface Operation {
    void setParameter(String pName, Object pValue) throws OperationException;

    void setParameter(String pName, List<Object> pValue);

    boolean canExecute();

    boolean supportsResultset();

    ResultSet executeAsResultset() throws OperationException;

    /** Column name to the values of that column, one per row. */
    Map<String, List<Object>> executeAsValueMap() throws OperationException;

    /** One map of column name to value per row. */
    List<Map<String, Object>> executeAsValueList() throws OperationException;

    void close();

    void setProperties(Properties pProperties);

    void setDataset(Dataset pDataset);

    String getDescription();
}
