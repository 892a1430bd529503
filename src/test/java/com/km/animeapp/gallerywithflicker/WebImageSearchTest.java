/*
 * Robolectric tests of the web image search screen, FlickerSearchActivity, run against a local
 * picture index. Each test opens the screen through open(), which passes the web source and an
 * optional query, runs the activity through setup and drains the main looper. Results, downloads
 * and messages arrive later, so tests poll with await(), which moves the main looper clock forward
 * between short real sleeps. The web-search launch counter in AppPrefs and the purchase flag in
 * BillingManager decide whether the purchase screen comes before the search. The gallery test
 * checks how CompositeGalleryScreen starts the search and passes the returned picture on.
 */
package com.km.animeapp.gallerywithflicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.km.animeapp.CompositeGalleryScreen;
import com.km.animeapp.R;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.image.AppPrefs;
import billing.BillingManager;
import gallery.SearchResultsFragment;

/** Web image search (started from the gallery's search box) on the api.bing.microsoft.com stand-in (data/image-index.txt). */
@RunWith(RobolectricTestRunner.class)
public class WebImageSearchTest {

    @Test
    public void typedSearchShowsMatchingPicturesAndCountsALaunch() throws Exception {
        // With a null query no query extra is added, so nothing is searched until text is typed
        // and the search icon is clicked.
        FlickerSearchActivity activity = open(null);
        ((EditText) activity.findViewById(R.id.edittext_search)).setText("pink flowers");
        // The click runs the search and counts one launch, so the counter is expected to read 1
        // afterwards.
        activity.findViewById(R.id.imageview_search).performClick();
        RecyclerView grid = activity.findViewById(R.id.list);
        // An adapter alone is not enough: getChildCount only counts views that have been laid out,
        // which needs the looper time that await() lets pass; "pink flowers" is expected to match
        // exactly one picture.
        await(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        assertEquals(1, AppPrefs.getWebSearchLaunches(activity));
    }

    @Test
    public void galleryQueryIsSearchedAndTappedPictureIsReturned() throws Exception {
        // A query passed in the extra is searched as soon as the screen opens, without any click.
        FlickerSearchActivity activity = open("blue lake");
        RecyclerView grid = activity.findViewById(R.id.list);
        await(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        // Tapping a picture saves it to a file and finishes the screen with the file path and its
        // source page, which is why the test waits for isFinishing and does not assert straight
        // away.
        grid.getChildAt(0).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(new File(result.getStringExtra("path")).length() > 0);
        assertEquals("https://api.bing.microsoft.com/pages/lake", result.getStringExtra("licence"));
    }

    @Test
    public void gallerySearchBoxStartsTheSearchAndHandsItsPictureOn() throws Exception {
        // FileProvider keeps the roots of an earlier test's folders in a static cache: start afresh.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Builds the gallery with feature type "3" through the full lifecycle before typing into
        // its own search box.
        CompositeGalleryScreen gallery = Robolectric.buildActivity(CompositeGalleryScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), CompositeGalleryScreen.class).putExtra("extra_feature_type", "3")).setup().get();
        ((EditText) gallery.findViewById(R.id.edittext_search)).setText("blue lake");
        gallery.findViewById(R.id.imageview_search).performClick();
        // This pops the search launch from the plain started-activity queue, so the
        // getNextStartedActivity call at the end returns what the gallery starts after it gets the
        // result.
        shadowOf(gallery).getNextStartedActivity();
        ShadowActivity.IntentForResult search = shadowOf(gallery).getNextStartedActivityForResult();
        // The result below must carry this request code to reach the gallery's handling of search
        // results.
        assertEquals(121, search.requestCode);
        assertEquals("bing", search.intent.getStringExtra(FlickerSearchActivity.EXTRA_SOURCE));
        assertEquals("blue lake", search.intent.getStringExtra(FlickerSearchActivity.EXTRA_QUERY));
        // The file is never written; only its path is handed back, and only the path is checked.
        File picture = new File(gallery.getCacheDir(), "web_1.jpeg");
        shadowOf(gallery).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
        // The gallery passes the picture on as the data URI of a new activity, built through
        // FileProvider, which is why its cache was cleared first.
        assertTrue(shadowOf(gallery).getNextStartedActivity().getData().getPath().endsWith("web_1.jpeg"));
    }

    @Test
    public void secondSearchOfFreeUserMeetsPurchaseScreenFirst() throws Exception {
        // With one launch already counted, a user who has not bought anything gets the purchase
        // screen before any search runs.
        AppPrefs.incrementWebSearchLaunches(RuntimeEnvironment.getApplication());
        FlickerSearchActivity free = open("sky");
        Intent paywall = shadowOf(free).getNextStartedActivity();
        assertEquals(InAppPurchaseOptionScreen.class.getName(), paywall.getComponent().getClassName());
        // No results fragment is added while the purchase screen is in front.
        assertNull(free.getSupportFragmentManager().findFragmentById(R.id.flickrFragmentContainer));

        // Once the in-app purchase flag is set, the same query opens with no purchase screen and
        // shows its one result.
        BillingManager.setInAppPurchased(RuntimeEnvironment.getApplication(), true);
        FlickerSearchActivity paid = open("sky");
        assertNull(shadowOf(paid).getNextStartedActivity());
        RecyclerView grid = paid.findViewById(R.id.list);
        await(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
    }

    @Test
    public void offlineSearchShowsCheckInternetToast() throws Exception {
        FlickerSearchActivity activity = open(null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        EditText box = activity.findViewById(R.id.edittext_search);
        box.setText("sky");
        // The keyboard search action and the icon click each try to search, and each shows the
        // offline toast: that makes the count of 2, and the launch counter stays at 0.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        activity.findViewById(R.id.imageview_search).performClick();
        assertEquals(activity.getString(R.string.__gallery_msg_check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, AppPrefs.getWebSearchLaunches(activity));
    }

    @Test
    public void searchWithoutResultsShowsMessage() throws Exception {
        FlickerSearchActivity activity = open("zebra");
        TextView message = activity.findViewById(R.id.textWarn);
        // The no-results message is set later, so the test waits for it to become visible before
        // checking its text.
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.__gallery_no_results), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
    }

    /**
     * Builds a fresh search screen on the web source; a null query leaves the query extra out.
     */
    private static FlickerSearchActivity open(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlickerSearchActivity.class)
                .putExtra(FlickerSearchActivity.EXTRA_SOURCE, SearchResultsFragment.ImageSource.bing.toString());
        if (query != null) {
            intent.putExtra(FlickerSearchActivity.EXTRA_QUERY, query);
        }
        FlickerSearchActivity activity = Robolectric.buildActivity(FlickerSearchActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper, such as the first search of a
        // passed-in query.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper (with time passing, for layout) until done holds; at most ~15 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances looper time by 20 ms and sleeps 25 ms of real time so background
        // work can post back: 600 rounds give 12 s of looper time over about 15 s of real time.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        // Checks again after the loop, so a condition still false at the timeout fails the test.
        assertTrue(done.getAsBoolean());
    }
}
