/*
 * Drives the home screen under Robolectric and checks which activities its drawer, navigation
 * menu, effect buttons, consent dialog, permission results and free-user panel start. Each test
 * starts from a MainActivity built in setUp with a cached tier. It then calls a handler or taps a
 * view and pulls intents off the shadow's started-activity queue through next(), which fails at
 * once when nothing was started. Each next() consumes one intent in launch order, so an added or
 * missing launch shifts every later assertion in that test. Drawer checks need settle(), because
 * the drawer's slide only advances while the window is drawn.
 */
package com.km.animeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.image.AppPrefs;
import app.imagecut.CloudDialogs;

/** The home drawer, the six effect buttons, the consent and permission paths, free-user links. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Robolectric's application, used for the preference reads and writes the tests make.
     */
    private Application app;
    /**
     * Activity under test, rebuilt fully by setUp for every test method.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.setTier(app, "tier1"); // a cached tier: no launch-config fetch
        // The tier is written before the activity is built, so it is already stored when the
        // activity's creation code runs.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains main-looper work posted during setup, so each test starts from a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensClosesAndBackClosesItFirst() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.onClickDrawer(null);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open must only close the drawer; isFinishing staying false shows
        // the activity was not closed as well.
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // Two taps in a row end with the drawer closed, so the handler toggles rather than only
        // opening.
        main.onClickDrawer(null);
        settle();
        main.onClickDrawer(null);
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void navItemsOpenTheirPages() {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Flag 0 runs the item's selection handling as a tap would; each item here starts exactly
        // one activity, taken in order by next().
        menu.performIdentifierAction(R.id.nav_privacy_policy, 0);
        assertView("https://company.example/privacycloudbasic.html", next());
        menu.performIdentifierAction(R.id.nav_unsubs, 0);
        assertView("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid", next());
        menu.performIdentifierAction(R.id.nav_share, 0);
        // Share wraps its SEND intent in a chooser, so the text is read from the inner intent
        // under EXTRA_INTENT.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.share_link) + "com.km.animeapp&referrer="));
        menu.performIdentifierAction(R.id.nav_create, 0);
        // The create item opens the same feature code, "3", as the anime effect button.
        assertEquals("3", next().getStringExtra("extra_feature_type"));
    }

    @Test
    public void effectButtonsOpenTheGalleryWithTheirFeature() {
        // labels and digits are parallel: the button at index i must open the gallery with
        // digits[i], e.g. the cartoon label at index 3 expects "1". Reordering one array alone
        // breaks the test.
        int[] labels = {R.string.lbl_anime_effect, R.string.lbl_princess_effect, R.string.lbl_realistic_effect,
                R.string.lbl_cartoon_effect, R.string.lbl_artist_effect, R.string.lbl_full_body_effect};
        String[] digits = {"3", "2", "0", "1", "4", "5"};
        for (int i = 0; i < labels.length; i++) {
            // Buttons are found by their visible text under fl_container_main, so a changed label
            // string gives null and a NullPointerException here.
            button(main.findViewById(R.id.fl_container_main), main.getString(labels[i])).performClick();
            Intent gallery = next();
            assertEquals(CompositeGalleryScreen.class.getName(), gallery.getComponent().getClassName());
            assertEquals(digits[i], gallery.getStringExtra("extra_feature_type"));
        }
    }

    @Test
    public void consentIsAskedFirstWhenThePopupFlagIsSet() {
        // With this flag set, the cartoon handler shows a consent dialog before starting anything.
        AppPrefs.setPopupAsked(app, true);
        main.onClickCartoonEffect(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Declining starts nothing and stores no agreement.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(CloudDialogs.ConsentPrefs.isAgreed(app));

        // The refusal was not saved, so the next tap shows a fresh dialog.
        main.onClickCartoonEffect(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores agreement and then continues to the gallery with the cartoon code "1".
        assertTrue(CloudDialogs.ConsentPrefs.isAgreed(app));
        assertEquals("1", next().getStringExtra("extra_feature_type"));
        main.onClickCartoonEffect(null); // agreed: straight on
        assertEquals("1", next().getStringExtra("extra_feature_type"));
    }

    @Test
    public void storagePermissionCodesMapBackToFeatures() {
        // The codes follow a different order than the buttons: 113 maps to "1" (cartoon) and 114
        // to "0" (realistic), so the mapping is checked per code.
        int[] codes = {111, 112, 113, 114, 115, 116};
        String[] digits = {"3", "2", "1", "0", "4", "5"};
        for (int i = 0; i < codes.length; i++) {
            main.requestStoragePermission(codes[i]);
            assertEquals(codes[i], shadowOf(main).getLastRequestedPermission().requestCode);
            shadowOf(main).getNextStartedActivity(); // the permission request itself
            // A granted result for the same request code routes to that code's gallery feature.
            main.onRequestPermissionsResult(codes[i], new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(digits[i], next().getStringExtra("extra_feature_type"));
        }
    }

    @Test
    public void deniedPermissionOffersTheAppSettings() {
        // A denied result starts nothing and offers a snackbar instead.
        main.onRequestPermissionsResult(113, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the snackbar be laid out before its action view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The snackbar action opens this package's app-details settings page.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.km.animeapp", settings.getDataString());
    }

    @Test
    public void freeUserCartPulsesAndOpensPurchaseAndLinksOpen() {
        // No purchase is set up, so the screen is in its free-user state, where the cart runs an
        // animation.
        View cart = main.findViewById(R.id.iv_cart);
        assertNotNull(cart.getAnimation());
        cart.performClick();
        // The cart uses startActivityForResult, so its intent is read from the for-result queue
        // rather than through next().
        assertEquals(InAppPurchaseOptionScreen.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        main.findViewById(R.id.btn_terms).performClick();
        assertView("https://www.company.example/iosterms.html", next());
        main.findViewById(R.id.btn_privacy).performClick();
        assertView("https://company.example/privacycloudbasic.html", next());
        main.findViewById(R.id.btn_how_to_unsubscribe).performClick();
        assertView("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid", next());
    }

    /**
     * Pops the oldest started intent; the null check makes a missing launch fail here rather than
     * as a later NullPointerException.
     */
    private Intent next() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void assertView(String url, Intent intent) {
        // Both action and the full data string must match, so any change to a URL or its query
        // fails.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Runs the drawer's slide: it moves as the window draws. */
    private void settle() {
        // Twenty rounds of 50 ms advance the clock by one second in all, each followed by a draw
        // onto an off-screen 480×800 canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The button showing the label; its tap runs the android:onClick handler. */
    private static Button button(View view, String label) {
        // Depth-first search that returns the first Button whose text equals label; contentEquals
        // also matches styled text.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        // Runs only for view groups; a leaf that is not the wanted Button gets no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = button(((ViewGroup) view).getChildAt(i), label);
            if (b != null) return b;
        }
        // Null means no descendant showed the label.
        return null;
    }
}
