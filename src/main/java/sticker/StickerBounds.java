package sticker;

/**
 * Position, scale and angle (radians) of a sticker, with flags for which of them a gesture may
 * change.
 */
public class StickerBounds {
    public float centerX;
    public float centerY;
    public boolean updateScale;
    public float scale;
    public boolean updateScaleXY;
    public float scaleX;
    public float scaleY;
    public boolean updateAngle;
    public float angle;

    public void set(float centerX, float centerY, boolean updateScale, float scale,
                    boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.updateScale = updateScale;
        this.scale = scale;
        this.updateScaleXY = updateScaleXY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.updateAngle = updateAngle;
        this.angle = angle;
    }
}
