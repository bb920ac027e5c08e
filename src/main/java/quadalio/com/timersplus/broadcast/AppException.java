/*
 * Checked exception that carries a BillingResult; its message is taken from that result.
 */
package quadalio.com.timersplus.broadcast;

public class AppException extends Exception {
    BillingResult error;

    /**
     * Each constructor funnels into the (BillingResult, Exception) form, which sets the message
     * and the cause.
     */
    public AppException(BillingResult error) {
        this(error, null);
    }

    public AppException(int response, String message) {
        this(new BillingResult(response, message) );
    }

    public AppException(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public AppException(int response_code, String response_msg, Exception cause) {
        this( new BillingResult(response_code, response_msg), cause );
    }

    public BillingResult getError() {
        return error;
    }
}
