/*
 * Runs a web image search for a query, shows the results in a three-column grid and saves a tapped
 * picture locally. search may be called before the view exists; the query is then parked in
 * pendingQuery and replayed by onCreateView. A SearchTask fetches the JSON answer off the main
 * thread and turns it into Photo objects, and its onPostExecute hands them to showResults, which
 * either fills the grid or shows a warning. Tapping a cell starts a DownloadTask that writes the
 * picture as a JPEG into the cache image folder and passes its path and the picture's host page to
 * the callback given to newInstance.
 */
package gallery;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.km.animeapp.R;
import com.km.animeapp.gallerywithflicker.FlickerSearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import adapters.PhotoGridAdapter;
import app.image.AppPrefs;
import app.image.ProcessDialog;
import app.imagecut.NetworkChecker;
import callback.GalleryCallback;
import listeners.OnPhotoClickListener;
import model.Photo;
import storage.CacheDirs;

/**
 * Web image search: queries the image search service of the chosen source, shows the results in a
 * grid and, on a tap, saves the picture to the app's image folder and hands its path and the page it
 * came from (the licence) to the callback. Each search that runs counts as one web search launch.
 */
public class SearchResultsFragment extends Fragment {

    /**
     * The only source; setSourceName must be given the exact constant name or valueOf throws
     * IllegalArgumentException.
     */
    public enum ImageSource {
        bing
    }

    /**
     * The encoded query is appended after q=; the fixed parameters ask for up to 50 results with
     * strict safe search.
     */
    private static final String BING_SEARCH_URL = "https://api.bing.microsoft.com/v7.0/images/search?count=50&safeSearch=Strict&q=";

    /**
     * Receives the saved file's path and credit; set only through newInstance.
     */
    private GalleryCallback callback;
    private ImageSource source;
    private RequestManager requestManager;
    private RecyclerView photoRecycler;
    private TextView warnText;
    /**
     * A query asked for before the grid existed, replayed by onCreateView.
     */
    private String pendingQuery;

    public static SearchResultsFragment newInstance(GalleryCallback callback) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.callback = callback;
        return fragment;
    }

    public void setSourceName(String sourceName) {
        source = ImageSource.valueOf(sourceName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestManager = Glide.with(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.__gallery_fragment_search_results, container, false);
        photoRecycler = view.findViewById(R.id.list);
        photoRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        warnText = view.findViewById(R.id.textWarn);
        if (pendingQuery != null) {
            search(pendingQuery);
        }
        return view;
    }

    /** Runs the search now, or once the page is shown; offline it only shows a toast. */
    public void search(String query) {
        // Parks the query while the view is not built and clears it otherwise, so onCreateView
        // replays at most the last query asked for.
        pendingQuery = photoRecycler == null ? query : null;
        // A null or blank query does nothing and is not counted as a launch.
        if (photoRecycler == null || query == null || query.trim().isEmpty()) {
            return;
        }
        if (!NetworkChecker.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        // Counted only after the network check passes, so offline attempts and blank queries never
        // count.
        AppPrefs.incrementWebSearchLaunches(getActivity());
        new SearchTask(query.trim()).execute();
    }

    /** The search service of the source set through setSourceName. */
    private String searchUrl(String query) throws Exception {
        // With no source set, source is null and the search fails here; doInBackground catches the
        // exception and the user sees the connection warning.
        if (source != ImageSource.bing) {
            throw new IllegalStateException("no image source set");
        }
        return BING_SEARCH_URL + URLEncoder.encode(query, "UTF-8");
    }

    private void showResults(ArrayList<Photo> photos) {
        // null means the request or parsing failed, empty means the service answered with no
        // pictures; each gets its own message.
        if (photos == null || photos.isEmpty()) {
            // Dropping the adapter keeps an earlier result grid from staying behind the warning.
            photoRecycler.setAdapter(null);
            photoRecycler.setVisibility(View.GONE);
            warnText.setText(photos == null ? R.string.__gallery_msg_check_internet_connection : R.string.__gallery_no_results);
            warnText.setVisibility(View.VISIBLE);
            return;
        }
        warnText.setVisibility(View.GONE);
        photoRecycler.setVisibility(View.VISIBLE);
        PhotoGridAdapter adapter = new PhotoGridAdapter(getContext(), requestManager, photos, 3);
        adapter.setOnPhotoClickListener(new OnPhotoClickListener() {
            @Override
            public void onPhotoClick(Photo photo) {
                new DownloadTask(photo).execute();
            }
        });
        photoRecycler.setAdapter(adapter);
    }

    /** Reads the service's "value" list: thumbnailUrl, contentUrl and hostPageUrl of each picture. */
    private class SearchTask extends AsyncTask<Void, Void, ArrayList<Photo>> {
        private final String query;
        private final ProcessDialog dialog = new ProcessDialog(getActivity());

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected ArrayList<Photo> doInBackground(Void... params) {
            try {
                URLConnection connection = new URL(searchUrl(query)).openConnection();
                // The key comes from the hosting activity's intent extra; without it the request
                // is sent with no subscription header.
                String key = getActivity().getIntent().getStringExtra(FlickerSearchActivity.EXTRA_API_KEY);
                if (key != null) {
                    connection.setRequestProperty("Ocp-Apim-Subscription-Key", key);
                }
                StringBuilder sb = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                // A body without a "value" array throws here and ends as null, so it shows as the
                // connection warning.
                JSONArray list = new JSONObject(sb.toString()).getJSONArray("value");
                ArrayList<Photo> photos = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    // imageId and hostPageUrl are optional, but a single entry lacking contentUrl
                    // or thumbnailUrl throws and fails the whole list. hostPageUrl is stored as
                    // the user name, so getAuthor later returns the page the picture came from.
                    Photo photo = new Photo(obj.optString("imageId"), obj.optString("hostPageUrl", null), obj.getString("contentUrl"));
                    photo.setThumbUrl(obj.getString("thumbnailUrl"));
                    photos.add(photo);
                }
                return photos;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            dialog.dismiss();
            // The fragment may have been detached while the request ran; its views must not be
            // touched then.
            if (isAdded()) {
                showResults(photos);
            }
        }
    }

    /** Saves the picture as "web_" plus the current milliseconds plus ".jpeg"; a failure shows a toast. */
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        private final Photo photo;
        private final ProcessDialog dialog = new ProcessDialog(getActivity());

        DownloadTask(Photo photo) {
            this.photo = photo;
        }

        @Override
        protected String doInBackground(Void... params) {
            // mkdirs is repeated in case the folder was removed since CacheDirs created it.
            File folder = CacheDirs.getInstance(getContext()).imageDir;
            folder.mkdirs();
            // The name holds the current milliseconds, so at time 1000 the file is web_1000.jpeg.
            File file = new File(folder, "web_" + System.currentTimeMillis() + ".jpeg");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // submit().get() blocks this background thread until Glide has loaded the
                // full-size contentUrl; the bitmap is then encoded as JPEG at quality 90.
                Bitmap bitmap = Glide.with(getContext()).asBitmap().load(photo.getUrl()).submit().get();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                return file.getAbsolutePath();
            } catch (Exception e) {
                // A failed load or encode removes the partly written file, so only complete images
                // stay in the folder.
                file.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            dialog.dismiss();
            // The callback gets the path even if the fragment has been detached; the toast is
            // shown only while attached, since getString needs the fragment's context.
            if (path != null) {
                callback.returnPathResult(path, photo.getAuthor());
            } else if (isAdded()) {
                Toast.makeText(getContext(), getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_LONG).show();
            }
        }
    }
}
