/*
 * Reads the saved default Google sign-in account from a private preference file. getInstance
 * lazily builds one shared store on the application context under a static lock. getString reads
 * one key under the instance lock, and getDefaultSignInAccount chains two such reads: first the
 * default account id, then the serialized account stored under a key built from that id.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInAccountStore {

    public static final Lock staticLock = new ReentrantLock();
    public static SignInAccountStore instance;
    public final Lock lock = new ReentrantLock();
    public final SharedPreferences preferences;

    public SignInAccountStore(Context context) {
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        staticLock.lock();
        try {
            if (instance == null) {
                // Only the first caller's context is used, and only its application context, which
                // lives as long as the process.
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            staticLock.unlock();
        }
    }

    public final String getString(String key) {
        this.lock.lock();
        try {
            // Returns null when the key is absent.
            return this.preferences.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Joins the parts with a colon, so prefix googleSignInAccount and id 123 give
     * googleSignInAccount:123.
     */
    public static final String buildAccountKey(String prefix, String id) {
        return prefix + ":" + id;
    }

    public GoogleSignInAccount getDefaultSignInAccount() {

        String account_id = this.getString("defaultGoogleSignInAccount");
        String account_data;

        // Null is returned when the id is null or empty, when no data is stored under the built
        // key, or when parsing throws JSONException; the second read happens only for a non-empty
        // id.
        if (!TextUtils.isEmpty(account_id) && (account_data = this.getString(SignInAccountStore.buildAccountKey("googleSignInAccount", account_id))) != null) {
            try {
                return GoogleSignInAccount.zab(account_data);
            } catch (JSONException exception) {
                return null;
            }
        }

        return null;
    }

}
