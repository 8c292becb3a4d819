/* Stand-in for the Paystack Android SDK (billing): charges are never paid here; see PaystackSdk. */
package co.paystack.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import java.security.SecureRandom;

/**
 * Billing stand-in. The real SDK sends the charge to the payment company's host, which this build
 * never reaches, so every valid charge is answered as unpaid (onError). Only a test may switch
 * paying on, through setPaidForTest; the app never calls it.
 */
public final class PaystackSdk {
    private static final String REFERENCE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile boolean paidForTest = false;

    private PaystackSdk() {
    }

    public static void initialize(Context context) {
        // nothing to set up: no host is contacted
    }

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void chargeCard(Activity activity, Charge charge,
                                  final Paystack.TransactionCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Card card = charge == null ? null : charge.getCard();
        if (card == null || !card.isValid()) {
            main.post(() -> callback.onError(new IllegalArgumentException("Invalid card details"), null));
            return;
        }
        if (!paidForTest) {
            main.post(() -> callback.onError(
                    new IllegalStateException("Payment declined: this build takes no payment"), null));
            return;
        }
        final Transaction transaction = new Transaction("T_" + randomReference(12));
        main.post(() -> {
            callback.beforeValidate(transaction);
            callback.onSuccess(transaction);
        });
    }

    private static String randomReference(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(REFERENCE_CHARS.charAt(RANDOM.nextInt(REFERENCE_CHARS.length())));
        }
        return sb.toString();
    }
}
