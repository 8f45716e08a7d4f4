/*
 * Feeds a RecyclerView laid out by GreedoLayoutManager with media thumbnails, and adds one
 * loading-footer row after the data whenever the list is non-empty. The layout manager asks the
 * adapter for aspect ratios. On bind, the adapter asks the layout manager for the cell's computed
 * size, which sets the thumbnail URL, the decode size and which overlay icons fit. Overlays are
 * applied only after the image loader reports a ready bitmap, so each view is reset first and
 * decorated later. Tapping a thumbnail or award icon starts a detail or contest activity, and for
 * swipe feed types the detail intent carries the neighbouring feed ids.
 */
package cn.dradaria.neoshare.view.greedolayout.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.FeedConfig;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.greedolayout.GreedoItemSize;
import cn.dradaria.neoshare.view.greedolayout.GreedoLayoutManager;
import cn.dradaria.neoshare.view.greedolayout.GreedoRecyclerView;
import cn.dradaria.neoshare.view.greedolayout.sizing.GreedoFooterHost;
import cn.dradaria.neoshare.view.grid.MediaItem;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic over the item type so callers keep their own MediaItem subclass in the list; the footer
 * is a single LoadingFooter whose state is switched through the GreedoFooterHost methods.
 */
@Instrumented
public class GreedoAdapter<T extends MediaItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements GreedoFooterHost, HeaderFooterAdapter {
    private static final String TAG = GreedoAdapter.class.getSimpleName();
    private Context context;
    private LoadingFooter footer;

    private List<T> items;
    private GreedoRecyclerView recyclerView;
    private int feedType;
    private Bundle extras;
    private String sourceId;
    private CircleTopicItem circleTopic;//话题信息
    /**
     * Pixel slack from a dimension resource, added to the cell size in canShowFlagView so flag
     * icons may overhang the cell by this much.
     */
    private int padding;
    /**
     * Icon bitmap sizes in pixels; -1 means not yet decoded, and the constructor's load methods
     * fill them in before any bind reads them.
     */
    private int awardWidth = -1;
    private int awardHeight = -1;
    private int vrDurationWidth = -1;
    private int vrDurationHeight = -1;
    private int toTopWidth = -1;
    private int toTopHeight = -1;

    /**
     * recyclerView must use a GreedoLayoutManager, because loadImage casts its layout manager to
     * that type to get cell sizes.
     */
    public GreedoAdapter(Context context, int feedType, GreedoRecyclerView recyclerView) {
        this.context = context;
        this.feedType = feedType;
        items = new ArrayList<T>();
        footer = new LoadingFooter(this.context.getApplicationContext());
        this.recyclerView = recyclerView;
        loadAwardSize();
        loadVrDurationSize();
        loadToTopSize();
    }

