/*
 * Shows a gallery ViewPager with one or two tabs once write-storage permission is held, and
 * returns the chosen image to the caller. onCreate keeps the launch intent, may show an ad and
 * checks the permission. setupViewPager runs either at once or after the grant arrives for request
 * 124. It reads the intent to set isPickAction, isCutSelected and tabCount. Fragments report picks
 * through returnResult, and sub-activities report through onActivityResult with requests 101 and
 * 222. In pick mode the result is a MediaStore content URI built by getMediaStoreUri; otherwise it
 * is "path" and "licence" extras.
 */
package com.km.animeapp.gallerywithflicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import adapter.SectionsPagerAdapter;

import ads.AdManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import callback.PhotoListenerHost;

import com.google.android.material.snackbar.Snackbar;
import com.km.animeapp.R;

import gallery.GalleryFragment;

import java.io.File;

import settings.SettingsOpener;

public class GalleryTabsPagerActivity extends AppCompatActivity implements TabHost.OnTabChangeListener, PhotoListenerHost {
    public ViewPager viewPager;
    /**
     * True when the caller asks for it or in pick mode, and it limits the pager to one tab.
     */
    public boolean isCutSelected = false;
    public int tabCount = 2;
    public boolean isPickAction = false;
    /**
     * Kept from onCreate because setupViewPager may run later, after the permission dialog
     * returns.
     */
    public Intent intent;

    static {
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_tabs_pager);

        intent = getIntent();

        if (AdManager.shouldShowAd(GalleryTabsPagerActivity.this.getApplication())) {
            AdManager.showAd(GalleryTabsPagerActivity.this);
        }
        // The pager is built only once permission is granted, so the screen has no tabs until
        // then.
        checkStoragePermission();

    }

    /**
     * Looks up the image row whose DATA column equals the file's absolute path. A match with id 42
     * gives the images URI with "42" appended. With no match, a new row is inserted for an
     * existing file; a missing file yields null. The cursor is closed on both branches.
     */
    public static Uri getMediaStoreUri(Context context, File file) {
        Uri uri = null;
        String imagePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{imagePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * The returned data is the MediaStore URI for the path, which may be null if the file has no
     * row and does not exist.
     */
    public final void returnFilePath(String filePath) {
        Intent resultIntent = new Intent();
        resultIntent.setData(getMediaStoreUri(GalleryTabsPagerActivity.this, new File(filePath)));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void returnResult(String pathName, String licence, boolean isMediaPermissionGranted) {

        // A true flag makes this call return without a result, leaving the activity open.
        if (isMediaPermissionGranted) {
            return;
        }

        if (isPickAction) {
            // If in pick mode and pathname is null then set result cancelled
            if (pathName == null) {
                // In pick mode a null path sets the cancelled result but does not finish the
                // activity.
                setResult(RESULT_CANCELED);
            } else {
                returnFilePath(pathName);
            }
        } else {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("path", pathName);
            if (licence != null) {
                returnIntent.putExtra("licence", licence);
            }

            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // Request 101 forwards "path" and any "licence" with the flag false, so returnResult
            // handles them like a pick made in this screen.
            if (requestCode == 101) {
                if (data != null) {
                    String pathName = data.getStringExtra("path");
                    if (data.getStringExtra("licence") != null) {
                        returnResult(pathName, data.getStringExtra("licence"), false
                        );
                    } else {
                        returnResult(pathName, null, false
                        );
                    }
                } else {
                    // With no data, a cancelled result is set and the activity stays open.
                    setResult(RESULT_CANCELED);
                }
            } else if (requestCode == 222) {
                String actFilePath = data.getStringExtra("path");
                if (actFilePath != null)
                    returnFilePath(actFilePath);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // The fragment is fetched through a static accessor. If it returns true from
        // handleBackPress, an ad may show and the activity goes back. If it returns false, the
        // fragment has used the press and the screen stays.
        GalleryFragment fragment = GalleryFragment.getInstance();
        if (fragment != null) {
            if (fragment.handleBackPress()) {
                if (AdManager.shouldShowAd(GalleryTabsPagerActivity.this.getApplication())) {
                    AdManager.showAd(GalleryTabsPagerActivity.this);
                }
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms it.

                Snackbar.make(findViewById(R.id.root_layout_gallery_activity), R.string.permission_rationale_rw, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.done, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 124 is matched in onRequestPermissionsResult to build the pager.
                                ActivityCompat.requestPermissions(GalleryTabsPagerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        124);
                            }
                        })
                        .show();

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(GalleryTabsPagerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        124);
            }

        } else {

            setupViewPager();

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 124: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Storage permission granted: build the gallery tabs.
                    setupViewPager();

                } else {
                    // On denial the pager is not built; the indefinite snackbar only offers a
                    // shortcut to this app's settings page.
                    Snackbar.make(findViewById(R.id.root_layout_gallery_activity), R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SettingsOpener.openAppSettings(GalleryTabsPagerActivity.this);
                        }
                    }).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets up the toolbar, reads the caller's options from the kept intent, picks the title and
     * tab count, and installs the adapter.
     */
    public final void setupViewPager() {
        String title = null;
        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        viewPager = findViewById(R.id.viewpagerForGalleryTab);
        if (intent != null) {
            isCutSelected = intent.getBooleanExtra("isCutSelected", false);
            title = intent.getStringExtra("title");

            if (intent.getType() != null && intent.getType().contains("image/")) {
                isPickAction = true;
                isCutSelected = true;
                Log.e("Image", "Intent");
            }

            // The action only decides what is logged, and ACTION_VIEW and other actions take no
            // extra step.
            if (isPickAction && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_PICK:
                        Log.e("km", "intent action:ACTION_PICK");
                        break;
                    case Intent.ACTION_VIEW:
                        break;
                }

            }
        }


        // A null or empty "title" extra falls back to the default gallery title.
        if (TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(R.string.__gallery_gallery_screen_title);
        } else {
            getSupportActionBar().setTitle(title);
        }


        Log.e("KM", "isCutSelected: " + isCutSelected);
        // For example, isCutSelected false gives two tabs and true gives one; the value goes
        // straight into the adapter.
        if (!isCutSelected) {
            tabCount = 2;
        } else {
            tabCount = 1;
        }

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), tabCount);

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(mSectionsPagerAdapter);

    }

    @Override
    public void onTabChanged(String tabId) {

    }
}
