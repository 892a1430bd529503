// Stand-in for Firebase Cloud Messaging (not served): app.push.PushRegistrar only takes an instance.
package com.google.firebase.messaging;

public class FirebaseMessaging {
}
