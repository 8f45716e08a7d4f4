/*
 * Grid adapter for picking feedback images. Each cell shows a local file thumbnail and a check
 * mark. Tapping the check toggles the image in a selection map keyed by ImageItem id, with at most
 * three selected. Tapping the image itself passes the array index to OnImageClickListener so the
 * host can open a full-screen preview. The host reads and replaces the selection through
 * getSelectedImages and setSelectedImages, which is how choices made in the preview come back into
 * the grid.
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
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedbackImageGridAdapter extends CommonRcvAdapter<ImageItem> {
    /**
     * Keyed by id, so each image is held once and binding can look up its state directly. HashMap
     * keeps no order, so getSelectedImages returns items in no set order.
     */
    private HashMap<String, ImageItem> selectedItems = new HashMap<>();
    private OnImageClickListener listener;

    public interface OnImageClickListener {
        void onImageClick(int pos);
    }

    public FeedbackImageGridAdapter(Context context, OnImageClickListener listener) {
        super(context);
        this.listener = listener;
    }

    public final List<ImageItem> getSelectedImages() {
        // Builds a new list on each call, so callers can change it without touching the map.
        return new ArrayList<ImageItem>(selectedItems.values());
    }

    public final void setSelectedImages(List<ImageItem> images) {
        // A null list leaves the current selection as it is; an empty list clears it.
        if (images != null) {
            selectedItems.clear();
            for (ImageItem image : images) {
                selectedItems.put(image.getId(), image);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int pos) {
        View root = inflater.inflate(R.layout.item_feedback_grid, parent, false);
        return new ImageViewHolder(root);
    }

    /**
     * item的数据绑定
     * @param holder ViewHolder
     * @param dataPos 数据的位置
     * @param arrayPos 数组索引
     */
    @Override
    public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int dataPos, final int arrayPos) {
        super.onBindItemViewHolder(holder, dataPos, arrayPos);
        final ImageViewHolder viewHolder = (ImageViewHolder) holder;
        final ImageItem item = dataList.get(arrayPos);
        ImageLoaderHolder.getImageLoader().displayImage("file://" + item.getPath(),
                viewHolder.image, CommonUtils.getGridDisplayOptions());
        // The check icon is set from the map on every bind, because a recycled holder still shows
        // the icon of the item it held before.
        if (selectedItems.containsKey(item.getId())) {
            viewHolder.check.setImageResource(R.drawable.icon_checked);
        } else {
            viewHolder.check.setImageResource(R.drawable.icon_uncheck);
        }
        viewHolder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = item.getId();
                if (selectedItems.containsKey(path)) {
                    selectedItems.remove(path);
                    viewHolder.check.setImageResource(R.drawable.icon_uncheck);
                } else {
                    // The limit is three: with three already selected, a fourth tap only shows a
                    // toast and changes nothing.
                    if (selectedItems.size() < 3) {
                        selectedItems.put(path, item);
                        viewHolder.check.setImageResource(R.drawable.icon_checked);
                    } else {
                        ToastUtil.show(R.string.feedback_upload_max);
                    }
                }
            }
        });
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(arrayPos);
                }
            }
        });
    }

    final class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView check;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_image);
            check = (ImageView) itemView.findViewById(R.id.iv_check);
        }
    }
}
