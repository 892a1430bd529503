/*
 * Shows a three-column grid of image thumbnails read from a JSON catalog, and returns the tapped
 * image's full URL to the hosting activity. The arguments read in onCreateView choose the source:
 * a local template parsed by parseCategories, or a remote URL fetched with HttpFetcher and parsed
 * by parseImageList. onViewCreated binds the views, creates the Glide request manager and starts
 * LoadImagesTask. That task hides the grid behind a loading message, builds an ImageCatalog off
 * the main thread, and then shows either an error message or an ImageAdapter. The adapter joins
 * the catalog's baseUrl with each item's relative paths, both for thumbnails and for the returned
 * URL.
 */
package bubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.imagecut.NetworkChecker;
import db.ImageCatalog;
import db.ImageItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import http.HttpFetcher;
import app.image.TemplateLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGalleryFragment extends Fragment {
  /**
   * Task from the latest startLoading call; onDetach cancels it so that its main-thread callback
   * does not run against a detached fragment.
   */
  public LoadImagesTask loadTask;
  public RecyclerView recyclerView;
  /**
   * When isLocal is false this is the URL to fetch, otherwise the template name given to
   * TemplateLoader; the adapter also checks it for "Emoji" to choose the image scale type.
   */
  public String jsonUrl;
  /**
   * Defaults to true only when an arguments bundle exists but lacks the key; with no bundle at all
   * the field keeps Java's default of false.
   */
  public boolean isLocal;
  /**
   * Used as the activity title after a successful load; parseCategories overwrites it with each
   * category's name, so the last named category wins.
   */
  public String title;
  public static BackgroundGalleryFragment instance;
  /**
   * Items from the last successful load; the same list object is handed to the adapter, not a
   * copy.
   */
  public ArrayList<ImageItem> images;
  public TextView messageView;
  public RequestManager requestManager;

  /**
   * These static accessors let the inner task and adapter reach the fragment's fields and parsers;
   * each one only reads, stores or forwards to the given instance.
   */
  public static RecyclerView getRecyclerView(BackgroundGalleryFragment backgroundGalleryFragment) {
    return backgroundGalleryFragment.recyclerView;
  }

  public static TextView getMessageView(BackgroundGalleryFragment backgroundGalleryFragment) {
    return backgroundGalleryFragment.messageView;
  }

  public static boolean isLocal(BackgroundGalleryFragment backgroundGalleryFragment) {
    return backgroundGalleryFragment.isLocal;
  }

  public static String getJsonUrl(BackgroundGalleryFragment backgroundGalleryFragment) {
    return backgroundGalleryFragment.jsonUrl;
  }

  public static ImageCatalog parseImageList(BackgroundGalleryFragment backgroundGalleryFragment,
      String json) {
    return backgroundGalleryFragment.parseImageList(json);
  }

  public static String getTitle(BackgroundGalleryFragment backgroundGalleryFragment) {
    return backgroundGalleryFragment.title;
  }

  public static ImageCatalog parseCategories(BackgroundGalleryFragment backgroundGalleryFragment,
      String json, String categoryTitle) {
    return backgroundGalleryFragment.parseCategories(json, categoryTitle);
  }

  public static ArrayList getImages(BackgroundGalleryFragment backgroundGalleryFragment) {
    return backgroundGalleryFragment.images;
  }

  /**
   * Stores the list and returns that same list, so a caller can assign and use it in one
   * expression.
   */
  public static ArrayList setImages(BackgroundGalleryFragment backgroundGalleryFragment,
      ArrayList arrayList) {
    backgroundGalleryFragment.images = arrayList;
    return arrayList;
  }

  public static RequestManager getRequestManager(
      BackgroundGalleryFragment backgroundGalleryFragment) {
    return backgroundGalleryFragment.requestManager;
  }

  /**
   * Expects a bundle with the keys "jsonUrl", "isLocal" and "title", which onCreateView reads; the
   * new fragment is also recorded in the static instance field.
   */
  public static BackgroundGalleryFragment newInstance(Bundle bundle) {
    BackgroundGalleryFragment backgroundGalleryFragment = new BackgroundGalleryFragment();
    instance = backgroundGalleryFragment;
    backgroundGalleryFragment.setArguments(bundle);
    return instance;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // Without a bundle, jsonUrl and title stay null and the task takes the remote branch.
    if (getArguments() != null) {
      jsonUrl = getArguments().getString("jsonUrl");
      isLocal = getArguments().getBoolean("isLocal", true);
      title = getArguments().getString("title");
    }
    return layoutInflater.inflate(com.km.animeapp.R.layout.fragment_bubble_stickers, viewGroup,
        false);
  }

  @Override
  public void onDetach() {
    if (loadTask != null && !loadTask.isCancelled()) {
      // Passing true lets AsyncTask interrupt the worker thread if the fetch is still running.
      loadTask.cancel(true);
    }
    super.onDetach();
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    recyclerView = view.findViewById(com.km.animeapp.R.id.rv_bg_images);
    this.messageView = view.findViewById(com.km.animeapp.R.id.tv_msg);
    // Glide.with(this) ties image requests to the fragment's lifecycle; it must be set before
    // loading starts, because binding rows and recycling views both use it.
    requestManager = Glide.with(this);
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
    recyclerView.setLayoutManager(gridLayoutManager);
    // execute calls onPreExecute at once on this thread, so recyclerView and messageView must
    // already be found.
    startLoading();
    super.onViewCreated(view, bundle);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  /**
   * Only consulted after a failed load, to choose which message to show.
   */
  public boolean isNetworkAvailable() {
    NetworkInfo activeNetworkInfo =
        ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * Needs a root "base" string: if it is missing, getString throws, the outer catch logs the
   * error, and the catalog built just before is returned without items being assigned. A null json
   * returns null. For example, {"base":"b/","images":[{"image":"a.png"}]} gives one item whose
   * image and thumbnail are "a.png" and whose name is "".
   */
  public final ImageCatalog parseImageList(String json) {
    ArrayList<ImageItem> items = new ArrayList<>();
    Log.e("test", "jsonStr " + json);
    ImageCatalog imageCatalog = null;
    if (json != null) {
      try {
        JSONObject root = new JSONObject(json);
        imageCatalog = new ImageCatalog();
        imageCatalog.baseUrl = root.getString("base");
        Log.e("CategoryPhotosView", "url:" + imageCatalog.baseUrl);
        JSONArray jsonArray = null;
        // The array key is chosen in priority order: "people", then "icons", then "images".
        if (root.has("people")) {
          jsonArray = root.getJSONArray("people");
        } else if (root.has("icons")) {
          jsonArray = root.getJSONArray("icons");
        } else if (root.has("images")) {
          jsonArray = root.getJSONArray("images");
        }
        for (int i = 0; i < jsonArray.length(); i++) {
          // A malformed element is logged and skipped here, so the other items are still parsed.
          try {
            JSONObject itemObject = jsonArray.getJSONObject(i);
            String imagePath;
            // The image path is taken from "picture", then "icon", then "image"; the thumbnail
            // falls back to this path when "thumbnail" is absent.
            if (itemObject.has("picture")) {
              imagePath = itemObject.getString("picture");
            } else if (itemObject.has("icon")) {
              imagePath = itemObject.getString("icon");
            } else {
              imagePath = itemObject.has("image") ? itemObject.getString("image") : null;
            }
            String thumbnail;
            if (itemObject.has("thumbnail")) {
              thumbnail = itemObject.getString("thumbnail");
            } else {
              thumbnail = imagePath;
            }
            String quoteUrl;
            if (itemObject.has("url")) {
              quoteUrl = itemObject.getString("url");
            } else {
              quoteUrl = null;
            }
            String name = "";
            if (itemObject.has("name")) {
              name = itemObject.getString("name");
            }
            Log.e("test", "quoteUrl " + quoteUrl);
            Log.e("test", "thumbnail " + thumbnail);
            ImageItem imageItem = new ImageItem();
            imageItem.image = imagePath;
            imageItem.thumbnail = thumbnail;
            imageItem.name = name;
            items.add(imageItem);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        imageCatalog.items = items;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      Log.e("ServiceHandler", "Couldn't get any data from the url");
    }
    return imageCatalog;
  }

  /**
   * Flattens the "images" arrays of every category into one list; each entry is a bare path string
   * used as both image and thumbnail. name is left null, so the adapter hides the label. For
   * example, categories with 2 and 3 images give 5 items, and title ends up as the second
   * category's name. "base" is optional here, but without it onPostExecute treats the catalog as
   * empty.
   */
  public final ImageCatalog parseCategories(String json, String categoryTitle) {
    ArrayList<ImageItem> items = new ArrayList<>();
    ImageCatalog imageCatalog = null;
    if (json != null) {
      try {
        JSONObject root = new JSONObject(json);
        imageCatalog = new ImageCatalog();
        if (root.has("base")) {
          imageCatalog.baseUrl = root.getString("base");
        }
        // Starts as an empty array so that a missing "categories" key yields an empty item list
        // rather than an error.
        JSONArray jsonArray = new JSONArray();
        if (root.has("categories")) {
          jsonArray = root.getJSONArray("categories");
        }
        for (int i = 0; i < jsonArray.length(); i++) {
          try {
            JSONObject category = jsonArray.getJSONObject(i);
            if (category.has("name")) {
              this.title = category.getString("name");
            }
            if (category.has("count")) {
              category.getInt("count");
            }
            if (category.has("images")) {
              JSONArray imageArray = category.getJSONArray("images");
              for (int j = 0; j < imageArray.length(); j++) {
                String imagePath = (String) imageArray.get(j);
                ImageItem imageItem = new ImageItem();
                imageItem.image = imagePath;
                imageItem.thumbnail = imagePath;
                imageItem.name = null;
                items.add(imageItem);
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        imageCatalog.items = items;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      Log.e("ServiceHandler", "Couldn't get any data from the url");
    }
    return imageCatalog;
  }

  /**
   * Each call replaces loadTask with a fresh task; execute runs it on AsyncTask's default
   * executor.
   */
  public void startLoading() {
    loadTask = new LoadImagesTask();
    loadTask.execute(new Void[0]);
  }

  /**
   * Runs one load cycle: a loading message on the main thread, fetching and parsing on a worker
   * thread, then the result shown on the main thread.
   */
  public class LoadImagesTask extends AsyncTask<Void, Void, ImageCatalog> {
    public LoadImagesTask() {
    }

    @Override
    public void onPreExecute() {
      getRecyclerView(BackgroundGalleryFragment.this).setVisibility(View.GONE);
      getMessageView(BackgroundGalleryFragment.this).setVisibility(View.VISIBLE);
      getMessageView(BackgroundGalleryFragment.this)
          .setText(BackgroundGalleryFragment.this.getString(com.km.animeapp.R.string.label_loading));
      super.onPreExecute();
    }

    @Override
    public ImageCatalog doInBackground(Void... voids) {
      ImageCatalog imageCatalog;
      // Remote sources go through parseImageList and local templates through parseCategories;
      // every failure path returns null.
      if (!BackgroundGalleryFragment.isLocal(BackgroundGalleryFragment.this)) {
        HttpFetcher httpFetcher = new HttpFetcher();
        // Without connectivity it returns early with null, and onPostExecute then shows the
        // check-connection message.
        if (!NetworkChecker.isNetworkAvailable(BackgroundGalleryFragment.this.getContext())
            || !NetworkChecker.isInternetAvailable()) {
          return null;
        }
        try {
          String json = httpFetcher.fetch(BackgroundGalleryFragment.getJsonUrl(
              BackgroundGalleryFragment.this), 1);
          if (json != null) {
            return BackgroundGalleryFragment.parseImageList(BackgroundGalleryFragment.this, json);
          }
          return null;
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      } else {
        String json = TemplateLoader.loadTemplate(BackgroundGalleryFragment.this.getContext(),
            BackgroundGalleryFragment.getJsonUrl(BackgroundGalleryFragment.this));
        if (json != null) {
          imageCatalog = BackgroundGalleryFragment.parseCategories(BackgroundGalleryFragment.this,
              json, BackgroundGalleryFragment.getTitle(BackgroundGalleryFragment.this));
        } else {
          return null;
        }
      }
      return imageCatalog;
    }

    @Override
    public void onPostExecute(ImageCatalog imageCatalog) {
      // The load counts as failed when the catalog is null, has no baseUrl, or has a null or empty
      // item list, so the grid appears only when there is something to show.
      if (imageCatalog == null || imageCatalog.baseUrl == null || imageCatalog.items == null
          || imageCatalog.items.size() <= 0) {
        // The failure message depends on connectivity when the task ends, not on why parsing
        // failed.
        if (!BackgroundGalleryFragment.this.isNetworkAvailable()) {
          getMessageView(BackgroundGalleryFragment.this)
              .setText(BackgroundGalleryFragment.this.getContext().getString(com.km.animeapp.R.string.__gallery_msg_check_internet_connection));
        } else {
          getMessageView(BackgroundGalleryFragment.this)
            .setText(BackgroundGalleryFragment.this.getString(com.km.animeapp.R.string.no_backgrounds_found));
        }
        getMessageView(BackgroundGalleryFragment.this).setVisibility(View.VISIBLE);
        getRecyclerView(BackgroundGalleryFragment.this).setVisibility(View.GONE);
      } else {
        String baseUrl = imageCatalog.baseUrl;
        // The adapter receives the same list that is stored in images.
        BackgroundGalleryFragment.setImages(BackgroundGalleryFragment.this, imageCatalog.items);
        ImageAdapter imageAdapter =
            new ImageAdapter(baseUrl, BackgroundGalleryFragment.getImages(BackgroundGalleryFragment.this));
        getRecyclerView(BackgroundGalleryFragment.this).setAdapter(imageAdapter);
        getRecyclerView(BackgroundGalleryFragment.this).setVisibility(View.VISIBLE);
        getMessageView(BackgroundGalleryFragment.this).setVisibility(View.GONE);
        // An empty or null title leaves the activity title unchanged.
        if (!TextUtils.isEmpty(BackgroundGalleryFragment.getTitle(BackgroundGalleryFragment.this))) {
          BackgroundGalleryFragment.this.getActivity()
              .setTitle(BackgroundGalleryFragment.getTitle(BackgroundGalleryFragment.this));
        }
      }
      super.onPostExecute(imageCatalog);
    }
  }

  /**
   * Binds catalog items to grid cells; every URL is formed by concatenating baseUrl with an item's
   * relative path, with no separator added.
   */
  public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
    public String baseUrl;
    public int thumbnailWidth;
    public List<ImageItem> items;

    /**
     * thumbnailWidth is the pixel size of each square thumbnail request; for example, a display
     * 1080 pixels wide gives 360.
     */
    public ImageAdapter(String baseUrl, List<ImageItem> list) {
      items = list;
      this.baseUrl = baseUrl;
      DisplayMetrics displayMetrics = new DisplayMetrics();
      ((WindowManager) BackgroundGalleryFragment.this.getActivity().getSystemService(
          Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
      // three columns share the screen width
      thumbnailWidth = displayMetrics.widthPixels / 3;
    }

    public static String getBaseUrl(ImageAdapter imageAdapter) {
      return imageAdapter.baseUrl;
    }

    public static List getItems(ImageAdapter imageAdapter) {
      return imageAdapter.items;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageViewHolder, int i) {
      // A null or empty name hides the label, so items from parseCategories show only the image.
      if (TextUtils.isEmpty(items.get(i).name)) {
        imageViewHolder.nameView.setVisibility(View.GONE);
      } else {
        imageViewHolder.nameView.setVisibility(View.VISIBLE);
      }
      imageViewHolder.nameView.setText(items.get(i).name);
      // CENTER_CROP is set only when jsonUrl is non-null and does not contain "Emoji"; otherwise
      // the view keeps its layout scale type.
      if (!(getJsonUrl(BackgroundGalleryFragment.this) == null
          || getJsonUrl(BackgroundGalleryFragment.this).contains("Emoji"))) {
        imageViewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
      // The image view's id becomes the adapter position.
      imageViewHolder.imageView.setId(i);
      BackgroundGalleryFragment.this.getResources().getDimension(com.km.animeapp.R.dimen.color_plate_width);
      // Requests baseUrl plus thumbnail, for example "b/" + "t1.png" gives "b/t1.png", resized to
      // a thumbnailWidth square. It skips the memory cache but keeps the transformed result on
      // disk, and loads a half-size preview first.
      getRequestManager(BackgroundGalleryFragment.this).load(baseUrl + items.get(i).thumbnail).centerCrop().dontAnimate().thumbnail(0.5f)
          .override(thumbnailWidth, thumbnailWidth)
          .skipMemoryCache(true)
          .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
          .placeholder(com.km.animeapp.R.drawable.dexati_default_loader)
          .into(imageViewHolder.imageView);
      // Every bind replays the fade-in, including rebinds of recycled views.
      Animation loadAnimation =
          AnimationUtils.loadAnimation(imageViewHolder.imageView.getContext(), com.km.animeapp.R.anim.fade_in);
      imageViewHolder.imageView.setAnimation(loadAnimation);
      loadAnimation.start();
      // The same listener is set on the label and the image, so tapping either one returns the
      // full image URL and finishes the activity.
      imageViewHolder.bindClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent();
          // The position bound here picks the item. The result carries baseUrl plus the full image
          // path under the "url" extra, with RESULT_OK.
          intent.putExtra("url", getBaseUrl(ImageAdapter.this) + ((ImageItem) getItems(ImageAdapter.this).get(i)).image);
          BackgroundGalleryFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
          BackgroundGalleryFragment.this.getActivity().finish();
        }
      });
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(com.km.animeapp.R.layout.item_bubble_image, viewGroup, false));
    }

    /**
     * Clears any pending Glide load for the view, so a slow request cannot draw into a holder that
     * now shows another position.
     */
    @Override
    public void onViewRecycled(ImageViewHolder imageViewHolder) {
      if (getRequestManager(BackgroundGalleryFragment.this) != null) {
        getRequestManager(BackgroundGalleryFragment.this).clear(imageViewHolder.imageView);
      }
      super.onViewRecycled(imageViewHolder);
    }
  }

  /**
   * Holds a cell's label and image view, found once at creation.
   */
  public class ImageViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public AppCompatImageView imageView;

    public ImageViewHolder(View view) {
      super(view);
      nameView = view.findViewById(com.km.animeapp.R.id.textview_name);
      imageView = view.findViewById(com.km.animeapp.R.id.imageview_web_image);
    }

    public void bindClickListener(View.OnClickListener onClickListener) {
      nameView.setOnClickListener(onClickListener);
      imageView.setOnClickListener(onClickListener);
    }
  }

}
