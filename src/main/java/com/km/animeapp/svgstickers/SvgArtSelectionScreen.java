/*
 * Opens the word sticker picker. onCreate sets the gallery layout, makes the toolbar's navigation
 * button finish the screen and sets the title. On first creation only, it adds an
 * ImageGalleryFragment given the catalogue file, a local flag and a category name.
 */
package com.km.animeapp.svgstickers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.km.animeapp.R;

import app.sticker.ImageGalleryFragment;

/**
 * Word stickers: shows the "Words" category of the local catalogue templates/stickers.json. The
 * fragment finishes this screen with the chosen image's "url".
 */
public class SvgArtSelectionScreen extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_gallery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle(R.string.title_word_stickers);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The argument keys must match the names the fragment reads.
            args.putString("jsonUrl", "stickers.json");
            args.putBoolean("isLocal", true);
            args.putString("title", "Words");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, ImageGalleryFragment.newInstance(args)).commit();
        }
    }
}
