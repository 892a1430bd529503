/*
 * Shows a photo with a fixed-aspect frame and returns the framed part. onCreate reads the intent's
 * colour, icon and aspect extras, decodes the photo through loadPhoto and adds a CropView.
 * CropView keeps two rectangles in view coordinates: imageRect, where the fitted photo is drawn,
 * and cropRect, the frame inside it. layoutFrame recomputes both whenever the view size or the
 * photo changes, and dragging moves cropRect within imageRect. getCroppedBitmap maps cropRect back
 * into photo pixels, and Done passes that bitmap through the static SharedBitmaps.frameBitmap
 * instead of the result intent.
 */
package com.km.animeapp.cropperlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.km.animeapp.R;

import java.io.IOException;
import java.io.InputStream;

import shared.SharedBitmaps;

/**
 * Crops the photo in the intent's data to ASPECT_WIDTH:ASPECT_HEIGHT. The user drags the frame;
 * the rotate button (icon "icon for shape rotate") turns the photo left; the top bar takes the
 * colour "top bar background". Done puts the crop in SharedBitmaps.frameBitmap and returns
 * RESULT_OK; back returns RESULT_CANCELED.
 */
public class CropperLibMainActivity extends AppCompatActivity {

    /**
     * Largest side allowed for the decoded photo, in pixels.
     */
    public static final int MAX_SIDE = 2048;
    /**
     * Set only after the photo loads; it stays null when onCreate finishes early.
     */
    public CropView cropView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper_lib_main);
        // Falls back to dark grey when the caller gave no colour.
        findViewById(R.id.cropper_top_bar).setBackgroundColor(
                getIntent().getIntExtra("top bar background", Color.DKGRAY));
        // A value of 0 means no icon was passed, so the layout's own rotate icon stays.
        int icon = getIntent().getIntExtra("icon for shape rotate", 0);
        if (icon != 0) {
            ((ImageView) findViewById(R.id.btn_rotate)).setImageResource(icon);
        }
        Bitmap photo = loadPhoto(getIntent().getData());
        // A missing URI or a failed decode leads here. The activity finishes cancelled, and the
        // return keeps a CropView from being built around a null photo.
        if (photo == null) {
            Toast.makeText(this, R.string.txt_server_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Math.max(1, ...) keeps both aspect parts positive, so CropView's division never divides
        // by zero or gives a non-positive ratio.
        cropView = new CropView(this, photo,
                Math.max(1, getIntent().getIntExtra("ASPECT_WIDTH", 1)),
                Math.max(1, getIntent().getIntExtra("ASPECT_HEIGHT", 1)));
        ((FrameLayout) findViewById(R.id.crop_container)).addView(cropView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Decodes the picked photo, halving it until neither side exceeds MAX_SIDE. */
    public final Bitmap loadPhoto(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // First pass reads bounds only; try-with-resources closes the stream, and the second
            // pass opens a new one because this one is consumed.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = 1;
            // Doubles the sample until both sides fit. For 5000x3000: sample 1 leaves 5000, sample
            // 2 leaves 2500, and sample 4 leaves 1250x750, so 4 is used.
            while (o.outWidth / o2.inSampleSize > MAX_SIDE || o.outHeight / o2.inSampleSize > MAX_SIDE) {
                o2.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void onRotateClick(View view) {
        cropView.rotateLeft();
    }

    public void onDoneClick(View view) {
        // The crop is stored before setResult, so a caller seeing RESULT_OK can read it from
        // SharedBitmaps at once.
        SharedBitmaps.frameBitmap = cropView.getCroppedBitmap();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /** Shows the photo fitted to the view with a movable crop frame of a fixed aspect ratio. */
    public static class CropView extends View {
        /**
         * Replaced by a rotated copy on each rotateLeft.
         */
        public Bitmap photo;
        /**
         * Width over height, for example 16:9 gives about 1.78.
         */
        public final float aspect;
        public final RectF imageRect = new RectF();
        public final RectF cropRect = new RectF();
        public final Paint shade = new Paint();
        public final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The last touch position, used to turn each move into a delta.
         */
        public float lastX;
        public float lastY;

        public CropView(Context context, Bitmap photo, int aspectWidth, int aspectHeight) {
            super(context);
            this.photo = photo;
            this.aspect = aspectWidth / (float) aspectHeight;
            // Translucent black drawn over the photo outside the frame.
            shade.setColor(0x99000000);
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(4);
        }

        /** Fits the photo into the view and puts the largest frame that fits at its centre. */
        public final void layoutFrame() {
            // Fit scale. A 2000x1000 photo in a 1000x1000 view gives scale 0.5, a 1000x500 image
            // and imageRect (0, 250, 1000, 750).
            float scale = Math.min(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight());
            float w = photo.getWidth() * scale;
            float h = photo.getHeight() * scale;
            imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            // Widest frame of the aspect that fits the image. With aspect 1 in the example, cw =
            // min(1000, 500) = 500, giving frame (250, 250, 750, 750). Before layout the view size
            // is 0, so both rectangles are empty.
            float cw = Math.min(w, h * aspect);
            float ch = cw / aspect;
            cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2,
                    imageRect.centerX() + cw / 2, imageRect.centerY() + ch / 2);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Every size change refits the photo and recentres the frame, dropping where the user
            // had dragged it.
            layoutFrame();
        }

        public void rotateLeft() {
            Matrix m = new Matrix();
            m.postRotate(-90);
            // -90 turns the photo counter-clockwise and swaps its sides, so layoutFrame must refit
            // it and reset the frame.
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
            layoutFrame();
            invalidate();
        }

        /** The part of the photo under the frame, at the photo's own resolution. */
        public Bitmap getCroppedBitmap() {
            // The frame is empty while the view has not been measured, so layout is tried once
            // more; if it is still empty, the whole photo is returned uncropped.
            if (cropRect.isEmpty()) {
                layoutFrame();
            }
            if (cropRect.isEmpty()) {
                return photo;
            }
            // Photo pixels per view pixel. In the example, 2000 / 1000 = 2, so frame (250, 250,
            // 750, 750) maps to x 500, y 0 and a 1000x1000 crop.
            float scale = photo.getWidth() / imageRect.width();
            int x = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
            int y = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
            // Rounding can reach past the photo's edge, so width and height are clamped to what
            // remains past x and y, with at least 1.
            int w = Math.max(1, Math.min(photo.getWidth() - x, Math.round(cropRect.width() * scale)));
            int h = Math.max(1, Math.min(photo.getHeight() - y, Math.round(cropRect.height() * scale)));
            return Bitmap.createBitmap(photo, x, y, w, h);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Scales the whole photo into imageRect, matching the fit computed in layoutFrame.
            canvas.drawBitmap(photo, null, imageRect, null);
            // Four shade bands: above and below the frame across the full image width, then left
            // and right of it at the frame's height, so no area is shaded twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shade);
            canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shade);
            canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shade);
            canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shade);
            canvas.drawRect(cropRect, frame);
        }

        /** Dragging moves the frame, which stays inside the photo. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    // Returning true on DOWN is what makes the view receive the MOVE events that
                    // follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The delta is clamped between the gap to the image's left edge (zero or
                    // negative) and the gap to its right edge (zero or positive), so the frame
                    // cannot leave the photo; dy works the same way vertically.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, event.getX() - lastX));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, event.getY() - lastY));
                    cropRect.offset(dx, dy);
                    // Updated even when the delta was clamped, so later moves are measured from
                    // the finger's real position.
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
