/*
 * Fetches a list of collections from the Unsplash API on a background thread and turns each into a
 * Photo carrying the collection's id, title and cover thumbnail address. The whole body is read
 * into memory and parsed as a JSON array. onPostExecute then passes the list, or null after any
 * failure, to the callback on the main thread.
 */
package util;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import model.Photo;

/**
 * Loads the Unsplash collections shown as the category row: each one a Photo with the collection's
 * id, title and cover thumbnail. A failed load hands on null.
 */
public class CategoryLoader extends AsyncTask<String, Void, ArrayList<Photo>> {

    public interface CategoryCallback {
        void onCategoriesLoaded(ArrayList<Photo> photos);
    }

    private final CategoryCallback callback;

    public CategoryLoader(Context context, CategoryCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<Photo> doInBackground(String... params) {
        try {
            URL url = new URL("https://api.unsplash.com/collections?client_id=YOUR_UNSPLASH_ACCESS_KEY");
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            // The answer must be a top-level array. Any entry lacking id, title or
            // cover_photo.urls.thumb throws, and the whole load yields null rather than a partial
            // list.
            JSONArray list = new JSONArray(sb.toString());
            ArrayList<Photo> ret = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                Photo photo = new Photo();
                photo.setId(obj.getString("id"));
                photo.setTitle(obj.getString("title"));
                photo.setThumbUrl(obj.getJSONObject("cover_photo").getJSONObject("urls").getString("thumb"));
                ret.add(photo);
            }
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Photo> photos) {
        // Called with null as well as with a list, so callbacks must handle both.
        callback.onCategoriesLoaded(photos);
    }
}
