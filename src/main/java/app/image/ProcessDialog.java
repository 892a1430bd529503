/*
 * Shows a title-less dialog with the process_dialog layout as soon as it is constructed, and
 * dismiss hides it. Because the dialog is not cancelable, back presses and outside taps cannot
 * close it, so only dismiss removes it.
 */
package app.image;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.km.animeapp.R;

public class ProcessDialog {

    public Dialog dialog;
    public Activity activity;

    public ProcessDialog(Activity activity) {
        this.activity = activity;
        showDialog();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public final void showDialog() {
        dialog = new Dialog(activity, R.style.TranslucentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.process_dialog, null, false);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();

    }
}
