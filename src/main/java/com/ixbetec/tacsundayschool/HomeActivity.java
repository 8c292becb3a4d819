/*
 * Hosts the main screen: a two-tab pager of English and Yoruba fragments, a toolbar menu for
 * settings and about, and the daily memory-verse alarm. onCreate adds the tabs before
 * setupViewPager, so the adapter's page count matches the tab count, and links tab taps and page
 * swipes both ways. getLessons and getThemeTitle query the lesson database for a date range or the
 * year's theme in the chosen version. onPause stores the selected tab in yearManager and onResume
 * restores it, then schedules or cancels the alarm and speaks the day's verse. onStart and onStop
 * bracket an app-indexing view action on a GoogleApiClient.
 */
package com.ixbetec.tacsundayschool;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixbetec.tacsundayschool.alarm.AudioSynthesizer;
import com.ixbetec.tacsundayschool.alarm.MemoryAlarmReceiver;
import com.ixbetec.tacsundayschool.apis.LessonItem;
import com.ixbetec.tacsundayschool.fragments.EnglishFragment;
import com.ixbetec.tacsundayschool.fragments.YorubaFragment;
import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.SecurePreferences;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    EnglishFragment enFragment;
    YorubaFragment yoFragment;
    ActivationManager prefsListener;
    /**
     * Holds the selected year, the saved tab and the alarm flag; it is initialised in onCreate
     * before any read.
     */
    public SecurePreferences yearManager;
    protected DatabaseHelper lessonDatabase;
    private GoogleApiClient client;

    AudioSynthesizer audioSynthesizer;

    /**
     * The page count comes from tabLayout, so the tabs must exist first; the
     * TabLayoutOnPageChangeListener moves the tab indicator on swipes, while the tab listener in
     * onCreate moves the pager on taps.
     */
    private void setupViewPager(ViewPager viewPager) {
        HomeActivity.HomePagerAdapter adapter = new HomeActivity.HomePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Returns the stored year, then " THEME: ", then strtheme or strytheme; any version other than
     * "ENGLISH" gets the Yoruba theme.
     */
    public String getThemeTitle(String version){
        String year = String.valueOf(yearManager.getYear());
        lessonDatabase.open();
        Cursor cursor = lessonDatabase.getThemeCursor(yearManager.getYear());
        lessonDatabase.close();
        String theme = version.equals("ENGLISH")?
                year+" THEME: "+cursor.getString(cursor.getColumnIndex("strtheme")):
                year+" THEME: "+cursor.getString(cursor.getColumnIndex("strytheme"));
        cursor.close();
        return theme;
    }

    /**
     * Builds one LessonItem per row between firstDate and lastDate, with id, lesson number, the
     * version's title and a formatted date; it returns an empty list when there are no rows.
     */
    public List<LessonItem> getLessons(String firstDate, String lastDate, String version){

        lessonDatabase.open();
        Cursor cursor = version.equals("ENGLISH")?lessonDatabase.getEnglishLessons(firstDate, lastDate):lessonDatabase.getYorubaLessons(firstDate, lastDate);
        lessonDatabase.close();
        List<LessonItem> lessons = new ArrayList<>();
        // Locale.ENGLISH keeps the weekday and month names in English whatever the device language
        // is.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.ENGLISH);
        if (cursor.getCount() > 0) {
            // The do-while reads the current row before moving, so it expects the cursor to
            // already sit on the first row whenever the count is positive.
            do {
                int id =  cursor.getInt(cursor.getColumnIndex("_id"));
                String lessonNo = cursor.getString(cursor.getColumnIndex("strlesson_no"));
                String title = cursor.getString(cursor.getColumnIndex(version.equals("ENGLISH")?"strtitle":"strytitle"));
                // Subtracts one because GregorianCalendar months start at zero.
                GregorianCalendar calendar = new GregorianCalendar(cursor.getInt(cursor.getColumnIndex("intyear"))
                        , cursor.getInt(cursor.getColumnIndex("intmonth")) - 1
                        , cursor.getInt(cursor.getColumnIndex("intday")));
                String formatedDate = sdf.format(calendar.getTime());
                lessons.add(new LessonItem(id, lessonNo, title, formatedDate));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lessons;
    }

    void openAbout(){
        Intent intent = new Intent();
        intent.setClass(HomeActivity.this, BackHomeActivity.class);
        intent.putExtra("fragment", "about");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        yearManager = SecurePreferences.getInstance();
        yearManager.init(getApplicationContext());

        prefsListener = new ActivationManager(HomeActivity.this);
        lessonDatabase = new DatabaseHelper(this);
        audioSynthesizer = new AudioSynthesizer(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab position 0 is English and 1 is Yoruba, matching the cases in
        // HomePagerAdapter.getItem.
        tabLayout.addTab(tabLayout.newTab().setText("English Version"));
        tabLayout.addTab(tabLayout.newTab().setText("Yoruba Version"));

        setupViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        /* Create a TACSS folder at the root of external storage */
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + "/TACSS/");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        // The client is only built here; onStart connects it and onStop disconnects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        audioSynthesizer = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            openSettings();
            return true;
        }
        if (id == R.id.action_about) {
            openAbout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saves the pager position under "Tab" so the next onResume can reopen the same tab.
        yearManager.putInt("Tab", viewPager.getCurrentItem());
    }

    @Override
    public void onResume(){
        super.onResume();
        viewPager.setCurrentItem(yearManager.getSavedTab());

        // The activation listener is registered again on each resume.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener.preferenceListener);
        MemoryAlarmReceiver receiver = new MemoryAlarmReceiver();
        if(yearManager.isAlarmEnabled()){
            // The verse values for the current day decide whether the alarm stays scheduled.
            ContentValues contentValues = prefsListener.getVerseValues(Calendar.getInstance());
            try{
                // An empty memory_verse cancels the alarm; a missing key makes getAsString return
                // null, and equals then throws into the catch below.
                if(contentValues.getAsString("memory_verse").equals(""))
                    receiver.cancelAlarm(HomeActivity.this);
                else {
                    receiver.scheduleDailyAlarm(HomeActivity.this);
                    Spanned memory_verse;
                    // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
                    // one-argument fromHtml.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        memory_verse = Html.fromHtml(contentValues.getAsString("memory_verse"), Html.FROM_HTML_MODE_LEGACY);
                    }
                    else
                    {
                        memory_verse = Html.fromHtml(contentValues.getAsString("memory_verse")); //or for older api
                    }
                    // toString drops the HTML markup, so the synthesizer gets plain verse text
                    // along with the memory text.
                    audioSynthesizer.speakVerse(memory_verse.toString(), contentValues.getAsString("memory_text"));
                }
            }
            catch (Exception e){
                // Any failure is printed and swallowed, so onResume still completes.
                e.printStackTrace();
            }
        }
        else
            receiver.cancelAlarm(HomeActivity.this);
    }


    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        // onStop builds the same action; start comes after connect here, and end comes before
        // disconnect there.
        Action viewAction = Action.newAction(
          "http://schema.org/ViewAction",
          "Home Page",
          Uri.parse("http://blog.example/index.php/2016/12/02/tac-sunday-school-android-app-documentation"),
          Uri.parse("android-app://com.ixbetec.tacsundayschool/http/blog.example/index.php/2016/12/02/tac-sunday-school-android-app-documentation")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
          "http://schema.org/ViewAction",
          "Home Page",
          Uri.parse("http://blog.example/index.php/2016/12/02/tac-sunday-school-android-app-documentation"),
          Uri.parse("android-app://com.ixbetec.tacsundayschool/http/blog.example/index.php/2016/12/02/tac-sunday-school-android-app-documentation")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    void openSettings(){
        // Settings open only after activation; otherwise a toast is shown and nothing else
        // happens.
        if(!prefsListener.isActivated())
        {
            Toast.makeText( HomeActivity.this, "You need to Activate your App", Toast.LENGTH_LONG ).show();
            return;
        }
        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    class HomePagerAdapter extends FragmentPagerAdapter {

        int pageCount;

        HomePagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls getItem only when the fragment manager does not already
            // hold a fragment for that position, so enFragment and yoFragment point to the most
            // recently created instance; positions above 1 return null, and the two tabs never ask
            // for them.
            switch (position) {
                case 0: {
                    enFragment = new EnglishFragment();
                    return enFragment;
                }
                case 1: {
                    yoFragment = new YorubaFragment();
                    return yoFragment;
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

    }
}