    public void removeItem(T delItem) {
        int removeIndex = -1;
        // Scans the whole list, so if several items share the feed id, the last one is the one
        // removed.
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getFeedId() == delItem.getFeedId()) {
                removeIndex = position;
            }
        }
        if (removeIndex != -1) {
            NeoLog.info(TAG, "remove index:" + removeIndex);
            items.remove(removeIndex);
            // An empty list has no footer row either, so the footer goes along with the last item.
            if (items.isEmpty()) {
                this.notifyDataSetChanged();
                return;
            }
            this.notifyItemRemoved(removeIndex);
            // Rows after the removed one are rebound so their click listeners, which capture their
            // adapter position, point at the shifted items.
            this.notifyItemRangeChanged(removeIndex, items.size() - removeIndex);
        }
    }

    public void addItems(List<T> list, int headerId) {
        if (list != null && !list.isEmpty()) {
            int start = items.size();
            if (this.items.addAll(list)) {
                // Going from zero to n items also adds the footer row, so the count jumps from 0
                // to n+1 and a full refresh is used instead of a range insert.
                if (start == 0) {
                    this.notifyDataSetChanged();
                } else {
                    // New rows go in before the footer, which moves down; for example, 10 old
                    // items and 5 new ones notify positions 10 to 14.
                    this.notifyItemRangeInserted(start, list.size());
                }
            }
        }
    }

    /**
     * A null list empties the adapter, which makes the count 0 and drops the footer row too.
     */
    public void setItems(List<T> list, int headerId) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }
        this.notifyDataSetChanged();
    }

    public void clearItems() {
        if (!isEmpty()) {
            items.clear();
            this.notifyDataSetChanged();
        }
    }

    public boolean isEmpty() {
        return items == null || items.size() == 0;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public int getItemCount() {
        // With 3 items this returns 4: positions 0 to 2 are data and position 3 is the footer.
        return (items == null || items.size() == 0) ? 0 : items.size() + 1;//跟包含footview当一项
    }

    /**
     * Number of data rows, without the footer.
     */
    public int getDataSize() {
        return items != null ? items.size() : 0;
    }

    // 11: footer view type, 12: item view type
    @Override
    public int getItemViewType(int position) {
        return isLastPosition(position) ? 11 : 12;
    }

    @Override
    public LoadingFooter getFooter() {
        return footer;
    }

    @Override
    public void hideFooter() {
        // The footer row stays in the item count whatever state these host methods set; only its
        // look changes.
        getFooter().setState(LoadingFooter.State.HIDE);
    }

    @Override
    public void setFooterNormal() {
        getFooter().setState(LoadingFooter.State.Normal);
    }

    @Override
    public void showFooterLoading() {
        getFooter().setState(LoadingFooter.State.Loading);
    }

    @Override
    public void showFooterTheEnd() {
        getFooter().setState(LoadingFooter.State.TheEnd);
    }

    @Override
    public void showFooterNetworkError() {
        getFooter().setState(LoadingFooter.State.NetWorkError);
    }

    public boolean isLastPosition(int position) {
        // On an empty list the count is 0, so only position -1 would match and no real row counts
        // as the footer.
        return position == getItemCount() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NeoLog.info(TAG, "onCreateViewHolder:" + viewType);
        if (viewType == 12) {
            GridItemView view = new GridItemView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            return new ItemViewHolder(view);
        } else if (viewType == 11) {
            NeoLog.info(TAG, "onCreateViewHolder footer");
            // Every footer holder wraps the same LoadingFooter instance created in the
            // constructor.
            return new ItemViewHolder(footer);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer needs no binding; its look comes from the state set through the footer
        // methods.
        if (isLastPosition(position)) {
            NeoLog.info(TAG, "onBindViewHolder footer:" + position);
        } else {
            NeoLog.info(TAG, "onBindViewHolder item:" + position);
            bindItem(holder, position);
        }
    }

    public void bindItem(RecyclerView.ViewHolder holder, final int position) {
        final GridItemView itemView = (GridItemView) holder.itemView;
        // Recycled cells are cleared before the asynchronous image load so overlays from a
        // previous item do not show while the new one loads.
        itemView.reset();
        /**解绑不必要的视图，避免出现不必要的信息*/
        itemView.hideFlagViews();
        itemView.getThumbnail().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, GreedoAdapter.class);
                // The list is read when the tap happens, not when the row was bound; an empty list
                // makes the tap do nothing.
                if (isEmpty() || items.get(position) == null) {
                    NeoLog.debug(TAG, "mList is null or mList.get(position) is null");
                    return;
                }
                openDetail(items.get(position).getFeedId());
            }
        });
        loadImage(itemView, position);
    }

    private void bindAward(final GridItemView itemView, GreedoItemSize size, final Contest contest) {
        // The award icon shows only for items with a contest whose cell passes canShowAward.
        if (contest != null) {
            if (canShowAward(size)) {
                itemView.setAwardFlag(true);
            } else {
                itemView.setAwardFlag(false);
            }
        } else {
            itemView.setAwardFlag(false);
        }
        // The click target is set only while the icon is visible and cleared otherwise, so a
        // recycled cell does not keep an earlier item's contest.
        if (itemView.awardView.getVisibility() == View.VISIBLE) {
            itemView.awardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, GreedoAdapter.class);
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(context, ContestActivity.class);
                    intent.putExtra("action_name", contest.getName());
                    intent.putExtra("action_id", contest.getId());

                    context.startActivity(intent);
                }
            });
        } else {
            itemView.awardView.setOnClickListener(null);
        }
    }

    private void loadImage(final GridItemView itemView, final int position) {
        final MediaItem item = items.get(position);
        // Cell size comes from the layout manager's computed layout for this position, and the
        // thumbnail URL is requested for that width.
        final GreedoItemSize size = ((GreedoLayoutManager) recyclerView.getLayoutManager()).getSizeForPosition(position);
        String url = item.getThumbnailUrl(size.getWidth());
        NeoLog.info(TAG, "bindImageData url:" + url);
        LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {
            @Override
            public void onStart2() {

            }

            @Override
            public void onResourceReady(Bitmap bmp) {
                // All overlay work happens here, after the bitmap is ready, because the scale
                // needs the real bitmap dimensions; a failed load leaves the cell in its reset
                // state.
                adjustImageScale(size, item, bmp, itemView.getThumbnail());
                layoutToTopView(size, itemView.getToTopView());
                final Contest contest = item.getContest();//是否有活动
                bindAward(itemView, size, contest);
                bindMediaView(item, size, itemView);
                NeoLog.debug("ldd", "position==" + position + "size width==" + size.getWidth() + "itemView width ==" +
                        itemView.getWidth() + "imageView width==" + itemView.getThumbnail().getWidth());
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        // The branches differ only in bitmap config: RGB_565 when MonkeyUtils.isMonkeyTest() is
        // true, otherwise ARGB_8888.
        if (MonkeyUtils.isMonkeyTest()) {
            ImageLoader.INSTANCE.displayImage(context, itemView.getThumbnail(), url, ImageOptions
                    .sizedOptions2(size.getWidth(), size.getHeight(), Bitmap.Config.RGB_565), callback);
        } else {
            ImageLoader.INSTANCE.displayImage(context, itemView.getThumbnail(), url, ImageOptions
                    .sizedOptions2(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888), callback);
        }

    }

    /**
     * 针对大于布局的的图片与小于布局的图片进行match_parent
     */
    private void adjustImageScale(GreedoItemSize size, MediaItem item, Bitmap bmp, ImageView imageView) {
        // Scale is the cell-to-bitmap ratio along the fitted axis, applied to both axes to keep
        // the aspect ratio; for example, a 300 px wide cell and a 600 px wide bitmap with
        // isFitWidth gives 0.5.
        if (size != null) {
            float scale = 1f;
            Matrix m = null;
            if (bmp == null) {
                return;
            }
            NeoLog.info(TAG, "checkScaleWhenLoadComplete size:" + size.toString()
                    + ";bmpWidth:" + bmp.getWidth() + ";bmpHeight:" + bmp.getHeight());

            int layoutWidth = size.getWidth();
            int layoutHeight = size.getHeight();
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            m = imageView.getImageMatrix();
            // isFitWidth takes precedence over isFitHeight when both are true.
            if (item.isFitWidth()) {
                scale = (float) layoutWidth / bmpWidth;
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            } else if (item.isFitHeight()) {
                scale = (float) layoutHeight / bmpHeight;
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            } else {
                // With neither fit flag, scale stays 1 and the view crops the image to the cell
                // instead.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            m.setScale(scale, scale);
            imageView.setImageMatrix(m);
        }
    }

    /**
     * 设置GridItemView显示类型，主要控制vr，全景图，gif
     */
    private void bindMediaView(MediaItem item, GreedoItemSize size, GridItemView itemView) {
        // Flag icons are applied only when the cell passes the size check; otherwise they stay
        // hidden as hideFlagViews left them.
        if (canShowFlagView(size)) {
            // Videos get either a panorama or a plain video view keyed by media id; other items
            // get the gif flag and, if panoramic, the pano flag.
            if (item.isVideo()) {
                if (item.isPanorama()) {
                    itemView.setPanoView(item.getMediaId());
                } else {
                    itemView.setVideoView(item.getMediaId());
                }
            } else {
                itemView.setGifView(item.isGif());
                if (item.isPanorama() && canShowFlagView(size)) {
                    itemView.showPanoFlag();
                }
            }
        }
        // The to-top icon depends only on whether the item's span is positive, not on cell size.
        if (item.getSpan() > 0) {
            itemView.setToTopView(true);
        } else {
            itemView.setToTopView(false);
        }
    }

    /**
     * @param feedId feed_id
     */
    private void openDetail(int feedId) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, FeedDetailActivity.class);
        intent.putExtra("feed_id", "" + feedId);
        // Feed ids for swipe paging are gathered only for swipe feed types with more than one
        // item.
        boolean isSwipe = FeedConfig.isSwipeType(feedType);
        List<T> list = items;
        if (list.size() > 1 && isSwipe) {
            List<String> feedIds = new ArrayList<String>();
            int index = 0;
            // Ids keep list order, and index ends at the position of the tapped feed, or the last
            // one if ids repeat, or 0 if none matches.
            for (int i = 0; i < list.size(); i++) {
                MediaItem model = list.get(i);
                if (feedId == model.getFeedId()) {
                    index = i;
                }
                feedIds.add(model.getFeedId() + "");
            }

            Bundle bundle = null;
            // Types 1, 7 and 8 write into the caller-supplied extras bundle and cancel the launch
            // when it is missing; 5 and 6 build a fresh bundle with sourceId; other types send a
            // null swipe bundle.
            switch (feedType) {
                case 1:
                    if (extras == null) {
                        NeoLog.error(TAG, "Bundle can not be null.");
                        return;
                    }
                    bundle = extras;
                    bundle.putStringArrayList("feedIds", (ArrayList<String>) feedIds);
                    break;
                case 5:
                    bundle = FeedBundles.createUserFeedsBundle(feedType, feedIds, sourceId);
                    break;
                case 6:
                    bundle = FeedBundles.createUserFeedsBundle(feedType, feedIds, sourceId);
                    break;
                case 7:
                    if (extras == null) {
                        NeoLog.error(TAG, "Bundle can not be null.");
                        return;
                    }
                    bundle = extras;
                    bundle.putStringArrayList("feedIds", (ArrayList<String>) feedIds);
                    break;
                case 8:
                    if (extras == null) {
                        NeoLog.error(TAG, "Bundle can not be null.");
                        return;
                    }
                    bundle = extras;
                    bundle.putStringArrayList("feedIds", (ArrayList<String>) feedIds);
                    // sinceId is the last id in the list, parsed back from its string form.
                    bundle.putInt("sinceId", Integer.valueOf(feedIds.get(feedIds.size() - 1)));
                    break;
                default:
                    break;
            }
            intent.putExtra("swipe", bundle);
            intent.putExtra("type", feedType);
            intent.putExtra("feed_detail_swap_index", index);
        }
        // Circle details are attached whether or not the feed is swipeable.
        if (circleTopic != null) {
            intent.putExtra("circle_id", circleTopic.getAuthorName());
            intent.putExtra("circle_role", circleTopic.getUser().getRole());
        }
        context.startActivity(intent);
    }


    @Override
    public double getItemAspectRatio(int position) {
        // Positions past the data, such as the footer, and items with a non-positive ratio are
        // treated as square.
        if (position < (items != null ? items.size() : 0)) {
            float aspectRatio = items.get(position).getAspectRatio();
            return aspectRatio > 0f ? aspectRatio : 1f;
        }
        return 1f;
    }

    /**
     * A plain holder used for both item cells and the footer; bind code reads its itemView
     * directly.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ItemViewHolder(View v) {
            super(v);
        }
    }

    /**
     * 检测当前Item是否能显示奖杯图标
     */
    private boolean canShowAward(GreedoItemSize size) {
        // Requires 16 px of slack on both axes; for example, a 40 x 40 icon needs a cell at least
        // 56 x 56.
        return ((16 + awardHeight) <= size.getHeight()
                && (16 + awardWidth) <= size.getWidth());
    }

    private void loadAwardSize() {
        if (awardHeight == -1 || awardWidth == -1) {
            // Decodes the whole drawable once per adapter only to read its pixel size.
            Bitmap awardBmp = BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(), R.drawable.award_prize);
            awardHeight = awardBmp.getHeight();
            awardWidth = awardBmp.getWidth();
        }
    }

    /**
     * 该方法的使用先于具体方法的使用
     */
    private void loadToTopSize() {
        if (toTopHeight == -1 || toTopWidth == -1) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // Only the decoded bitmap's width and height are kept.
            Bitmap toTopBmp = BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(), R.drawable.home_to_top);
            toTopHeight = toTopBmp.getHeight();
            toTopWidth = toTopBmp.getWidth();
        }
    }

    private void layoutToTopView(GreedoItemSize size, ImageView view) {
        NeoLog.debug(TAG, "size width==" + size.getWidth());
        NeoLog.debug(TAG, "mToTopBmpWidth ==" + toTopWidth);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // A cell narrower than the icon plus 5 px gets a 20 dp wide, centred icon with a 2 dp top
        // margin; for example, a 60 px icon in a 62 px cell gives 65 > 62. Wider cells keep the
        // icon's natural size at the top-left with 6 dp margins.
        if ((toTopWidth + 5) > size.getWidth()) {
            params.width = CommonUtils.dipToPx(context, 20);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = CommonUtils.dipToPx(context, 2);
            params.leftMargin = 0;
        } else {
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = CommonUtils.dipToPx(context, 6);
            params.topMargin = CommonUtils.dipToPx(context, 6);
        }
        view.setLayoutParams(params);
    }

    private void loadVrDurationSize() {
        // padding is read on every call, while the icon size is decoded only once.
        padding = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_15);
        if (vrDurationHeight == -1 || vrDurationWidth == -1) {
            Bitmap vrDurationBmp = BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(), R.drawable.icon_vr_duration);
            vrDurationHeight = vrDurationBmp.getHeight();
            vrDurationWidth = vrDurationBmp.getWidth();
        }
    }

    /**
     * 检测当前Item是否能显示FlagView图标(包括gif、vr视频、pano)
     */
    private boolean canShowFlagView(GreedoItemSize size) {
        NeoLog.info("GridItemView", "checkFlagViewCanVisible width:" + size.getWidth());
        // Unlike the award check, the cell may be smaller than the icon by up to padding; for
        // example, with padding 15 a 50 px wide icon fits a cell 35 px wide.
        if (vrDurationHeight <= size.getHeight() + padding && vrDurationWidth <= size.getWidth() + padding) {
            return true;
        }
        return false;
    }
}
