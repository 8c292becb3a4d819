/*
 * Runs the screen where a user pays for one year of use by card. It checks and formats card
 * number, expiry, CVV and email as they are typed, mirrors them on a card preview, and moves focus
 * from field to field. When Pay is pressed it validates the form and gets a cached or fresh API
 * token. It then asks the server for an existing licence for this device and year, and charges the
 * card through the Paystack SDK only when that lookup fails with status 404. After a successful
 * charge it registers a PIN derived from the transaction reference as the licence, saves it in the
 * local database and shows it; pendingAction, cardRequest, transaction, email and pin carry state
 * across these asynchronous callbacks.
 */
package com.ixbetec.tacsundayschool;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.exceptions.ExpiredAccessCodeException;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import com.ixbetec.tacsundayschool.apis.CardBrand;
import com.ixbetec.tacsundayschool.apis.CardUtils;
import com.ixbetec.tacsundayschool.apis.CreditCardView;
import com.ixbetec.tacsundayschool.app.AppConfig;
import com.ixbetec.tacsundayschool.app.AppController;
import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.LegacyPrefs;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Built fresh by chargeCard on every attempt, including the retry after an expired access
     * code, and handed to the SDK by startPaystackCharge.
     */
    Charge chargeRequest;
    /**
     * Supplies the device id, phone number and online state; its static helpers show messages
     * anchored to a view and write log lines.
     */
    ActivationManager network;
    private CreditCardView cardView;
    EditText numberInput;
    EditText expiryInput;
    EditText emailInput, cvvInput;
    /**
     * Expected CVV length. The text watcher moves focus to the email field once the CVV reaches
     * it, and setCardLengthLimit replaces this default of 3 with the brand's length once a full
     * card number is typed.
     */
    private int cvvLength = 3;
    Button payButton;
    TextView titleView;
    /**
     * Token store on API level 23 (M) and above, with legacyPrefs playing the same role below it;
     * both hold "access_token" and "valid_to". On every level this object also gives the payment
     * year used in device serials and local licence rows.
     */
    SecurePreferences securePrefs;
    /**
     * Assigned only in checkActivation on levels below M, which runs before activate, so
     * activationListener finds it set.
     */
    private LegacyPrefs legacyPrefs;
    private DatabaseHelper licenceStore;
    private View successView;
    private View paymentView;
    private TextView messageView;
    /**
     * Numeric code made by storePayment from the transaction reference; it is sent as the licence
     * key and shown to the user by licenceListener.
     */
    private String pin;
    /**
     * Built by validateInputs; errorListener charges it only if it still passes isValid.
     */
    private Card cardRequest;
    ProgressDialog progressDialog;
    /**
     * Set by the SDK callbacks during a charge; storePayment reads its reference, so a successful
     * charge must come before the storePAYMENT step.
     */
    private Transaction transaction;
    /**
     * Maps each lowercase letter to its alphabet position as a string, for toNumericCode; filled
     * once in onCreate.
     */
    HashMap<String, String> letterValues;
    /**
     * Holds "checkPAYMENT" (look up an existing licence, then maybe charge) or "storePAYMENT"
     * (register the licence after a charge). It survives the asynchronous token request so
     * activationListener and errorListener know which step to run.
     */
    String pendingAction;
    String email;
    /**
     * Cleared when the account chooser returns no name, so later touches on the email field no
     * longer reopen it.
     */
    boolean emailPickerEnabled = true;

    // shows the back of the card while the CVV is edited (except for Amex cards), the front otherwise
    private void updateFocusState(boolean hasFocus) {
        // The argument is not the view's real focus: focusListener passes false only for the CVV
        // field and true for every other field, on gaining and on losing focus. Amex cards are
        // never flipped here.
        if (cardView.getCardType() != CardUtils.CardType.AMEX_CARD && !hasFocus) {
            if (!cardView.isFlipped()) {
                cardView.flipToBack();
            }
        } else if (hasFocus && cardView.getCardType() != CardUtils.CardType.AMEX_CARD && cardView.isFlipped()) {
            cardView.flipToFront();
        }
    }

    /*
     * Handles click events for the pay and OK buttons
     * */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // hide the soft keyboard
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Both buttons share this listener; the keyboard is hidden first whichever was
            // pressed.
            switch (v.getId()) {
                case R.id.PayButton:
                    // The flow goes on only once READ_PHONE_STATE is granted, either here or later
                    // in onRequestPermissionsResult under the same request code 1.
                    if (validateInputs()) {
                        //check permission
                        boolean perPhoneState = ContextCompat.checkSelfPermission(PaymentActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                        //try check access token
                        if (!perPhoneState) {
                            ActivityCompat.requestPermissions(PaymentActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                        } else {
                            checkActivation("checkPAYMENT");
                        }
                    }
                    break;
                // The OK button sits in the success panel shown after a licence is stored or
                // found; it closes this screen and opens the home screen.
                case R.id.OKButton:
                    finish();
                    Intent intent = new Intent(PaymentActivity.this, HomeActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Shared by the token, lookup and store requests. Volley leaves networkResponse null when no
     * HTTP response arrived, which ends in the NullPointerException catch with the dialog already
     * hidden and nothing else done.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            hideProgress();
            try {
                byte[] errResponse = error.networkResponse.data;
                JSONObject err = new JSONObject(new String(errResponse));
                int errorStatus = err.optInt("status");
                // This is the only path that starts a charge: the pending step must be the licence
                // lookup, the error body must report status 404, and the card built by
                // validateInputs must still be valid. Any other error simply ends the flow.
                if (pendingAction.equals("checkPAYMENT") && errorStatus == 404 && cardRequest != null && cardRequest.isValid()) {
                    showProgress(); //show progressBar
                    chargeCard(); //make charge to card
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the token response. It saves the token and its expiry in the store that matches the
     * API level, then resumes the step named by pendingAction with the new token. A malformed body
     * hides the dialog and shows a generic message.
     */
    private Response.Listener<String> activationListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject result = new JSONObject(response);
                // optString returns an empty string for a missing key, so a reply without a token
                // is still saved and used.
                String token = result.optString("access_token");
                //update the shared prefrences
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    securePrefs.putString("access_token", token);
                    securePrefs.putString("valid_to", result.optString("valid_to"));
                } else {
                    legacyPrefs.putString("access_token", token);
                    legacyPrefs.putString("valid_to", result.optString("valid_to"));
                }
                if (pendingAction.equals("checkPAYMENT")) {
                    startCheckPayment(token);
                } else if (pendingAction.equals("storePAYMENT")) {
                    storePayment(token);
                }
            } catch (Exception e) {
                hideProgress();
                ActivationManager.showMessage(numberInput, "An Error Occur");
            }
        }
    };

    /**
     * Handles the reply to addLicence. Success needs a non-empty licenceKey and the expected
     * software name. Then the licence is written to the local database under the current payment
     * year, the form is swapped for the success panel and the PIN is shown.
     */
    Response.Listener<String> licenceListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            ActivationManager.log("I got here");
            ActivationManager.log(response);
            try {
                JSONObject result = new JSONObject(response);
                String activation_key = result.optString("licenceKey");
                // Both conditions must hold; anything else goes to the error branch.
                if (!activation_key.equals("") &&
                        result.optString("software").equals("TACSUNDAYSCHOOLMOBILE")) {
                    //licence has been added, then store it locally
                    licenceStore.open();
                    // The database is opened just for this insert and closed straight after, as in
                    // storeLicence.
                    licenceStore.insertLicence(
                            securePrefs.getYear(),
                            result.optString("licenceKey"),
                            result.optString("paymentReference")
                    );
                    licenceStore.close();

                    paymentView.setVisibility(View.GONE);
                    titleView.setText(getResources()
                            .getString(R.string.payment_successful_text)
                    );
                    successView.setVisibility(View.VISIBLE);
                    String message = "Thank you. Your Payment has successfully being made and a PIN generated. ";
                    message += "Your PIN is " + pin + ". Please note and keep this PIN should you reinstall this App. ";
                    message += "An e-mail containing this information has been sent to the e-mail address you provided. Thanks";
                    messageView.setText(message);
                } else {
                    // Falls back to a generic text when the server sends no errorMessage.
                    String err = result.optString("errorMessage");
                    if (err.equals("")) {
                        err = "An Error Occurred";
                    }
                    ActivationManager.showMessage(numberInput, err);
                }
            } catch (JSONException e) {
                ActivationManager.log(e.getMessage());
                e.printStackTrace();
            }
            // Reached after either branch and after a JSON failure, so the dialog is hidden once
            // this reply is handled.
            hideProgress();
        }
    };

    /**
     * Handles the licence lookup. When a licence for this device already exists it is stored
     * locally, and the success panel explains that no charge was made. No charge is ever started
     * from this listener.
     */
    Response.Listener<String> doubleListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject result = new JSONObject(response);
                String licence = result.optString("licenceKey");
                if (!licence.equals("") &&
                        result.optString("software").equals("TACSUNDAYSCHOOLMOBILE")) {
                    //payment was made earlier, so store the existing licence
                    storeLicence(
                            result.optString("ActivationKey"),
                            result.optString("PaymentReference")
                    );

                    // The same panel swap as licenceListener, with the double-payment title and
                    // the server's activation date in the text.
                    paymentView.setVisibility(View.GONE);
                    titleView.setText(getResources()
                            .getString(R.string.payment_double_text)
                    );
                    successView.setVisibility(View.VISIBLE);
                    String message = "We noticed you had earlier made payment for this App on ";
                    message += result.optString("ActivationDate") + ". Your Payment was not made, to avoid double payment. ";
                    message += "Click OK to continue using the App";

                    messageView.setText(message);
                    hideProgress();
                } else {
                    ActivationManager.showMessage(numberInput, "An Error Occur");
                }
            } catch (JSONException e) {
                ActivationManager.log(e.getMessage());
            }

        }
    };

    /**
     * Selects all text of the field whose focus changed, on gain and loss alike, and flips the
     * card preview. Views not listed in the switch are ignored.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText et = null;
            switch (v.getId()) {
                case R.id.CardNumberView:
                    updateFocusState(true);
                    et = numberInput;
                    break;
                case R.id.CardExpiryView:
                    updateFocusState(true);
                    et = expiryInput;
                    break;
                case R.id.CardCvvView:
                    updateFocusState(false);
                    et = cvvInput;
                    break;
                case R.id.EmailView:
                    updateFocusState(true);
                    et = emailInput;
                    break;
            }
            if (et == null)
                return;
            et.selectAll();
        }
    };

    /**
     * One watcher serves the number, expiry and CVV fields; afterTextChanged tells them apart by
     * comparing the changed Editable's hash code with each field's current text.
     */
    private TextWatcher cardTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (numberInput.getText().hashCode() == s.hashCode()) {
                // Cursor position and length are read before reformatting, so a mid-text edit can
                // be restored below.
                int originalPosition = numberInput.getSelectionEnd();
                int before = numberInput.getText().length();
                String str = CardUtils.formatCardNumber(s.toString());
                int after = str.length();
                // The watcher is detached around setText because setText fires text watchers
                // again, which would re-enter this method with the already formatted text.
                numberInput.removeTextChangedListener(this);
                numberInput.setText(str);
                String digits = str.replace(" ", "");
                CardUtils.CardType cardType = CardUtils.detectCardType(digits);
                // The mask only gives the longest formatted length: 17 characters for Amex and 19
                // for other cards. That caps where the cursor may go.
                String sample = cardType == CardUtils.CardType.AMEX_CARD ? "XXXX XXXXXX XXXXX" : "XXXX XXXX XXXX XXXX";
                int maxLength = sample.length();
                numberInput.setSelection(str.length() <= maxLength ? str.length() : maxLength);
                numberInput.addTextChangedListener(this);
                // When the text did not grow, as after a deletion, the cursor returns to where the
                // user left it if that still lies inside the new text; otherwise it stays at the
                // end.
                if (after <= before) {
                    if (originalPosition < after) {
                        numberInput.setSelection(originalPosition);
                    }
                }
                cardView.setCardNumber(str);
                // Waits until the digit count matches the expected length for the detected type;
                // only then are the CVV length set and focus moved on.
                if (digits.length() != CardUtils.getCardLength(cardType)) {
                    return;
                }

                CardBrand brand = CardBrand.fromCardNumber(str);
                setCardLengthLimit(brand.getCvvLength());

                // A complete number moves the user straight to the expiry field.
                expiryInput.requestFocus();
            } else if (expiryInput.getText().hashCode() == s.hashCode()) {

                // Works on the raw digits: the first two are the month and the rest the year, so
                // "0527" gives month "05" and year "27". With fewer than two digits the partial
                // month is formatted as it stands.
                String str = s.toString().replace("/", "");
                String month = str;
                String year = "";
                if (str.length() >= 2) {
                    month = str.substring(0, 2);
                    if (str.length() > 2) {
                        year = str.substring(2);
                    }
                    int num = Integer.parseInt(month);
                    // The month must be 1 to 12. On failure the field shows an error and keeps its
                    // unformatted text.
                    if (num <= 0 || num >= 13) {
                        expiryInput.setError(getString(R.string.error_invalid_month));
                        return;
                    }

                    if (str.length() >= 4) {
                        int num2 = Integer.parseInt(year);
                        // If the year is not OK, show an error
                        Calendar cal = Calendar.getInstance();
                        int currentYear = cal.get(Calendar.YEAR);
                        int currentMonth = cal.get(Calendar.MONTH) + 1;
                        // (currentYear / 1000) * 1000 keeps only the thousands, so in any year
                        // from 2000 to 2999 a typed 27 means 2027. The card counts as expired when
                        // that year is past, or is the current year with a month already over.
                        // Calendar.MONTH is zero-based, hence the + 1 above.
                        if (num2 + (currentYear / 1000) * 1000 < currentYear
                                || (num2 + (currentYear / 1000) * 1000 == currentYear && num < currentMonth)) {
                            expiryInput.setError(getString(R.string.error_card_expired));
                            return;
                        }
                    }
                }

                // Measured after the checks, so a rejected month or year leaves text and cursor
                // untouched.
                int before = expiryInput.getText().length();
                int originalPosition = expiryInput.getSelectionEnd();

                String expiry = CardUtils.formatExpiry(month, year);
                expiryInput.removeTextChangedListener(this);
                expiryInput.setText(expiry);
                expiryInput.setSelection(expiry.length());
                expiryInput.addTextChangedListener(this);
                int after = expiry.length();
                if (after <= before) {
                    if (originalPosition < after) {
                        expiryInput.setSelection(originalPosition);
                    }
                }

                cardView.setCardExpiry(expiry);
                // Five characters is a full "MM/YY"; only then does focus move to the CVV.
                if (expiry.length() != 5) {
                    return;
                }
                cvvInput.requestFocus();
            } else if (cvvInput.getText().hashCode() == s.hashCode()) {
                cardView.setCVV(s.toString());
                // cvvLength follows the brand once a full number was entered, otherwise it is 3.
                if (s.length() != cvvLength) {
                    return;
                }
                emailInput.requestFocus();
            }
        }
    };

    /**
     * Looks up whether a licence already exists for this device and year. The outcome arrives in
     * doubleListener, or in errorListener, where a 404 starts the charge.
     */
    private void startCheckPayment(String token) {
        progressDialog.setMessage("Performing Transaction ... Please Wait");
        showProgress(); //show progressBar
        //check paystack licence if it exist
        String serialNumber = network.getDeviceId() + securePrefs.getYear();
        checkLicence(token, serialNumber);
    }

    /**
     * Also cuts an existing CVV down to the new length and sets a hint of that many X characters,
     * so length 4 gives "XXXX". setFilters replaces any filters set earlier on the field.
     */
    private void setCardLengthLimit(int length) {
        if (cvvInput != null && cvvInput.getText().toString().length() > length) {
            cvvInput.setText(cvvInput.getText().toString().substring(0, length));
        }

        InputFilter[] lenFilter = new InputFilter[]{new InputFilter.LengthFilter(length)};
        cvvInput.setFilters(lenFilter);

        cvvLength = length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("X");
        }
        cvvInput.setHint(sb.toString());
    }

    /**
     * Check activation status
     *
     * @param pendingAction, the pending action is set here
     * */
    private void checkActivation(String pendingAction) {
        // Reuses the stored token unless its expiry is empty or remainingUnits reports none left.
        // In that case activate fetches a new one and the step resumes in activationListener;
        // otherwise the step runs here at once with the stored token.
        String validTo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below M the legacy store is opened here, the only place legacyPrefs is assigned.
            securePrefs = SecurePreferences.getInstance();
            validTo = securePrefs.getString("valid_to","");
        } else {
            legacyPrefs = LegacyPrefs.FACTORY.open(PaymentActivity.this, "mySecureSettings");
            validTo = legacyPrefs.getString("valid_to","");
        }

        if (validTo.equals("") || ActivationManager.DateHelper.remainingUnits(
                ActivationManager.DateHelper.parseDate(validTo, "yyyy-MM-dd'T'HH:mm:ss'Z'"), 4) <= 0) {
            //get new token and store
            activate(pendingAction);
        } else {
            String token;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                token = securePrefs.getString("access_token", "");
            } else {
                token = legacyPrefs.getString("access_token", "");
            }
            // Recorded so errorListener and the listeners can tell which step a reply belongs to.
            this.pendingAction = pendingAction;
            //connect to network
            if (pendingAction.equals("checkPAYMENT")) {
                startCheckPayment(token);
            } else if (pendingAction.equals("storePAYMENT")) {
                storePayment(token);
            }
        }
    }

    /**
     * Null or empty counts as blank; text made of spaces does not.
     */
    private boolean isBlank(String s) {
        return (s == null) || (s.length() < 1);
    }

    /**
     * Requests a fresh token with a POST (Volley method 1) to /auth/token. The answer goes to
     * activationListener and failures to errorListener. Offline, it only hides the dialog and
     * reports that there is no internet.
     */
    private void activate(String pendingAction) {
        if (network.isOnline()) {
            ActivationManager.log("I got prep");
            // Must be set before the request is queued, since both listeners read it when the
            // reply arrives.
            this.pendingAction = pendingAction;
            progressDialog.setMessage("Activating ...");
            showProgress(); //show progressBar
            StringRequest strReq = new StringRequest(1,
                    AppConfig.BASE_URL + "/auth/token", activationListener, errorListener) {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public Map<String,String> getHeaders() {
                    Map<String,String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }

                @Override
                public byte[] getBody() {
                    try {
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("Username", "YOUR_API_USERNAME");
                        requestBody.put("Password", "YOUR_API_PASSWORD");
                        return requestBody.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException | JSONException uee) {
                        // If building the JSON or encoding it fails, the request is sent with no
                        // body.
                        return null;
                    }
                }
            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq);
        } else {
            hideProgress();
            ActivationManager.showMessage(numberInput, getResources().getString(R.string.error_no_internet));
        }
    }

    /**
     * Runs after a successful charge. It derives the PIN from the transaction reference and
     * registers it on the server as this device's licence for the year; licenceListener handles
     * the reply.
     */
    private void storePayment(String token) {
        pin = toNumericCode(transaction.getReference());
        String phony = network.getPhoneNumber();
        // A missing phone number is sent as the literal "No Number".
        if (phony == null || phony.equals("")) {
            phony = "No Number";
        }
        String serialNumber = network.getDeviceId() + securePrefs.getYear();
        progressDialog.setMessage("Performing Transaction ... Please Wait");
        showProgress(); //show progressBar
        addLicence(token,
                pin, transaction.getReference(),
                email, phony, "User",
                "Address", serialNumber
        );
    }

    /**
     * Clears the keep-screen-on flag only when the dialog was showing, the reverse of
     * showProgress.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Keeps the screen on and blocks cancelling while a request or charge runs; calling it while
     * the dialog is already shown does nothing.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.show(); //show progressbar
        }
    }

    /**
     * A new Charge is built on each call, so a retry never reuses an earlier request. The amount
     * sent to the SDK is fixed here, apart from the payment_amount resource used in the labels.
     */
    private void chargeCard() {
        chargeRequest = new Charge();
        chargeRequest.setCard(cardRequest);
        chargeRequest.setEmail(email);
        chargeRequest.setAmount(30000);
        startPaystackCharge();
    }

    /**
     * The network, card number, CVV and email checks each return false at the first failure and
     * mark the matching field. Along the way it fills cardRequest and email for the later charge.
     */
    private boolean validateInputs() {
        if (!network.isOnline()) {
            //no network connection
            ActivationManager.showMessage(numberInput, getResources().getString(R.string.error_no_internet));
            return false;
        }
        if (isBlank(cardView.getCardNumber())) {
            numberInput.setError("Empty Card Number");
            return false;
        }
        // The card is first built with month and year 0 and an empty CVC so the number can be
        // checked alone; CVC and expiry are added afterwards.
        cardRequest = new Card.Builder(cardView.getCardNumber().replace(" ", ""),
                0, 0, "").build();
        if (!cardRequest.validNumber()) {
            numberInput.setError("Invalid Card Number");
            return false;
        }
        if (isBlank(cardView.getCVV())) {
            cvvInput.setError("Empty CVV");
            return false;
        }
        cardRequest.setCvc(cardView.getCVV());
        if (!cardRequest.validCVC()) {
            cvvInput.setError("Invalid CVV");
            return false;
        }
        // An empty or unfinished expiry keeps month and year 0, which fails the check below.
        String[] expiry = cardView.getExpiry().split("/");
        if (expiry.length == 2) {
            cardRequest.setExpiryMonth(Integer.valueOf(Integer.parseInt(expiry[0])));
            cardRequest.setExpiryYear(Integer.valueOf(Integer.parseInt(expiry[1])));
        }
        if (!cardRequest.validExpiryDate()) {
            ActivationManager.showMessage(expiryInput, "Invalid Expiry Date");
        }

        //check email validity
        email = emailInput.getText().toString().trim();
        // The email is trimmed before the checks, so surrounding spaces are neither rejected nor
        // sent to the SDK.
        if (isBlank(email)) {
            emailInput.setError("Empty Email");
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Invalid email");
            return false;
        }

        return true;
    }

    /**
     * Keeps only the part after the first underscore of the reference, trimmed, and replaces each
     * letter by its alphabet position while digits stay. For example, "T_a1z" becomes "1", "1" and
     * "26", giving "1126". The text must contain an underscore, and anything after a second
     * underscore is dropped.
     */
    String toNumericCode(String text) {
        StringBuilder code = new StringBuilder();
        String alphaNumericCode = text.split("_")[1].trim();
        for (int i = 0; i < alphaNumericCode.length(); i++) {
            char at = alphaNumericCode.charAt(i);
            if (!Character.isDigit(at)) {
                //letters are replaced by their position in the alphabet
                code.append(letterValues.get(String.valueOf(at).toLowerCase(Locale.UK)));
            } else {
                code.append(at);
            }
        }
        return code.toString();
    }

    /**
     * Writes a licence row under the current payment year, opening and closing the database around
     * the insert.
     */
    void storeLicence(String licence, String reference) {
        licenceStore.open();
        licenceStore.insertLicence(securePrefs.getYear(), licence,reference);
        licenceStore.close();
    }

    /**
     * POSTs the new licence with its PIN, payment reference, contact details and device serial,
     * using the bearer token. The reply goes to licenceListener and errors to errorListener;
     * "insertLicence" is the tag the request carries in the queue.
     */
    void addLicence(final String token, final String licence, final String reference,
                            final String email, final String phone, final String username,
                            final String address, final String serial) {
        StringRequest strReq = new StringRequest(1,
                AppConfig.BASE_URL + "/licence/add", licenceListener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String,String> getHeaders() {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    JSONObject requestBody = new JSONObject();
                    requestBody.put("licenceKey", licence);
                    requestBody.put("software", "TACSUNDAYSCHOOLMOBILE");
                    requestBody.put("email", email);
                    requestBody.put("mobileNumber", phone);
                    requestBody.put("deviceType", "Android");
                    requestBody.put("userName", username);
                    requestBody.put("address", address);
                    requestBody.put("deviceSerial", serial);
                    requestBody.put("paymentReference", reference);
                    return requestBody.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException | JSONException uee) {
                    return null;
                }
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "insertLicence");
    }

    /**
     * GETs (Volley method 0) the licence for this serial, device type and software. The reply goes
     * to doubleListener; an error body with status 404 makes errorListener start the charge.
     */
    void checkLicence(final String token, final String serial) {
        StringRequest strReq = new StringRequest(0,
                AppConfig.BASE_URL + "/licence?serial=" + serial +
                        "&device=Android&software=TACSUNDAYSCHOOLMOBILE", doubleListener, errorListener) {
            @Override
            public Map<String,String> getHeaders() {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "checkPayStackPayment");
    }

    void startPaystackCharge() {
        // Cleared first so onError can tell whether the SDK failed before creating a transaction
        // (field still null) or during one.
        transaction = null;
        PaystackSdk.chargeCard(this, chargeRequest, new Paystack.TransactionCallback() {
            @Override
            public void beforeValidate(Transaction transaction) {
                // Keeps the transaction as soon as the SDK reports it, so a later error message
                // can quote its reference.
                PaymentActivity.this.transaction = transaction;
            }

            @Override
            public void onSuccess(Transaction transaction) {
                // This is called only after transaction is successful
                PaymentActivity.this.transaction = transaction;
                ActivationManager.log("payment successful");
                // Goes through checkActivation again, so a token that expired during the charge is
                // renewed before storePayment registers the licence.
                checkActivation("storePAYMENT");
            }

            @Override
            public void onError(Throwable error, Transaction transaction) {
                //handle error here
                if(error instanceof ExpiredAccessCodeException) {
                    //charge the card again for this error
                    chargeCard();
                    return;
                }

                // Only the dialog is dismissed here; the message below goes to the card number
                // field.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if (PaymentActivity.this.transaction == null) {
                    // This indicates that there was an error before the transaction was initialized
                    // Probably some sane-checks on the user's input e.g. Invalid Card number
                    ActivationManager.showMessage(numberInput, error.getMessage());

                } else {
                    // This indicates an issue with the transaction
                    // e.g. Incorrect pin or insufficient fund
                    ActivationManager.showMessage(numberInput, transaction.getReference() + " concluded with error: " + error.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the account chooser started from the email field's touch listener. A
        // non-empty account name fills the email, and any other outcome turns the chooser off for
        // this screen.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (!name.isEmpty()) {
                    emailInput.setText(name);
                    return;
                }
            }
            emailPickerEnabled = false;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // The preferences are set up before anything reads the year, which the title below needs.
        network = new ActivationManager(this);
        securePrefs = SecurePreferences.getInstance();
        securePrefs.init(getApplicationContext());
        licenceStore = new DatabaseHelper(PaymentActivity.this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleView = (TextView) findViewById(R.id.TitleView);
        // The title joins the year with the payment_amount resource, grouped with commas, so
        // "30000" shows as "30,000". That resource must hold a plain integer, or Integer.valueOf
        // throws.
        String str = "Payment for the Year " + securePrefs.getYear();
        str += " (" + getString(R.string.naira_symbol) + String.format(Locale.UK,
                "%,d",Integer.valueOf(getResources().getString(R.string.payment_amount)))+")";
        titleView.setText(str);

        cardView = (CreditCardView) findViewById(R.id.credit_card_view);
        numberInput = (EditText) findViewById(R.id.CardNumberView);
        expiryInput = (EditText) findViewById(R.id.CardExpiryView);
        cvvInput = (EditText) findViewById(R.id.CardCvvView);
        emailInput = (EditText) findViewById(R.id.EmailView);
        payButton = (Button) findViewById(R.id.PayButton);

        successView = findViewById(R.id.SuccessView);
        paymentView = findViewById(R.id.PaymentView);
        Button okButton = (Button) findViewById(R.id.OKButton);
        messageView = (TextView) findViewById(R.id.MessageTextView);

        // One dialog is reused for every step; its message is changed before each showProgress.
        progressDialog = new ProgressDialog(this);

        // The SDK is initialised here, before any charge can start.
        PaystackSdk.initialize(getApplicationContext());

        payButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);

        emailInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(!emailPickerEnabled)
                    return false;
                // When the finger lifts on an empty field, opens the platform chooser limited to
                // Google accounts; the result returns through onActivityResult with code 1.
                // Returning false lets the field still handle the touch as usual.
                if(MotionEvent.ACTION_UP == motionEvent.getAction()){
                    if(emailInput.getText().toString().trim().equals("")){
                        try {
                            Intent googleAccountIntent = AccountManager.newChooseAccountIntent(null,null,new String[]{"com.google"},false,null,null,null, null);
                            startActivityForResult(googleAccountIntent, 1);
                        }catch(ActivityNotFoundException ex){
                            // Without a chooser activity the touch is consumed and nothing else
                            // happens.
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // The same watcher goes on all three card fields; afterTextChanged works out which one
        // changed.
        numberInput.addTextChangedListener(cardTextWatcher);
        expiryInput.addTextChangedListener(cardTextWatcher);
        cvvInput.addTextChangedListener(cardTextWatcher);
        numberInput.setOnFocusChangeListener(focusListener);
        expiryInput.setOnFocusChangeListener(focusListener);
        cvvInput.setOnFocusChangeListener(focusListener);
        emailInput.setOnFocusChangeListener(focusListener);
        str = getResources().getString(R.string.payment_text);
        str += " "+getString(R.string.naira_symbol) + String.format(Locale.UK,
                "%,d",Integer.valueOf(getResources().getString(R.string.payment_amount)));
        payButton.setText(str);
        // Must run before any PIN is derived, since toNumericCode reads this map.
        initLetterValues();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing and clears its keep-screen-on flag.
        hideProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the phone-state request from the Pay button; granting it resumes the same
        // checkPAYMENT step.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    checkActivation("checkPAYMENT");
                } else {
                    ActivationManager.showMessage(numberInput,
                            "This permission is needed to perform this transaction! Cannot perform Transaction");
                }
                break;
            }
        }
    }

    void initLetterValues() {
        // Lowercase keys only, as toNumericCode lowercases letters before the lookup. From j
        // onward letters map to two digits, so a code cannot be split back into letters: "ab" and
        // "l" both give "12".
        letterValues = new HashMap<>();
        letterValues.put("a", "1");
        letterValues.put("b", "2");
        letterValues.put("c", "3");
        letterValues.put("d", "4");
        letterValues.put("e", "5");
        letterValues.put("f", "6");
        letterValues.put("g", "7");
        letterValues.put("h", "8");
        letterValues.put("i", "9");
        letterValues.put("j", "10");
        letterValues.put("k", "11");
        letterValues.put("l", "12");
        letterValues.put("m", "13");
        letterValues.put("n", "14");
        letterValues.put("o", "15");
        letterValues.put("p", "16");
        letterValues.put("q", "17");
        letterValues.put("r", "18");
        letterValues.put("s", "19");
        letterValues.put("t", "20");
        letterValues.put("u", "21");
        letterValues.put("v", "22");
        letterValues.put("w", "23");
        letterValues.put("x", "24");
        letterValues.put("y", "25");
        letterValues.put("z", "26");
    }
}
