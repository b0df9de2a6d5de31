/*
 * Shows a number picker in an alert dialog and passes the chosen value to OnNumberSetListener when
 * Set is pressed. The constructor builds both buttons and a picker that starts at the given number
 * within 0 to 1000, unless setRange changes the range. Picker changes are copied into mNumber, but
 * the callback reads the picker itself. The picker value is saved in the instance state under
 * "number" and put back into the picker on restore.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.NumberPicker;

import com.priralor.android.outlooksyncm.R;

public class NumberDialog  extends AlertDialog implements DialogInterface.OnClickListener {

  private static final String NUMBER = "number";

  private final NumberPicker mNumberPicker;
  private int mNumber;

  private final OnNumberSetListener mCallback;

  public interface OnNumberSetListener {
    void onNumberSet(View view, int number);
  }

  /**
   * @param context The context the dialog is to run in.
   * @param callBack How the parent is notified that the number is set.
   * @param number The initial number.
   */
  public NumberDialog(Context context, OnNumberSetListener callBack, int number) {
    // Theme 0 makes the dialog use its default alert theme.
    this(context, 0, callBack, number);
  }

  /**
   * @param context The context the dialog is to run in.
   * @param theme the theme to apply to this dialog
   * @param callBack How the parent is notified that the number is set.
   * @param number The initial number.
   */
  public NumberDialog(Context context, int theme, OnNumberSetListener callBack, int number) {
    super(context, theme);
    mCallback = callBack;
    mNumber = number;

    setIcon(0);
    setTitle(R.string.number_picker_label);

    // getContext returns the themed context, so the button labels and the inflated layout follow
    // the dialog's theme.
    Context themeContext = getContext();
    setButton(BUTTON_POSITIVE, themeContext.getText(R.string.set), this);
    setButton(BUTTON_NEGATIVE, themeContext.getText(R.string.cancel),
        new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            NumberDialog.this.dismiss();
          }
        });

    LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.number_picker_dialog, null);
    setView(view);

    mNumberPicker = view.findViewById(R.id.occur_number_picker);
    mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        mNumber = newVal;
        onNumberChanged();
      }
    });
    mNumberPicker.setMinValue(0);
    mNumberPicker.setMaxValue(1000);
    // Wrapping lets the wheel scroll past 1000 back to 0, and the other way.
    mNumberPicker.setWrapSelectorWheel(true);
    mNumberPicker.setOnLongPressUpdateInterval(100);
    // The value is set after the range, so it is applied within 0 to 1000.
    mNumberPicker.setValue(mNumber);
  }

  public void onClick(DialogInterface dialog, int which) {
    // Only the Set button uses this listener; Cancel has its own listener that dismisses.
    tryNotifyNumberSet();
  }

  public void updateNumber(int number) {
    // Moves only the picker; mNumber is not updated here.
    mNumberPicker.setValue(number);
  }

  /**
   * Changing the range leaves mNumber as it is.
   */
  public void setRange(int minValue, int maxValue) {
    mNumberPicker.setMinValue(minValue);
    mNumberPicker.setMaxValue(maxValue);
  }

  private void onNumberChanged() {
    mNumberPicker.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
  }

  private void tryNotifyNumberSet() {
    if (mCallback != null) {
      // Clearing focus first ends any typing in the picker, so getValue includes it.
      mNumberPicker.clearFocus();
      mCallback.onNumberSet(mNumberPicker, mNumberPicker.getValue());
    }
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle state = super.onSaveInstanceState();
    state.putInt(NUMBER, mNumberPicker.getValue());
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores both mNumber and the picker.
    mNumber = savedInstanceState.getInt(NUMBER);
    updateNumber(mNumber);
  }
}
