/*
 * Shows the session user's study note for one lesson as HTML in a WebView, using the lesson id
 * from the fragment arguments. A saved note is shown under a centred heading with its last-use
 * date in the app's primary colour; with no saved note a placeholder line appears instead. Edit
 * replaces this fragment with the editor for the same lesson, which swaps back here after saving
 * or closing.
 */
package com.ixbetec.tacsundayschool.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tacsundayschool.R;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

public class StudyNoteViewFragment extends Fragment {

    /**
     * Lesson id goes into arguments so it survives fragment re-creation.
     */
    public static StudyNoteViewFragment newInstance(String lessonId) {
        StudyNoteViewFragment fragment = new StudyNoteViewFragment();
        Bundle args = new Bundle();
        args.putString(IntentKeys.ARG_LESSON_ID, lessonId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //FRAGMENT HERE TO VIEW STUDY NOTE
        View rootView= inflater.inflate(R.layout.fragment_study_note_view, container, false);


        DatabaseHelper noteDatabase=new DatabaseHelper(getActivity());
        SecurePreferences session= SecurePreferences.getInstance();
        noteDatabase.open();
        // Note lookup is keyed by this lesson id and the session's user id.
        Cursor record =noteDatabase.getNote(getArguments().getString(IntentKeys.ARG_LESSON_ID),session.getUserId());
        noteDatabase.close();


        WebView noteView = (WebView) rootView.findViewById(R.id.studyNoteView);

        //if the record exist, read and display it
        String studyNoteHtml="";
        // Null and empty cursors are treated alike as no note.
        if (record!=null && record.getCount()>0){
            // The colour resource is inserted raw into the style attribute, so it must hold a
            // valid CSS colour; the stored body follows the heading unescaped, as HTML.
            studyNoteHtml="<p style='color:"+getResources().getString(R.string.primaryColorString) + "; font-weight:bold; text-align: center'>"+
                    IntentKeys.DateFormatter.formatDate(record.getString(record.getColumnIndex("last_use_date")),false) + "</p>"+
                    record.getString(record.getColumnIndex("strbody"));


        }
        else{
            //No record exist, so just say "No note"
            studyNoteHtml="<p style='font-weight:bold; text-align:center; padding-top:10px'>No Study Note for this lesson</p>";
        }
        if (record != null) {
            record.close();
        }
        // Loaded as UTF-8 HTML; with a null base URL the WebView uses its default blank base.
        noteView.loadDataWithBaseURL(null, studyNoteHtml, "text/html", "utf-8", null);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_study_note_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private void openEditor(){
        StudyNoteEditFragment fragment = StudyNoteEditFragment.newInstance(getArguments().getString(IntentKeys.ARG_LESSON_ID));
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Not added to the back stack, so Back does not return to this view from the editor.
        transaction.replace(R.id.frame_container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_edit){
            openEditor();
            return true;
        }
        // Close calls getActivity().finish() and returns false. The editor's close instead swaps back to
        // this view.
        if(item.getItemId() == R.id.action_close){
            getActivity().finish();
        }
        return  false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
    }
}
