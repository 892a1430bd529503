package sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A bitmap placed by its centre, scale and angle (radians). The delete icon sits on the top-left
 * corner and the edit icon on the top-right.
 */
public class ImageSticker {
    public Bitmap bitmap;
    public float centerX;
    public float centerY;
    public float scaleX = 1;
    public float scaleY = 1;
    public float angle;
    public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean borderVisible;
    public Bitmap deleteIcon;
    public Bitmap editIcon;
    public boolean editEnabled = true;
    public boolean editable = true;

    public ImageSticker(Bitmap bitmap, Resources resources) {
        this.bitmap = bitmap;
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Centres the sticker in area, scaled to fit inside it. */
    public void load(Resources resources, RectF area) {
        centerX = area.centerX();
        centerY = area.centerY();
        scaleX = scaleY = Math.min(area.width() / getWidth(), area.height() / getHeight());
        angle = 0;
    }

    /** Takes the parts of bounds whose flags are set; a scale that would shrink it to nothing is refused. */
    public boolean setPosition(StickerBounds bounds) {
        float newScaleX = bounds.updateScaleXY ? bounds.scaleX : bounds.updateScale ? bounds.scale : scaleX;
        float newScaleY = bounds.updateScaleXY ? bounds.scaleY : bounds.updateScale ? bounds.scale : scaleY;
        if (newScaleX * getWidth() < 1 || newScaleY * getHeight() < 1) {
            return false;
        }
        centerX = bounds.centerX;
        centerY = bounds.centerY;
        scaleX = newScaleX;
        scaleY = newScaleY;
        if (bounds.updateAngle) {
            angle = bounds.angle;
        }
        return true;
    }

    /** Maps a view point into the sticker's unscaled, unrotated frame, centred on 0. */
    public float[] toLocal(float x, float y) {
        double cos = Math.cos(-angle);
        double sin = Math.sin(-angle);
        float dx = x - centerX;
        float dy = y - centerY;
        return new float[]{(float) (dx * cos - dy * sin) / scaleX, (float) (dx * sin + dy * cos) / scaleY};
    }

    public boolean containsPoint(float x, float y) {
        float[] p = toLocal(x, y);
        return Math.abs(p[0]) <= getWidth() / 2f && Math.abs(p[1]) <= getHeight() / 2f;
    }

    /** The view position of the top-left (right false) or top-right corner. */
    public float[] corner(boolean right) {
        float lx = (right ? 1 : -1) * getWidth() / 2f * scaleX;
        float ly = -getHeight() / 2f * scaleY;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new float[]{(float) (centerX + lx * cos - ly * sin), (float) (centerY + lx * sin + ly * cos)};
    }

    public boolean isOnIcon(Bitmap icon, boolean right, float x, float y) {
        if (icon == null) {
            return false;
        }
        float[] c = corner(right);
        return Math.hypot(x - c[0], y - c[1]) <= Math.max(icon.getWidth(), icon.getHeight()) / 2f;
    }

    public boolean isOnDeleteIcon(float x, float y) {
        return isOnIcon(deleteIcon, false, x, y);
    }

    public boolean isOnEditIcon(float x, float y) {
        return editEnabled && isOnIcon(editIcon, true, x, y);
    }

    public Bitmap getDeleteIcon() {
        return deleteIcon;
    }

    public Bitmap getEditIcon() {
        return editEnabled ? editIcon : null;
    }

    /** Draws the sticker and, when shown, its border; the icons always show on screen. */
    public void draw(Canvas canvas) {
        drawForExport(canvas);
        if (borderVisible) {
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate((float) Math.toDegrees(angle));
            float w = getWidth() / 2f * scaleX;
            float h = getHeight() / 2f * scaleY;
            canvas.drawRect(-w, -h, w, h, borderPaint);
            canvas.restore();
        }
        drawIcon(canvas, deleteIcon, false);
        drawIcon(canvas, getEditIcon(), true);
    }

    public void drawIcon(Canvas canvas, Bitmap icon, boolean right) {
        if (icon != null) {
            float[] c = corner(right);
            canvas.drawBitmap(icon, c[0] - icon.getWidth() / 2f, c[1] - icon.getHeight() / 2f, null);
        }
    }

    /** The sticker alone, with no border or icons. */
    public void drawForExport(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(angle));
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(bitmap, -getWidth() / 2f, -getHeight() / 2f, paint);
        canvas.restore();
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAngle() {
        return angle;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Keeps the centre, so a re-rendered bubble stays where it was. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isEditable() {
        return editable;
    }

    /** Stickers the user adds are interactive, which makes them editable (edit and delete icons). */
    public void setInteractive(boolean interactive) {
        editable = interactive;
    }

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }

    public void setBorderVisible(boolean borderVisible) {
        this.borderVisible = borderVisible;
    }

    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setDeleteIcon(Bitmap icon) {
        deleteIcon = icon;
    }

    public void setEditIcon(Bitmap icon) {
        editIcon = icon;
    }
}
