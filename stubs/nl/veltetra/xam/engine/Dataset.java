// Stand-in for the XAM host engine (not the maker's code): the dataset type that the engine hands out.
package nl.veltetra.xam.engine;

import java.util.List;

import nl.knowledgeplaza.util.Properties;

public interface Dataset {
    Operation getCreate() throws OperationException;

    Operation getRead() throws OperationException;

    Operation getUpdate() throws OperationException;

    Operation getDelete() throws OperationException;

    Operation getList() throws OperationException;

    List<String> listOperations();

    /** Returns null for an operation the dataset does not know. */
    Operation getOperation(String pOperation) throws OperationException;

    void setProperties(Properties pProperties);

    String getDescription();

    String getDocumentation();
}
