/*
 * Starts the app by preparing the local SQLite database, recording the installed version, opening
 * the next screen and then finishing itself. onCreate copies the bundled sundayschoolandroid.db
 * asset over SundaySchoolAndroid.db on the first run, or when the stored appVersion is below 3,
 * and restarts the process after any copy. It then picks ManualDownloadActivity, HomeActivity or
 * ActivationActivity from ActivationManager's checks and runs createSchema and upgradeSchema on
 * DatabaseHelper. SecurePreferences keeps the copy flag, the version and the current year across
 * launches. onStart and onStop use the App Indexing client that onCreate builds.
 */
package com.ixbetec.tacsundayschool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.SecurePreferences;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class SplashActivity extends AppCompatActivity {
    protected DatabaseHelper databaseHelper;
    private GoogleApiClient apiClient;
    private boolean restartNeeded = false;

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1; a 2500-byte asset is written as 1024,
     * 1024 and 452 bytes. Both streams are closed here, so callers must not use them afterwards.
     */
    public void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }
        input.close();
        output.close();
    }

    /**
     * A missing appVersion key reads as 0, so an install that never stored a version counts as
     * below any positive version.
     */
    public boolean isAppVersionBelow(int version) {
        SharedPreferences settings = getSharedPreferences("ssSettings", Context.MODE_PRIVATE);
        return settings.getInt("appVersion", 0) < version;
    }

    /**
     * Describes this screen for the App Indexing API.
     */
    public Action buildViewAction() {
        Thing object = new Thing.Builder()
                .setName("Splash Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        Action action = new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus").build();
        return action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = new DatabaseHelper(this);

        SecurePreferences preferences = SecurePreferences.getInstance();
        preferences.init(getApplicationContext());

        ActivationManager manager = new ActivationManager(this);
        // Builds the standard Android databases folder under the app's data directory, the sibling
        // of getFilesDir().
        String dbDir = getFilesDir().getParentFile().getPath() + "/databases";
        String dbPath = dbDir + "/SundaySchoolAndroid.db";
        File file = new File(dbDir);
        // FileOutputStream cannot create missing parent folders, so the folder must exist before a
        // copy.
        if (!file.exists()) {
            file.mkdirs();
        }
        // On first run the bundled asset database is copied in. The flag is set only after the
        // copy succeeded, so a failed copy is tried again on the next launch.
        if (!preferences.isDatabaseCopied()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = getBaseContext().getAssets().open("sundayschoolandroid.db");
                // Opening the output truncates any existing file, so the whole local database is
                // replaced by the asset.
                os = new FileOutputStream(dbPath);
                copyStream(is, os);
                restartNeeded = true;
                preferences.putBoolean("databaseCopied", true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("TACSS", e.getMessage());
            }
        } else if (isAppVersionBelow(3)) {
            // Upgrade path for installs whose stored version is below 3: the asset is copied over
            // the existing database with no flag involved. Only the version write below stops it
            // from running again, and it does so whether or not this copy succeeded.
            InputStream is = null;
            OutputStream os = null;
            try {
                is = getBaseContext().getAssets().open("sundayschoolandroid.db");
                os = new FileOutputStream(dbPath);
                copyStream(is, os);
                restartNeeded = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("TACSS", e.getMessage());
            }
        }
        // The version is stored on every launch, the first included, so a new install, whose copy
        // is already this version's, is not copied and restarted again at the version check.
        int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure version stays 0 and 0 is stored, so isAppVersionBelow(3) is true again on
            // the next launch.
            e.printStackTrace();
        }
        preferences.putInt("appVersion", version);
        // After a copy, the process restarts into a new SplashActivity; with the flag and version
        // now stored, that launch takes neither copy branch.
        if (restartNeeded) {
            ProcessPhoenix.triggerRebirth(this, new Intent(this, SplashActivity.class));
        }
        Intent intent;
        // The stored year moves to the calendar year only when the two differ and the calendar
        // year is not yet activated. Both an int form and a string form are written under
        // current_year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (preferences.getCurrentYear() != year && !manager.isYearActivated(year)) {
            preferences.putInt("current_year", year);
            preferences.putString("current_year", String.valueOf(year));
        }
        // Checks run in order: a manual database that is not ready wins over activation, and an
        // activated app first applies the current-year filter before going to HomeActivity.
        if (!manager.isManualDatabaseReady()) {
            intent = new Intent(this, ManualDownloadActivity.class);
        } else if (manager.isActivated()) {
            databaseHelper.open();
            databaseHelper.setYearFilter(preferences.getCurrentYear(), "", "");
            databaseHelper.close();
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, ActivationActivity.class);
        }
        // The schema work below still runs inside this onCreate on the main thread, after the next
        // screen has been requested.
        startActivity(intent);
        databaseHelper.open();
        databaseHelper.createSchema();
        databaseHelper.upgradeSchema();
        databaseHelper.close();
        // The client built here is the one that onStart and onStop connect, report on and
        // disconnect.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(AppIndex.API);
        apiClient = builder.build();
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects first and then reports the view start; onStop reports the end before
        // disconnecting, mirroring this order.
        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, buildViewAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(apiClient, buildViewAction());
        apiClient.disconnect();
    }
}
