/* Stand-in for the Paystack Android SDK (billing): charges are never paid here; see PaystackSdk. */
package co.paystack.android;

public class Paystack {

    public interface TransactionCallback {
        void onSuccess(Transaction transaction);

        void beforeValidate(Transaction transaction);

        void onError(Throwable error, Transaction transaction);
    }
}
