/*
 * Draws a horizontal hue gradient and reports the colour under the finger. onSizeChanged builds
 * the gradient to match the current width. Each touch clamps a thumb position, tells the listener
 * its x, the raw y and the colour from colorAt, and redraws. onDraw paints the bar and, after the
 * first touch, a white line at the thumb.
 */
package com.km.animeapp.views;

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
 * A hue bar: touching or dragging along it picks the fully saturated colour under the finger.
 */
public class ColorPaletteSeekBar extends View {

    /**
     * The first argument is the clamped thumb x in pixels and the second the touch y, which is not
     * clamped.
     */
    public interface ColorChangeListener {
        void onColorChanged(int x_hsv, int y_hsv, int selectedColor);
    }

    public ColorChangeListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no touch yet, so no thumb line is drawn.
     */
    public float thumbX = -1;

    public ColorPaletteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStrokeWidth(4);
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /** Colour at x: the hue runs from 0 at the left edge to 360 at the right. */
    public int colorAt(float x) {
        // Math.max(1, ...) avoids dividing by zero before layout. For a width of 720 and x 360,
        // the hue is 180 (cyan); the upper clamp keeps hue 360 itself out.
        float hue = Math.max(0, Math.min(359.9f, 360f * x / Math.max(1, getWidth())));
        return Color.HSVToColor(new float[]{hue, 1f, 1f});
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Seven stops at hues 0, 60, ..., 300 and back to 0 (the % 360 makes the last one red
        // again). Passing null positions spaces them evenly, which matches the linear mapping in
        // colorAt.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1f, 1f});
        }
        // The gradient ends at the view's width, so it is rebuilt on each size change; until the
        // first one the paint has no shader.
        paint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (thumbX >= 0) {
            canvas.drawLine(thumbX, 0, thumbX, getHeight(), thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // UP also updates, so the listener gets the final position when the finger lifts.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Dragging past either end keeps the thumb on the bar.
            thumbX = Math.max(0, Math.min(getWidth(), event.getX()));
            if (listener != null) {
                listener.onColorChanged((int) thumbX, (int) event.getY(), colorAt(thumbX));
            }
            invalidate();
            return true;
        }
        // Other actions, such as CANCEL, fall through to the base view.
        return super.onTouchEvent(event);
    }
}
