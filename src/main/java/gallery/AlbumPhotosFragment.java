/*
 * Lists the images of one device album (a MediaStore bucket) in a grid and reports a tapped
 * photo's file path. newInstance stores the bucket id in the arguments, onCreate reads it back,
 * and onViewCreated builds the grid and starts LoadPhotosTask. That task fills the shared
 * photoPaths field off the main thread, and its onPostExecute hands the list to setupAdapter.
 * setAlbum repeats the query and adapter setup directly on the calling thread. Glide requests
 * pause during fast scrolls and resume only when ConnectionUtil reports the fragment active.
 */
package gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.km.animeapp.R;

import java.io.File;
import java.util.ArrayList;

import adapters.PhotoAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import listeners.OnAlbumPickedListener;
import util.ConnectionUtil;

/*
 * This fragment is to show the all photos in a selected album.
 */
public class AlbumPhotosFragment extends Fragment {

    /**
     * Argument keys. newInstance stores only the id, so the name read back in onCreate is null unless
     * something else puts it under this key.
     */
    private static final String INITIAL_ALBUM_ID = "initial-album-id";
    private static final String INITIAL_ALBUM_NAME = "initial-album-name";

    private RecyclerView photoRecycler;
    private ArrayList<String> photoPaths;

    /**
     * Column count for the grid and for PhotoAdapter. A value of 1 or less switches onViewCreated
     * to a plain vertical list.
     */
    private int spanCount = 3;
    private RequestManager requestManager;

    private String initialAlbumId = null;
    private String initialAlbumName = " ";

    private TextView albumNameView;
    /**
     * Threshold on the per-callback vertical scroll delta in pixels. With dy = 45, Glide pauses;
     * with dy = 10, it resumes if online.
     */
    private int minScrollDistance=30;
    /**
     * Set only through setListener and cleared in onDetach. The adapter's click handler calls it
     * without a null check, so it must be set before photos are tapped.
     */
    private OnPhotoPickListener listener;

    public AlbumPhotosFragment() {

    }

    public interface OnPhotoPickListener {
        void onPhotoPicked(String path);
    }

