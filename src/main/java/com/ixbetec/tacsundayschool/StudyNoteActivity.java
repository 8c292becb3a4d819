/*
 * Shows the study note for one lesson. The lesson extra from the launching intent goes into the
 * toolbar title and into a StudyNoteViewFragment placed in frame_container.
 */
package com.ixbetec.tacsundayschool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.fragments.StudyNoteViewFragment;

public class StudyNoteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_note);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A missing lesson extra is concatenated as "null", giving the title "Lesson null Study
        // Note".
        setTitle("Lesson " + getIntent().getStringExtra(IntentKeys.EXTRA_LESSON) + " Study Note");
        StudyNoteViewFragment fragment = StudyNoteViewFragment.newInstance(getIntent().getStringExtra(IntentKeys.EXTRA_LESSON));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace is used rather than add, so each onCreate leaves only the newly committed
        // fragment in the container.
        transaction.replace(R.id.frame_container, fragment);
        transaction.commit();
    }
}
