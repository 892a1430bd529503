/*
 * Checks the rules beneath stickers and bubbles under Robolectric. These cover how TextLayout
 * breaks lines, truncates and caps its line count, and that a rendered bubble keeps its text
 * within the bubble's text area. They also cover how the catalogue JSON parsers keep or drop
 * categories. The layout and parsers are called directly. The bubble test builds the editor only
 * to call renderBubbleBitmap on a separate thread.
 */
package com.km.animeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sticker.ImageGalleryFragment;
import bubble.BackgroundGalleryFragment;
import bubble.TextLayout;
import db.ImageCatalog;
import shared.SharedBitmaps;

/** Rules that stickers and bubbles rest on: text fitting and the catalogue category filter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerRulesTest {

    @Test
    public void textLayoutWrapsAtSpacesAndTruncatesWhatIsTooTall() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        TextLayout layout = new TextLayout(paint);
        String text = "one two three four five six seven";
        // At text size 20 a width of 80 px cannot hold the sentence on two lines. With a height of
        // 1000 nothing needs cutting.
        int height = layout.layoutText(text, 80, 1000);
        assertTrue(layout.lineCount > 2);
        assertFalse(layout.truncated);
        Rect bounds = new Rect();
        for (int i = 0; i < layout.lineCount; i++) {
            // lineStarts and lineEnds hold character offsets into the text. Each line checked must
            // have no space at either end and must measure at most 80 px wide.
            String line = text.substring(layout.lineStarts[i], layout.lineEnds[i]);
            assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
            paint.getTextBounds(line, 0, line.length(), bounds);
            assertTrue(line, bounds.width() <= 80);
        }
        assertTrue(height > 0);

        // The height of one line is the descent less the (negative) ascent.
        int oneLine = -paint.getFontMetricsInt().ascent + paint.getFontMetricsInt().descent;
        // A limit of one line height plus 1 px fits exactly one line. layoutText returns the used
        // height, and the text is marked truncated.
        assertEquals(oneLine, layout.layoutText(text, 80, oneLine + 1));
        assertEquals(1, layout.lineCount);
        assertTrue(layout.truncated);
    }

    @Test
    public void textLayoutKeepsItsLinesOverRedrawsAndStopsAtMaxLines() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        TextLayout layout = new TextLayout(paint);
        layout.layoutText("one two three", 60, 1000);
        int lines = layout.lineCount;
        Canvas canvas = new Canvas(Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
        // Drawing twice must not alter the laid-out lines.
        layout.draw(canvas, 0, 0);
        layout.draw(canvas, 0, 0);
        assertEquals(lines, layout.lineCount);

        // MAX_LINES + 10 short lines with an almost unlimited height are cut at MAX_LINES and
        // marked truncated.
        layout.layoutText("a\n".repeat(TextLayout.MAX_LINES + 10), 60, 100000);
        assertEquals(TextLayout.MAX_LINES, layout.lineCount);
        assertTrue(layout.truncated);
    }

    @Test
    public void bubbleTextTooLongForItsAreaStaysInsideTheArea() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The photo's left half is painted black with the default Paint.
        new Canvas(photo).drawRect(0, 0, 32, 64, new Paint());
        SharedBitmaps.frameBitmap = photo;
        EditFilteredScreen editor = Robolectric.buildActivity(EditFilteredScreen.class).setup().get();
        editor.textSize = 40;
        editor.bubbleText = "a long long text that will never fit into the small area of this bubble at all";
        Bitmap[] out = new Bitmap[1];
        // The render runs off the test thread, and the test waits for it at most 20 seconds.
        Thread render = new Thread(() -> out[0] = editor.renderBubbleBitmap("file:///android_asset/templates/bubbles/bubble_2.png"));
        render.start();
        render.join(20000);
        // bubble_2 is 500 x 250 with the text area (50, 40)-(450, 210)
        boolean inside = false;
        for (int y = 0; y < 250; y++) {
            for (int x = 0; x < 500; x++) {
                boolean dark = Color.red(out[0].getPixel(x, y)) < 100;
                boolean inArea = x >= 50 && x < 450 && y >= 40 && y < 210;
                // Every dark pixel must fall inside the text area, and at least one must exist.
                // Together these show the text was drawn and kept within the area.
                assertTrue(x + "," + y, inArea || !dark);
                inside |= dark;
            }
        }
        assertTrue(inside);
    }

    @Test
    public void wordStickerCatalogueKeepsOnlyTheNamedCategory() {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        String json = "{\"base\":\"b/\",\"categories\":[{\"name\":\"Words\",\"images\":[\"w.png\"]},"
                + "{\"name\":\"Other\",\"images\":[\"o.png\"]},{\"name\":\"Words\",\"images\":[\"x.png\"]}]}";
        // Both "Words" categories are kept, with their images joined in order: w.png then x.png.
        // The "Other" category is dropped.
        ImageCatalog catalog = fragment.parseCategory(json, "Words");
        assertEquals("b/", catalog.baseUrl);
        assertEquals(2, catalog.items.size());
        assertEquals("w.png", catalog.items.get(0).image);
        // An entry given only as a file name uses that name as its thumbnail too, and has no name
        // of its own.
        assertEquals("x.png", catalog.items.get(1).thumbnail);
        assertNull(catalog.items.get(0).name);
        // a remote list without "base" is no catalogue to show
        assertNull(fragment.parseImages("{\"icons\":[{\"icon\":\"a.png\"}]}").items);
        // a local template without "categories" is an empty catalogue
        assertEquals(0, new BackgroundGalleryFragment().parseCategories("{\"base\":\"b/\"}", null).items.size());
    }
}
