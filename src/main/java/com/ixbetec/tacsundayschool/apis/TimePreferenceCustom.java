/*
 * Keeps a time of day as an "HH:mm" string. The dialog's picker is loaded from the current time,
 * and on OK its hour and minute are written back through setTime, which also persists the value
 * and shows it as the summary.
 */
package com.ixbetec.tacsundayschool.apis;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time of day picked in a dialog, stored as "HH:mm".
 */
public class TimePreferenceCustom extends DialogPreference {
    /**
     * This value is used until an initial value is set; onBindDialogView relies on it always
     * having the "HH:mm" form.
     */
    private String time = "07:00";
    private TimePicker picker;

    public TimePreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        String[] parts = time.split(":");
        // "07:00" splits into "07" and "00", giving hour 7 and minute 0.
        picker.setCurrentHour(Integer.parseInt(parts[0]));
        picker.setCurrentMinute(Integer.parseInt(parts[1]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // %02d pads each part to two digits, so 9:05 is stored as "09:05"; Locale.US keeps the
            // digits Latin whatever the device locale.
            setTime(String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute()));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setTime(restorePersistedValue ? getPersistedString(time) : (String) defaultValue);
    }

    public void setTime(String value) {
        // A change listener can veto the value, in which case nothing is stored and the summary
        // stays as it was.
        if (callChangeListener(value)) {
            time = value;
            persistString(value);
            setSummary(value);
        }
    }
}
