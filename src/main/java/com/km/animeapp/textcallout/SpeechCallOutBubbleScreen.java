/*
 * Opens the callout bubble picker. onCreate sets the shared gallery layout, a toolbar whose
 * navigation button finishes the screen, and the title. On first creation only, it adds a
 * BackgroundGalleryFragment for the local bubble catalogue.
 */
package com.km.animeapp.textcallout;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.km.animeapp.R;

import bubble.BackgroundGalleryFragment;

/**
 * Text callouts: shows the bubbles of the local catalogue templates/bubbles.json. The fragment
 * finishes this screen with the chosen bubble's "url".
 */
public class SpeechCallOutBubbleScreen extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_gallery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle(R.string.title_text_callout);
        // A recreated activity gets its fragment back from the fragment manager, so this runs only
        // on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Unlike the word sticker screen, no category title is passed.
            args.putString("jsonUrl", "bubbles.json");
            args.putBoolean("isLocal", true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, BackgroundGalleryFragment.newInstance(args)).commit();
        }
    }
}
