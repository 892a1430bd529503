/*
 * Opens CropperLibMainActivity on a 400 by 200 PNG, red on the left half and blue on the right.
 * The extras ask for a square aspect and supply a rotate icon and a top-bar colour. Dragging the
 * frame far to the right and pressing Done must write a 200 by 200 blue crop to
 * SharedBitmaps.frameBitmap and finish with RESULT_OK. A second run rotates the photo and backs
 * out with RESULT_CANCELED.
 */
package com.km.animeapp.cropperlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.km.animeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import shared.SharedBitmaps;

/** The cropper. */
@RunWith(RobolectricTestRunner.class)
public class CropperLibMainActivityTest {

    @Test
    public void movedSquareFrameIsCroppedIntoSharedBitmapsAndBackCancels() throws Exception {
        // A 400x200 photo: red on the left half, blue on the right.
        int[] px = new int[400 * 200];
        for (int i = 0; i < px.length; i++) {
            // i % 400 is the column, so columns 0 to 199 are red and 200 to 399 are blue.
            px[i] = i % 400 < 200 ? 0xFFFF0000 : 0xFF0000FF;
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(px, 400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropperLibMainActivity cropper = start(photo);
        // The colour and icon passed as extras appear on the top bar and rotate button.
        assertEquals(0xFF123456, ((ColorDrawable) cropper.findViewById(R.id.cropper_top_bar).getBackground()).getColor());
        assertNotNull(((ImageView) cropper.findViewById(R.id.btn_rotate)).getDrawable());

        CropperLibMainActivity.CropView view = cropper.cropView;
        float y = view.getHeight() / 2f;
        // The drag starts at the view's centre and moves to five view widths right. The frame
        // stops at the photo's right edge, so its 200 by 200 square covers columns 200 to 399.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, view.getWidth() * 5f, y));
        // No up event is sent; Done crops at the frame's position as it stands.
        cropper.findViewById(R.id.btn_done).performClick();
        Bitmap crop = SharedBitmaps.frameBitmap;
        assertEquals(200, crop.getWidth());
        assertEquals(200, crop.getHeight());
        assertEquals(0xFF0000FF, crop.getPixel(10, 100));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        assertTrue(cropper.isFinishing());

        CropperLibMainActivity rotated = start(photo);
        rotated.findViewById(R.id.btn_rotate).performClick();
        // Rotating the 400 by 200 photo swaps its sides to 200 by 400.
        assertEquals(200, rotated.cropView.photo.getWidth());
        assertEquals(400, rotated.cropView.photo.getHeight());
        // Back without Done returns RESULT_CANCELED and finishes.
        rotated.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rotated).getResultCode());
        assertTrue(rotated.isFinishing());
    }

    private static CropperLibMainActivity start(File photo) {
        // ASPECT_WIDTH and ASPECT_HEIGHT of 256 each give a 1:1 frame. The icon and colour extra
        // keys, spaces included, must match the ones the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropperLibMainActivity.class)
                .setData(Uri.fromFile(photo))
                .putExtra("ASPECT_WIDTH", 256)
                .putExtra("ASPECT_HEIGHT", 256)
                .putExtra("icon for shape rotate", R.drawable.ic_rotate_left)
                .putExtra("top bar background", 0xFF123456);
        ActivityController<CropperLibMainActivity> controller = Robolectric.buildActivity(CropperLibMainActivity.class, intent);
        return controller.setup().get();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The event is single-pointer, with the same down and event time and meta state 0.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
