/*
 * Shows a dialog with a picker for 1 to 8 hours, labeled from AppStrings, and starts the picker at
 * the value saved under AppConstants.backgroundDelayPicker in the host activity's preferences.
 * Pressing OK hands the chosen value to a listener that must be set with setValueChangeListener
 * before that press, because the click handler calls it without a null check. Cancel only closes
 * the dialog. The fragment itself never saves the choice; persisting it is up to the listener.
 */
package com.elneria.painrelief.pro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

public class HoursPickerDialogFragment extends DialogFragment {
    public int selectedIndex;

    /**
     * Set by the caller before the dialog is shown, and used only by the OK button.
     */
    private NumberPicker.OnValueChangeListener valueChangeListener;

    public void setValueChangeListener(NumberPicker.OnValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(getActivity());
        // getPreferences returns the file private to the host activity, so the value is found only
        // if the same activity class wrote it.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] displayedValues = {
                AppStrings.duration1Hour,
                AppStrings.duration2Hours,
                AppStrings.duration3Hours,
                AppStrings.duration4Hours,
                AppStrings.duration5Hours,
                AppStrings.duration6Hours,
                AppStrings.duration7Hours,
                AppStrings.duration8Hours };

        // The range 1..8 needs exactly the eight labels above. setDisplayedValues rejects an array
        // shorter than max - min + 1.
        picker.setMinValue(1);
        picker.setMaxValue(8);
        picker.setDisplayedValues(displayedValues);

        // 0 means nothing has been saved yet. In that case the picker keeps its minimum, so it
        // opens on 1 hour.
        int value = prefs.getInt(AppConstants.backgroundDelayPicker, 0);
        if (value != 0)
            picker.setValue(value);

        builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Passes the current value as both the old and the new value, so the listener
                    // cannot tell what the value was before.
                    valueChangeListener.onValueChange(picker, picker.getValue(), picker.getValue());
                }
            });
        builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        builder.setCancelable(false);
        builder.setView(picker);
        return builder.create();
    }
}
