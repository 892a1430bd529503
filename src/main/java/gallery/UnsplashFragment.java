/*
 * Shows a horizontal row of Unsplash collections and a grid of photos, and saves a tapped photo
 * locally. onCreateView wires both lists, fetches the collection for the Photo passed in the
 * activity intent, and starts CategoryLoader to fill the category row. A category tap runs
 * FetchCollectionTask, whose JSON array parsePhotos turns into Photo objects for PhotoGridAdapter.
 * A photo tap runs DownloadPhotoTask to get a download URL. downloadPhoto then decodes the image
 * with Glide, writes it as a JPEG into the cache image directory and passes the path and author to
 * GalleryCallback.
 */
package gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.km.animeapp.R;
import com.km.animeapp.gallerywithflicker.FlickerSearchActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.CategoryAdapter;
import adapters.PhotoGridAdapter;
import app.image.ProcessDialog;
import app.imagecut.NetworkChecker;
import callback.GalleryCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import listeners.OnPhotoClickListener;
import model.Photo;
import storage.CacheDirs;
import util.CategoryLoader;
import util.ConnectionUtil;

public class UnsplashFragment extends Fragment {

    private RecyclerView categoryRecycler;
    /**
     * Category list from CategoryLoader. Category clicks index into it, so it must match the
     * adapter's order.
     */
    private ArrayList<Photo> photos;

    private RecyclerView photoRecycler;

    private RequestManager requestManager;
    private GalleryCallback callback;
    /**
     * Shared by FetchCollectionTask and DownloadPhotoTask. A task that starts later replaces the
     * reference, so each onPostExecute dismisses whichever dialog is currently stored.
     */
    private ProcessDialog progressDialog;
    private TextView warnText, secondaryWarnText;
    /**
     * Same pause threshold as the album grid: a per-callback dy above 30 pixels pauses Glide.
     */
    private int minScrollDistance=30;

