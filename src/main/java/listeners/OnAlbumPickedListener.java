package listeners;

/** A tapped picture of a device album, by its file path. */
public interface OnAlbumPickedListener {
    void onAlbumPicked(String path);
}
