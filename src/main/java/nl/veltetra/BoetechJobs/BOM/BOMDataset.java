/*
 * Exposes the BOM calculation to the engine as a dataset with a single named operation,
 * CalculateBOM. getOperation creates a new CalculateBOM for each request and hands it the
 * properties last given to setProperties; any other name gives null. The standard create, read,
 * update, delete and list operations throw UnsupportedOperationException.
 */
package nl.veltetra.BoetechJobs.BOM;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.knowledgeplaza.util.Properties;

public class BOMDataset implements Dataset {
    private Properties iProperties = null;
    @Override
    public Operation getCreate() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'getCreate'");
    }

    @Override
    public Operation getRead() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'getRead'");
    }

    @Override
    public Operation getUpdate() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'getUpdate'");
    }

    @Override
    public Operation getDelete() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'getDelete'");
    }

    @Override
    public Operation getList() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'getList'");
    }

    @Override
    public List<String> listOperations() {
        // The only name getOperation recognises.
        List<String> lRetVal = new ArrayList<>();
        lRetVal.add("CalculateBOM");
        return lRetVal;
    }

    @Override
    public Operation getOperation(String pOperation) throws OperationException {
        Operation lRet = null;

		switch (pOperation) {
		case "CalculateBOM":
			// A new operation per request, so parameters set for one run never carry over to
			// another; the properties are null if setProperties was not called first.
			lRet = new CalculateBOM();
			lRet.setProperties(iProperties);
			break;
		default:
	    	lRet = null;
		}

		return lRet;
    }

    @Override
    public void setProperties(Properties pProperties) {
        this.iProperties = pProperties;
    }

    @Override
    public String getDescription() {
        return "BOM Dataset";
    }

    @Override
    public String getDocumentation() {
      return "BOM Dataset";
    }

}
