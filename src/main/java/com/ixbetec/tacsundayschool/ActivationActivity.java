/*
 * Decides whether the app may be used, through either a licence or a 30-day trial. On creation it
 * starts the alarm service on the first run. If the app is already activated it goes straight to
 * the home screen; otherwise it reads the trial record, adds the days that have passed since last
 * use to the stored count, and shows how many days remain. Activation takes a PIN of at least six
 * characters and needs phone-state permission. It then reuses a stored access token while that
 * token is still valid, or first fetches a new one. Either path ends in a POST to the licence
 * endpoint, whose listener saves the returned key and opens home. Both requests share one progress
 * dialog and one error listener, and activationPin carries the PIN across the asynchronous steps.
 */
package com.ixbetec.tacsundayschool;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixbetec.tacsundayschool.alarm.AlarmService;
import com.ixbetec.tacsundayschool.app.AppConfig;
import com.ixbetec.tacsundayschool.app.AppController;
import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.LegacyPrefs;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity {

    ProgressDialog progressDialog;
    ActivationManager appHelper;
    TextView trialInfoView;
    Button trialButton;
    protected DatabaseHelper licenceDb;
    /**
     * Reassigned to the same singleton in verifyLicence on API 23 and later; tokenListener writes
     * the token through it on those versions.
     */
    public SecurePreferences prefs;
    /**
     * Set in onActivateClicked and read later by verifyLicence and tokenListener, which may run
     * after a permission prompt or a network round trip.
     */
    private String activationPin;
    /**
     * Opened only in verifyLicence on versions before API 23. tokenListener writes through it on
     * those versions, which works only because requestAccessToken is reached solely through
     * verifyLicence.
     */
    private LegacyPrefs securePrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activation);

        prefs = SecurePreferences.getInstance();
        // Must run before isFirstRun, getAppName or any other read below.
        prefs.init(getApplicationContext());

        if (prefs.isFirstRun()) {
            prefs.putBoolean("newInstallation", false);

            // From API 26, a service started outside the foreground must be started with
            // startForegroundService and must then call startForeground itself; older versions use
            // plain startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(ActivationActivity.this, AlarmService.class));
            } else {
                startService(new Intent(ActivationActivity.this, AlarmService.class));
            }
        }

        progressDialog = new ProgressDialog(this);
        appHelper = new ActivationManager(this);
        licenceDb = new DatabaseHelper(this);

        TextView welcomeView = (TextView) findViewById(R.id.txtWelcome);
        Button buttonActivate = (Button) findViewById(R.id.bttnActivate);
        buttonActivate.setOnClickListener(buttonClickListener);

        trialInfoView = (TextView) findViewById(R.id.TrialInfoTextView);
        trialButton = (Button) findViewById(R.id.ActivateTrialButton);
        trialButton.setOnClickListener(buttonClickListener);

        welcomeView.setText("Welcome to " + prefs.getAppName());

        // The card-payment button is wired only from Jelly Bean on; older devices have the whole
        // payment card hidden, so openPayment cannot be reached there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Button mBtnPaySend = (Button) findViewById(R.id.bttnPayWithCard);
            mBtnPaySend.setOnClickListener(buttonClickListener);
        } else {
            CardView paymentCardView = (CardView) findViewById(R.id.PaymentView);
            paymentCardView.setVisibility(View.GONE);
        }

        // openHome finishes this activity, so an activated install never shows the trial or PIN
        // screen.
        if (appHelper.isActivated()) {
            openHome();
        } else if (appHelper.isTrialPeriod()){
            // These defaults stay in place when no trial record exists for the app name.
            Cursor cursor; String firstUseDateIn = ""; String lastUseDateIn = ""; int trialCountIn = 0;

            licenceDb.open();
            cursor = licenceDb.getTrialRecord(prefs.getAppName());
            licenceDb.close();

            if (cursor != null && cursor.getCount() > 0) {
                firstUseDateIn = cursor.getString(cursor.getColumnIndex("first_use_date"));
                lastUseDateIn = cursor.getString(cursor.getColumnIndex("last_use_date"));
                trialCountIn = cursor.getInt(cursor.getColumnIndex("trial_count"));
            }

            Date lastUseDate = IntentKeys.DateFormatter.parse(lastUseDateIn);
            // Days since the last recorded use are added to the stored count. For example, a count
            // of 5 with a last use 3 days ago gives 8. The record is then rewritten with today's
            // date, so reopening on the same day gives a dayDiff of 0 and writes nothing.
            int dayDiff = Math.abs(IntentKeys.DateFormatter.daysBetween(lastUseDate, 1));
            int trialCount = trialCountIn + dayDiff;

            if (dayDiff != 0){
                licenceDb.open();
                licenceDb.saveTrial(prefs.getAppName(),
                        IntentKeys.DateFormatter.formatDate(Calendar.getInstance()),
                        trialCount);
                licenceDb.close();
            }

            Date firstUseDate = IntentKeys.DateFormatter.parse(firstUseDateIn);

            int timeDiff = IntentKeys.DateFormatter.daysBetween(firstUseDate, 1);

            // The trial ends when either more than 30 days have passed since first use or the
            // accumulated count goes above 30. The expired case disables the continue button, so
            // the click handler cannot open home.
            if (timeDiff > 30 || trialCount > 30){
                trialInfoView.setText("Your Trial Period has expired. Please consider paying for the app");
                trialButton.setText(getResources().getString(R.string.continue_trial));
                trialButton.setEnabled(false);
            } else {
                // Example: a count of 8 shows "22 day(s)". A count of exactly 30 still passes the
                // check above and shows 0.
                int trialPeriod = 30 - trialCount;
                String info = "Trial Remaining: " + trialPeriod + " day(s)";
                trialInfoView.setText(info);
                trialButton.setText(getResources().getString(R.string.continue_trial));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing prevents its window from outliving the
        // activity.
        hideProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed to requestPermissions in onActivateClicked.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The activation flow resumes here only when the user grants READ_PHONE_STATE.
                    verifyLicence();

                } else {
                    ActivationManager.showMessage(trialInfoView, "This permission is needed to perform this transaction! Cannot perform Transaction");
                }
                return;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for default shared-preference changes through the helper's listener while this
        // screen is in use.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(appHelper.preferenceListener);
    }

    /**
     * Handles a successful HTTP reply from the licence endpoint. The reply counts as an activation
     * only when it carries a non-empty licenceKey and the expected software identifier; otherwise
     * the server's errorMessage is shown, or a generic one if it is empty.
     */
    Response.Listener<String> activationListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            hideProgress();

            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.optString("licenceKey").equals("")
                        || !jObj.optString("software").equals("TACSUNDAYSCHOOLMOBILE")) {

                    String errorMessage = jObj.optString("errorMessage");
                    errorMessage = (errorMessage.equals("")) ? "An Error Occurred" : errorMessage;

                    ActivationManager.showMessage(trialInfoView, errorMessage);
                    return;
                }

                // The key is stored under the app name with an empty third field; isActivated can
                // then report true on later launches.
                licenceDb.open();
                licenceDb.saveLicence(
                        prefs.getAppName(),
                        jObj.optString("licenceKey"),
                        "");
                licenceDb.close();

                openHome();
            } catch (JSONException e) {
                ActivationManager.logError(e.getMessage());
            }
        }
    };

    /**
     * Shared by the token and activation requests. Any failure first shows a generic message; the
     * body is then inspected for a more specific one.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ActivationManager.showMessage(trialInfoView, "Oops! Something went wrong. Try Again Later");
            hideProgress();
            ActivationManager.showMessage(trialInfoView, "An Error Occur");

            try {
                // Volley leaves networkResponse null when no HTTP response arrived, for example on
                // a timeout, so the NullPointerException catch covers that case.
                byte[] d = error.networkResponse.data;
                ActivationManager.logError("requestError: " + new String(d));

                JSONObject jObj = new JSONObject(new String(d));
                // A body whose status field is 404 means the server did not know the PIN.
                if(jObj.optInt("status") == 404) {
                    hideProgress();
                    ActivationManager.showMessage(trialInfoView, "PIN not found");
                }

            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Hides the soft keyboard before acting, then dispatches on which of the three buttons was
     * pressed.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) ActivationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            switch (view.getId()) {
                case R.id.bttnPayWithCard:
                    openPayment();
                    break;
                case R.id.bttnActivate:
                    onActivateClicked();
                    break;
                case R.id.ActivateTrialButton:
                    openHome();
                    break;
            }

        }
    };

    void openPayment() {
        Intent paymentIntent = new Intent(this, PaymentActivity.class);
        startActivity(paymentIntent);
    }

    void openHome() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
        finish();
    }


    void onActivateClicked() {

        if (!appHelper.isOnline()) {
            ActivationManager.showMessage(trialInfoView, "It seems you don't have Internet connection");
            return;
        }

        EditText pinInputView = (EditText) findViewById(R.id.txtPIN);
        pinInputView.setError(null);

        // Trimmed and uppercased with Locale.US so casing does not depend on the device language;
        // " ab12cd " becomes "AB12CD".
        activationPin = pinInputView.getText().toString().trim().toUpperCase(Locale.US);

        if (TextUtils.isEmpty(activationPin)) {
            ActivationManager.showMessage(trialInfoView, "Please Enter Activation PIN!");
            return;
        }

        // Checked only after the empty case, so an empty field gets a message instead of a field
        // error.
        if (activationPin.length() < 6) {
            pinInputView.setError(getString(R.string.error_short_pin));
            pinInputView.requestFocus();
            return;
        }

        // When permission is missing, the flow continues asynchronously in
        // onRequestPermissionsResult with request code 1.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1);
        } else {
            verifyLicence();
        }
    }

    private void verifyLicence() {
        String phoneNumber = appHelper.getPhoneNumber();
        // The device id and app name are joined into one serial string sent with the activation.
        String deviceSerial = appHelper.getDeviceId() + prefs.getAppName();

        String validTo;
        // Token storage is split by API level: SecurePreferences from API 23, otherwise the
        // LegacyPrefs file "mySecureSettings". tokenListener writes to the same store this branch
        // reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            prefs = SecurePreferences.getInstance();
            validTo = prefs.getString("valid_to", "");
        } else {
            securePrefs = LegacyPrefs.FACTORY.open(this, "mySecureSettings");
            validTo = securePrefs.getString("valid_to", "");
        }

        // An empty valid_to means no token has been stored yet, so one is fetched first.
        if (validTo.equals("")) {
            requestAccessToken();
        } else {
            // The stored expiry must match this UTC timestamp pattern, which is the form saved
            // from the token reply.
            Date vd = ActivationManager.DateHelper.parseDate(validTo, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            int remainingDays = ActivationManager.DateHelper.remainingUnits(vd, 4);
            // A count of zero or less is treated as an expired token and triggers a fresh token
            // request.
            if (remainingDays <= 0) {
                requestAccessToken();
            } else {
                String accessToken;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    accessToken = prefs.getString("access_token", "");
                } else {
                    accessToken = securePrefs.getString("access_token", "");
                }
                activateLicence(accessToken,
                        activationPin,
                        "",
                        phoneNumber,
                        "",
                        "",
                        deviceSerial);
            }
        }
    }

    /**
     * Both callers pass empty strings for email, userName and address. On success or failure the
     * reply goes to activationListener or errorListener.
     */
    private void activateLicence(final String accessToken,
                                 final String licenceKey,
                                 final String email,
                                 final String mobileNumber,
                                 final String userName,
                                 final String address,
                                 final String deviceSerial) {

        progressDialog.setMessage("Activating ...");
        showProgress();

        StringRequest activationRequest = new StringRequest(Request.Method.POST, AppConfig.BASE_URL + "/licence/use",
                activationListener,
                errorListener) {

            @Override
            public String getBodyContentType() {
                // Overridden so Volley labels the raw JSON body as application/json rather than
                // form data.
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> localHashMap = new HashMap<>();
                localHashMap.put("Content-Type", "application/json");
                localHashMap.put("Authorization", "Bearer " + accessToken);
                return localHashMap;
            }

            @Override
            public byte[] getBody() {

                try {
                    JSONObject params = new JSONObject();
                    params.put("licenceKey", licenceKey);
                    params.put("software", "TACSUNDAYSCHOOLMOBILE");
                    params.put("email", email);
                    params.put("mobileNumber", mobileNumber);
                    params.put("deviceType", "Android");
                    params.put("userName", userName);
                    params.put("address", address);
                    params.put("deviceSerial", deviceSerial);

                    // If building the body fails, null is returned and the request goes out
                    // without a body.
                    return params.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException | JSONException uee) {
                    return null;
                }
            }

        };

        // Queued under the tag "checkLicence"; the progress dialog stays up until one of the
        // listeners hides it.
        AppController.getInstance().addToRequestQueue(activationRequest, "checkLicence");
    }

    /**
     * Saves the new token and its expiry, then goes straight on to activation with that token.
     * showProgress does nothing while the dialog is already showing, so the same dialog covers
     * both requests.
     */
    private Response.Listener<String> tokenListener = new Response.Listener<String> () {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);

                String accessToken = json.optString("access_token");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prefs.putString("access_token", accessToken);
                    prefs.putString("valid_to", json.optString("valid_to"));
                } else {
                    securePrefs.putString("access_token", accessToken);
                    securePrefs.putString("valid_to", json.optString("valid_to"));
                }

                String phoneNumber = appHelper.getPhoneNumber();
                String deviceSerial = appHelper.getDeviceId() + prefs.getAppName();
                activateLicence(accessToken,
                        activationPin,
                        "",
                        phoneNumber,
                        "",
                        "",
                        deviceSerial);

            } catch(Exception ex) {
                hideProgress();
                ActivationManager.showMessage(trialInfoView, "An Error Occur");
            }
        }
    };

    private void requestAccessToken() {

        // Offline, the token request is skipped and the user is told there is no connection.
        if (appHelper.isOnline()){
            progressDialog.setMessage("Activating ...");
            showProgress();

            StringRequest myReq = new StringRequest(Request.Method.POST, AppConfig.BASE_URL + "/auth/token",
                    tokenListener,
                    errorListener) {

                @Override
                public byte[] getBody() {

                    try {
                        JSONObject params = new JSONObject();
                        // Sent as a JSON body of Username and Password fields to the token
                        // endpoint.
                        params.put("Username", "YOUR_API_USERNAME");
                        params.put("Password", "YOUR_API_PASSWORD");

                        return params.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException | JSONException uee) {
                        return null;
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> localHashMap = new HashMap<>();
                    localHashMap.put("Content-Type", "application/json");
                    return localHashMap;
                }

            };

            // Queued without a tag, unlike the activation request.
            AppController.getInstance().addToRequestQueue(myReq);
        } else {
            hideProgress();
            ActivationManager.showMessage(trialInfoView, getResources().getString(R.string.error_no_internet));
        }

    }

    /**
     * Keeps the screen awake while a request is running; the isShowing guard stops flags and
     * dialogs from stacking.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // Clears the keep-awake flag only if this method was the one that dismissed the dialog,
        // mirroring showProgress.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}
