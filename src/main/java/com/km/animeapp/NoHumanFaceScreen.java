/*
 * Shows a screen with a back arrow and a button for choosing another photo. The button requests
 * read and write storage permissions with code 112. When both are already granted, or when
 * onRequestPermissionsResult finds the write permission granted, the cartoon-mode gallery opens
 * for a result under that same code. Results come back to onActivityResult, which only passes them
 * to super.
 */
package com.km.animeapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import settings.SettingsOpener;

public class NoHumanFaceScreen extends AppCompatActivity {


    /**
     * Checks only WRITE_EXTERNAL_STORAGE, via checkCallingOrSelfPermission, whereas
     * requestPhotoPermission asks for both permissions.
     */
    public final boolean hasStoragePermission() {
        return (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);


    }


    /**
     * On versions below Honeycomb this does nothing. When both permissions are granted it goes to
     * proceedToGallery directly. If either permission needs a rationale, a Snackbar asks first and
     * its action requests both; otherwise both are requested together.
     */
    public final void requestPhotoPermission(final int requestCode) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {


            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)

                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)

                    == PackageManager.PERMISSION_GRANTED) {

                proceedToGallery(requestCode);


            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.



                    Snackbar.make(findViewById(R.id.linearlayoutMain), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.done, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(NoHumanFaceScreen.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, requestCode);
                                }
                            }).show();


                } else {

                    // No explanation needed, we can request the permission.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                    }
                }
            }


        }
    }


    /**
     * Only code 112 opens the gallery; any other code is ignored.
     */
    public final void proceedToGallery(int requestCode) {

        if (requestCode == 112) {
            openGallery(112);

        }
    }


    /**
     * Uses a fixed English title instead of a string resource, and always the CARTOON feature
     * type; the result returns under the given requestCode.
     */
    public final void openGallery(int requestCode) {

        Intent intent = new Intent(this, CompositeGalleryScreen.class);
        intent.putExtra("title", "Select Photo");
        intent.putExtra("extra_feature_type", CompositeGalleryScreen.FeatureType.CARTOON.toString());
        startActivityForResult(intent, requestCode);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_human_face_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_svg);
        getSupportActionBar().setTitle("");

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back, and the call still falls through to super, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] results) {

        // Decides from hasStoragePermission rather than the results array, so only the current
        // state of the write permission counts.
        if (requestCode == 112) {
            if (hasStoragePermission()) {
                // If the storage permission is granted, open the gallery
                proceedToGallery(requestCode);
            } else {
                // If permission is not granted, show a friendly message
                Snackbar.make(findViewById(R.id.linearlayoutMain), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Open app settings to manually grant permissions
                                SettingsOpener.openAppSettings(NoHumanFaceScreen.this);
                            }
                        }).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permission, results);

    }


    public void onSelectNewPhoto(View view) {
        // 112 is the only code that proceedToGallery and onRequestPermissionsResult act on.
        requestPhotoPermission(112);
    }

}
