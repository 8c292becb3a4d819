/*
 * Downloads the yearly Sunday School manual for the church and stores it in the local database,
 * showing progress and error state on screen. onCreate checks the stored token expiry: if there is
 * no stored expiry or none remains, it calls requestToken, which posts credentials to the auth
 * endpoint. tokenListener saves the returned token and expiry, then calls fetchManual, which
 * onCreate also calls directly when a stored token is still valid. fetchManual sends a GET with a
 * bearer header. successListener writes day rows through parseManual and the theme row through
 * insertManualInfo, then opens ActivationActivity; errorListener and the offline checks show
 * messages through showError.
 */
package com.ixbetec.tacsundayschool;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixbetec.tacsundayschool.app.AppConfig;
import com.ixbetec.tacsundayschool.app.AppController;
import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.LegacyPrefs;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualDownloadActivity extends AppCompatActivity {
    ProgressBar downloadProgressBar;
    TextView progressStatus;
    /**
     * Used only for its isOnline check before each request; the static log and DateHelper calls go
     * through the class, not this instance.
     */
    ActivationManager networkHelper;
    Button cancelButton, retryButton;
    /**
     * Assigned in onCreate before either request can start; successListener passes it to
     * parseManual and writes the theme row through it.
     */
    protected DatabaseHelper manualDatabase;

    Response.Listener<String> successListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Download Complete
            try {

                // parse JSON response
                JSONObject jsonObject = new JSONObject(response);
                // getJSONArray throws JSONException when "details" is missing or is not an array,
                // which lands in the catch below with the generic error; an empty array is handled
                // separately just after.
                JSONArray jsonDetails = jsonObject.getJSONArray("details");

                if (jsonDetails.length() == 0) {
                    // No manual details
                    showError("Sunday School Manual is not yet available for this year");
                    // Returning here writes nothing to the database, and showError has already
                    // revealed Cancel and Retry so the user can try again.
                    return;
                }

                // parse manual details
                parseManual(jsonDetails.toString(), manualDatabase);

                // get theme details from JSON
                manualDatabase.beginWrite();
                // optInt and optString do not throw on missing keys; they give 0 and an empty
                // string, so a response without theme fields still stores a row with those
                // defaults. parseManual catches its own JSONException, so this row is written even
                // when day parsing stopped early.
                int manualYear = jsonObject.optInt("manualYear");
                String enTheme = jsonObject.optString("englishTheme");
                String enBibleText = jsonObject.optString("englishBibleText");
                String yoTheme = jsonObject.optString("yorubaTheme");
                String yoBibleText = jsonObject.optString("yorubaBibleText");

                manualDatabase.beginWrite();
                manualDatabase.insertManualInfo(manualYear, enTheme, enBibleText, yoTheme, yoBibleText);
                manualDatabase.commit();


                // Reached only after both writes; a JSONException above skips this and leaves the
                // user on this screen with Retry.
                Intent myIntent = new Intent(ManualDownloadActivity.this, ActivationActivity.class);
                ManualDownloadActivity.this.startActivity(myIntent);


            } catch (JSONException e) {
                // Reached when the body is not a JSON object or has no "details" array; the detail
                // goes to the log and the user sees the generic error.
                ActivationManager.log("mymy:" + e.getMessage());
                showError("An Error Occur");
            }
        }
    };


    /**
     * Shared by the token request and the manual request, so a failure in either step arrives
     * here.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Error. Parse error message
            showError("An Error Occur");
            ActivationManager.log("requestError: " + error.getMessage());

            // The generic message is shown first and is replaced only when the server sent a JSON
            // body whose status is 404. networkResponse is null when no HTTP response arrived, and
            // the NullPointerException catch covers that case, keeping the generic message.
            try {
                byte[] errorMessage = error.networkResponse.data;

                // new String decodes the body bytes with the platform default charset.
                ActivationManager.log("requestError: " + new String(errorMessage));
                JSONObject jsonErrorObject = new JSONObject(new String(errorMessage));
                // optInt returns 0 when status is absent, so only an explicit 404 changes the
                // message.
                int errorStatus = jsonErrorObject.optInt("status");

                if (errorStatus == 404) {
                    showError("Sunday School Manual is not yet available for this year");
                }
            } catch (NullPointerException nullEx) {
                nullEx.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * parse JSON response
     *
     * @param jsonResponse string response from html request
     * @param database     helper class for database connection
     */
    public static void parseManual(String jsonResponse, DatabaseHelper database) {
        // parse JSON response
        try {
            // Any JSONException in this method is caught at its end and only printed, so the
            // caller cannot tell that parsing failed.
            JSONArray jsonArray = new JSONArray(jsonResponse);
            if (jsonArray.length() > 0) {
                // dayId counts English and Yoruba pairs from 1, so days are numbered in array
                // order, not by their month and day fields.
                int dayId = 0;
                database.beginWrite();

                // parse each manual items
                for (int i = 0; i < jsonArray.length(); i += 2) {
                    // The array holds pairs: the even index is the English entry carrying the date
                    // and day number, and the next odd index is the Yoruba version of the same
                    // day. With an odd-length array the last getJSONObject(i + 1) throws, the
                    // catch runs and commit is not reached.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // get quarterly details
                    int year = jsonObject.optInt("year");
                    int month = jsonObject.optInt("month");
                    int day = jsonObject.optInt("day");
                    // number and part are joined as text, so number 3 with part "A" gives "3A"; a
                    // missing field adds an empty string.
                    String dayNumber = jsonObject.optString("number") + jsonObject.optString("part");
                    String quarterlyEnglishTitle = jsonObject.optString("title");
                    String quarterlyEnglishObjective = jsonObject.optString("objective");
                    String quarterlyEnglishBibleText = jsonObject.optString("bibleText");
                    String quarterlyEnglishBibleReading = jsonObject.optString("bibleReading");
                    String quarterlyEnglishHymns = jsonObject.optString("hymns");
                    String quarterlyEnglishMemoryVerse = jsonObject.optString("memoryVerse");
                    String quarterlyEnglishText = jsonObject.optString("memoryText");
                    String quarterlyEnglishBody = jsonObject.optString("body");
                    String quarterlyEnglishPersonalQuestion = jsonObject.optString("personalQuestion");

                    // get yoruba details
                    jsonObject = jsonArray.getJSONObject(i + 1);
                    String quarterlyYorubaTitle = jsonObject.optString("title");
                    String quarterlyYorubaObjective = jsonObject.optString("objective");
                    String quarterlyYorubaBibleText = jsonObject.optString("bibleText");
                    String quarterlyYorubaBibleReading = jsonObject.optString("bibleReading");
                    String quarterlyYorubaHymns = jsonObject.optString("hymns");
                    String quarterlyYorubaMemoryVerse = jsonObject.optString("memoryVerse");
                    String quarterlyYorubaText = jsonObject.optString("memoryText");
                    String quarterlyYorubaBody = jsonObject.optString("body");
                    String quarterlyYorubaPersonalQuestion = jsonObject.optString("personalQuestion");

                    dayId++;
                    // The id is the decimal concatenation of year and dayId: year 5 with dayId 12
                    // gives "512", then 512. A missing year reads as 0, so "01" parses to 1.
                    int id = Integer.valueOf(year + "" + dayId);

                    // insert into database
                    database.beginWrite();
                    // Each pair becomes one row holding both languages, with the English fields
                    // before the Yoruba fields in the argument list.
                    database.insertDay(id, year, month, day, dayNumber,
                            quarterlyEnglishTitle,
                            quarterlyEnglishObjective,
                            quarterlyEnglishBibleText,
                            quarterlyEnglishBibleReading,
                            quarterlyEnglishHymns,
                            quarterlyEnglishMemoryVerse,
                            quarterlyEnglishText,
                            quarterlyEnglishBody,
                            quarterlyEnglishPersonalQuestion,
                            quarterlyYorubaTitle,
                            quarterlyYorubaObjective,
                            quarterlyYorubaBibleText,
                            quarterlyYorubaBibleReading,
                            quarterlyYorubaHymns,
                            quarterlyYorubaMemoryVerse,
                            quarterlyYorubaText,
                            quarterlyYorubaBody,
                            quarterlyYorubaPersonalQuestion
                    );
                }
                // Reached only when every pair parsed; an empty array skips both beginWrite and
                // commit.
                database.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Show progress error
     *
     * @param error The error message to display
     */
    private void showError(String error) {
        // Same control state as resetControls plus the message: the bar is hidden and both buttons
        // are shown so the user can cancel or retry.
        progressStatus.setText(error);
        downloadProgressBar.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /** Show progress status
     *
     * @param status The status message to display
     */
    private void showStatus(String status) {
        // Changes only the text, so callers that need the buttons visible call resetControls
        // first, as requestToken's offline branch does.
        progressStatus.setText(status);
    }

    /**
     * Resets the progress bar and buttons back to normal state when an error occurs */
    private void resetControls() {
        downloadProgressBar.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }


    /** Request an access token from the server
     *
     */
    private void requestToken () {
            // request for a valid token
            if (networkHelper.isOnline()) {
                // Retry is hidden while the request runs, but Cancel keeps its current visibility.
                progressStatus.setText(getResources().getString(R.string.msg_manual_download));
                downloadProgressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.INVISIBLE);


                // do background request
                String url = AppConfig.BASE_URL + "/auth/token";
                // Volley calls tokenListener on success and the shared errorListener on failure,
                // both on the main thread, so they can update views directly.
                StringRequest accessTokenReq = new StringRequest(Request.Method.POST,
                        url,
                        tokenListener,
                        errorListener) {

                    @Override
                    public String getBodyContentType() {
                        // Declares the body as JSON; getHeaders also sets Content-Type, and
                        // getBody supplies the JSON bytes.
                        return "application/json";
                    }


                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }

                    /**
                     * Passing the credentials as JSON body
                     * */
                    @Override
                    public byte[] getBody() {
                        // The credentials are sent as a JSON object encoded as UTF-8; if building
                        // or encoding fails, null is returned instead.
                        try {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("Username", "YOUR_API_USERNAME");
                            jsonObject.put("Password", "YOUR_API_PASSWORD");
                            return jsonObject.toString().getBytes("utf-8");
                        } catch (UnsupportedEncodingException | JSONException uee) {
                            return null;
                        }

                    }

                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(accessTokenReq);
            } else {
                // Offline path: no request is queued, and the user gets Cancel and Retry with the
                // no-internet message.
                resetControls();
                showStatus(getResources().getString(R.string.error_no_internet));
            }
    }

    /**
     * Only one of these two stores is assigned, chosen in onCreate by the SDK level 23 test;
     * tokenListener and the stored-token read use the same test, so they always reach the assigned
     * one.
     */
    private SecurePreferences securePreferences;
    private LegacyPrefs secureSettings;

    /** Listener for the response from the access token request
     *
     */
    private Response.Listener<String> tokenListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // get the parsed response
            try {
                JSONObject responseResult = new JSONObject(response);
                // optString gives an empty string when access_token is missing, and that empty
                // token is still stored and passed on.
                String token = responseResult.optString("access_token");

                // save value in secure preferences
                if (Build.VERSION.SDK_INT >= 23) {
                    // valid_to is stored as sent; onCreate later parses it with the pattern
                    // yyyy-MM-dd'T'HH:mm:ss'Z' to decide whether this token can be reused.
                    securePreferences.putString("access_token", token);
                    securePreferences.putString("valid_to", responseResult.optString("valid_to"));
                } else {
                    secureSettings.putString("access_token", token);
                    secureSettings.putString("valid_to", responseResult.optString("valid_to"));
                }

                // proceed
                fetchManual(token);
            } catch (Exception e) {
                // error decoding JSON
                resetControls();
                // Catches any exception raised while parsing, storing or starting fetchManual, and
                // leaves the user with Retry, which requests a new token.
                showStatus("An Error Occur");
            }
        }
    };


    /** Fetch manual from server
     *
     */
    void fetchManual(final String tkn) {
        // The church id always comes from SecurePreferences, whatever the SDK level, unlike the
        // token stores chosen in onCreate.
        final SecurePreferences securePrefs = SecurePreferences.getInstance();
        // Both buttons are hidden up front; the offline branch shows them again through showError,
        // while successListener leaves them hidden and navigates away.
        cancelButton.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);

        if (networkHelper.isOnline()) {
            progressStatus.setText(getResources().getString(R.string.msg_manual_download));
            downloadProgressBar.setVisibility(View.VISIBLE);

            // do background request
            String url = AppConfig.BASE_URL + "/church/manual/" + securePrefs.getChurchId() + "?type=SUNDAYSCHOOL";
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url,
                    successListener,
                    errorListener) {


                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    // tkn is captured by this request object, so each retry builds a new request
                    // with the token current at that time.
                    headers.put("Authorization", "Bearer " + tkn);
                    return headers;
                }

            };


            // Adding request to request queue
            strReq.setShouldCache(false);
            // Caching is turned off just above, so each call reaches the server instead of
            // replaying an earlier manual response.
            AppController.getInstance(). addToRequestQueue(strReq);
        } else {
            showError(getResources().getString(R.string.error_no_internet));
        }
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get views and component references
        setContentView(R.layout.activity_manual_download);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.title_activity_manual_download));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // get helper classes
        manualDatabase = new DatabaseHelper(this);
        networkHelper = new ActivationManager(this);

        // set progress indicator
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
        // Indeterminate because no byte progress is reported; the bar only signals that a request
        // is running.
        downloadProgressBar.setIndeterminate(true);
        progressStatus = (TextView) findViewById(R.id.progressStatus);

        // set button controls
        cancelButton = (Button) findViewById(R.id.CancelButton);
        // Cancel closes this activity without touching the request queue.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel and close activity
               finish();
            }
        });

        retryButton = (Button) findViewById(R.id.RetryButton);
        // Retry always starts from a fresh token request, never from the stored token.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // retry token request
                requestToken();
            }
        });

        // check if token is valid
        String validToDate = "";
        // The SDK level picks which store holds the token and expiry; the same test is repeated in
        // tokenListener and below, so reads and writes match.
        if (Build.VERSION.SDK_INT >= 23) {
            securePreferences = SecurePreferences.getInstance() ;
            validToDate = securePreferences.getString("valid_to", "");
        } else {
            secureSettings = LegacyPrefs.FACTORY.open(this, "mySecureSettings");
            validToDate = secureSettings.getString("valid_to", "");
        }

        // An empty expiry means no token has been saved in this store yet.
        if (validToDate.equals("")) {
            requestToken();
        } else {
            // The pattern treats Z as a literal character.
            Date validDate = ActivationManager.DateHelper.parseDate(validToDate, "yyyy-MM-dd\'T\'HH:mm:ss\'Z\'");

            // check if still valid
            long days = ActivationManager.DateHelper.remainingUnits(validDate, 4);

            // remainingUnits must report more than zero for the saved token to be reused; a zero
            // or negative result requests a new token.
            if (days > 0) {
                fetchManual(Build.VERSION.SDK_INT >= 23 ?securePreferences.getString("access_token", "") : secureSettings.getString("access_token", ""));
            } else {
                requestToken();
            }
        }
    }
}
