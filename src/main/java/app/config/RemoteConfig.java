/*
 * Holds the launch config as a plain bean: private fields, each with a getter and setter. There is
 * no validation and no default beyond Java's own, so every field reads as zero, false or null
 * until it is set.
 */
package app.config;

/**
 * The launch config the server sends: free-use limits, rating and watermark flags, the product
 * id, whether the cloud consent popup is asked, and the user's tier.
 */
public class RemoteConfig {

    /**
     * Zero until set, so a missing value reads as a limit of 0.
     */
    private int animeTotal;
    private int cartoonsTotal;
    private boolean rating;
    private boolean watermark;
    /**
     * Null until set, so callers that read it before the config is filled get null.
     */
    private String productId;
    private boolean popupAsk;
    /**
     * A free-form string; no values are checked here.
     */
    private String tier;

    public int getAnimeTotal() {
        return animeTotal;
    }

    public void setAnimeTotal(int animeTotal) {
        this.animeTotal = animeTotal;
    }

    public int getCartoonsTotal() {
        return cartoonsTotal;
    }

    public void setCartoonsTotal(int cartoonsTotal) {
        this.cartoonsTotal = cartoonsTotal;
    }

    public boolean isRating() {
        return rating;
    }

    public void setRating(boolean rating) {
        this.rating = rating;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isPopupAsk() {
        return popupAsk;
    }

    public void setPopupAsk(boolean popupAsk) {
        this.popupAsk = popupAsk;
    }

    public String getTier() {
        return tier;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }
}
