/*
 * A TextView that, for a non-flat curvingAngle, draws its text along a circular arc sized so the
 * arc is as long as the text, and otherwise draws as a normal TextView. onDraw picks the mode, and
 * drawCurvedText builds the arc in curvePath, recenters it on the view and draws the text along
 * it.
 */
package com.km.animeapp.stickerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class TextArtView extends TextView {

    public int curvingAngle = 0;
    public Path curvePath = new Path();

    public TextArtView(Context context) {
        super(context);
    }

    public TextArtView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TextArtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public final void drawCurvedText(Canvas canvas, float offsettedX, float offsettedY, float paddingVert) {
        // Newlines become spaces because the text is laid along a single path.
        String text = getText().toString().replace("\n", " ");
        // The curve's degrees. Positive for top, negative for bottom
        int arcAngle = this.curvingAngle + 6;
        // Clamps to one degree short of a full circle: 90 gives an arc of 96, while 400 gives 359.
        if (this.curvingAngle >= 360)
            arcAngle = 359;
        else if (this.curvingAngle <= -360)
            arcAngle = -359;

        float textWidth = getPaint().measureText(text);
        float text2DrawX = 0;
        // Adds room for the stroke at both ends and starts the text one stroke width along the
        // path.
        if (getPaint().getStrokeWidth() > 0) {
            textWidth += getPaint().getStrokeWidth() * 2f;
            text2DrawX = getPaint().getStrokeWidth();
        }
        // The circle is sized so that arcAngle degrees of it equal the text width: 300 px of text
        // over 90 degrees needs a 1200 px circumference, about 382 px across.
        float curveDiameter = (float) (((textWidth * 360) / Math.abs(arcAngle)) / Math.PI);
        float curveStartLeft = (int) offsettedX + (getWidth() - 2f - curveDiameter) / 2.0F;
        float curveStartTop = (int) offsettedY;
        float top = curveStartTop;
        float right = curveStartLeft + curveDiameter;
        float bottom = curveStartTop + curveDiameter;
        float startAngle = 270;
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        // Upward curves hang the glyphs above the arc, so top moves down by the ascent, which
        // FontMetrics gives as negative.
        if (arcAngle > 0) {
            top = curveStartTop - metrics.ascent;
            if (getPaint().getStrokeWidth() > 0) {
                top += getPaint().getStrokeWidth();
            }
            bottom = top + curveDiameter;
            startAngle = 270;
        } else {
            top = curveStartTop + ((getHeight() * paddingVert) - 2f - curveDiameter - metrics.descent);
            if (getPaint().getStrokeWidth() > 0) {
                top -= getPaint().getStrokeWidth();
            }
            bottom = top + curveDiameter;
            startAngle = 90;
        }
        // The rect that will bound the arc
        RectF curve = new RectF(curveStartLeft, top, right, bottom);
        curvePath.reset();
        // Angles run clockwise from 3 o'clock, so 270 is the top and 90 the bottom; starting half
        // the sweep early centers the arc there, and a negative sweep runs counter-clockwise so
        // bottom text still reads left to right.
        curvePath.addArc(curve, startAngle - arcAngle / 2, arcAngle);

        RectF curveBounds = new RectF();
        curvePath.computeBounds(curveBounds, true);
        // The center of the arc's bounds is moved onto the view's center, which sets where the
        // text finally lands.
        curvePath.offset(getWidth() / 2 - curveBounds.centerX(), getHeight() / 2 - curveBounds.centerY());
        canvas.drawTextOnPath(text, curvePath, text2DrawX, 0, getPaint());
    }

    public int getCurvingAngle() {
        return curvingAngle;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // An angle of 0, or -6 whose arc (angle + 6) is 0 degrees, uses normal TextView drawing.
        // setCurvingAngle does not invalidate, so callers must.
        if (curvingAngle != 0 && curvingAngle != -6) {
            canvas.save();
            // TextView applies the text color in its own draw, which this branch skips, so it is
            // set on the paint here.
            getPaint().setColor(getCurrentTextColor());
            drawCurvedText(canvas, 0, 0, 1f);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    public void setCurvingAngle(int angle) {
        this.curvingAngle = angle;
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        getPaint().setShadowLayer(radius, dx, dy, color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, getPaint());
        invalidate();
        super.setShadowLayer(radius, dx, dy, color);
    }

}
