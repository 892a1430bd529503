/*
 * Callback for a tapped cell of a photo grid, given its Photo.
 */
package listeners;

import model.Photo;

public interface OnPhotoClickListener {
    void onPhotoClick(Photo photo);
}
