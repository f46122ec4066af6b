// Stand-in for the XAM host engine (not the maker's code): failure of an operation.
package nl.veltetra.xam.engine;

public class OperationException extends Exception {
    public OperationException(String pMessage) {
        super(pMessage);
    }

    public OperationException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
