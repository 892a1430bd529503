/*
 * Re-renders an existing text sticker off the main thread from its template URL, using the
 * screen's current bubbleText and textSize, then swaps in the new bitmap and redraws; a failed
 * render keeps the old bitmap.
 */
package com.km.animeapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class TextEditRenderTask extends AsyncTask<Void, Void, Bitmap> {
    public final TextEditClickListener clickListener;

    public TextEditRenderTask(TextEditClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Bitmap doInBackground(Void... voids) {
        return this.clickListener.screen.renderBubbleBitmap(this.clickListener.sticker.getUrl());
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null) {
            this.clickListener.sticker.setBitmap(bitmap);
            this.clickListener.screen.stickerView.postInvalidate();
        }
    }
}
