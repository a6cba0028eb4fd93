package mimenia.phototalking.livephoto.video.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Binds each video's thumbnail and name; position i of the items matches position i of the
 * thumbnails, and a null thumbnail leaves the image empty.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private Context context;
    private int layoutId;
    private List<VideoItem> videoItems;
    private List<Bitmap> thumbnails;

    public VideoAdapter(Context context, int layoutId, List<VideoItem> videoItems, List<Bitmap> thumbnails) {
        this.context = context;
        this.layoutId = layoutId;
        this.videoItems = videoItems;
        this.thumbnails = thumbnails;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.thumbnail.setImageBitmap(thumbnails.get(position));
        holder.name.setText(videoItems.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return videoItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivThumbnail);
            name = (TextView) itemView.findViewById(R.id.txNomeVideo);
        }
    }
}
