package callback;

/** The activity that hosts the gallery pages and returns the picked photo. */
public interface PhotoListenerHost {
    void returnResult(String pathName, String licence, boolean isMediaPermissionGranted);
}
