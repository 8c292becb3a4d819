/* Stand-in for the Paystack Android SDK (billing): charges are never paid here; see PaystackSdk. */
package co.paystack.android;

public class Transaction {
    private final String reference;

    Transaction(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
