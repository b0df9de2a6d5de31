package com.priralor.android.outlooksyncm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker in two parts, both this class: the main view picks hue (across) and saturation
 * (down); the view given to setBrightnessGradientView shows that colour fading to black and picks
 * the brightness. The gradient view's listener hears every resulting colour.
 */
public class ColorPickerView2 extends View {

    public interface OnColorChangedListener {
        void onColorChanged(ColorPickerView2 view, int color);
    }

    private final float[] mHsv = {0f, 0f, 1f};
    private final Paint mPaint = new Paint();
    private ColorPickerView2 mBrightnessView;
    private boolean mIsBrightnessGradient;
    private OnColorChangedListener mListener;

    public ColorPickerView2(Context context) {
        super(context);
    }

    public ColorPickerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBrightnessGradientView(ColorPickerView2 view) {
        mBrightnessView = view;
        view.mIsBrightnessGradient = true;
        view.setColor(getColor());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * 0 (no colour) starts from white.
     */
    public void setColor(int color) {
        if (color == 0) {
            mHsv[0] = 0f;
            mHsv[1] = 0f;
            mHsv[2] = 1f;
        } else {
            Color.colorToHSV(color, mHsv);
        }
        if (mBrightnessView != null) {
            mBrightnessView.setColor(color);
        }
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(mHsv);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float x = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
        float y = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
        if (mIsBrightnessGradient) {
            mHsv[2] = 1f - x;
            colorChanged();
        } else {
            mHsv[0] = x * 359f;
            mHsv[1] = 1f - y;
            if (mBrightnessView != null) {
                mBrightnessView.mHsv[0] = mHsv[0];
                mBrightnessView.mHsv[1] = mHsv[1];
                mBrightnessView.colorChanged();
            }
            colorChanged();
        }
        return true;
    }

    private void colorChanged() {
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(this, getColor());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (mIsBrightnessGradient) {
            int full = Color.HSVToColor(new float[]{mHsv[0], mHsv[1], 1f});
            mPaint.setShader(new LinearGradient(0, 0, w, 0, full, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, mPaint);
        } else {
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
            }
            mPaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, mPaint);
            mPaint.setShader(new LinearGradient(0, 0, 0, h, 0x00FFFFFF, Color.WHITE, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, mPaint);
        }
        mPaint.setShader(null);
    }
}
