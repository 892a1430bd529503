/*
 * Shows web photos as cropped thumbnails from each photo's thumbnail URL, using the shared Glide
 * request manager. The whole Photo object, not just its URL, goes to the optional click listener,
 * so the receiver can read its other fields. Recycled cells have their load cleared.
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

import listeners.OnPhotoClickListener;
import model.Photo;

/** Square thumbnails of web photos; a tap hands the photo to the listener. */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.ViewHolder> {

    private final Context context;
    private final RequestManager requestManager;
    /**
     * Held by reference. After changing it, notify the adapter so the item count and bindings stay
     * in step.
     */
    private final ArrayList<Photo> photos;
    private OnPhotoClickListener listener;

    public PhotoGridAdapter(Context context, RequestManager requestManager, ArrayList<Photo> photos, int spanCount) {
        this.context = context;
        this.requestManager = requestManager;
        this.photos = photos;
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Same cell layout as the local photo grid; the holder looks up image_photo in it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.__gallery_item_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Photo photo = photos.get(position);
        requestManager.load(photo.getThumbUrl()).centerCrop().into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap is ignored.
                if (listener != null) {
                    listener.onPhotoClick(photo);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Stops the pending thumbnail request, so a reused cell does not show an earlier photo.
        requestManager.clear(holder.image);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image_photo);
        }
    }
}
