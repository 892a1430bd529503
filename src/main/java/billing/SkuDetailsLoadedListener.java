package billing;

/**
 * Told once the product details query (in-app, then subscriptions) has stored its prices and
 * periods.
 */
public interface SkuDetailsLoadedListener {
    void onSkuDetailsLoaded();
}
