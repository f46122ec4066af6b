/*
 * Checked exception raised when loading product data or computing bill-of-materials values fails.
 */
package nl.veltetra.BoetechJobs.BOM;

public class BOMCalculationException extends Exception {
    public BOMCalculationException(String message) {
        super(message);
    }

    public BOMCalculationException(String message, Throwable cause) {
        super(message, cause);
    }
}
