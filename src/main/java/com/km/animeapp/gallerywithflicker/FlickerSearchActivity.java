/*
 * Shows a search screen whose results come from SearchResultsFragment and returns the picked image
 * path and licence to the caller, with access gated behind an in-app purchase screen. onCreate
 * reads the launch extras, creates the fragment, wires the search controls and starts the billing
 * client. It then either shows the results or, when AppPrefs reports web search launches and
 * BillingManager reports no purchase, opens InAppPurchaseOptionScreen for request 104.
 * onActivityResult turns that screen's answer into a restore check or a purchase flow. Purchase
 * updates arrive in onPurchasesUpdated, which stores billingResponseCode and hasPurchases for
 * onAcknowledgePurchaseResponse to read when it records the purchase and closes the screen.
 */
package com.km.animeapp.gallerywithflicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import billing.BillingManager;

import callback.GalleryCallback;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.km.animeapp.R;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import app.imagecut.NetworkChecker;

import gallery.SearchResultsFragment;

import java.util.List;

import app.image.AppPrefs;

public class FlickerSearchActivity extends AppCompatActivity implements
        GalleryCallback, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Key of the launch extra that, when present, is passed to the fragment as its source name in
     * onCreate.
     */
    public static String EXTRA_SOURCE = "extra_search_type";
    /**
     * Key of the launch extra holding a starting query, which is searched at once if it is
     * non-empty and the purchase gate is not shown.
     */
    public static String EXTRA_QUERY = "extra_search_values";
    public static String EXTRA_API_KEY = "extra_api_key";
    public static String EXTRA_APP_SECRET = "extra_app_secret";
    public EditText searchEditText;
    public String searchQuery;
    public String searchType;
    public SearchResultsFragment flickrFragment;
    public BillingClient billingClient;
    /**
     * Response code of the latest purchase update, kept so that the acknowledgement callback can
     * send it to the server log along with its own code.
     */
    public int billingResponseCode;
    /**
     * Becomes true when an OK update carries at least one purchase and is never reset here; it
     * decides whether a failed acknowledgement still counts as a purchase.
     */
    public boolean hasPurchases;

    static {
        // Runs once when the class loads and lets AppCompat inflate vector drawables from
        // resources.
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // A null result leaves billingResponseCode and hasPurchases unchanged.
        if (billingResult == null) {
            Log.wtf("km", "onPurchasesUpdated: null BillingResult");
            return;
        }

        billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        String logMessage = "onPurchasesUpdated: responseCode:" + billingResponseCode + ",debugMessage" + debugMessage;

        // Play Billing response codes
        switch (billingResponseCode) {
            // Code 0 is the success code, and a null list is still handed to processPurchases with
            // this activity as the third argument.
            case 0:
                if (list == null) {
                    BillingManager.processPurchases(billingClient, null, this);
                } else {
                    // An empty list leaves hasPurchases as it was, so an OK update with zero
                    // purchases does not raise it.
                    if (list.size() > 0) {
                        hasPurchases = true;
                    }
                    BillingManager.processPurchases(billingClient, list, this);
                }

                break;
            case 1:
                Log.i("km", "onPurchasesUpdated: User canceled the purchase");
                break;
            case 5:
                Log.e("km", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            case -2:
                Log.i("km", "onPurchasesUpdated: The feature is not supported");
                break;
            case 7:
                Log.i("km", "onPurchasesUpdated: The user already owns this item");
                break;
            case 8:
                Log.i("km", "onPurchasesUpdated: The user does not own this item");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces whatever is in the container with the single fragment instance created in onCreate;
     * the commit is applied asynchronously by the fragment manager.
     */
    public final void showFlickrFragment() {

        FragmentTransaction fragmentTrasaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTrasaction.replace(R.id.flickrFragmentContainer, flickrFragment);
        fragmentTrasaction.commit();
    }


    public void initBillingClient() {
        // BillingManager.developerPayload is a static field, and onAcknowledgePurchaseResponse
        // ignores responses unless it still holds this class's simple name, so this screen acts
        // only while it was the last to set the tag.
        BillingManager.developerPayload = FlickerSearchActivity.class.getSimpleName();

        //initialize billing client
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        //Billing client setup
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        // Anything else that set the shared tag last makes this response a no-op.
        if (!BillingManager.developerPayload.equals(FlickerSearchActivity.class.getSimpleName()))
            return;

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        String logMessage = "onAcknowledgePurchaseResponse: responseCode:" + responseCode + ",debugMessage" + debugMessage;

        // If the acknowledgement fails and there were no purchases, it only logs with false and
        // stays open. If it fails after a purchase, or if it succeeds (code 0), it logs with true,
        // stores the purchase and finishes.
        if (billingResult.getResponseCode() != 0) {
            if (!hasPurchases) {
                BillingManager.ServerLogTask serverLogTask =
                        new BillingManager.ServerLogTask(this, billingResponseCode, responseCode, false);
                serverLogTask.execute();
            } else {
                BillingManager.ServerLogTask serverLogTask = new BillingManager.ServerLogTask(this, billingResponseCode, responseCode, true);
                serverLogTask.execute();
                BillingManager.setInAppPurchased(this, true);
                finish();


            }
        } else {
            BillingManager.ServerLogTask serverLogTask = new BillingManager.ServerLogTask(this, billingResponseCode, responseCode, true);
            serverLogTask.execute();
            BillingManager.setInAppPurchased(this, true);
            finish();
        }

    }

    @Override
    public void returnPathResult(String path, String licence) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        if (licence != null) {
            intent.putExtra("licence", licence);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as backing out of the purchase screen, closes this activity
        // through the else branch.
        if (resultCode == RESULT_OK) {
            // 104 is the request code used in onCreate when launching the purchase screen.
            if (requestCode == 104) {
                if (data != null) {

                    // The extra is read under the key exactly as spelled here.
                    String sku = data.getStringExtra("purcaseType");
                    if (sku == null) {
                        // With no type returned, the yearly subscription SKU is bought.
                        sku = "anime.subscription.yearly";
                    }
                    // The value "restore_click" asks BillingManager to check for an existing
                    // purchase instead of starting a new one.
                    if (sku.equals("restore_click")) {
                        BillingManager.checkAlreadyPurchased(billingClient, this, this);
                    } else {
                        BillingManager.launchPurchaseFlow(billingClient, this, sku);
                    }
                }
            }


        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flickr);

        searchType = getIntent().getStringExtra(EXTRA_SOURCE);
        searchQuery = getIntent().getStringExtra(EXTRA_QUERY);
        // The fragment is created before the purchase gate, so the editor listener below always
        // has an instance to call.
        flickrFragment = SearchResultsFragment.newInstance(this);

        Toolbar myToolbar = findViewById(R.id.toolbarflickrsearch);
        setSupportActionBar(myToolbar);

        // getSupportActionBar is non-null here because a toolbar was just installed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        searchEditText = findViewById(R.id.edittext_search);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is handled and consumed; returning false for
                // other actions lets the EditText process them normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(FlickerSearchActivity.this);

                    searchQuery = searchEditText.getText().toString();

                    // With no network, a toast is shown and no search runs, although searchQuery
                    // already holds the new text.
                    if (NetworkChecker.isNetworkAvailable(FlickerSearchActivity.this)) {
                        flickrFragment.search(searchQuery);
                    } else {
                        Toast.makeText(FlickerSearchActivity.this, getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;

            }
        });

        initBillingClient();

        ImageView searchImageView = findViewById(R.id.imageview_search);
        // While gated, the results fragment is not shown and the extra listeners and starting
        // query below are skipped; a successful purchase later finishes this screen rather than
        // showing results.
        if (AppPrefs.hasWebSearchLaunches(this) && !BillingManager.isPurchased(this)) {
            Intent purcaseIntent = new Intent(this, InAppPurchaseOptionScreen.class);
            startActivityForResult(purcaseIntent, 104);
        } else {

            showFlickrFragment();

            searchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(FlickerSearchActivity.this);
                    searchQuery = searchEditText.getText().toString();
                    flickrFragment.search(searchQuery);
                }
            });
            searchEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Matching only ACTION_DOWN means one press of Enter searches once and not
                    // again on release; returning false lets the key still reach the EditText.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        {
                            hideKeyboard(FlickerSearchActivity.this);
                            searchQuery = searchEditText.getText().toString();
                            flickrFragment.search(searchQuery);
                        }
                    }
                    return false;
                }
            });


            if (searchType != null) {
                flickrFragment.setSourceName(searchType);
            }
            // For example, a launch with EXTRA_QUERY "cats" fills the box with "cats" and runs the
            // search immediately.
            if (searchQuery != null && searchQuery.length() > 0) {
                searchEditText.setText(searchQuery);
                flickrFragment.search(searchQuery);
            }
        }


    }


    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    /**
     * Does nothing for a null activity or when no view has focus, because the window token is
     * taken from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

            }

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The Up arrow is treated as Back, which finishes this activity; the superclass is still
        // called for every item.
        if (id == android.R.id.home) {
            onBackPressed();
        }


        return super.onOptionsItemSelected(item);
    }


}
