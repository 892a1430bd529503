/*
 * Builds a fixed, in-code list of background templates. Each template pairs a drawable thumbnail
 * with an image file name and a three-element integer array. BASE_URL is a public, mutable string
 * kept beside the list and not read by getBackgrounds.
 */
package app.image;

import com.km.animeapp.R;

import java.util.ArrayList;

public class BackgroundRepository {
    public static String BASE_URL = "https://cdn.example/animecamera/content/";

    /**
     * Builds a new list on every call, so callers may change it without affecting later calls.
     * Entries keep the insertion order below, which does not follow the numbers in the names: 1,
     * 7, 8, 2, 3, 4, 5, 6.
     */
    public static ArrayList<Template> getBackgrounds() {
        ArrayList<Template> list = new ArrayList<>();
        Template bg;

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_1_bg);
        bg.setName("anime_bg1.jpg");
        bg.setColors(new int[] {5, 3, 12});
        list.add(bg);

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_7_bg);
        bg.setName("anime_bg7.jpg");
        bg.setColors(new int[] {5, 4, 19});
        list.add(bg);

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_8_bg);
        bg.setName("anime_bg8.jpg");
        bg.setColors(new int[] {5, 4, 19});
        list.add(bg);

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_2_bg);
        bg.setName("anime_bg2.png");
        bg.setColors(new int[] {5, 2, 9});
        list.add(bg);

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_3_bg);
        bg.setName("anime_bg3.jpg");
        bg.setColors(new int[] {5, 4, 18});
        list.add(bg);

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_4_bg);
        bg.setName("anime_bg4.png");
        bg.setColors(new int[] {5, 4, 19});
        list.add(bg);

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_5_bg);
        bg.setName("anime_bg5.png");
        bg.setColors(new int[] {5, 3, 13});
        list.add(bg);

        bg = new Template();
        bg.setThumbResId(R.drawable.thumb_6_bg);
        bg.setName("anime_bg6.jpg");
        bg.setColors(new int[] {5, 4, 18});
        list.add(bg);

        return list;
    }
}
