/*
 * Shows the entries of a ListPreference as a multi-choice dialog. onPrepareDialogBuilder turns the
 * stored joined value into the checked array, and each tap updates that array. onDialogClosed
 * joins the checked entry values back into one string, but only when the dialog is accepted.
 */
package com.ixbetec.tacsundayschool.apis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference that keeps several of its values, stored as one string joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {
    public static final String SEPARATOR = ",";
    /**
     * Shared between dialog setup and dialog close, with one flag per entry value, in the same
     * order as the entry values.
     */
    private boolean[] checked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] values = getEntryValues();
        // A null value is read as "", which splits into no items, so nothing starts checked. For a
        // value of "a,c" with entry values a, b, c, the flags become true, false, true.
        List<String> selected = Arrays.asList(TextUtils.split(getValue() == null ? "" : getValue(), SEPARATOR));
        checked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            checked[i] = selected.contains(values[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(getEntryValues()[i].toString());
            }
        }
        String value = TextUtils.join(SEPARATOR, selected);
        // The joined string goes to the change listener first and is kept only if the listener
        // allows it; unchecking every entry stores "".
        if (callChangeListener(value)) {
            setValue(value);
        }
    }
}
