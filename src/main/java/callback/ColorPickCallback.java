package callback;

/** Told the colour a user picked from a swatch row. */
public interface ColorPickCallback {
    void onColorPicked(int color);
}
