package callback;

/** Receives the file a gallery page saved, with the credit (licence) that goes with it, if any. */
public interface GalleryCallback {
    void returnPathResult(String path, String licence);
}
