/*
 * Shows a three-column grid of images listed in a JSON catalog and hands the chosen image back to
 * the hosting activity. The catalog comes either from a remote URL, through parseImages, or from a
 * local template filtered by category title, through parseCategory. onCreateView reads the
 * arguments, and onViewCreated builds the grid and starts LoadImagesTask. That task parses off the
 * main thread, then installs an ImageAdapter or shows a message. The task and adapter read the
 * fragment's jsonUrl, title, isLocal and requestManager fields, so the arguments must be read
 * before loading starts.
 */
package app.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.km.animeapp.R;

import app.imagecut.NetworkChecker;
import db.ImageCatalog;
import db.ImageItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import http.HttpFetcher;
import app.image.TemplateLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGalleryFragment extends Fragment {
    /**
     * Static reference to the instance most recently built by newInstance; each call replaces it.
     */
    public static ImageGalleryFragment ins;
    /**
     * Remote catalog URL when isLocal is false, otherwise the template name given to
     * TemplateLoader.
     */
    public String jsonUrl;
    /**
     * Category name that parseCategory matches against each category's "name" in the local
     * template.
     */
    public String title;
    public boolean isLocal;
    public RecyclerView recyclerView;
    public TextView messageView;
    /**
     * Assigned in onPostExecute only when a non-empty catalog with a base URL was parsed.
     */
    public ArrayList<ImageItem> images;
    public LoadImagesTask loadTask;
    /**
     * Created in onViewCreated and used by the adapter both to load cells and to clear them on
     * recycle.
     */
    public RequestManager requestManager;

    public static ImageGalleryFragment newInstance(Bundle args) {
        ins = new ImageGalleryFragment();
        ins.setArguments(args);
        return ins;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        if (getArguments() != null) {
            jsonUrl = getArguments().getString("jsonUrl");
            // A missing "isLocal" argument means the local template path is used.
            isLocal = getArguments().getBoolean("isLocal", true);
            title = getArguments().getString("title");
        }
        return inflater.inflate(R.layout.fragment_svg_stickers, container, false);
    }

    @Override
    public void onDetach() {
        // Cancelling with interruption means AsyncTask skips onPostExecute, so the task won't
        // touch views or call getContext after the fragment has detached.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rv_bg_images);
        messageView = view.findViewById(R.id.tv_msg);
        requestManager = Glide.with(this);
        // Three columns, matching the width divided by three that ImageAdapter uses as the cell
        // size.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Runs after both views are found because onPreExecute immediately changes their
        // visibility.
        loadImages();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Used only by onPostExecute, to choose between the connection message and the empty-result
     * message.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check
        // if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the remote format: a required "base" string plus an entry array taken from "people",
     * else "icons", else "images". A missing "base" throws before items is set, so the catalog
     * comes back with null items, which onPostExecute treats as empty. A null input returns null.
     */
    public final ImageCatalog parseImages(String jsonStr) {
        ImageCatalog catalog = null;
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        Log.e("test", "jsonStr " + jsonStr);
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                catalog = new ImageCatalog();
                catalog.baseUrl = jsonObj.getString("base");
                Log.e("CategoryPhotosView", "url:" + catalog.baseUrl);
                JSONArray entries = null;
                if (jsonObj.has("people")) {
                    entries = jsonObj.getJSONArray("people");
                } else if (jsonObj.has("icons")) {
                    entries = jsonObj.getJSONArray("icons");
                } else if (jsonObj.has("images")) {
                    entries = jsonObj.getJSONArray("images");
                }

                // looping through All details
                for (int i = 0; i < entries.length(); i++) {
                    try {
                        JSONObject c = entries.getJSONObject(i);

                        String imageUrl = null;

                        // Picture
                        if (c.has("picture")) {
                            imageUrl = c.getString("picture");
                        } else if (c.has("icon")) {
                            imageUrl = c.getString("icon");
                        } else if (c.has("image")) {
                            imageUrl = c.getString("image");
                        }
                        String thumbnailUrl = imageUrl;
                        if (c.has("thumbnail")) {
                            thumbnailUrl = c.getString("thumbnail");
                        }

                        String quoteUrl = null;
                        // quoteUrl is only logged; it is not stored on the item.
                        if (c.has("url")) {
                            quoteUrl = c.getString("url");
                        }
                        String name = "";
                        if (c.has("name")) {
                            name = c.getString("name");
                        }

                        Log.e("test", "quoteUrl " + quoteUrl);
                        Log.e("test", "thumbnail " + thumbnailUrl);

                        ImageItem item = new ImageItem();
                        item.image = imageUrl;
                        item.thumbnail = thumbnailUrl;
                        item.name = name;
                        items.add(item);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                catalog.items = items;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
        return catalog;
    }

    /**
     * Reads the local format: an optional "base" and a "categories" array. Only categories whose
     * "name" equals title add items. If "base" is absent, baseUrl stays null, and onPostExecute
     * then shows the no-results message even when items were found.
     */
    public final ImageCatalog parseCategory(String jsonStr, String title) {
        ImageCatalog catalog = null;
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                catalog = new ImageCatalog();
                if (jsonObj.has("base")) {
                    catalog.baseUrl = jsonObj.getString("base");
                }

                JSONArray categories = null;
                if (jsonObj.has("categories")) {
                    categories = jsonObj.getJSONArray("categories");
                }

                // The null test in the condition lets a template without "categories" yield an
                // empty item list instead of failing.
                for (int i = 0; categories != null && i < categories.length(); i++) {
                    try {
                        JSONObject categoryNode = categories.getJSONObject(i);

                        String nodeCategoryName = null;
                        if (categoryNode.has("name")) {
                            nodeCategoryName = categoryNode.getString("name");
                        }
                        int counts = 0;
                        if (categoryNode.has("count"))
                            counts = categoryNode.getInt("count");

                        // Every category with a matching name contributes, so duplicates append.
                        // For example, title "Cats" with
                        // {"name":"Cats","images":["c1.png","c2.png"]} adds two items whose image
                        // and thumbnail are both the path, with no name.
                        if (nodeCategoryName != null && nodeCategoryName.equals(title)) {
                            if (categoryNode.has("images")) {
                                JSONArray images = categoryNode.getJSONArray("images");
                                for (int j = 0; j < images.length(); j++) {
                                    String imagePath = (String) images.get(j);
                                    ImageItem item = new ImageItem();
                                    item.image = imagePath;
                                    item.thumbnail = imagePath;
                                    item.name = null;
                                    items.add(item);
                                }

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                catalog.items = items;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
        return catalog;
    }

    /**
     * Each call starts a new task and replaces loadTask, so onDetach cancels only the latest one.
     */
    public void loadImages() {
        loadTask = new LoadImagesTask();
        loadTask.execute();
    }

    public class LoadImagesTask extends AsyncTask<Void, Void, ImageCatalog> {

        @Override
        public ImageCatalog doInBackground(Void... params) {
            // Null is returned when the remote path has no network, the fetch fails, or the fetch
            // returns null, and also when the template can't be loaded.
            ImageCatalog catalog = null;
            if (!isLocal) {

                HttpFetcher httpFetcher = new HttpFetcher();
                // Both the network-state check and the internet check must pass before fetching.
                // Otherwise catalog stays null and onPostExecute shows a message.
                if (NetworkChecker.isNetworkAvailable(getContext()) && NetworkChecker.isInternetAvailable()) {
                    try {
                        String jsonStr = httpFetcher.fetch(jsonUrl, 1);
                        if (jsonStr != null) {
                            catalog = parseImages(jsonStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {

                String json = TemplateLoader.loadTemplate(getContext(), jsonUrl);
                if (json != null)
                    catalog = parseCategory(json, title);
            }
            return catalog;
        }

        /**
         * Runs on the main thread. A catalog counts as usable only with a base URL and at least
         * one item; anything else swaps the grid for a message.
         */
        @Override
        public void onPostExecute(ImageCatalog catalog) {
            if (catalog != null && catalog.baseUrl != null
                    && catalog.items != null && catalog.items.size() > 0) {
                String baseUrl = catalog.baseUrl;
                images = catalog.items;
                ImageAdapter adapter = new ImageAdapter(baseUrl, images);
                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            } else {
                // The message reflects the connection state at this moment, not why loading
                // failed. A local template with no matches on a device without network still shows
                // the connection message.
                if (!isNetworkAvailable()) {
                    messageView.setText(getContext().getString(R.string.__gallery_msg_check_internet_connection));
                } else {
                    messageView.setText(getString(R.string.no_backgrounds_found));
                }
                messageView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            super.onPostExecute(catalog);
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, hiding the grid and showing the
            // loading text until a result arrives.
            recyclerView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.label_loading));
            super.onPreExecute();
        }

    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textview_name);
            imageView = itemView.findViewById(R.id.imageview_web_image);
        }

        /**
         * The image and the caption share one listener, so tapping either one selects the item.
         */
        public void bindClickListener(View.OnClickListener listener) {
            nameView.setOnClickListener(listener);
            imageView.setOnClickListener(listener);
        }
    }

    public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        public List<ImageItem> items;
        public String baseUrl;
        public int imageSize;

        public ImageAdapter(String baseUrl, List<ImageItem> items) {
            this.items = items;
            this.baseUrl = baseUrl;
            WindowManager windowManager = (WindowManager) ImageGalleryFragment.this.getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Cells are one third of the screen width. For example, a 1080-pixel-wide display
            // gives 360-pixel square requests, matching the three grid columns.
            this.imageSize = displayMetrics.widthPixels / 3;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View photoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_svg_image, parent, false);
            return new ImageViewHolder(photoView);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, final int position) {
            // Local items always have a null name, so their caption is hidden.
            if (TextUtils.isEmpty(items.get(position).name)) {
                holder.nameView.setVisibility(View.GONE);
            } else {
                holder.nameView.setVisibility(View.VISIBLE);
            }

            holder.nameView.setText(items.get(position).name);

            // The ImageView's id becomes the adapter position. The holder has already found its
            // views, so it is not affected.
            holder.imageView.setId(position);

            // The thumbnail path is appended to the base URL, so base "img/" and thumbnail "t.png"
            // request "img/t.png". Memory caching is skipped, so only the resized result is kept
            // on disk, and a half-size version is shown first.
            RequestBuilder<Drawable> requestBuilder = requestManager.load(baseUrl + items.get(position).thumbnail).centerCrop().dontAnimate().thumbnail(0.5f).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            requestBuilder.override(imageSize, imageSize).placeholder(R.drawable.dexati_default_loader).into(holder.imageView);

            holder.bindClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("url", baseUrl + items.get(position).image);
                    ImageGalleryFragment.this.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    ImageGalleryFragment.this.getActivity().finish();
                }
            });
        }

        /**
         * Clearing cancels any pending Glide load for this cell, so a recycled view does not later
         * receive the image of the position it held before.
         */
        @Override
        public void onViewRecycled(final ImageViewHolder holder) {
            // requestManager is assigned only in onViewCreated, hence the null check.
            if (requestManager != null)
                requestManager.clear(holder.imageView);
            super.onViewRecycled(holder);
        }
    }

}
