/*
 * Drives the card payment screen, including its title and price when opened from activation. It
 * covers the card number, expiry and CVV fields as they format and validate typed keys, and the
 * checks the Pay button runs in order. Two charges go against the local lesson server: one
 * declined, and one paid but refused a licence. Fields are filled by appending one key at a time,
 * so the screen's text listeners react to every key as with real typing, and a payment SDK test
 * switch is reset after each test.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.paystack.android.PaystackSdk;

import com.ixbetec.tacsundayschool.apis.CardUtils;
import com.ixbetec.tacsundayschool.apis.CreditCardView;
import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import lessonserver.LessonServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Calendar now = Calendar.getInstance();
    /**
     * Two digits of next year, zero padded: a year ending in 99 gives a sum ending in 00, and 0 %
     * 100 prints as "00". The expiry typed by fill is therefore December of next year, never in
     * the past.
     */
    private final String nextYear = String.format(Locale.US, "%02d", (now.get(Calendar.YEAR) + 1) % 100);
    private LessonServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // Granted before any activity opens, so the screens find the phone state permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // Reset here so that the paid setting from one test does not carry into the next.
        PaystackSdk.setPaidForTest(false);
        server.stop();
    }

    private PaymentActivity open() {
        return Robolectric.buildActivity(PaymentActivity.class).setup().get();
    }

    /**
     * Appends each character on its own, so the field can reformat, trim or move focus as each key
     * arrives rather than once for the whole string.
     */
    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void fill(PaymentActivity pay) {
        type(pay.numberInput, "4084084084084081");
        // Typed without a slash; the expiry field inserts the slash itself.
        type(pay.expiryInput, "12" + nextYear);
        type(pay.cvvInput, "408");
        type(pay.emailInput, "reader@example.com");
    }

    @Test
    public void payingWithACardIsDeclinedByTheUnpaidCharge() throws Exception {
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        activation.findViewById(R.id.bttnPayWithCard).performClick();
        // The pay-with-card button on activation opens the payment screen as the next started
        // activity.
        PaymentActivity pay = (PaymentActivity) TestHost.startNext();
        assertEquals("Payment for the Year " + SecurePreferences.getInstance().getYear() + " (\u20a63,000)",
                text(pay.titleView));
        assertEquals("Pay \u20a63,000", text(pay.payButton));

        fill(pay);
        pay.payButton.performClick();
        // The unpaid charge ends in a decline message, with the progress dialog hidden, the app
        // left unactivated and the success view still gone.
        assertTrue(TestHost.waitFor(() -> TestHost.texts(pay).contains("Payment declined"), 10000));
        assertFalse(pay.progressDialog.isShowing());
        assertFalse(new ActivationManager(app).isActivated());
        assertEquals(View.GONE, pay.findViewById(R.id.SuccessView).getVisibility());
    }

    @Test
    public void aPaidChargeIsNotStoredWhenTheServerRefusesTheLicence() throws Exception {
        PaystackSdk.setPaidForTest(true);
        PaymentActivity pay = open();
        fill(pay);
        pay.payButton.performClick();
        // The wait ends only when the dialog is gone and success has been logged under the TACSS
        // tag, so the checks below run after the server's refusal has been handled.
        assertTrue(TestHost.waitFor(() -> !pay.progressDialog.isShowing() && ShadowLog.getLogsForTag("TACSS")
                .stream().anyMatch(l -> l.msg.equals("payment successful")), 10000));
        // A successful charge alone does not activate the app when the server refuses the licence.
        assertFalse(new ActivationManager(app).isActivated());
        assertEquals(View.GONE, pay.findViewById(R.id.SuccessView).getVisibility());
    }

    @Test
    public void cardNumberIsGroupedByTypeAndSetsTheCvvLength() {
        PaymentActivity pay = open();
        CreditCardView card = pay.findViewById(R.id.credit_card_view);
        pay.numberInput.requestFocus();
        // Eighteen digits are typed but fifteen remain, grouped 4, 6 and 5. Once the number is
        // full, focus moves on to expiry.
        type(pay.numberInput, "378282246310005999");
        assertEquals("3782 822463 10005", text(pay.numberInput));
        assertEquals("3782 822463 10005", card.getCardNumber());
        assertTrue(pay.expiryInput.hasFocus());
        // A four-character hint goes with a four-digit CVV for this card, so "12345" is cut to
        // "1234". Focusing the CVV does not flip the card.
        assertEquals("XXXX", String.valueOf(pay.cvvInput.getHint()));
        pay.cvvInput.requestFocus();
        assertFalse(card.isFlipped());
        type(pay.cvvInput, "12345");
        assertEquals("1234", text(pay.cvvInput));

        pay.numberInput.setText("");
        pay.numberInput.requestFocus();
        type(pay.numberInput, "4084084084084081");
        assertEquals("4084 0840 8408 4081", text(pay.numberInput));
        // Switching to a sixteen-digit number groups it 4, 4, 4, 4 and shortens the CVV already
        // entered to three digits.
        assertEquals("123", text(pay.cvvInput));
        assertEquals("XXX", String.valueOf(pay.cvvInput.getHint()));
        pay.cvvInput.requestFocus();
        // For this card, focusing the CVV flips the card view. A full three-digit CVV moves focus
        // to email and flips the card back.
        assertTrue(card.isFlipped());
        pay.cvvInput.setText("");
        type(pay.cvvInput, "408");
        assertEquals("408", card.getCVV());
        assertTrue(pay.emailInput.hasFocus());
        assertFalse(card.isFlipped());


        // Card types are also detected from the number alone, without any view.
        assertEquals(CardUtils.CardType.MASTER_CARD, CardUtils.detectCardType("5399838383838381"));
        assertEquals(CardUtils.CardType.MASTER_CARD, CardUtils.detectCardType("2223000048400011"));
        assertEquals(CardUtils.CardType.VERVE_CARD, CardUtils.detectCardType("5060666666666666"));
    }

    @Test
    public void expiryRejectsABadMonthAndAPastDate() {
        PaymentActivity pay = open();
        CreditCardView card = pay.findViewById(R.id.credit_card_view);
        type(pay.expiryInput, "13");
        // 13 is refused as a month: the field shows an error and only the first digit reaches the
        // card view.
        assertEquals(pay.getString(R.string.error_invalid_month), String.valueOf(pay.expiryInput.getError()));
        assertEquals("1", card.getExpiry());

        pay.expiryInput.setText("");
        String lastYear = String.format(Locale.US, "%02d", (now.get(Calendar.YEAR) - 1) % 100);
        type(pay.expiryInput, "12" + lastYear);
        // December of last year is in the past, so the expiry is flagged as expired.
        assertEquals(pay.getString(R.string.error_card_expired), String.valueOf(pay.expiryInput.getError()));

        pay.expiryInput.setText("");
        pay.expiryInput.requestFocus();
        // The current month in MM/YY form is typed without the slash. It is accepted, shown as the
        // same string on the field and the card, and focus moves to the CVV.
        String thisMonth = String.format(Locale.US, "%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
        type(pay.expiryInput, thisMonth.replace("/", ""));
        assertNull(pay.expiryInput.getError());
        assertEquals(thisMonth, text(pay.expiryInput));
        assertEquals(thisMonth, card.getExpiry());
        assertTrue(pay.cvvInput.hasFocus());
    }

    @Test
    public void payChecksTheNetworkAndEachField() throws Exception {
        PaymentActivity pay = open();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, Pay reports no internet before looking at any field.
        shadowOf(cm).setActiveNetworkInfo(null);
        pay.payButton.performClick();
        assertTrue(TestHost.waitFor(() -> TestHost.texts(pay).contains(pay.getString(R.string.error_no_internet)), 2000));
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the message times out

        // Each click reports the first failing check, so the fields are fixed one at a time in the
        // order number, CVV, expiry, email.
        pay.payButton.performClick();
        assertEquals("Empty Card Number", String.valueOf(pay.numberInput.getError()));
        // Differs from the valid number only in its last digit, yet it is rejected.
        pay.numberInput.setText("4084084084084082");
        pay.payButton.performClick();
        assertEquals("Invalid Card Number", String.valueOf(pay.numberInput.getError()));
        pay.numberInput.setText("4084084084084081");
        pay.payButton.performClick();
        assertEquals("Empty CVV", String.valueOf(pay.cvvInput.getError()));
        pay.cvvInput.setText("40");
        pay.payButton.performClick();
        assertEquals("Invalid CVV", String.valueOf(pay.cvvInput.getError()));
        pay.cvvInput.setText("408");
        pay.payButton.performClick();
        // A bad expiry is reported as a message rather than a field error, and the same click also
        // flags the empty email.
        assertTrue(TestHost.waitFor(() -> TestHost.texts(pay).contains("Invalid Expiry Date"), 2000));
        assertEquals("Empty Email", String.valueOf(pay.emailInput.getError()));
        // This address, with spaces around it and no dot after the @, is rejected.
        pay.emailInput.setText(" reader@example ");
        pay.payButton.performClick();
        assertEquals("Invalid email", String.valueOf(pay.emailInput.getError()));
    }
}
