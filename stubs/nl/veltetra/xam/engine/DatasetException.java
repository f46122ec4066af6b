// Stand-in for the XAM host engine (not the maker's code): failure of a dataset.
package nl.veltetra.xam.engine;

public class DatasetException extends Exception {
    public DatasetException(String pMessage) {
        super(pMessage);
    }

    public DatasetException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
