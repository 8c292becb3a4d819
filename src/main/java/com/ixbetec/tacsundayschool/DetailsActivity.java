/*
 * Shows one Sunday school lesson as a header plus an HTML body, and lets the user step to
 * neighbouring lessons or switch between the English and Yoruba text. onCreate reads the starting
 * index and version from the launching intent, looks up the first and last lesson indexes for the
 * stored year, then calls loadLesson. The toolbar arrows go through nextLesson and previousLesson,
 * and the version radio group goes through versionChangeListener. All of these end in loadLesson,
 * using the shared currentIndex and version fields. lessonNo, set by each load, is what the bottom
 * navigation passes to the study note and chat screens.
 */
package com.ixbetec.tacsundayschool;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.SecurePreferences;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DetailsActivity extends AppCompatActivity {

    WebView mTxtBody;
    TextView mTxtLessonNo, mTxtDate, mTxtTitle;
    RadioButton englishRadio, yorubaRadio;
    DatabaseHelper lessonDatabase;
    /**
     * startIndex comes from the intent and currentIndex is the lesson on screen, which may carry a
     * four-digit year prefix; firstIndex has that prefix removed in onCreate, while lastIndex is
     * kept as the database returns it.
     */
    int startIndex, currentIndex, firstIndex, lastIndex;
    String lessonNo;
    BottomNavigationView navigation;
    SharedPreferences prefs;
    /**
     * Holds "ENGLISH" or, once the radio group changes it, "YORUBA"; loadLesson treats any value
     * other than "ENGLISH" as Yoruba.
     */
    String version;
    /**
     * Supplies the year used both for the lesson query and for rebuilding year-prefixed indexes
     * when navigating.
     */
    private SecurePreferences yearManager;

    /**
     * Returning true from the listener consumes every long press, so the WebView never starts its
     * own long-press handling; clearing long-clickable and haptic feedback removes the remaining
     * press response.
     */
    private void disableBodyLongClick() {
        mTxtBody.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) { return true; } });
        mTxtBody.setLongClickable(false);
        mTxtBody.setHapticFeedbackEnabled(false);
    }

    /**
     * Queries the lesson at pIndex for the stored year in the given version and fills the lesson
     * number, date, title and WebView from the row; when the query returns no rows, nothing on
     * screen changes and lessonNo keeps its previous value.
     */
    public void loadLesson(int pIndex, String version) {
        int year = yearManager.getYear();
        lessonDatabase.open();
        Cursor cursor = version.equals("ENGLISH")?lessonDatabase.getEnglishLesson(pIndex, year):lessonDatabase.getYorubaLesson(pIndex, year);
        lessonDatabase.close();
        if (cursor.getCount() > 0)
        {
            // The stored month is one-based while GregorianCalendar months start at zero, so an
            // intmonth of 3 becomes 2, which is March.
            GregorianCalendar calendar = new GregorianCalendar(cursor.getInt(cursor.getColumnIndex("intyear"))
                    , cursor.getInt(cursor.getColumnIndex("intmonth")) - 1
                    , cursor.getInt(cursor.getColumnIndex("intday")));

            // The UK locale fixes English names, giving the full weekday, the day number, the
            // short month name and the four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.UK);
            String formatedDate = sdf.format(calendar.getTime());

            mTxtDate.setText(formatedDate);
            // Kept in a field because the bottom navigation hands it to the study note and chat
            // screens.
            lessonNo = cursor.getString(cursor.getColumnIndex("strlesson_no"));
            String body = "";

            // Both branches build the same section order from different columns and labels: Bible
            // text, optional reading, objective, memory verse, hymns, exposition and personal
            // question.
            if(version.equals("ENGLISH")){
                mTxtLessonNo.setText(getResources().getString(R.string.lesson_add_text_english)+" "+cursor.getString(cursor.getColumnIndex("strlesson_no")));
                mTxtTitle.setText(cursor.getString(cursor.getColumnIndex("strtitle")));

                // Each section heading is a bold span in the accent colour taken from resources.
                body = "<html><head></head><body>"+
                        "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                        getResources().getString(R.string.bible_text)+"</span>"+
                        " <span style='font-weight:bold'>"+cursor.getString(cursor.getColumnIndex("strbible_text"))+"</span></p>"+
                        "";
                // Optional columns are appended only when they are non-null, not empty and not the
                // literal text "null", so rows that stored a missing value as that word show no
                // section.
                if(cursor.getString(cursor.getColumnIndex("strbible_reading")) != null && !cursor.getString(cursor.getColumnIndex("strbible_reading")).equals("") && !cursor.getString(cursor.getColumnIndex("strbible_reading")).equals("null")){
                    body = body + cursor.getString(cursor.getColumnIndex("strbible_reading"));
                }
                String objective = cursor.getString(cursor.getColumnIndex("objective"));
                // The objective is trimmed before the empty check, so an objective of only
                // whitespace is dropped too.
                if(objective != null && !objective.trim().equals("") && !objective.equals("null")){
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.lesson_objective_text)+"</span></p>"+
                            ""+objective+"";
                }
                String memory = cursor.getString(cursor.getColumnIndex("strmemory_text"));
                // Only strmemory_text is checked; when it is present, strmemory_verse is appended
                // after the heading line without its own check.
                if(memory != null && !memory.equals("") && !memory.equals("null")){
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.memory_verse_text)+"</span>"+
                            " <span style='font-weight:bold'>"+memory+"</span></p>"+
                            ""+cursor.getString(cursor.getColumnIndex("strmemory_verse"))+"";
                }
                String hymns = cursor.getString(cursor.getColumnIndex("strhymns"));
                if(hymns != null && !hymns.equals("") && !hymns.equals("null")){
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.hymn_text)+"</span>"+
                            " <span style='font-weight:bold'>"+cursor.getString(cursor.getColumnIndex("strhymns"))+"</span></p>";
                }
                // The exposition section is added on every load, whatever strbody holds.
                body = body +
                        "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                        getResources().getString(R.string.lesson_exposition_text)+"</span></p>"+
                        ""+cursor.getString(cursor.getColumnIndex("strbody"))+"";
                // Here the empty and "null" tests both use the trimmed value, and the question
                // follows its heading inside the same paragraph after a line break.
                if(cursor.getString(cursor.getColumnIndex("strpersonal_question")) != null && !cursor.getString(cursor.getColumnIndex("strpersonal_question")).trim().equals("") && !cursor.getString(cursor.getColumnIndex("strpersonal_question")).trim().equals("null")){
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.personal_question_text)+"</span><br/>"+
                            cursor.getString(cursor.getColumnIndex("strpersonal_question"))+"" +
                            "</p>";
                }
            }
            else{
                // The Yoruba branch reads the y-prefixed columns and the _yoruba string resources.
                mTxtLessonNo.setText(getResources().getString(R.string.lesson_add_text_yoruba)+" "+cursor.getString(cursor.getColumnIndex("strlesson_no")));
                mTxtTitle.setText(cursor.getString(cursor.getColumnIndex("strytitle")));

                body = "<html><head></head><body>"+
                        "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                        getResources().getString(R.string.bible_text_yoruba)+"</span>"+
                        " <span style='font-weight:bold'>"+cursor.getString(cursor.getColumnIndex("strybible_text"))+"</span></p>"+
                        "";
                if(cursor.getString(cursor.getColumnIndex("strybible_reading")) != null && !cursor.getString(cursor.getColumnIndex("strybible_reading")).equals("") && !cursor.getString(cursor.getColumnIndex("strybible_reading")).equals("null")){
                    body = body + cursor.getString(cursor.getColumnIndex("strybible_reading"));
                }
                String objective = cursor.getString(cursor.getColumnIndex("yobjective"));
                if(objective != null && !objective.trim().equals("") && !objective.equals("null")){
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.lesson_objective_text_yoruba)+"</span></p>"+
                            ""+objective+"";
                }
                String memory = cursor.getString(cursor.getColumnIndex("strymemory_text"));
                if(memory != null && !memory.equals("") && !memory.equals("null")){
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.memory_verse_text_yoruba)+"</span>"+
                            " <span style='font-weight:bold'>"+memory+"</span></p>"+
                            ""+cursor.getString(cursor.getColumnIndex("strymemory_verse"))+"";
                }
                String hymns = cursor.getString(cursor.getColumnIndex("stryhymns"));
                if(hymns != null && !hymns.equals("") && !hymns.equals("null")){
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.hymn_text_yoruba)+"</span>"+
                            " <span style='font-weight:bold'>"+hymns+"</span></p>";
                }
                body = body +
                        "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                        getResources().getString(R.string.lesson_exposition_text_yoruba)+"</span></p>"+
                        ""+cursor.getString(cursor.getColumnIndex("strybody"))+"";
                // Unlike the English branch, these tests compare the untrimmed value, and the
                // question text follows its heading paragraph instead of sitting inside it.
                if(cursor.getString(cursor.getColumnIndex("strypersonal_question")) != null && !cursor.getString(cursor.getColumnIndex("strypersonal_question")).equals("") && !cursor.getString(cursor.getColumnIndex("strypersonal_question")).equals("null")) {
                    body = body +
                            "<p><span style='color:"+getResources().getString(R.string.accentColorString)+"; font-weight:bold'>"+
                            getResources().getString(R.string.personal_question_text_yoruba)+"</span></p>"+
                            ""+cursor.getString(cursor.getColumnIndex("strypersonal_question"));
                }
            }
            // An empty paragraph with 30px of bottom padding leaves blank space after the last
            // section.
            String br = "<p style='padding-bottom:30px'></p>";
            body = body + br;
            mTxtBody.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
        }
        cursor.close();
    }

    /**
     * Strips any year prefix, refuses to move past lastIndex, and otherwise loads the following
     * lesson; for example 12345 becomes "5", then 6, and currentIndex becomes the stored year's
     * digits followed by 6.
     */
    public void nextLesson()
    {
        // Only indexes longer than four digits are treated as prefixed; a plain index such as 15
        // is used as it is.
        int index = String.valueOf(currentIndex).length() > 4?Integer.valueOf(String.valueOf(currentIndex).substring(4)):currentIndex;

        if (index == lastIndex) {
            Toast.makeText(this, "You are already on Last Lesson", Toast.LENGTH_SHORT).show();
            return;
        }

        if ((++index) <= lastIndex) {
            // The prefix is rebuilt from the stored year, not from the old prefix, and only when
            // the old index was prefixed, so plain indexes stay plain.
            currentIndex = String.valueOf(currentIndex).length() > 4?Integer.valueOf(""+ yearManager.getYear() +index):index;
            loadLesson(currentIndex, version);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if(getSupportActionBar() != null){
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowHomeEnabled(true);
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // yearManager must be initialised before anything below calls getYear.
        yearManager = SecurePreferences.getInstance();
        yearManager.init(getApplicationContext());

        ActivationManager prefsListener = new ActivationManager(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener.preferenceListener);
        lessonDatabase = new DatabaseHelper(this);

        // The index defaults to 0 when the extra is missing; version stays null if absent, and
        // loadLesson calls equals on it.
        startIndex = getIntent().getIntExtra("index", 0);
        version = getIntent().getStringExtra("version");
        currentIndex = startIndex;

        mTxtLessonNo = ((TextView) findViewById(R.id.txtLessonNo));
        mTxtDate = ((TextView) findViewById(R.id.txtDate));
        mTxtTitle = ((TextView) findViewById(R.id.txtTitle));
        mTxtBody = ((WebView)findViewById(R.id.txtBody));
        // The transparent background lets the layout behind show through the page, and zoom is
        // enabled with the built-in controls.
        mTxtBody.setBackgroundColor(Color.TRANSPARENT);
        mTxtBody.getSettings().setSupportZoom(true);
        mTxtBody.getSettings().setBuiltInZoomControls(true);

        navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // The study note screen gets the lessonNo of the lesson now loaded under
                        // EXTRA_LESSON_NO, and the chat screen gets the same value under
                        // EXTRA_LESSON.
                        if(item.getItemId() == R.id.nav_study_note){
                            Intent intent = new Intent();
                            intent.putExtra(IntentKeys.EXTRA_LESSON_NO, lessonNo);
                            intent.setClass(DetailsActivity.this, StudyNoteActivity.class);
                            startActivity(intent);
                        }
                        if(item.getItemId() == R.id.nav_chat){
                            startActivity(new Intent(DetailsActivity.this, ChatActivity.class).putExtra(IntentKeys.EXTRA_LESSON, lessonNo));
                        }
                        // Returning false keeps the tapped item from being shown as selected, so
                        // the bar acts as a set of buttons.
                        return false;
                    }
                });

        lessonDatabase.open();
        firstIndex = lessonDatabase.getFirstLessonIndex(yearManager.getYear());
        lastIndex = lessonDatabase.getLastLessonIndex(yearManager.getYear());
        String st = String.valueOf(firstIndex);
        // Keeps only the digits after the four-digit prefix, matching the stripped index that
        // previousLesson compares against.
        firstIndex = st.length()>4?Integer.valueOf(st.substring(4)):firstIndex;
        lessonDatabase.close();

        disableBodyLongClick();

        // startIndex equals currentIndex at this point, so the first display and later navigation
        // start from the same lesson.
        loadLesson(startIndex, version);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_next:
                nextLesson();return true;
            case R.id.action_previous:
                previousLesson();return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // This runs each time the menu is prepared, so the radio references are fetched again from
        // the action view every time.
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_version_radio).setVisible(true);
        RadioGroup radioGroup = (RadioGroup) menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.actionbar_radio_version);
        englishRadio = (RadioButton) menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.radio_button_english);
        yorubaRadio = (RadioButton) menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.radio_button_yoruba);

        // On the first preparation the group has no listener yet, so this initial check does not
        // trigger a reload.
        if(version != null){
            (version.equals("ENGLISH")?englishRadio:yorubaRadio).setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(versionChangeListener);

        return true;
    }

    /**
     * Any change rereads englishRadio only; every other state maps to "YORUBA".
     */
    private RadioGroup.OnCheckedChangeListener versionChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            version = englishRadio.isChecked()?"ENGLISH":"YORUBA";
            // Reloads currentIndex, so switching language keeps the same lesson on screen.
            loadLesson(currentIndex, version);
        }
    };

    /**
     * Mirrors nextLesson but stops at firstIndex; for example 12346 becomes "6", then 5, and
     * currentIndex becomes the stored year's digits followed by 5.
     */
    public void previousLesson()
    {
        int index = String.valueOf(currentIndex).length() > 4?Integer.valueOf(String.valueOf(currentIndex).substring(4)):currentIndex;

        if (index == firstIndex) {
            Toast.makeText(this, "You are already on First Lesson", Toast.LENGTH_SHORT).show();
            return;
        }

        if ((--index) >= firstIndex) {
            currentIndex = String.valueOf(currentIndex).length() > 4?Integer.valueOf(""+ yearManager.getYear() +index):index;
            loadLesson(currentIndex, version);

        }
    }
}
