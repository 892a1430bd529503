/*
 * Showing the consent dialog and storing the answer are separate steps. The dialog only reports
 * which button was pressed to the listener and writes nothing to ConsentPrefs itself, so saving
 * the answer is up to the listener.
 */
package app.imagecut;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.km.animeapp.R;

/**
 * The cloud-processing consent dialog: photos are processed on a server, so the user agrees once
 * before the first upload. The answer is kept in ConsentPrefs.
 */
public class CloudDialogs {

    public interface CloudListener {
        void onAgree();

        void onDeny();

        void onAcknowledge();
    }

    public static class ConsentPrefs {
        private static final String FILE = "cloud_consent";
        private static final String KEY_AGREED = "agreed";

        /**
         * Returns false until setAgreed has stored a value, so a fresh install counts as not
         * agreed.
         */
        public static boolean isAgreed(Context context) {
            return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
        }

        public static void setAgreed(Context context, boolean agreed) {
            // commit writes the value to disk before it returns.
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).commit();
        }
    }

    public static void showConsentDialog(Activity activity, final CloudListener listener) {
        // Not cancelable, so neither the back key nor a tap outside dismisses it; the user must
        // press agree or deny.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.cloud_consent_title)
                .setMessage(R.string.cloud_consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.cloud_consent_agree, (dialog, which) -> listener.onAgree())
                .setNegativeButton(R.string.cloud_consent_deny, (dialog, which) -> listener.onDeny())
                .show();
    }
}
