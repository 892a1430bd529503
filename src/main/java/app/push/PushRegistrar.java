/*
 * Declares a TokenSource.Callback implementation whose constructor accepts a FirebaseMessaging
 * instance and stores no fields.
 */
package app.push;

import com.google.firebase.messaging.FirebaseMessaging;

import app.messaging.TokenSource;

final public class PushRegistrar implements TokenSource.Callback {

    public PushRegistrar(FirebaseMessaging messaging) {
    }
}
