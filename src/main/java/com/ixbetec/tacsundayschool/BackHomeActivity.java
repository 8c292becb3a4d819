/*
 * Hosts one fragment, chosen by the "fragment" intent extra. "about" loads the about page and
 * "updatedb" loads the database update page; any other value leaves the frame empty.
 */
package com.ixbetec.tacsundayschool;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tacsundayschool.fragments.AboutFragment;
import com.ixbetec.tacsundayschool.fragments.UpdateDatabaseFragment;

public class BackHomeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    String fragmentName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment fragment = null;

        Intent fromHome = getIntent();

        // Callers must supply this extra, since getStringExtra returns null when it is missing and
        // the equals calls below would then throw.
        fragmentName = fromHome.getStringExtra("fragment");

        if (fragmentName.equals("about")){
            setTitle(getResources().getString(R.string.title_fragment_about));
            fragment = new AboutFragment();
        }

        if (fragmentName.equals("updatedb")) {
            setTitle(getResources().getString(R.string.title_update_database));
            fragment = new UpdateDatabaseFragment();
        }

        // The fragment replaces whatever is in the frame, so only one page is hosted at a time.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_frame, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up closes the screen directly only for the update page; other pages fall through to
            // the default handling.
            if (fragmentName.equals("updatedb")) {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
