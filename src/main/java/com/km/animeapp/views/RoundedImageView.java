/*
 * Draws a round colour swatch instead of the image: a disc of the set colour centred in the view,
 * and while the view is selected, a white disc of full radius underneath that shows as a ring.
 * super.onDraw is not called, so an image drawable set on the view does not appear.
 */
package com.km.animeapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round colour swatch: draws its colour as a disc, with a ring around it while selected.
 */
public class RoundedImageView extends AppCompatImageView {
    /**
     * Defaults to 0, which draws a fully transparent disc until setColor is called.
     */
    public int color;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Radius from the shorter side, so the disc always fits.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        // The ring is a fifth of the radius: a 100-pixel view gives radius 50, a 10-pixel white
        // ring and an inner disc of radius 40.
        float ring = isSelected() ? r * 0.2f : 0;
        if (ring > 0) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        }
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - ring, paint);
    }
}
