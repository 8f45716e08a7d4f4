/*
 * Shows up to three selected photos in one row, with an add tile in the last cell. getItemCount
 * and getItemViewType together set the layout: n photos give n + 1 cells when n is below 3 and 3
 * cells otherwise, and the last cell is the add tile of type 2 unless n is exactly 3.
 * onBindViewHolder loads photo cells from their file path with the shared image loader and routes
 * taps on the image, the remove icon and the add tile to OnPhotoActionListener, which
 * FeedbackUploadFragment implements in this document.
 */
package cn.dradaria.neoshare.profile.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

public class PhotosAdapter extends CommonRcvAdapter<ImageItem> {

    /**
     * 图片列表适配器中的点击回调
     * --- 点击图片，点击加号图标，点击移除图标
     */
    public interface OnPhotoActionListener {
        void onPhotoClick(int position);
        void onAddPhoto();
        void onPhotoRemove(int position);
    }

    /** 回调对象：图片列表适配器中的点击回调 */
    public OnPhotoActionListener listener;

    public PhotosAdapter(Context context) {
        super(context);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types share one layout; binding differs only in the image shown and whether
        // the remove icon is visible.
        View view = inflater.inflate(R.layout.item_feedback_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        final int viewType = getItemViewType(position);

        switch (viewType) {
            case 1: // 图片 ViewType
                // Type 1 only occurs at positions below the data size, so this index stays inside
                // items.
                final ImageItem item = items.get(position);
                ImageLoaderHolder.getImageLoader().displayImage("file:///" + item.getPath(), viewHolder.imageView,
                        CommonUtils.getImageOptions());

                viewHolder.removeView.setVisibility(View.VISIBLE);

                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (listener != null) {
                            // position is captured at bind time, so the listener gets the index
                            // this cell had when it was last bound.
                            listener.onPhotoClick(position);
                        }
                    }
                });

                viewHolder.removeView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (listener != null) {
                            listener.onPhotoRemove(position);
                        }
                    }
                });

                break;

            case 2: // 占位 ViewType
                // The add tile reuses the image view with a fixed drawable and hides the remove
                // icon, which a recycled photo cell may have left visible.
                viewHolder.imageView.setImageResource(R.drawable.ic_add_img);
                viewHolder.removeView.setVisibility(View.GONE);

                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddPhoto();
                        }
                    }
                });
                break;

            default: break;
        }
    }

    @Override public int getItemCount() {
        int dataSize = getDataCount();
        // 0 photos give 1 cell, 2 photos give 3, and any count of 3 or more gives 3.
        return dataSize < 3 ? dataSize + 1 : 3;
    }

    @Override public int getItemViewType(int position) {
        int dataSize = getDataCount();
        // Data size equals the item count only with exactly 3 photos, when every cell is a photo;
        // otherwise the last position is the add tile, so with 1 photo position 0 is type 1 and
        // position 1 is type 2.
        if (dataSize == getItemCount()) {
            return 1;
        } else if (position == getItemCount() - 1) {
            // 不到三张的时候，最后多一个占位布局
            return 2;
        } else {
            return 1;
        }
    }

    final class PhotoViewHolder extends RecyclerView.ViewHolder {

        /** 视图：图片 */
        public ImageView imageView;

        /** 视图：图片右上角移除图标 */
        public ImageView removeView;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            removeView = (ImageView) itemView.findViewById(R.id.iv_remove);
        }
    }

    public final void setListener(OnPhotoActionListener listener) {
        this.listener = listener;
    }
}
