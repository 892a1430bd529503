/*
 * Handles OK in the text edit dialog. Empty input only shows a toast and keeps the dialog open;
 * otherwise the dialog closes and the text becomes the screen's bubbleText. A null sticker means a
 * new bubble is added from url, while an existing sticker gets the text and is re-rendered by
 * TextEditRenderTask, which reads this listener's screen and sticker fields.
 */
package com.km.animeapp;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import sticker.TextSticker;

public class TextEditClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final EditText editText;
    public final TextSticker sticker;
    public final EditFilteredScreen screen;
    public final String url;

    public TextEditClickListener(EditFilteredScreen editFilteredScreen, EditText editText,
                                 Dialog dialog, TextSticker sticker, String url) {
        this.screen = editFilteredScreen;
        this.editText = editText;
        this.dialog = dialog;
        this.sticker = sticker;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        if (!TextUtils.isEmpty(this.editText.getText())) {
            this.dialog.dismiss();
            this.screen.bubbleText = this.editText.getText().toString();
            if (this.sticker == null) {
                this.screen.addTextSticker(this.url);
            } else {
                this.sticker.setText(this.screen.bubbleText);
                (new TextEditRenderTask(this)).execute();
            }
        } else {
            Toast.makeText(this.screen, this.screen.getResources().getString(R.string.enter_text), Toast.LENGTH_SHORT).show();
        }
    }
}
