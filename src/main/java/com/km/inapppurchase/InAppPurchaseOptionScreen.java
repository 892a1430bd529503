package com.km.inapppurchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.km.animeapp.R;

import java.util.ArrayList;
import java.util.List;

import app.image.AppPrefs;
import billing.BillingManager;

/**
 * The paywall. Lists the offers whose price BillingManager stored (the weekly one always, with its
 * default price), and returns RESULT_OK with extra "purcaseType" holding the chosen product id, or
 * "restore_click" for the restore button. Back and close return RESULT_CANCELED.
 */
public class InAppPurchaseOptionScreen extends AppCompatActivity {

    public static final String EXTRA_PURCHASE_TYPE = "purcaseType";
    public static final String RESTORE_CLICK = "restore_click";

    public RadioGroup offerGroup;
    public TextView subscriptionInfo;
    public Button purchaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase_option);
        offerGroup = findViewById(R.id.radio_group_offers);
        subscriptionInfo = findViewById(R.id.tv_subscription_info);
        purchaseButton = findViewById(R.id.btn_purchase);

        List<String> productIds = new ArrayList<>();
        productIds.add("anime.subscription.weekly01");
        String remoteProduct = AppPrefs.getProductId(this);
        if (remoteProduct != null && !productIds.contains(remoteProduct)) {
            productIds.add(remoteProduct);
        }
        productIds.add("anime.subscription.yearly");

        for (String id : productIds) {
            String price = BillingManager.getStoredPrice(this, id);
            // An offer whose details never loaded has no price and cannot be bought.
            if (price == null) continue;
            RadioButton offer = new RadioButton(this);
            offer.setId(View.generateViewId());
            offer.setTag(id);
            offer.setText(String.format(BillingManager.getPriceLabel(this, periodOf(id)), price));
            offerGroup.addView(offer);
        }
        offerGroup.setOnCheckedChangeListener((group, checkedId) -> showOffer(checkedId));
        offerGroup.check(offerGroup.getChildAt(0).getId());
    }

    /** The yearly product is a one-time purchase with no stored period: it lasts a year. */
    public String periodOf(String productId) {
        return "anime.subscription.yearly".equals(productId) ? "P1Y"
                : BillingManager.getStoredPeriod(this, productId + "_duration");
    }

    public void showOffer(int checkedId) {
        String id = (String) findViewById(checkedId).getTag();
        String period = periodOf(id);
        subscriptionInfo.setText(String.format(BillingManager.getSubscriptionInfo(this, period),
                BillingManager.getStoredPrice(this, id)));
        purchaseButton.setText(BillingManager.getButtonText(this, period));
    }

    public void onPurchaseClick(View view) {
        finishWith((String) findViewById(offerGroup.getCheckedRadioButtonId()).getTag());
    }

    public void onRestoreClick(View view) {
        finishWith(RESTORE_CLICK);
    }

    public void onCloseClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void finishWith(String purchaseType) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PURCHASE_TYPE, purchaseType));
        finish();
    }
}
