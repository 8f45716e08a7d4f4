/*
 * A RecyclerView grid of ImageItem thumbnails in which each cell has a check toggle and a tappable
 * image. The selection lives in a map keyed by item id, so each bind restores a recycled cell's
 * check icon from it, and items that share an id share one selection entry. Tapping the check adds
 * or removes the item, up to three; tapping the image forwards the position to an optional
 * ItemClickListener.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.model.ImageItem;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.HashMap;

public class FeedbackImageGridAdapter extends CommonRcvAdapter<ImageItem> {

    /**
     * Keyed by ImageItem id; the check handler is the only place items are added, and it stops at
     * 3.
     */
    private HashMap<String, ImageItem> selectedItems = new HashMap<>();
    private ItemClickListener clickListener;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    protected FeedbackImageGridAdapter() {
        super(null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(inflater.inflate(R.layout.item_feedback_grid, parent, false));
    }

    @Override
    public void onBindItemHolder(RecyclerView.ViewHolder holder, int viewType, final int position) {
        super.onBindItemHolder(holder, viewType, position);
        final ImageHolder imageHolder = (ImageHolder) holder;
        final ImageItem item = items.get(position);

        ImageLoader.INSTANCE.displayImage(context, imageHolder.image,  item.getPath(),
                ImageOptions.configOptions(null),null);
        // The icon is set on every bind, since the holder may have shown another item before.
        if (selectedItems.containsKey(item.getId())) {
            imageHolder.check.setImageResource(R.drawable.icon_checked);
        } else {
            imageHolder.check.setImageResource(R.drawable.icon_uncheck);
        }

        imageHolder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedbackImageGridAdapter.class);
                String key = item.getId();
                if (selectedItems.containsKey(key)) {
                    selectedItems.remove(key);
                    imageHolder.check.setImageResource(R.drawable.icon_uncheck);
                } else {
                    // Example: with three items already held, a fourth tap only shows the
                    // feedback_upload_max toast and leaves the icon unchecked.
                    if (selectedItems.size() < 3) {
                        selectedItems.put(key, item);
                        imageHolder.check.setImageResource(R.drawable.icon_checked);
                    } else {
                        ToastUtil.showToast(R.string.feedback_upload_max);
                    }
                }
            }
        });

        imageHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedbackImageGridAdapter.class);
                if (clickListener != null) {
                    // position is the value captured when this cell was bound.
                    clickListener.onItemClick(position);
                }
            }
        });

    }

    /**
     * Holds the thumbnail and check views, which are looked up once per inflated cell.
     */
    class ImageHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public ImageView check;

        public ImageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_image);
            check = (ImageView) itemView.findViewById(R.id.iv_check);
        }
    }
}