    /**
     * Only the album id goes into the arguments, so the bucket survives the fragment being rebuilt
     * from its arguments.
     */
    public static AlbumPhotosFragment newInstance(String albumId) {
        AlbumPhotosFragment fragment = new AlbumPhotosFragment();
        Bundle args = new Bundle();
        args.putString(INITIAL_ALBUM_ID, albumId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When arguments exist, the name is replaced by whatever is stored under its key, which
        // may be null instead of the " " default.
        if (getArguments() != null) {
            initialAlbumId = getArguments().getString(INITIAL_ALBUM_ID);
            initialAlbumName = getArguments().getString(INITIAL_ALBUM_NAME);
        }

        // initiate the request manager for async requests.
        requestManager = Glide.with(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.__gallery_fragment_photo, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        photoRecycler = view.findViewById(R.id.list);
        photoRecycler.setHasFixedSize(true);

        if (photoRecycler != null) {
            Context context = view.getContext();
            // spanCount is 3 here, so the GridLayoutManager branch is the one taken.
            if (spanCount <= 1) {
                photoRecycler.setLayoutManager(new LinearLayoutManager(context));
            } else {
                photoRecycler.setLayoutManager(new GridLayoutManager(context, spanCount));
            }

            // Without an id, no query runs and the grid stays empty until setAlbum supplies one.
            if (initialAlbumId != null) {
                // check albumId not null then load album photos
                new LoadPhotosTask().execute();
            }
        }
        // A large delta pauses loading so thumbnails are not fetched for rows flying past. Small
        // deltas and the idle state resume loading.
        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(RecyclerView recyclerView, int state) {
          if (state == RecyclerView.SCROLL_STATE_IDLE) {
           refreshAdapterIfOnline();
          }
         }

         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          if (Math.abs(dy) > minScrollDistance) {
           requestManager.pauseRequests();
          }else{
           refreshAdapterIfOnline();
          }
         }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Passes no value from doInBackground to onPostExecute. Both sides share the outer photoPaths
     * field, which doInBackground fully replaces before onPostExecute reads it on the main thread.
     */
    public class LoadPhotosTask extends AsyncTask<Void, Void, Void> {

        public LoadPhotosTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty album sets no adapter at all, so any adapter already attached keeps
            // showing.
            if (photoPaths != null && photoPaths.size() > 0) {
                setupAdapter(photoPaths);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            queryPhotoPaths(initialAlbumId);
            return null;
        }
    }

    /**
     * Throws if f does not implement OnPhotoPickListener. onDetach sets the listener back to null.
     */
    public void setListener(Fragment f) {
        if (f instanceof OnPhotoPickListener) {
            this.listener = (OnPhotoPickListener) f;
        } else {
            throw new RuntimeException(f.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Asks MediaStore for external images whose BUCKET_ID equals albumId, newest DATE_TAKEN first.
     * photoPaths is always replaced by a new list, even when no activity is attached or the cursor
     * is null, in which case the list stays empty.
     */
    private void queryPhotoPaths(String albumId) {

        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
        };

        Cursor cursor = null;
        // A detached fragment has no activity, so the query is skipped and the result is an empty
        // list.
        if (getActivity() != null && getActivity().getContentResolver() != null) {
            cursor = getActivity().getContentResolver()
                    .query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Images.Media.BUCKET_ID + "=?",
                            new String[]{albumId},
                            MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
                    );
        }

        photoPaths = new ArrayList<>();

        if (cursor != null) {
            // Visits rows by absolute position, 0 to getCount() - 1, and closes the cursor only
            // after the last one.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                addPhotoIfValid(cursor, dataColumn);
            }

            cursor.close();
        }
    }

    /**
     * Keeps a row's DATA path unless the file's length is 0 or its upper-cased name ends in "GIF".
     * For example, "clip.gif" becomes "CLIP.GIF" and is dropped. File.length also returns 0 for a
     * path that does not exist.
     */
    private void addPhotoIfValid(Cursor cursor, int dataColumn) {

        File file = new File(cursor.getString(dataColumn));
        if (file.length() == 0) {
            // skip empty files
        } else if (file.getName().toUpperCase().endsWith("GIF")) {
            // skip gifs
        } else {
            photoPaths.add(cursor.getString(dataColumn));
        }
    }

    /**
     * Builds a new PhotoAdapter on every call, replacing the previous one. Unlike LoadPhotosTask,
     * an empty but non-null list is still attached here.
     */
    private void setupAdapter(ArrayList<String> photoPaths) {
        // validate the photoPaths and the context
        if (photoPaths != null && getContext() != null) {

            // Initialize the adapter with paths.
            PhotoAdapter photoAdapter = new PhotoAdapter(getContext(), requestManager, photoPaths, spanCount);
            photoRecycler.setAdapter(photoAdapter);
            photoAdapter.setOnAlbumPickedListener(new OnAlbumPickedListener() {
                @Override
                public void onAlbumPicked(String path) {
                    listener.onPhotoPicked(path);
                }
            });
        }
    }

    /**
     * Returning early leaves Glide paused while offline. Only an active state resumes requests.
     */
    private void refreshAdapterIfOnline() {
        if (!ConnectionUtil.isActive(this)) return;
        requestManager.resumeRequests();
    }

    /**
     * A null albumId is ignored. Otherwise the query runs synchronously on the caller's thread,
     * the adapter is rebuilt, and the name is stored and shown only if albumNameView has been
     * assigned.
     */
    public void setAlbum(String albumId, String albumName) {
        // reload album
        if (albumId != null) {
            initialAlbumId = albumId;
            queryPhotoPaths(initialAlbumId);
            setupAdapter(photoPaths);
            this.initialAlbumName = albumName;
            if (albumNameView != null) {
                albumNameView.setText(albumName);
            }
        }
    }
}
