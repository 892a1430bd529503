/*
 * Lists the device's image folders as a three-column grid and lets the user open one. onCreateView
 * queries MediaStore for every image, newest first, and keeps the first row of each bucket, so
 * each album's cover is its newest picture. A tap swaps an AlbumPhotosFragment into a child
 * container and hides the grid; handleBackPress undoes that swap. A photo picked inside the album
 * goes to the activity, which must implement PhotoListenerHost. A static reference to the live
 * fragment is set in onCreate and cleared in onDestroy so other code can reach the page.
 */
package gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.km.animeapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import adapters.CategoryAdapter;
import callback.PhotoListenerHost;
import model.Photo;

/**
 * The device's albums (MediaStore buckets, each shown by its newest picture). A tap opens the
 * album's photos in AlbumPhotosFragment; a picked photo goes to the hosting PhotoListenerHost.
 */
public class GalleryFragment extends Fragment implements AlbumPhotosFragment.OnPhotoPickListener {

    /**
     * Cleared only by the same fragment's onDestroy, so a newer instance created before an older
     * one is destroyed keeps its reference.
     */
    private static GalleryFragment instance;

    private RecyclerView albumRecycler;
    private View photosContainer;
    /**
     * Non-null exactly while an album's photos are shown; handleBackPress uses it to decide
     * whether back closes the album or the whole page.
     */
    private AlbumPhotosFragment photosFragment;

    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    /** The albums page now shown, or null. */
    public static GalleryFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.__gallery_fragment_gallery, container, false);
        photosContainer = view.findViewById(R.id.album_photos_container);
        albumRecycler = view.findViewById(R.id.list);
        albumRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Final so the click listener can map the tapped index back to the same list the adapter
        // shows; only the index is used, not the title.
        final ArrayList<Photo> albums = queryAlbums();
        CategoryAdapter adapter = new CategoryAdapter(getContext(), albums, Glide.with(this));
        adapter.setCategoryClickListener(new CategoryAdapter.CategoryClickListener() {
            @Override
            public void onCategoryClick(int index, String title) {
                openAlbum(albums.get(index));
            }
        });
        albumRecycler.setAdapter(adapter);
        return view;
    }

    /** One entry per bucket, newest first; the cover is the bucket's newest picture. */
    private ArrayList<Photo> queryAlbums() {
        // Keyed by bucket id, and LinkedHashMap keeps insertion order, which follows the
        // DATE_TAKEN DESC sort. Rows A (newest), B, A give album A with its newest file as cover,
        // then album B.
        LinkedHashMap<String, Photo> albums = new LinkedHashMap<>();
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        // A null cursor yields an empty album list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(0);
                // Rows without a bucket id are skipped, and later rows of a known bucket are older
                // pictures, so they are dropped.
                if (bucketId != null && !albums.containsKey(bucketId)) {
                    Photo album = new Photo();
                    album.setId(bucketId);
                    album.setTitle(cursor.getString(1));
                    album.setThumbUrl(cursor.getString(2));
                    albums.put(bucketId, album);
                }
            }
            cursor.close();
        }
        return new ArrayList<>(albums.values());
    }

    private void openAlbum(Photo album) {
        photosFragment = AlbumPhotosFragment.newInstance(album.getId());
        photosFragment.setListener(this);
        // replace rather than add, so opening another album swaps out any fragment already in the
        // container.
        getChildFragmentManager().beginTransaction().replace(R.id.album_photos_container, photosFragment).commit();
        albumRecycler.setVisibility(View.GONE);
        photosContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Back from an album's photos returns to the albums and answers false; with the albums shown it
     * answers true: the activity may close.
     */
    public boolean handleBackPress() {
        // No album is open, so the albums page is the top level and back may leave it.
        if (photosFragment == null) {
            return true;
        }
        getChildFragmentManager().beginTransaction().remove(photosFragment).commit();
        photosFragment = null;
        photosContainer.setVisibility(View.GONE);
        albumRecycler.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Only the path is passed on; the other two arguments are always null and false.
     */
    @Override
    public void onPhotoPicked(String path) {
        ((PhotoListenerHost) getActivity()).returnResult(path, null, false);
    }
}
