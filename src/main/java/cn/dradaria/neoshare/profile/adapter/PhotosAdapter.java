/*
 * Shows a strip of at most three cells for attached photos: each photo has a remove button, and an
 * add tile follows when fewer than three photos are attached. getItemCount caps the cell count,
 * getItemViewType marks the add tile as type 2, and onBindViewHolder binds each type. Taps are
 * sent to an optional PhotoActionListener as photo, remove or add events.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class PhotosAdapter extends CommonRcvAdapter<Attachment> {

    public PhotosAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every cell, photo or add tile, uses the same layout; binding shows or hides the remove
        // icon.
        return new PhotoViewHolder(inflater.inflate(R.layout.item_feedback_photo, parent,
                false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        switch (getItemViewType(position)) {
            // Type 1 is a photo cell; position is used directly as the index into dataList.
            case 1:
                Attachment attachment = dataList.get(position);
                ImageLoader.INSTANCE.displayImage(context, viewHolder.photoView,
                        attachment.getUrl(), ImageOptions.configOptions(null), null);
                viewHolder.removeView.setVisibility(View.VISIBLE);

                viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, PhotosAdapter.class);
                        if (listener != null) {
                            // The position is captured when the cell is bound. After a removal the
                            // listener should refresh the adapter so that remaining cells report
                            // updated indexes.
                            listener.onPhotoClick(position);
                        }
                    }
                });

                viewHolder.removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, PhotosAdapter.class);
                        if (listener != null) {
                            listener.onRemovePhotoClick(position);
                        }
                    }
                });

                break;
            case 2:
                // Type 2 is the add tile: it shows a fixed image, hides the remove icon and
                // reports only add clicks.
                viewHolder.photoView.setImageResource(R.drawable.ic_add_img);
                viewHolder.removeView.setVisibility(View.GONE);

                viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, PhotosAdapter.class);
                        if (listener != null) {
                            listener.onAddPhotoClick();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Adds one cell for the add tile, up to three cells in total. For example, 0 photos give 1
        // cell, 2 photos give 3 cells, and 3 or more give 3 cells, so only the first three photos
        // are shown.
        if ( getDataCount() < 3 ){
            return getDataCount() + 1;
        } else  {
            return 3;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The add tile exists only when the cell count differs from the photo count, and it is
        // always the last cell. For example, 2 photos make position 2 type 2, while 3 photos make
        // every cell type 1.
        if ( getDataCount() != getItemCount() && position == getItemCount() - 1){
            return 2;
        } else {
            return 1;
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoView, removeView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.iv_image);
            removeView = (ImageView) itemView.findViewById(R.id.iv_remove);
        }
    }

    /**
     * May stay null; each click handler checks it before calling.
     */
    public PhotoActionListener listener;

    public void setListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the three tap actions; the photo and remove callbacks receive the data index
     * of the tapped cell.
     */
    public interface PhotoActionListener {
        public void onPhotoClick(int position);

        public void onAddPhotoClick();

        public void onRemovePhotoClick(int position);
    }
}
