/*
 * Edits the session user's rich-text study note for one lesson, whose id travels in the fragment
 * arguments. onCreateView loads any stored note HTML for that lesson and user into the KnifeText
 * editor and records whether a row existed; the Done action uses that record to update or insert,
 * stamps the current time, and swaps in the read-only view fragment. The formatting buttons live
 * in the host activity's layout, not this fragment's, and are wired in onActivityCreated. The
 * database helper is opened just around each read or write.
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
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tacsundayschool.R;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import io.github.mthli.knife.KnifeText;

import java.util.Calendar;

public class StudyNoteEditFragment extends Fragment {
    /**
     * Used by every toolbar listener and by the save action; assigned in onCreateView, before
     * onActivityCreated wires the buttons.
     */
    private KnifeText editor;
    /**
     * Chooses update versus insert on save; set only in onCreateView, so it reflects whether a
     * note existed when this screen opened.
     */
    private boolean hasExistingNote=false;
    DatabaseHelper noteDatabase;
    SecurePreferences session;

    /**
     * Storing the lesson id in arguments keeps it across fragment re-creation; every later lookup
     * reads it back from getArguments().
     */
    public static StudyNoteEditFragment newInstance(String lessonId) {
        StudyNoteEditFragment fragment = new StudyNoteEditFragment();
        Bundle args = new Bundle();
        args.putString(IntentKeys.ARG_LESSON_ID, lessonId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The button is looked up on getActivity(), not on this fragment's view, so R.id.bold must be found
     * there. The other setup methods follow the same pattern.
     */
    private void setupBoldButton() {
        final ImageButton button = (ImageButton) getActivity().findViewById(R.id.bold);
        // Passing the negation of contains makes the click a toggle: if the selection already has
        // the style it is removed, otherwise applied.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle bold (format 1) on the selection
                editor.bold(!editor.contains(1));
            }
        });

        // Long press names the action in a toast; returning true consumes the press, so the click
        // listener does not also fire.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_bold,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupBulletButton() {
        // Needs R.id.bullet in the activity's layout; if findViewById returns null, setting the
        // listener throws.
        final ImageButton button = (ImageButton) getActivity().findViewById(R.id.bullet);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle bullet (format 5) on the selection
                editor.bullet(!editor.contains(5));
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_bullet,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupClearButton() {
        final ImageButton button = (ImageButton) getActivity().findViewById(R.id.clear);
        // Unlike the other buttons this is not a toggle: it calls clearFormats with no state
        // check.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.clearFormats();
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_format_clear,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupItalicButton() {
        final ImageButton button = (ImageButton) getActivity().findViewById(R.id.italic);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle italic (format 2) on the selection
                editor.italic(!editor.contains(2));
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_italic,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupQuoteButton() {
        final ImageButton button = (ImageButton) getActivity().findViewById(R.id.quote);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle quote (format 6) on the selection
                editor.quote(!editor.contains(6));
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_quote,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupStrikethroughButton() {
        final ImageButton button = (ImageButton) getActivity().findViewById(R.id.strikethrough);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle strikethrough (format 4) on the selection
                editor.strikethrough(!editor.contains(4));
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_strikethrough,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupUnderlineButton() {
        final ImageButton button = (ImageButton) getActivity().findViewById(R.id.underline);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle underline (format 3) on the selection
                editor.underline(!editor.contains(3));
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_underline,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_study_note_edit, container, false);
        // The view with id knife must be a KnifeText for this cast.
        editor =(KnifeText) v.findViewById(R.id.knife);
        //get Database
        noteDatabase=new DatabaseHelper(getActivity());
        session= SecurePreferences.getInstance();
        noteDatabase.open();
        // Lesson id comes first here, while updateNote and insertNote take the user id first.
        Cursor record =noteDatabase.getNote(getArguments().getString(IntentKeys.ARG_LESSON_ID),session.getUserId());
        noteDatabase.close();
        // A null cursor and an empty cursor both mean no note, leaving the editor empty and the
        // next save an insert.
        if (record!=null && record.getCount()>0){
            editor.fromHtml(record.getString(record.getColumnIndex("strbody")));
            hasExistingNote=true;
        }
        else{
            hasExistingNote=false;
        }
        // Closed in either branch once the body has been read.
        if (record != null) {
            record.close();
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_study_note_edit, which must supply the action_done and action_close ids
        // handled below.
        inflater.inflate(R.menu.menu_study_note_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the activity's views exist, which the setup methods need because they search
        // the activity.
        super.onActivityCreated(savedInstanceState);
        setupBoldButton();
        setupItalicButton();
        setupUnderlineButton();
        setupStrikethroughButton();
        setupBulletButton();
        setupQuoteButton();
        setupClearButton();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_done){
            //STORE THE NOTE to the db
            String currentDate = IntentKeys.DateFormatter.formatCalendar(Calendar.getInstance());
            noteDatabase.open();
            // Same user and lesson as the load; editor.toHtml() serialises the current styled
            // text.
            if (hasExistingNote){
                noteDatabase.updateNote(session.getUserId(), getArguments().getString(IntentKeys.ARG_LESSON_ID),editor.toHtml(),currentDate);
            }else {
                noteDatabase.insertNote(session.getUserId(), getArguments().getString(IntentKeys.ARG_LESSON_ID), editor.toHtml(), currentDate);
            }
            noteDatabase.close();
            StudyNoteViewFragment fragment = StudyNoteViewFragment.newInstance(getArguments().getString(IntentKeys.ARG_LESSON_ID));
            // The replace is not added to the back stack, so Back does not return to this editor.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.commit();
            // True marks the item as handled.
            return  true;
        }
        // Close shows the view fragment without saving, so edits since the last save are
        // discarded.
        if(item.getItemId() == R.id.action_close){
            StudyNoteViewFragment fragment = StudyNoteViewFragment.newInstance(getArguments().getString(IntentKeys.ARG_LESSON_ID));
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.commit();
        }
        // Falling through returns false for Close and for any other item, leaving them to other
        // handlers.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so this fragment's menu callbacks run and its Done and Close items appear.
        setHasOptionsMenu(true);
    }
}
