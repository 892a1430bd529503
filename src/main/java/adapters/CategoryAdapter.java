/*
 * Binds a list of category photos to grid rows. Each row shows the item's title and loads its
 * thumbnail URL through the shared Glide request manager, cropped to fill. Clicks go to an
 * optional listener set after construction. Recycled rows cancel their image load, so a reused
 * view does not show a stale picture.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.km.animeapp.R;

import java.util.ArrayList;

import model.Photo;

/** Cover and title of each category (a collection or an album); a tap gives its index and title. */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public interface CategoryClickListener {
        void onCategoryClick(int index, String title);
    }

    private final Context context;
    /**
     * The list is held by reference, not copied. Any change to it must be followed by a notify
     * call for the grid to update.
     */
    private final ArrayList<Photo> categories;
    private final RequestManager requestManager;
    private CategoryClickListener listener;

    public CategoryAdapter(Context context, ArrayList<Photo> categories, RequestManager requestManager) {
        this.context = context;
        this.categories = categories;
        this.requestManager = requestManager;
    }

    public void setCategoryClickListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.__gallery_item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Photo category = categories.get(position);
        holder.title.setText(category.getTitle());
        requestManager.load(category.getThumbUrl()).centerCrop().into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored. The listener may be set or replaced at
                // any time before a tap.
                if (listener != null) {
                    listener.onCategoryClick(position, category.getTitle());
                }
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clearing stops any pending load into this view and releases its image before the holder
        // is reused.
        requestManager.clear(holder.image);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image_category);
            title = view.findViewById(R.id.text_category);
        }
    }
}
