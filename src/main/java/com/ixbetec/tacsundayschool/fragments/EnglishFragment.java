/*
 * Lists the English lessons for the host HomeActivity's current year, with the English theme title
 * above them. onCreateView finds the views, casts the host to HomeActivity and loads once;
 * onResume reloads only when the static IntentKeys.reloadEnglish flag is set, then clears it, so
 * other screens can ask for a refresh by setting that flag.
 */
package com.ixbetec.tacsundayschool.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tacsundayschool.HomeActivity;
import com.ixbetec.tacsundayschool.R;
import com.ixbetec.tacsundayschool.apis.LessonAdapter;
import com.ixbetec.tacsundayschool.data.IntentKeys;

public class EnglishFragment extends Fragment {
    RecyclerView lessonList;
    TextView themeView;
    HomeActivity activity;

    @Override
    public void onResume() {
        super.onResume();
        if(IntentKeys.reloadEnglish){
            loadLessons();
            IntentKeys.reloadEnglish=false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.fragment_english, container, false);
        lessonList=(RecyclerView) rootView.findViewById(R.id.lesson_view);
        themeView=(TextView) rootView.findViewById(R.id.themeView);
        activity=(HomeActivity) getActivity();

        loadLessons();
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes; its views are still rebuilt through
        // onCreateView.
        setRetainInstance(true);
    }


    public void loadLessons(){
        // Null until onCreateView has run, so an early call does nothing.
        if(lessonList!=null) {
            lessonList.setHasFixedSize(true);
            LinearLayoutManager layoutManager;
            // Tablets get two columns; GridLayoutManager extends LinearLayoutManager, so one
            // variable holds either.
            if (IntentKeys.isTablet(getActivity())) {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            } else {
                layoutManager = new LinearLayoutManager(getActivity());
            }
            lessonList.setLayoutManager(layoutManager);
            // A new adapter is built on each load rather than refreshing the old one.
            LessonAdapter lessonAdapter = new LessonAdapter(activity.getLessons("intyear=" + activity.yearManager.getYear(), "_id", "ENGLISH"), "ENGLISH");
            lessonList.setAdapter(lessonAdapter);
            themeView.setText(activity.getThemeTitle("ENGLISH"));
        }

    }
}
