/*
 * Shows the activity_message layout and nothing else; it holds no state or behavior of its own.
 */
package com.ixbetec.tacsundayschool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MessageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }
}
