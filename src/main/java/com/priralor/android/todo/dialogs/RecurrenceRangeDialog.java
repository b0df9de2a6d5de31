/*
 * Dialog that edits how a task's recurrence ends: never, after a number of occurrences, or on a
 * date. It works on a copy of the recurrence. Tapping a panel selects its range type, and the
 * count and date buttons open a number dialog and a date picker that also select their panel.
 * Setting the count recomputes the end date and setting the date recomputes the count, so both
 * buttons show matching values. Set passes the copy to the listener, cancel drops it, and the
 * range type, count and end date are kept in saved instance state.
 */
package com.priralor.android.todo.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.view.ContextThemeWrapper;

import com.priralor.android.outlooksyncm.BrokenSamsungDevice;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.dialogs.NumberDialog;
import com.priralor.android.todo.models.TRecurrence;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RecurrenceRangeDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    private static final String TAG = "RecurrenceDialog";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String RANGE = "range";
    private static final String OCCURENCE = "occurences";
    private static final String END_TIME = "end_time";


    /**
     * Static, and replaced by each new dialog with the date format of its context, so all
     * instances use the most recent one.
     */
    private static DateFormat dateFormat;

    /**
     * Each range type has a panel and a radio button. The count and date types also have a button
     * that shows the current value.
     */
    private final LinearLayout layoutNoEndDate, layoutOccurences, layoutEndBy;
    private final RadioButton rbNoEndDate, rbOccurences, rbEndBy;
    private final Button buttonOccurences, buttonEndBy;

    /**
     * The callback used to indicate the user is done filling in
     * the range (they clicked on the 'Set' button).
     */
    private final OnRangeSetListener mCallback;

    /**
     * cache of the current schedule that we're editing.
     */
    TRecurrence mRecurrence;

    /**
     * cache start time of task
     */
    GregorianCalendar mStartTimeTask;

    public RecurrenceRangeDialog(Context context, OnRangeSetListener callBack, TRecurrence recurrence)
    {
        this(context, 0, callBack, recurrence);
    }


    /**
     * @param context    The context the dialog is to run in.
     * @param callBack   How the parent is notified that the range is
     *                   set.
     * @param recurrence The initial values for the dialog.
     */
    public RecurrenceRangeDialog(final Context context, int theme, OnRangeSetListener callBack, TRecurrence recurrence)
    {
        super(context, theme);

        // The dialog edits its own copy, so changes reach the caller only through mCallback.
        mRecurrence = TRecurrence.copy(recurrence);
        mCallback = callBack;
        // Cloned start date, used by checkTime as the earliest allowed end date.
        mStartTimeTask = (GregorianCalendar) recurrence.getStartDate().clone();

        dateFormat = android.text.format.DateFormat.getDateFormat(context);

        setIcon(0);
        setTitle(context.getResources().getString(R.string.recurrence_range_label));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rangeView = inflater.inflate(R.layout.range_of_recurrence_dialog, null);
        setView(rangeView);

        layoutNoEndDate = rangeView.findViewById(R.id.range_noend_layout);
        layoutOccurences = rangeView.findViewById(R.id.range_occur_layout);
        layoutEndBy = rangeView.findViewById(R.id.range_bydate_layout);
        rbNoEndDate = rangeView.findViewById(R.id.range_rb_noend);
        rbOccurences = rangeView.findViewById(R.id.range_rb_occur);
        rbEndBy = rangeView.findViewById(R.id.range_rb_bydate);
        buttonOccurences = rangeView.findViewById(R.id.range_occur_button);
        buttonEndBy = rangeView.findViewById(R.id.range_bydate_button);

        // init panel
        if (mRecurrence.getRangeType() == TRecurrence.RangeType.RANGE_OCCURRENCE)
        {
            // Any range type other than occurrence or end date starts with no end date checked.
            rbOccurences.setChecked(true);
        } else if (mRecurrence.getRangeType() == TRecurrence.RangeType.RANGE_END_DATE)
        {
            rbEndBy.setChecked(true);
        } else
        {
            rbNoEndDate.setChecked(true);
        }


        // set wrapper into listeners
        layoutNoEndDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeRange(TRecurrence.RangeType.RANGE_NO_END_DATE);
            }
        });
        layoutOccurences.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeRange(TRecurrence.RangeType.RANGE_OCCURRENCE);
            }
        });
        layoutEndBy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeRange(TRecurrence.RangeType.RANGE_END_DATE);
            }
        });

        // The count is turned into a string first, because setText(int) would treat the number as
        // a resource id.
        buttonOccurences.setText("" + mRecurrence.getOccurrences());
        buttonOccurences.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // set occur option
                layoutOccurences.performClick();

                // Clicking the count button has already selected the occurrence range, even if
                // this number dialog is then dismissed.
                NumberDialog numberDialog = new NumberDialog(context, new NumberDialog.OnNumberSetListener()
                {
                    @Override
                    public void onNumberSet(View view, int number)
                    {
                        buttonOccurences.setText("" + number);
                        mRecurrence.setOccurrences(number);
                        // The end date is recomputed from the new count and shown, so both buttons
                        // stay consistent.
                        mRecurrence.updateEndTime();
                        buttonEndBy.setText(dateFormat.format(mRecurrence.getEndDate().getTime()));
                    }
                }, mRecurrence.getOccurrences());
                numberDialog.setTitle(R.string.recurrence_occur_label);
                // Counts are limited to 1 through 1000.
                numberDialog.setRange(1, 1000);
                numberDialog.show();
            }
        });

        buttonEndBy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // set endby option
                layoutEndBy.performClick();

                Context tempContext = getContext();

                // The application object must implement BrokenSamsungDevice, or this cast throws.
                // On devices it reports, the picker is shown under a Holo light dialog theme
                // instead of the dialog's own.
                if (((BrokenSamsungDevice) getContext().getApplicationContext()).isBrokenSamsungDevice())
                {
                    tempContext = new ContextThemeWrapper(RecurrenceRangeDialog.this.getContext(),
                            android.R.style.Theme_Holo_Light_Dialog);
                }

                DatePickerDialog dialog = new DatePickerDialog(tempContext, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // Only year, month and day change; the end date keeps its time of day.
                        mRecurrence.getEndDate().set(year, monthOfYear, dayOfMonth);
                        // An end before the task start is raised to the start. With a start on 10
                        // March and a pick of 5 March, the end becomes the start time.
                        checkTime(mRecurrence.getEndDate());
                        buttonEndBy.setText(dateFormat.format(mRecurrence.getEndDate().getTime()));
                        // The count is recomputed from the clamped date so the occurrence button
                        // matches it.
                        mRecurrence.updateOccurrences();
                        buttonOccurences.setText("" + mRecurrence.getOccurrences());
                    }
                }, mRecurrence.getEndDate().get(Calendar.YEAR), mRecurrence.getEndDate().get(Calendar.MONTH), mRecurrence.getEndDate().get(Calendar.DAY_OF_MONTH));
                // The picker opens on the current end date.
                dialog.show();
            }
        });
        buttonEndBy.setText(dateFormat.format(mRecurrence.getEndDate().getTime()));

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.set), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel),
                new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel closes without calling the listener, so the caller's recurrence
                        // is unchanged.
                        cancel();
                    }
                });
    }


    /**
     * Checks exactly one radio button and records the type in the copy. It is used by panel clicks
     * and on restore.
     */
    public void changeRange(TRecurrence.RangeType range)
    {
        rbOccurences.setChecked(range == TRecurrence.RangeType.RANGE_OCCURRENCE);
        rbEndBy.setChecked(range == TRecurrence.RangeType.RANGE_END_DATE);
        rbNoEndDate.setChecked(range == TRecurrence.RangeType.RANGE_NO_END_DATE);
        mRecurrence.setRange(range);
    }

    private void checkTime(Calendar time)
    {
        // before compares full instants, so an end on the start day but earlier in that day is
        // also raised.
        if (time.before(mStartTimeTask))
        {
            time.setTimeInMillis(mStartTimeTask.getTimeInMillis());
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the Set button uses this listener; the negative button has its own.
        tryNotifyRecurrenceSet();
    }

    /**
     * Tell the parent that the range was set.
     */
    private void tryNotifyRecurrenceSet()
    {
        if (mCallback != null)
        {
            mCallback.onRangeSet(mRecurrence);
        }
    }


    /**
     * Save the current state of the dialog.
     *
     * @return a bundle with the state of the dialog.
     */
    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle state = super.onSaveInstanceState();
        // The range type is saved by ordinal, so restore depends on the enum keeping its order.
        state.putInt(RANGE, mRecurrence.getRangeType().ordinal());
        state.putInt(OCCURENCE, mRecurrence.getOccurrences());
        state.putLong(END_TIME, mRecurrence.getEndDate().getTimeInMillis());
        return state;
    }

    /**
     * Restore the dialog to a previous state.
     *
     * @param savedInstanceState the previous state that the dialog
     *                           should be restored to.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The range type, count and end date go back into mRecurrence, and both buttons show them.
        changeRange(TRecurrence.RangeType.values()[savedInstanceState.getInt(RANGE)]);
        // Count and end date are put back exactly as saved, without updateEndTime or
        // updateOccurrences, so neither is recomputed from the other.
        mRecurrence.setOccurrences(savedInstanceState.getInt(OCCURENCE));
        mRecurrence.getEndDate().setTimeInMillis(savedInstanceState.getLong(END_TIME));
        buttonOccurences.setText("" + savedInstanceState.getInt(OCCURENCE));
        buttonEndBy.setText(dateFormat.format(mRecurrence.getEndDate().getTime()));

    }

    /**
     * Receives the edited copy when the user presses Set.
     */
    public interface OnRangeSetListener
    {
        public void onRangeSet(TRecurrence recurrence);
    }
}
