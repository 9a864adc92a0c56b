/*
 * Limits a standard DatePickerDialog to month and year by hiding the platform's day spinner, and
 * keeps a fixed title against the dialog's own date titles.
 */
package com.rf.otg.sales;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;

/**
 * A date picker for a month and year: the day column is hidden, and the title set by
 * setPermanentTitle stays while the date changes.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    /**
     * The dialog's picker, declared here so that a caller can reach it through this class.
     */
    private DatePicker mDatePicker;

    private CharSequence mPermanentTitle;

    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        mDatePicker = getDatePicker();

        // The day spinner belongs to the platform layout, so its id is looked up at runtime; if
        // the id is 0 or the picker has no such view, the day column stays visible.
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        View daySpinner = dayId != 0 ? mDatePicker.findViewById(dayId) : null;
        if (daySpinner != null) {
            daySpinner.setVisibility(View.GONE);
        }
    }

    public void setPermanentTitle(String title) {
        mPermanentTitle = title;
        setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // The superclass can retitle the dialog with the chosen date, so the fixed title is set
        // again afterwards.
        super.onDateChanged(view, year, month, day);
        if (mPermanentTitle != null) {
            setTitle(mPermanentTitle);
        }
    }
}
