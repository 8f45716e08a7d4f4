/*
 * Fills an image grid whose first cell is fixed: position 0 shows the camera-entry drawable and
 * uses addClickListener. Every later position n shows photos[n - 1], loaded by Glide as a
 * center-cropped bitmap with a default placeholder. Tapping a photo cell passes that photo's URL
 * to the optional OnPhotoSelectedListener. Every cell uses an ImageViewHolder whose image height
 * comes from itemSize.
 */
package cn.dradaria.neoshare.share.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Photo;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.bumptech.glide.Glide;

import java.util.List;

public class RecyclerImageGridAdapter extends
        RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Photo> photos;
    private int itemSize;
    private OnPhotoSelectedListener listener;
    private View.OnClickListener addClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    /**
     * The second parameter receives the view type from onCreateViewHolder and is not used.
     */
    public ImageViewHolder createImageViewHolder(ViewGroup parent, int position) {
        View layout = inflater.inflate(R.layout.image_grid_item, parent, false);
        return new ImageViewHolder(layout);
    }

    public void bindItem(ImageViewHolder holder, final int position) {
        // Position 0 is the camera cell, so photo positions are shifted by one.
        if (position == 0) {
            holder.imageView.setImageResource(R.drawable.selector_enter_camera);
            // Holders are reused, so both branches set a click listener; a recycled cell therefore
            // never keeps the other branch's handler.
            holder.imageView.setOnClickListener(addClickListener);
        } else {
            final Photo photo = photos.get(position - 1);
            // default_pic is shown while loading and when loading fails.
            Glide.with(context).load(photo.getUrl())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.default_pic)
                    .error(R.drawable.default_pic).into(holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, RecyclerImageGridAdapter.class);
                    if (listener != null) {
                        // The photo is captured at bind time, so the URL reported is the one this
                        // cell displays.
                        listener.onPhotoSelected(photo.getUrl());
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no cells at all, not even the camera cell. An empty list gives just
        // the camera cell.
        return (photos == null) ? 0 : photos.size() + 1;
    }

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(String uri);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image_view);

            // itemSize is read when the holder is created, so a later change affects only holders
            // created after it.
            imageView.setMinimumWidth(itemSize);
            imageView.setMinimumHeight(itemSize);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemSize);
            imageView.setLayoutParams(params);
        }
    }
}
