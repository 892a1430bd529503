/*
 * Runs the editor screen and its StickerView the way a user would, under Robolectric with native
 * graphics. The editor is opened on a small drawn photo, and the tests add image and text stickers
 * through the galleries, dialogs, task and touch events. They check positions, scales, angles,
 * icons, dialogs and exported pixels. The helpers build multi-pointer MotionEvents, pump the main
 * looper while background work runs, and run a gallery screen to read back the "url" it returns.
 * The tests read and set the editor's fields directly (stickerView, selectedTextSticker,
 * adjustLayout, textSize, bubbleText, selectedUrl). The last two tests use a bare StickerView with
 * no activity.
 */
package com.km.animeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.km.animeapp.stickerview.StickerController;
import com.km.animeapp.stickerview.StickerView;
import com.km.animeapp.svgstickers.SvgArtSelectionScreen;
import com.km.animeapp.textcallout.SpeechCallOutBubbleScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import shared.SharedBitmaps;
import sticker.ImageSticker;
import sticker.TextSticker;

/** Stickers and text bubbles on the editor canvas, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class StickerEditorTest {
    /**
     * Sticker and bubble urls are built from this prefix, so they compare equal to the urls the
     * galleries return.
     */
    private static final String ASSETS = "file:///android_asset/templates/";

    /**
     * Waits up to 1000 rounds of about 10 ms each: around ten seconds of wall time. Each round
     * idles the main looper so results posted by background threads get delivered. The last assert
     * fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The editor once the photo's anime conversion (stand-in server) is on the canvas. */
    private static EditFilteredScreen openEditor() throws InterruptedException {
        // A 64 by 64 white photo with a black square drawn by the default Paint.
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        new Canvas(photo).drawRect(16, 16, 48, 48, new android.graphics.Paint());
        // The photo is set before the activity is built, so it is in place when the editor starts.
        SharedBitmaps.frameBitmap = photo;
        EditFilteredScreen editor = Robolectric.buildActivity(EditFilteredScreen.class).setup().get();
        // The canvas bitmap is set only after the photo's conversion finishes, so stickers must
        // not be added before this wait ends.
        waitFor(() -> editor.stickerView.getBitmap() != null);
        return editor;
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds one x,y pair per pointer; an odd trailing value is dropped by the integer
        // division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the pointer index encoded in POINTER_DOWN and
            // POINTER_UP actions names the same pointer.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, buttons, device, edge flags, source
        // and flags are 0, and precision is 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void tap(View view, float x, float y) {
        // The finger ends 2 px right of where it went down, so a tap here is a down, two 1 px
        // moves and an up. The icon tests go through this sequence.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 1, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 2, y);
        touch(view, MotionEvent.ACTION_UP, x + 2, y);
    }

    /** Runs a gallery screen, taps grid item index and returns the screen's "url". */
    private static String pick(Class<? extends Activity> screen, Intent intent, int index) throws InterruptedException {
        Activity gallery = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.rv_bg_images);
        // Both the adapter and a laid-out view holder for the index are needed before the item can
        // be clicked.
        waitFor(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(index) != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        ((ViewGroup) grid.findViewHolderForAdapterPosition(index).itemView).getChildAt(0).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The picked url comes back in the result intent's "url" extra, and the gallery finishes
        // with RESULT_OK.
        return shadowOf(gallery).getResultIntent().getStringExtra("url");
    }

    private static ImageSticker addWordSticker(EditFilteredScreen editor, String url) throws InterruptedException {
        // The new sticker is expected at the end of the list, at the old size, once the load task
        // adds it.
        int before = editor.stickerView.getImages().size();
        editor.new StickerLoadTask(new ArrayList<>(Arrays.asList(url))).execute();
        waitFor(() -> editor.stickerView.getImages().size() == before + 1);
        return (ImageSticker) editor.stickerView.getImages().get(before);
    }

    private static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editTextText)).setText(text);
        // An empty text leaves the dialog showing with a toast, as the text callout test checks.
        dialog.findViewById(R.id.btnYes).performClick();
    }

    @Test
    public void fingersDragPinchAndRotateTheTouchedStickerWhichComesToTop() throws Exception {
        EditFilteredScreen editor = openEditor();
        StickerView view = editor.stickerView;
        ImageSticker lower = addWordSticker(editor, ASSETS + "stickers/word_1.png");
        ImageSticker upper = addWordSticker(editor, ASSETS + "stickers/word_2.png");
        float cx = lower.getCenterX();
        float cy = lower.getCenterY();
        upper.load(editor.getResources(), new RectF(cx, cy, cx + 200, cy + 100));

        touch(view, MotionEvent.ACTION_DOWN, cx - 50, cy - 20);
        // Grabbing lower lifts it to index 1, the top of the two-sticker list.
        assertSame(lower, view.getImages().get(1));
        touch(view, MotionEvent.ACTION_MOVE, cx - 20, cy + 20);
        touch(view, MotionEvent.ACTION_UP, cx - 20, cy + 20);
        // A drag of (+30, +40) from (cx - 50, cy - 20) to (cx - 20, cy + 20) moves the centre by
        // the same amount.
        assertEquals(cx + 30, lower.getCenterX(), 0.01);
        assertEquals(cy + 40, lower.getCenterY(), 0.01);

        cx += 30;
        cy += 40;
        touch(view, MotionEvent.ACTION_DOWN, cx - 50, cy);
        // Pointer index 1 is packed into the action bits. The two fingers start 100 px apart on a
        // horizontal line centred on the sticker.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        // The fingers end 200 px apart on a vertical line with the same midpoint. The distance
        // doubling gives scale 2, and the line turning from horizontal to vertical gives an angle
        // of pi/2.
        touch(view, MotionEvent.ACTION_MOVE, cx, cy - 100, cx, cy + 100);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - 100, cx, cy + 100);
        // one finger left: moving it now drags from where it is, with no jump
        touch(view, MotionEvent.ACTION_MOVE, cx + 10, cy - 100);
        touch(view, MotionEvent.ACTION_UP, cx + 10, cy - 100);
        assertEquals(2, lower.getScaleX(), 0.01);
        assertEquals(2, lower.getScaleY(), 0.01);
        assertEquals(Math.PI / 2, lower.getAngle(), 0.01);
        // The remaining finger moves 10 px right from (cx, cy - 100), so the centre goes from (cx,
        // cy) to (cx + 10, cy).
        assertEquals(cx + 10, lower.getCenterX(), 0.01);
        assertEquals(cy, lower.getCenterY(), 0.01);
        // a touch on empty canvas moves nothing
        touch(view, MotionEvent.ACTION_DOWN, 2, 2);
        touch(view, MotionEvent.ACTION_MOVE, 40, 40);
        touch(view, MotionEvent.ACTION_UP, 40, 40);
        assertEquals(cx + 10, lower.getCenterX(), 0.01);
    }

    @Test
    public void exportDrawsStickersWithoutBordersOrIcons() throws Exception {
        EditFilteredScreen editor = openEditor();
        ImageSticker sticker = addWordSticker(editor, ASSETS + "stickers/word_3.png");
        assertNotNull(sticker.getDeleteIcon());
        // The view has a real size here because the screen qualifiers give the activity a 480 by
        // 854 dp window.
        Bitmap screen = Bitmap.createBitmap(editor.stickerView.getWidth(), editor.stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        editor.stickerView.draw(new Canvas(screen));
        Bitmap export = editor.stickerView.getTextureBitmap();

        sticker.setBorderVisible(false);
        sticker.setDeleteIcon(null);
        Bitmap bare = editor.stickerView.getTextureBitmap();
        Bitmap bareScreen = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        editor.stickerView.draw(new Canvas(bareScreen));
        // Hiding the border and delete icon leaves the export unchanged but alters the on-screen
        // drawing. So the export never held those decorations.
        assertTrue(export.sameAs(bare));
        assertFalse(screen.sameAs(bareScreen));
        // the sticker itself is in the export, at the view centre less the crop offset
        int x = (int) sticker.getCenterX() - editor.stickerView.clipRect.left;
        int y = (int) sticker.getCenterY() - editor.stickerView.clipRect.top;
        // The expected colour is the pixel at the centre of the word_3 asset.
        assertEquals(0xFF1E88E5, export.getPixel(x, y));
    }

    @Test
    public void textCalloutPicksBubbleAndAddsCentredTextSticker() throws Exception {
        EditFilteredScreen editor = openEditor();
        // onTextCallOut starts the bubble gallery for a result; the view argument is not used by
        // these tests.
        editor.onTextCallOut(null);
        Intent opened = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(SpeechCallOutBubbleScreen.class.getName(), opened.getComponent().getClassName());
        // Index 2 of the three grid items maps to bubble_3.png.
        String url = pick(SpeechCallOutBubbleScreen.class, opened, 2);
        assertEquals(ASSETS + "bubbles/bubble_3.png", url);

        // Handing the gallery's url back to the editor opens the text dialog.
        shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("url", url));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty entry is refused with the enter_text toast, and the dialog stays open for
        // another try.
        type(dialog, "");
        assertEquals(editor.getString(R.string.enter_text), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog, "Hi");
        assertFalse(dialog.isShowing());
        // The text sticker is built off the main thread; the dialog closing does not mean it has
        // been added.
        waitFor(() -> editor.selectedTextSticker != null);
        // Adding the bubble shows the size bar, which shrinks the canvas; this is why the vertical
        // check below is loosened.
        assertEquals(View.VISIBLE, editor.adjustLayout.getVisibility());

        TextSticker bubble = (TextSticker) editor.stickerView.getImages().get(0);
        assertEquals("Hi", bubble.getText());
        assertEquals(url, bubble.getUrl());
        // centred on the canvas as it was laid out when the bubble was added, before the size bar showed
        assertEquals(editor.stickerView.getWidth() / 2f, bubble.getCenterX(), 1);
        assertEquals(editor.stickerView.getHeight() / 2f, bubble.getCenterY(), 1 + editor.adjustLayout.getHeight());
        // the text is drawn in black inside the bubble's text area only
        Bitmap b = bubble.getBitmap();
        // The rendered bubble bitmap is 300 px wide. The bands checked below show dark pixels only
        // inside x 30 to 270 and y 50 to 350.
        assertEquals(300, b.getWidth());
        assertTrue(hasDark(b, 30, 50, 270, 350));
        assertFalse(hasDark(b, 0, 0, 300, 50));
        assertFalse(hasDark(b, 0, 350, 300, 400));
    }

    /**
     * A pixel counts as dark when its red channel is below 100. The rectangle is half-open: left
     * and top are included, right and bottom are not. The scan returns at the first hit.
     */
    private static boolean hasDark(Bitmap b, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (Color.red(b.getPixel(x, y)) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void editIconReopensDialogAndSizeBarRerendersBubble() throws Exception {
        EditFilteredScreen editor = openEditor();
        // Setting the url and text directly skips the gallery and dialog that normally fill them.
        editor.selectedUrl = ASSETS + "bubbles/bubble_1.png";
        editor.bubbleText = "Hello";
        editor.addTextSticker(editor.selectedUrl);
        waitFor(() -> editor.selectedTextSticker != null);
        TextSticker bubble = editor.selectedTextSticker;

        // corner(true) gives the edit icon's point; the tap there opens the text dialog prefilled
        // with the current text.
        float[] edit = bubble.corner(true);
        tap(editor.stickerView, edit[0], edit[1]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", ((EditText) dialog.findViewById(R.id.editTextText)).getText().toString());
        Bitmap old = bubble.getBitmap();
        type(dialog, "Bye");
        // The check compares references: a re-render installs a new bitmap object.
        waitFor(() -> bubble.getBitmap() != old);
        assertEquals("Bye", bubble.getText());
        // Editing replaces the bubble's text in place; no second sticker is added.
        assertEquals(1, editor.stickerView.getImages().size());

        Bitmap beforeSize = bubble.getBitmap();
        ((SeekBar) editor.findViewById(R.id.seekbar_textSize)).setProgress(60);
        assertEquals(60, editor.textSize, 0);
        waitFor(() -> bubble.getBitmap() != beforeSize);
        editor.findViewById(R.id.btn_cancel).performClick();
        // Cancel leaves textSize at 24 and hides the size bar.
        assertEquals(24, editor.textSize, 0);
        assertEquals(View.GONE, editor.adjustLayout.getVisibility());
    }

    @Test
    public void wordStickerFromGalleryIsCentredWithDeleteIconOnly() throws Exception {
        EditFilteredScreen editor = openEditor();
        // onWordStickers starts the word sticker gallery for a result.
        editor.onWordStickers(null);
        Intent opened = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(SvgArtSelectionScreen.class.getName(), opened.getComponent().getClassName());
        // Index 1 maps to word_2.png.
        String url = pick(SvgArtSelectionScreen.class, opened, 1);
        assertEquals(ASSETS + "stickers/word_2.png", url);

        shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("url", url));
        waitFor(() -> editor.stickerView.getImages().size() == 1);
        ImageSticker sticker = (ImageSticker) editor.stickerView.getImages().get(0);
        // The sticker just added becomes the selected image sticker.
        assertSame(sticker, editor.selectedImageSticker);
        assertEquals(editor.stickerView.getWidth() / 2f, sticker.getCenterX(), 1);
        assertEquals(editor.stickerView.getHeight() / 2f, sticker.getCenterY(), 1);
        assertEquals(0xFF43A047, sticker.getBitmap().getPixel(100, 50));
        assertNotNull(sticker.getDeleteIcon());
        // A word sticker has a delete icon but no edit icon.
        assertNull(sticker.getEditIcon());
    }

    @Test
    public void deleteIconOpensOneDeleteDialogThatRemovesTheSticker() throws Exception {
        EditFilteredScreen editor = openEditor();
        ImageSticker sticker = addWordSticker(editor, ASSETS + "stickers/word_1.png");
        int shown = ShadowDialog.getShownDialogs().size();
        // corner(false) gives the delete icon's point.
        float[] delete = sticker.corner(false);
        tap(editor.stickerView, delete[0], delete[1]);
        // Exactly one new dialog opens per tap on the delete icon.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        assertEquals("Delete", dialog.getListView().getAdapter().getItem(0));
        // Clicking the single "Delete" item removes the sticker.
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(editor.stickerView.getImages().isEmpty());
    }

    @Test
    public void touchOffTheIconsDragsOnceAndANewStrokeEndsRedo() {
        // The view is not laid out, so the touches below are handled on a zero-size view.
        StickerView view = new StickerView(RuntimeEnvironment.getApplication());
        int[] drags = {0};
        view.setOnActionListener(new StickerView.ActionListener() {
            public void onStickerDrag(Object sticker, StickerController.StickerAction position) {
                drags[0]++;
            }

            public void onStickerEdit(Object sticker, boolean isInteractive) {
            }

            public void onStickerDelete(Object sticker, boolean isInteractive) {
            }
        });
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // One image sticker and one text sticker share a 40 by 20 bitmap.
        view.addSticker(new ImageSticker(b, null));
        view.addSticker(new TextSticker(b, null));
        // A touch at (300, 300) is off every icon, and its single down reports one drag.
        touch(view, MotionEvent.ACTION_DOWN, 300, 300);
        assertEquals(1, drags[0]);

        view.setFreeHandDrawMode(true);
        // In free-hand mode each tap draws a path. The first path is undone, and a second tap
        // draws a new path. The redo then has nothing to restore, so one path remains.
        tap(view, 10, 10);
        view.undo();
        tap(view, 50, 50);
        view.redo();
        assertEquals(1, view.drawnPaths.size());
    }

    @Test
    public void textureGoesToTheChosenTextAndAWideBackgroundFitsFromLeftZero() {
        StickerView view = new StickerView(RuntimeEnvironment.getApplication());
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ImageSticker image = new ImageSticker(b, null);
        TextSticker text = new TextSticker(b, null);
        view.addSticker(image);
        view.addSticker(text);
        // Only the text sticker is moved: its centre x ends at 30 while the image sticker stays at
        // 0.
        view.applyToStickers(RuntimeEnvironment.getApplication(), false, new int[]{10, 20}, 1);
        assertEquals(30, text.getCenterX(), 0);
        assertEquals(0, image.getCenterX(), 0);

        view.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // A 100 by 400 background fits the 800 px height at twice its size, giving 200 px width.
        // Centring it in 480 px leaves (480 - 200) / 2 = 140 on the left.
        view.setBackgroundImage(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertEquals(140, view.clipRect.left);
        // A 400 by 100 background fits the 480 px width instead, so it spans from 0 to 480.
        view.setBackgroundImage(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertEquals(0, view.clipRect.left);
        assertEquals(480, view.clipRect.right);
    }
}
