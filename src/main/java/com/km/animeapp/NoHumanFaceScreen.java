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

import k0.b_2;

import m0.a_2;

import settings.SettingsOpener;

/**
 * Screen with a single action, picking a new photo. Only request code 112 leads anywhere.
 */
public class NoHumanFaceScreen extends AppCompatActivity {


    /**
     * Checks only the write permission, while requestPhotoPermission asks for read and write
     * together.
     */
    public final boolean hasStoragePermission() {
        return (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);


    }


    public final void requestPhotoPermission(final int requestCode) {
        // Below Honeycomb this method does nothing at all.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {


            if (a_2.a(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)

                    == PackageManager.PERMISSION_GRANTED && a_2.a(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)

                    == PackageManager.PERMISSION_GRANTED) {

                // The request code passes through unchanged; proceedToGallery acts only on 112.
                proceedToGallery(requestCode);


            } else {
                if (b_2.r(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) || b_2.r(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.



                    Snackbar.make(findViewById(R.id.linearlayoutMain), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.done, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    b_2.q(NoHumanFaceScreen.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, requestCode);
                                }
                            }).show();


                } else {

                    // No explanation needed, we can request the permission.
                    if (a_2.a(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED || a_2.a(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        b_2.q(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                    }
                }
            }


        }
    }


    /**
     * Any code other than 112 is ignored.
     */
    public final void proceedToGallery(int requestCode) {

        if (requestCode == 112) {
            openGallery(112);

        }
    }


    /**
     * Always opens the cartoon feature with a fixed English title. The result returns under
     * requestCode, and onActivityResult only passes it to super.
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
        getSupportActionBar().r(true);
        getSupportActionBar().t(R.drawable.back_arrow_svg);
        getSupportActionBar().x("");

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // After onBackPressed, the item still falls through to super.
            case android.R.id.home:
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] results) {

        // Re-checks through hasStoragePermission instead of the results array, so only the write
        // permission decides. Other codes are passed to super untouched.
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
        // 112 is the only code this screen uses.
        requestPhotoPermission(112);
    }

}
