/*
 * Shows a list of image file paths as grid cells, each loaded from its file by Glide with a centre
 * crop. The adapter keeps the caller's list itself, so changes to it show only after the caller
 * notifies the adapter. A tap reports the cell's current position and the path at it to the
 * listener, if one is set.
 */
package recents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.km.animeapp.R;

import java.io.File;
import java.util.List;

/** Grid of recently picked photos (square cells); a tap reports the photo's path. */
public class RecentImagesAdapter extends RecyclerView.Adapter<RecentImagesAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, String item);
    }

    private final List<String> paths;
    private final Context context;
    /**
     * Null until setOnItemClickListener is called; taps are ignored meanwhile.
     */
    private OnItemClickListener listener;

    public RecentImagesAdapter(List<String> paths, Context context) {
        this.paths = paths;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_recent_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        Glide.with(context).load(new File(paths.get(position))).centerCrop().into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound one, so after inserts or
                // removals the reported path still matches the tapped cell; NO_POSITION, a cell
                // being removed, is ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(pos, paths.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_recent);
        }
    }
}
