/*
 * Builds each cell in code as a plain ImageView, sized in density-independent units, and shows the
 * template's thumbnail drawable resource. A tap reports the holder's current adapter position, and
 * the template at that position, to an optional listener.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.image.Template;

/**
 * The row of animated-background thumbnails (each template's index is its thumbnail drawable).
 */
public class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.ViewHolder> {

    public interface StickerClickListener {
        void onStickerClick(int position, Template item);
    }

    public final ArrayList<Template> items;
    public final Context context;
    public StickerClickListener listener;

    public StickerListAdapter(ArrayList<Template> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setOnStickerClickListener(StickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Converts 56 dp to pixels. At density 2.0 that is 112 px, and the margin below is then
        // 112 / 14 = 8 px on each side.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        ImageView view = new ImageView(context);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins(size / 14, size / 14, size / 14, size / 14);
        view.setLayoutParams(lp);
        // Fills the square cell, cropping whichever side of the drawable is longer.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.image.setImageResource(items.get(position).getThumbResId());
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // stays correct after items move. NO_POSITION, reported while the item is being
                // removed or laid out, is skipped.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onStickerClick(pos, items.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public ViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
