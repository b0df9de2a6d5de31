/*
 * Lets the user pick a color, or no color, and reports the choice through OnColorChangedListener.
 * onCreate links the main picker to a brightness picker, sets both the picker and mColor to the
 * initial color, and updates mColor from the brightness picker's callback. Select reports mColor
 * and dismisses the dialog; No color reports 0 and cancels it.
 */
package com.priralor.android.outlooksyncm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.widgets.ColorPickerView2;

public class ColorPickerDialog extends Dialog {

  public interface OnColorChangedListener {
    void colorChanged(int color);
  }

  private OnColorChangedListener mListener;
  private int mInitialColor;
  /**
   * The value Select reports. It starts as the initial color, so pressing Select without any
   * change returns that color.
   */
  private int mColor;

  public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
    super(context);
    mListener = listener;
    mInitialColor = initialColor;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.categoty_color_picker);

    Button select = findViewById(R.id.color_dialog_select);

    final ColorPickerView2 v = findViewById(R.id.color_picker_view);
    ColorPickerView2 brightnessView = findViewById(R.id.bottom_picker_view);
    v.setBrightnessGradientView(brightnessView);

    brightnessView.setOnColorChangedListener(new ColorPickerView2.OnColorChangedListener() {
      @Override
      public void onColorChanged(ColorPickerView2 view, int color) {
        // Only the brightness picker's callback updates the selection.
        mColor = color;
      }
    });

    v.setColor(mInitialColor);
    mColor = mInitialColor;

    Button noColor = findViewById(R.id.color_dialog_no_color);
    noColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.colorChanged(0);
        // cancel rather than dismiss, so any cancel listener set on this dialog also runs.
        ColorPickerDialog.this.cancel();
      }
    });

    select.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.colorChanged(mColor);
        ColorPickerDialog.this.dismiss();
      }
    });
  }
}
