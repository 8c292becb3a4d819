/*
 * Only inflates the update-database layout and returns it without attaching it to the container;
 * it keeps no state, sets no listeners, and onCreate just calls the superclass.
 */
package com.ixbetec.tacsundayschool.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixbetec.tacsundayschool.R;

public class UpdateDatabaseFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_update_database,container,false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
