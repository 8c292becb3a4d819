/* Stand-in for the Paystack Android SDK (billing): charges are never paid here; see PaystackSdk. */
package co.paystack.android.exceptions;

public class ExpiredAccessCodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExpiredAccessCodeException(String message) {
        super(message);
    }
}