    /**
     * The callback is held only in a field, not in an arguments bundle. A fragment built through
     * the no-argument constructor, as the system rebuilds it, takes its host activity as the
     * callback if the host is one.
     */
    public static UnsplashFragment newInstance(GalleryCallback callback) {
        UnsplashFragment fragment = new UnsplashFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    public UnsplashFragment() {
        ImageSource.flickr.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null && getActivity() instanceof GalleryCallback) {
            callback = (GalleryCallback) getActivity();
        }
        // initiate the request manager for async requests.
        requestManager = Glide.with(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View photosView = inflater.inflate(R.layout.__gallery_fragment_unsplash, container, false);
        categoryRecycler = photosView.findViewById(R.id.recycler_view_categories);
        // Categories scroll sideways in a single row.
        categoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        photoRecycler = photosView.findViewById(R.id.list);
        photoRecycler.setHasFixedSize(true);

        if (photoRecycler != null) {
            Context context = photosView.getContext();
            // The grid layout uses 2 columns; showPhotoList separately passes 3 to
            // PhotoGridAdapter.
            photoRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        }
        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(RecyclerView recyclerView, int state) {
          if (state == RecyclerView.SCROLL_STATE_IDLE) {
           refreshIfOnline();
          }
         }

         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          if (Math.abs(dy) > minScrollDistance) {
           requestManager.pauseRequests();
          }else{
           refreshIfOnline();
          }
         }
        });

        warnText = photosView.findViewById(R.id.textWarn);
        secondaryWarnText = photosView.findViewById(R.id.textWarn2);
        // Both warnings start hidden. FetchCollectionTask shows the secondary one only when a
        // collection comes back empty.
        secondaryWarnText.setVisibility(View.GONE);
        warnText.setVisibility(View.GONE);

        if (getActivity() != null && getActivity().getIntent() != null) {
            getActivity().getIntent().getStringExtra(FlickerSearchActivity.EXTRA_API_KEY);
            getActivity().getIntent().getStringExtra(FlickerSearchActivity.EXTRA_APP_SECRET);
        }
        // The intent must carry a Photo under "data", because fetchCollection reads its id without
        // a null check.
        if (getActivity().getIntent() != null) {
            //if the photo is a collection of other photos let's get all collection and show all
            Photo photo =(Photo)getActivity().getIntent().getSerializableExtra("data");
            fetchCollection(photo);
        }
        // Category loading runs independently of the collection fetch above, and either may finish
        // first.
        loadPhotos();
        return photosView;
    }

    public void loadPhotos() {
        CategoryLoader photoLoader = new CategoryLoader(getActivity(), new CategoryLoader.CategoryCallback() {

            @Override
            public void onCategoriesLoaded(ArrayList<Photo> photos) {
                UnsplashFragment.this.photos = photos;

                // a page already removed, as after a rotation, has no row left to fill
                if (isAdded()) {
                    loadCategories();
                }
            }
        });

        // THREAD_POOL_EXECUTOR lets this loader run alongside the fetch tasks instead of queueing
        // behind them on AsyncTask's default serial executor.
        photoLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    }

    /**
     * Every element needs id, urls.thumb, user.username and user.links.html. If any key is
     * missing, a JSONException discards the whole list and null is returned. For example, with
     * three items where the second lacks "urls", the result is null and showPhotoList then leaves
     * the grid unchanged.
     */
    public ArrayList<Photo> parsePhotos(JSONArray list) {
        ArrayList<Photo> ret = new ArrayList<Photo>();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);

                Photo photo = new Photo();
                photo.setId(obj.getString("id"));
                JSONObject urls = obj.getJSONObject("urls");
                photo.setThumbUrl(urls.getString("thumb"));
                JSONObject user = obj.getJSONObject("user");
                photo.setUserName(user.getString("username"));
                photo.setUserLink(user.getJSONObject("links").getString("html"));
                ret.add(photo);
            }
            return ret;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Resumes Glide only when ConnectionUtil reports the fragment active; otherwise paused
     * requests stay paused.
     */
    private void refreshIfOnline() {
        if (!ConnectionUtil.isActive(this)) return;
        requestManager.resumeRequests();
    }

    /**
     * Requires photo to be non-null. When offline, only a toast is shown.
     */
    public void fetchCollection(Photo photo){
        if (isNetworkAvailable()) {
            new FetchCollectionTask(photo.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Toast.makeText(getActivity(), getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }

    /**
     * A null list, as from a failed parse, keeps the current adapter. Each non-null list gets a
     * fresh adapter whose click listener starts a DownloadPhotoTask when a network is connected.
     */
    private void showPhotoList(ArrayList<Photo> photos) {
        if (photos != null) {
            PhotoGridAdapter adapter = new PhotoGridAdapter(getContext(), requestManager, photos, 3);
            photoRecycler.setAdapter(adapter);

            adapter.setOnPhotoClickListener(new OnPhotoClickListener() {
                @Override
                public void onPhotoClick(Photo photo) {
                    if (isNetworkAvailable()) {
                        new DownloadPhotoTask(photo.getId(), photo.getAuthor()).execute();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * doInBackground leaves the parsed array in result, and onPostExecute reads it on the main
     * thread. A null result means the request or the JSON parse failed.
     */
    public class FetchCollectionTask extends AsyncTask<Void, Void, Void> {
        String collectionId;
        org.json.JSONArray result;

        public FetchCollectionTask(String collectionId) {
            this.collectionId = collectionId;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProcessDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            ArrayList<Photo> photos;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On failure, only the dialog is dismissed and the views are left as they were.
            if (result != null) {
                try {
                    photos = parsePhotos(result);

                    // An empty collection still replaces the grid with an empty adapter and
                    // reveals the secondary warning.
                    if (result.length() == 0) {
                        secondaryWarnText.setVisibility(View.VISIBLE);
                    } else {
                        secondaryWarnText.setVisibility(View.GONE);
                    }

                    showPhotoList(photos);


                    photoRecycler.setVisibility(View.VISIBLE);
                    warnText.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL unsplash = new URL(" https://api.unsplash.com/collections/" + collectionId + "/photos?client_id=YOUR_UNSPLASH_ACCESS_KEY");
                URLConnection tc = unsplash.openConnection();

                // The whole response body is joined without line breaks and then parsed as one
                // JSON array. Any exception leaves result null.
                StringBuilder sb = new StringBuilder();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(tc.getInputStream()));

                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                result = new org.json.JSONArray(sb.toString());
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Calls the Unsplash download endpoint for one photo, expecting a JSON object whose "url"
     * field points to the image itself. author travels along so the callback can report it.
     */
    public class DownloadPhotoTask extends AsyncTask<Void, Void, Void> {
        String photoId, author;
        JSONObject result;

        public DownloadPhotoTask(String photoId, String author) {
            this.photoId = photoId;
            this.author = author;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProcessDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            String url;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A missing "url" key is caught silently with no toast. Only a null result, from a
            // failed request or parse, shows the connection message.
            if (result != null) {
                try {
                    url = result.getString("url");

                    // The first constructor argument is left empty. The author and the resolved
                    // URL are what downloadPhoto uses.
                    Photo photo = new Photo("", author, url);

                    downloadPhoto(photo);
                } catch (JSONException e) {
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL unsplash = new URL("https://api.unsplash.com/photos/" + photoId + "/download?client_id=YOUR_UNSPLASH_ACCESS_KEY&safesearch=true");
                URLConnection tc = unsplash.openConnection();

                StringBuilder sb = new StringBuilder();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(tc.getInputStream()));

                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                result = new JSONObject(sb.toString());
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Creates a new RequestManager for the category row. Nothing is attached when the category
     * list is null or empty.
     */
    private void loadCategories() {
        requestManager = Glide.with(this);
        if (photos != null && photos.size() > 0) {
            CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), photos, requestManager);
            categoryRecycler.setAdapter(categoryAdapter);
            categoryAdapter.setCategoryClickListener(new CategoryAdapter.CategoryClickListener() {
                @Override
                public void onCategoryClick(int index, String title) {
                    if (NetworkChecker.isNetworkAvailable(getActivity())) {
                        // index is the adapter position, so it selects the matching entry in
                        // photos.
                        Photo photo = photos.get(index);
                        new FetchCollectionTask(photo.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    }
                }
            });
        }
    }

    /**
     * Treats the device as online only when an active network exists and reports itself connected.
     * This needs an attached activity to reach ConnectivityManager.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Decodes, saves and reports one photo. The cache image directory is created on demand, and a
     * failure to load or write returns null, which shows a long toast instead of calling the
     * callback.
     */
    public void downloadPhoto(final Photo photo) {
        new AsyncTask<Object, Object, String>() {
            ProcessDialog dialog;

            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProcessDialog(getActivity());
            }
            @Override
            protected String doInBackground(Object... objects) {
                String destination = CacheDirs.getInstance(getContext()).imageDir.getPath();
                File destinationFolderUnsplash = new File(destination);
                if (!destinationFolderUnsplash.exists()) {
                    destinationFolderUnsplash.mkdirs();
                }
                try {

                    Log.e("RV", "u:" + photo.getUrl());
                    // submit().get() blocks this background thread until Glide has downloaded and
                    // decoded the full bitmap, and rethrows failures as ExecutionException.
                    Bitmap b = Glide.with(getContext()).asBitmap().load(photo.getUrl()).submit().get();


                    // Names each file bg_ plus the current milliseconds and .jpeg, so repeated
                    // downloads do not overwrite earlier files.
                    File file = new File(
                            destinationFolderUnsplash,
                            "bg_" + System.currentTimeMillis() + ".jpeg"
                    );

                    FileOutputStream stream = new FileOutputStream(file);

                    // Re-encodes at JPEG quality 90 no matter what format was downloaded.
                    b.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    stream.close();

                    return file.getAbsolutePath();
                } catch (InterruptedException | ExecutionException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }


            protected void onPostExecute(final String filePath) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (filePath != null) {
                    // callback must be set by this point, either through newInstance or taken from
                    // the host activity in onCreate.
                    callback.returnPathResult(filePath, photo.getAuthor());
                }else{
                    Toast.makeText(getContext(), getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * getAll builds a new array on each call, in declaration order: unsplash, flickr, bing.
     */
    enum ImageSource {
        unsplash, flickr, bing;

        static ImageSource[] getAll() {
            return new ImageSource[]{unsplash, flickr, bing};
        }

    }

}
