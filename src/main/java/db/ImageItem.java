package db;

/** One catalogue entry: image and thumbnail paths relative to the catalogue's base, and a label. */
public class ImageItem {
    public String image;
    public String thumbnail;
    public String name;
}
