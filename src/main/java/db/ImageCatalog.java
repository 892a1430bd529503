package db;

import java.util.ArrayList;

/** A parsed image catalogue: item paths are relative to baseUrl. */
public class ImageCatalog {
    public String baseUrl;
    public ArrayList<ImageItem> items;
}
