/*
 * Shows a browse-only screen with an UnsplashFragment, reusing the flickr search layout but hiding
 * its search box, search button and free-trial area. The fragment reports the chosen image through
 * returnPathResult, which returns "path" and any "licence" to the caller and closes the screen.
 */
package com.km.animeapp.gallerywithflicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import callback.GalleryCallback;

import com.km.animeapp.R;

import gallery.UnsplashFragment;

public class UnsplashSearchActivity extends AppCompatActivity implements GalleryCallback {

    public EditText searchEditText;
    public UnsplashFragment searchFragment;

    static {
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Replaces the shared layout's container with the fragment created in onCreate, so onCreate
     * must create it before calling this.
     */
    public final void showSearchFragment() {

        FragmentTransaction fragmentTrasaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTrasaction.replace(R.id.flickrFragmentContainer, searchFragment);
        fragmentTrasaction.commit();
    }

    @Override
        public void returnPathResult(String pathName, String licence) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("path", pathName);
        if (licence != null) {
            returnIntent.putExtra("licence", licence);
        }

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flickr);


        // The fragment is created before showSearchFragment, which needs it.
        searchFragment = UnsplashFragment.newInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbarflickrsearch);
        // The title is set before setSupportActionBar so the action bar shows it.
        toolbar.setTitle("Background Collections");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        showSearchFragment();


        searchEditText = findViewById(R.id.edittext_search);

        ImageView searchImageView = findViewById(R.id.imageview_search);

        // The free-trial area from the shared layout is hidden on this screen.
        findViewById(R.id.layout_flickr_free_trial).setVisibility(View.GONE);

        // Search is hidden on this screen
        searchEditText.setVisibility(View.GONE);
        searchImageView.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The Up arrow behaves like Back and finishes the screen.
        if (id == android.R.id.home) {
            onBackPressed();
        }


        return super.onOptionsItemSelected(item);
    }


}
