/*
 * Shows the screen for the memory-verse alarm. It displays today's verse and its text, and reads
 * tomorrow's verse aloud when one exists. The alarm is cancelled when the user taps OK and again
 * when the screen is destroyed.
 */
package com.ixbetec.tacsundayschool;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixbetec.tacsundayschool.alarm.AudioSynthesizer;
import com.ixbetec.tacsundayschool.alarm.MemoryAlarmReceiver;
import com.ixbetec.tacsundayschool.data.ActivationManager;

import java.util.Calendar;

public class AlarmActivity extends AppCompatActivity {

    AudioSynthesizer audioSynthesizer;

    void cancelAlarm() {
        // A fresh receiver instance stops the audio and cancels the scheduled alarm; any exception
        // is only printed, so the screen keeps working.
        try {
            MemoryAlarmReceiver alarmReceiver = new MemoryAlarmReceiver();
            alarmReceiver.stopAudio();
            alarmReceiver.cancelAlarm(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        audioSynthesizer = new AudioSynthesizer(this);

        Button okButton = (Button) findViewById(R.id.OKButton);
        TextView memoryTextView = (TextView) findViewById(R.id.MemoryTextView);
        TextView memoryVerseTextView = (TextView) findViewById(R.id.MemoryVerseTextView);

        ActivationManager appHelper = new ActivationManager(this);

        Calendar now = Calendar.getInstance();
        ContentValues todayRecord = appHelper.getVerseValues(now);

        String memoryString = todayRecord.getAsString("memory_verse");
        // The verse is rendered as HTML, so any markup in the stored string is formatted rather
        // than shown raw.
        memoryTextView.setText(Html.fromHtml(memoryString));
        memoryVerseTextView.setText(todayRecord.getAsString("memory_text"));

        Calendar tomorrow = Calendar.getInstance();
        // Adding one DATE rolls over month and year ends; for example, 31 January becomes 1
        // February.
        tomorrow.add(Calendar.DATE, 1);
        ContentValues tomorrowRecord = appHelper.getVerseValues(tomorrow);

        // An empty verse for tomorrow means there is nothing to speak; speech errors are printed
        // and ignored.
        if (!tomorrowRecord.getAsString("memory_verse").equals("")) {
            try {
                audioSynthesizer.speakVerse(tomorrowRecord.getAsString("memory_verse"),
                        tomorrowRecord.getAsString("memory_text"));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAlarm();
                Toast.makeText(AlarmActivity.this, "Alarm Cancelled", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy(){
        audioSynthesizer = null;
        // Cancelling here also stops the alarm when the user leaves without tapping OK.
        cancelAlarm();
        super.onDestroy();
    }
}
