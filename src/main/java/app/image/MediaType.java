/*
 * Kinds of media handled: image, video and GIF.
 */
package app.image;

public enum MediaType {
    IMAGE,
    VIDEO,
    GIF;

    /**
     * Builds a new array on every call.
     */
    public static MediaType[] allTypes() {
        return new MediaType[] {IMAGE, VIDEO, GIF};
    }

}
