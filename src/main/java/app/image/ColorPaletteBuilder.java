/*
 * Fills a LinearLayout with one tappable swatch per color value, each wrapped in its own vertical
 * LinearLayout. Tapping a swatch clears the selected state on every swatch in the container, then
 * marks the tapped one. It then passes that swatch's color to the callback. The color travels
 * through the view ID: each swatch's ID is set to its color, and the click handler reads it back
 * with getId.
 */
package app.image;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.km.animeapp.R;
import com.km.animeapp.views.RoundedImageView;

import callback.ColorPickCallback;

public class ColorPaletteBuilder {

    /**
     * Populate the color palette LinearLayout with color options.
     * Creates RoundedImageView elements and sets up click listeners for selection.
     *
     * @param linearLayout Container where color views will be added
     * @param colorPickCallback Callback invoked when user selects a color
     */
    public static void populate(Context context, LinearLayout linearLayout, ColorPickCallback colorPickCallback, int colors[]) {
        if (linearLayout != null) {
            // Clearing first means a repeated call replaces the earlier swatches instead of
            // appending more.
            linearLayout.removeAllViewsInLayout();
        }

        float item_padding = context.getResources().getDimension(R.dimen.item_padding);
        int item_size = (int) context.getResources().getDimension(R.dimen.color_palette_view_size);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams imageMargin = new LinearLayout.LayoutParams(item_size, item_size);
        // The margins of 5 are raw pixels, so their size on screen varies with display density.
        imageMargin.setMargins(5, 5, 5, 5);


        // Every color gets a swatch; an empty array adds nothing.
        for (int i = 0; i < colors.length; i++) {
            LinearLayout ly = new LinearLayout(context);
            ly.setLayoutParams(lp);
            ly.setOrientation(LinearLayout.VERTICAL);

            RoundedImageView imgColor = new RoundedImageView(context);
            imgColor.setLayoutParams(imageMargin);
            // The color is also the view ID so onClick can recover it. Two equal colors give two
            // swatches the same ID, and both report the same color.
            imgColor.setId(colors[i]);
            imgColor.setColor(colors[i]);
            imgColor.setSelected(false);
            imgColor.setImageResource(R.mipmap.ic_launcher);
            imgColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every child of the container is cast to LinearLayout and every grandchild to
                    // RoundedImageView. The container must therefore hold only the wrappers added
                    // here, or the casts throw ClassCastException.
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        LinearLayout linLayout = (LinearLayout) linearLayout.getChildAt(i);
                        for (int y = 0; y < linLayout.getChildCount(); y++) {
                            RoundedImageView roundedImageView = (RoundedImageView) linLayout.getChildAt(y);
                            roundedImageView.setSelected(false);
                            roundedImageView.invalidate();
                        }
                    }
                    view.setSelected(true);
                    view.invalidate();
                    // The callback receives the swatch's color int unchanged; a swatch built from
                    // 0xFFFF0000 reports 0xFFFF0000.
                    colorPickCallback.onColorPicked(view.getId());
                }
            });

            ly.addView(imgColor);

            linearLayout.addView(ly);
        }
    }
}
