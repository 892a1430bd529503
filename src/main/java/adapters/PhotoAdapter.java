/*
 * Shows a list of local image paths as cropped thumbnails, loading each path through the given
 * Glide request manager. A tap passes the path captured at bind time to the optional listener. A
 * recycled holder has its pending load cleared before reuse.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.km.animeapp.R;

import java.util.ArrayList;

import listeners.OnAlbumPickedListener;

/** Square thumbnails of an album's picture files; a tap hands the file path to the listener. */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    private final Context context;
    private final RequestManager requestManager;
    /**
     * Paths are held by reference. Each string is passed unchanged to Glide and to the listener.
     */
    private final ArrayList<String> paths;
    private OnAlbumPickedListener listener;

    public PhotoAdapter(Context context, RequestManager requestManager, ArrayList<String> paths, int spanCount) {
        this.context = context;
        this.requestManager = requestManager;
        this.paths = paths;
    }

    public void setOnAlbumPickedListener(OnAlbumPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the photo cell layout; the holder expects it to contain image_photo.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.__gallery_item_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String path = paths.get(position);
        requestManager.load(path).centerCrop().into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set do nothing.
                if (listener != null) {
                    listener.onAlbumPicked(path);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels the load bound to this view, so a recycled cell does not briefly show the
        // previous image.
        requestManager.clear(holder.image);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image_photo);
        }
    }
}
