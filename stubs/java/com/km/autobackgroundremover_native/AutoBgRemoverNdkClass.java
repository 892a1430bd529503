package com.km.autobackgroundremover_native;

import java.util.UUID;

/**
 * Stand-in for the maker's native library (libautobgremover), which hands the app its service key.
 * It holds no real key: it returns an id derived from this machine's user and this app's package,
 * which the dev stand-in server only checks for presence.
 */
public class AutoBgRemoverNdkClass {

    public static String getUniqueString() {
        return UUID.nameUUIDFromBytes(("com.km.animeapp@" + System.getProperty("user.name")).getBytes()).toString();
    }
}
