/*
 * Lists the Yoruba lessons for the current year kept by the host HomeActivity and shows the Yoruba
 * theme title. Lessons load once when the view is created; onResume loads them again only while
 * the static IntentKeys.reloadYoruba flag is true and then resets it, letting other code request a
 * refresh. The host must be a HomeActivity because of the direct cast.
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

public class YorubaFragment extends Fragment {
    RecyclerView lessonList;
    HomeActivity activity;
    TextView themeView;


    @Override
    public void onResume() {
        super.onResume();
        if(IntentKeys.reloadYoruba){
            loadLessons();
            IntentKeys.reloadYoruba=false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.fragment_yoruba, container, false);
        lessonList=(RecyclerView) rootView.findViewById(R.id.lesson_view);
        themeView=(TextView) rootView.findViewById(R.id.themeView);
        activity =(HomeActivity) getActivity();

        loadLessons();
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance survives configuration changes, though onCreateView still rebuilds the views.
        setRetainInstance(true);
    }

    public void loadLessons(){
        // Guards calls made before onCreateView assigned the views.
        if(lessonList!=null) {
            lessonList.setHasFixedSize(true);
            LinearLayoutManager layoutManager;
            // Two grid columns on tablets, a single list otherwise; both fit the
            // LinearLayoutManager variable.
            if (IntentKeys.isTablet(getActivity())) {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            } else {
                layoutManager = new LinearLayoutManager(getActivity());
            }
            lessonList.setLayoutManager(layoutManager);
            // Each load creates a fresh adapter with the language key YORUBA for both the query
            // and the adapter.
            LessonAdapter lessonAdapter = new LessonAdapter(activity.getLessons("intyear=" + activity.yearManager.getYear(), "_id", "YORUBA"), "YORUBA");
            lessonList.setAdapter(lessonAdapter);
            themeView.setText(activity.getThemeTitle("YORUBA"));
        }

    }
}
