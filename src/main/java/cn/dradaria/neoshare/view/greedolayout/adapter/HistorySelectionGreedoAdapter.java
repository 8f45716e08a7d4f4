/*
 * A RecyclerView adapter for a Greedo justified grid. It holds a list of media items and, once the
 * list is non-empty, adds one loading-footer row after them. Each item is bound into a
 * GridItemView whose thumbnail is loaded at the cell size that the GreedoLayoutManager computed
 * for that position. When the bitmap arrives, the load callback rescales it and shows the award
 * and media badges, but only if the cell is big enough for icon sizes decoded once in the
 * constructor. Taps go to the ItemClickListener, and in authorize mode a selection toggle updates
 * the SimplePost and reports to an AuthorizeClickListener.
 */
package cn.dradaria.neoshare.view.greedolayout.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.OfficialContest;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.grid.MediaItem;
import cn.dradaria.neoshare.view.greedolayout.GreedoItemSize;
import cn.dradaria.neoshare.view.greedolayout.GreedoLayoutManager;
import cn.dradaria.neoshare.view.greedolayout.GreedoRecyclerView;
import cn.dradaria.neoshare.view.greedolayout.sizing.GreedoFooterHost;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class HistorySelectionGreedoAdapter<T extends MediaItem>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GreedoFooterHost, HeaderFooterAdapter {

    private static final String TAG = HistorySelectionGreedoAdapter.class.getSimpleName();
    /**
     * Created in the constructor and only cleared, filled or trimmed afterwards. Every adapter
     * position below items.size() maps to the same index here.
     */
    private List<T> items;

    private ItemClickListener clickListener;
    private Context context;
    private LoadingFooter footer;
    private GreedoRecyclerView recyclerView;
    private String source;

    /**
     * A value of -1 means the award drawable has not been measured yet; loadAwardSize fills in the
     * real pixel size used by fitsAward.
     */
    private int awardHeight = -1;
    private int awardWidth = -1;

    /**
     * Pixel size of the VR duration icon, also -1 until measured. canShowFlag uses it as the
     * minimum cell size for any media badge.
     */
    private int vrIconHeight = -1;
    private int vrIconWidth = -1;
    /**
     * Pixel size of dimen_15, which canShowFlag adds to the cell size as slack.
     */
    private int dimenPadding;


    public HistorySelectionGreedoAdapter(Context context, ItemClickListener clickListener, GreedoRecyclerView recyclerView, String source) {
        super();

        this.context = context;
        this.clickListener = clickListener;
        this.source = source;
        items = new ArrayList<T>();
        // One footer view is created here and wrapped by every footer holder. Its state is changed
        // only through the show and hide methods.
        footer = new LoadingFooter(this.context.getApplicationContext());
        this.recyclerView = recyclerView;
        // Measuring both drawables up front means fitsAward and canShowFlag compare against real
        // sizes, not -1, from the first bind.
        loadAwardSize();
        loadVrIconSize();
    }

    /**
     * Returns the feed id of the last loaded item, or -1 when nothing is loaded.
     */
    public int getLastItemY() {
        if (items != null && items.size() != 0) {
            return items.get(items.size() - 1).getFeedId();
        }
        return -1;
    }


    public void removeItems(List<SimplePost> removedItems) {
        if (removedItems == null || removedItems.size() == 0) {
            return;
        }
        NeoLog.debug(TAG, "ids size==" + removedItems.size());
        // Removal matches elements by equals, so each SimplePost must compare equal to the stored
        // element. The whole list is refreshed because the removed positions are not tracked.
        items.removeAll(removedItems);
        notifyDataSetChanged();
    }


    public void appendItems(List<T> list, int total) {
        if (list == null || list.isEmpty()) {
            return;
        }
        final int sizeBefore = items.size();
        if (items.addAll(list)) {
            // Going from empty to non-empty also adds the footer row: 0 items plus 20 new ones
            // takes the count from 0 to 21. A plain range insert would not announce that footer,
            // so the whole list is refreshed instead.
            if (sizeBefore == 0) {
                notifyDataSetChanged();
            } else {
                // For example, 20 existing items plus 10 new ones inserts positions 20 to 29, and
                // the footer moves from 20 to 30.
                notifyItemRangeInserted(sizeBefore, list.size());
            }
        }
    }


    /**
     * Replaces the contents outright. A null list leaves the adapter empty, which also removes the
     * footer row.
     */
    public void setItems(List<T> list, int total) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();

    }


    public boolean isEmpty() {
        return items == null || items.size() == 0;
    }

    @Override
    public int getItemCount() {
        if (items == null || items.size() == 0) {
            return 0;
        }
        // The extra row is the footer: 5 items give 6 rows, with the footer at position 5. An
        // empty list reports 0, so no footer is shown at all.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 11 = footer, 12 = image item
        if (isLastPosition(position)) {
            return 11;
        }
        return 12;
    }

    @Override
    public LoadingFooter getFooter() {
        return footer;
    }

    @Override
    public void hideFooter() {
        getFooter().setState(LoadingFooter.State.HIDE);
    }

    @Override
    public void showNormalFooter() {
        getFooter().setState(LoadingFooter.State.Normal);
    }

    @Override
    public void showLoadingFooter() {
        getFooter().setState(LoadingFooter.State.Loading);
    }

    @Override
    public void showTheEnd() {
        getFooter().setState(LoadingFooter.State.TheEnd);
    }

    @Override
    public void showNetworkError() {
        getFooter().setState(LoadingFooter.State.NetWorkError);
    }

    /**
     * The footer is always the last adapter position. With 0 items the count is 0, so only index
     * -1 would match.
     */
    public boolean isLastPosition(int index) {
        NeoLog.debug(TAG, "item count =" + getItemCount());
        return index == getItemCount() - 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        NeoLog.info(TAG, "onCreateViewHolder:" + viewType);
        RecyclerView.ViewHolder viewHolder = null;


        // Only types 11 and 12 come from getItemViewType. A grid cell is a new GridItemView
        // filling its parent, while a footer holder wraps the shared footer view.
        if (viewType == 12) {
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            GridItemView gv = new GridItemView(context);
            gv.setLayoutParams(lp2);
            viewHolder = new ItemViewHolder(gv);

        } else if (viewType == 11) {
            NeoLog.info(TAG, "onCreateViewHolder footer");
            viewHolder = new ItemViewHolder(footer);


        }
        return viewHolder;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.
     * support.v7.widget.RecyclerView.ViewHolder, int)
     */

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {


        // The footer row needs no binding, because its state is set separately through the show
        // methods.
        if (!isLastPosition(position)) {
            NeoLog.info(TAG, "onBindViewHolder item:" + position);
            bindItem(viewHolder, position);
        } else {
            NeoLog.info(TAG, "onBindViewHolder footer:" + position);

        }
    }


    public void bindItem(RecyclerView.ViewHolder viewHolder, final int position) {
        final GridItemView itemView = (GridItemView) viewHolder.itemView;
        // dismiss titleLayout

        itemView.hideTitleLayout();
        itemView.resetFlagViews();
        itemView.getThumbnail().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, HistorySelectionGreedoAdapter.class);
                if (clickListener != null) {
                    clickListener.onItemClick((SimplePost) items.get(position));
                }

            }
        });
        // Authorize mode is on only when the source string matches exactly; any other source,
        // including null, turns it off.
        if ("from_context_history_authorize".equals(source)) {
            itemView.setAuthorizeMode(true);
        } else {
            itemView.setAuthorizeMode(false);
        }
        // Items are treated as SimplePost from here on, and that cast object is passed to both
        // listeners.
        final SimplePost item = (SimplePost) items.get(position);
        // The selection is restored from the model, because the recycled view may still show
        // another item's state.
        itemView.getAuthorizeView().setSelected(item.isSelected());
        itemView.getAuthorizeView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, HistorySelectionGreedoAdapter.class);
                // The authorize view toggles only when the listener also implements
                // AuthorizeClickListener. Otherwise a tap on it changes nothing.
                if (clickListener != null && clickListener instanceof AuthorizeClickListener) {

                    boolean selected = itemView.getAuthorizeView().isSelected();
                    if (selected) {
                        itemView.getAuthorizeView().setSelected(false);
                    } else {
                        itemView.getAuthorizeView().setSelected(true);
                    }
                    // The model and the view are flipped together, and the listener receives the
                    // new state, the opposite of what was selected before the tap.
                    item.setSelected(!selected);
                    ((AuthorizeClickListener) clickListener).onAuthorizeClick((SimplePost) items.get(position), !selected);
                }
            }
        });

        loadThumbnail(itemView, position);
    }


    private void bindContest(final GridItemView itemView, GreedoItemSize size, final OfficialContest contest) {


        // The award flag needs both a contest on the item and a cell large enough for the award
        // image.
        if (contest != null && fitsAward(size)) {
            itemView.setAwardFlag(true);
        } else {
            itemView.setAwardFlag(false);
        }
        // The click handler is attached only when setAwardFlag left the flag visible. Otherwise
        // the listener is cleared, so a hidden flag is never left with an old contest's handler.
        if (itemView.awardFlagView.getVisibility() == View.VISIBLE) {
            itemView.awardFlagView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, HistorySelectionGreedoAdapter.class);
                    if (contest.getType().equals("external_activity")) {
                        Intent intent = new Intent();
                        // NEW_TASK allows startActivity to be called from a Context that is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(context, ContestActivity.class);
                        intent.putExtra("action_name", contest.getName());
                        intent.putExtra("action_status", contest.getStatus());
                        intent.putExtra("action_id", contest.getId());
                        context.startActivity(intent);
                    } else {
                        contest.showLabelDetailActivity(context);
                    }

                }
            });
        } else {
            itemView.awardFlagView.setOnClickListener(null);
        }

    }

    /**
     * The cell size for this position comes from the layout manager, so the recycler view must use
     * a GreedoLayoutManager. That size picks the URL and the decode dimensions.
     */
    private void loadThumbnail(final GridItemView itemView, final int position) {
        final MediaItem item = items.get(position);

        final GreedoItemSize size = ((GreedoLayoutManager) recyclerView.getLayoutManager()).getSizeForPosition(position);

        String url = item.getThumbnailUrl(size.getWidth());

        NeoLog.info(TAG, "bindImageData url:" + url);
        final GreedoItemSize sizes = size;
        LoadCallback<Bitmap> callBack = new LoadCallback<Bitmap>() {

            @Override
            public void onStart2() {

            }

            @Override
            public void onResourceReady(Bitmap result) {
                // Scaling, award and media badges are applied only when a bitmap arrives. A failed
                // load leaves the cell with the flags reset at bind time.
                checkScaleWhenLoaded(sizes, item, result, itemView.getThumbnail());
                OfficialContest contest = item.getOfficialContest();
                bindContest(itemView, sizes, contest);
                bindMedia(item, sizes, itemView);
            }

            @Override
            public void onFailure(Exception e) {

            }

        };

        // Bitmaps are decoded as RGB_565 during monkey tests and as ARGB_8888 otherwise.
        ImageLoader.INSTANCE.displayImage(context, itemView.getThumbnail(), url, ImageOptions.sizedOptions2(size.getWidth(), size.getHeight(), MonkeyUtils.isMonkeyTest() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888), callBack);
    }


    private void checkScaleWhenLoaded(GreedoItemSize size, MediaItem item, Bitmap bitmap, ImageView img) {
        if (size == null || bitmap == null) {
            return;
        }

        NeoLog.info(TAG, "checkScaleWhenLoadComplete size:" + size.toString() + ";bmpWidth:" + bitmap.getWidth() + ";bmpHeight:" + bitmap.getHeight());

        int viewWidth = size.getWidth();
        int viewHeight = size.getHeight();
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        float scale = 1;
        Matrix matrix = img.getImageMatrix();
        // Fit-width scales by view width over bitmap width: a 300 px cell showing a 600 px bitmap
        // gives a matrix scale of 0.5. Fit-height does the same with heights. Any other item uses
        // CENTER_CROP, and the scale stays 1.
        if (item.isFitWidth()) {
            scale = (float) viewWidth / bmpWidth;
            img.setScaleType(ImageView.ScaleType.MATRIX);
        } else if (item.isFitHeight()) {
            scale = (float) viewHeight / bmpHeight;
            img.setScaleType(ImageView.ScaleType.MATRIX);
        } else {
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        matrix.setScale(scale, scale);
        img.setImageMatrix(matrix);
    }

    private void bindMedia(MediaItem item, GreedoItemSize size, GridItemView itemView) {
        // A cell too small for the VR icon gets no video, panorama or GIF badges at all.
        if (!canShowFlag(size)) {
            return;
        }
        // Videos get either a panorama or a video badge, each keyed by media id. Still images get
        // the GIF flag and, for panoramas, the panorama icon.
        if (item.isVideo()) {
            if (item.isPanorama()) {
                itemView.setPanoView(item.getMediaId());
            } else {
                itemView.setVideoView(item.getMediaId());
            }
        } else {
            itemView.setGifView(item.isGif());
            if (item.isPanorama() && canShowFlag(size)) {
                itemView.showPanoIcon();
            }
        }

    }


    @Override
    public double getItemAspectRatio(int position) {
        // The footer position (equal to items.size()) and any non-positive ratio both fall back to
        // 1.0, so the layout always gets a positive ratio. A stored ratio of 0 becomes 1.0.
        if (position < (items != null ? items.size() : 0)) {
            T item = items.get(position);
            float ratio = item.getAspectRatio();
            return ratio > 0 ? ratio : 1.0;
        }
        return 1.0;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives taps on a cell's thumbnail.
     */
    public interface ItemClickListener {
        void onItemClick(SimplePost mediaItem);
    }

    /**
     * Also receives taps on the authorize toggle, together with the item's new selected state.
     */
    public interface AuthorizeClickListener extends ItemClickListener {
        void onAuthorizeClick(SimplePost mediaItem, boolean newStatus);
    }


    /**
     * The award image plus a 16 px margin must fit in both dimensions: a 40 by 40 award needs a
     * cell of at least 56 by 56.
     */
    private boolean fitsAward(GreedoItemSize size) {
        int awardPadding = 16;
        return awardHeight + awardPadding <= size.getHeight() && awardWidth + awardPadding <= size.getWidth();
    }

    /**
     * Decodes the drawable only while a dimension is still -1, then keeps its pixel size.
     */
    private void loadAwardSize() {
        if (awardHeight == -1 || awardWidth == -1) {
            Bitmap img = BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(), R.drawable.award_prize);
            awardHeight = img.getHeight();
            awardWidth = img.getWidth();
        }

    }

    private void loadVrIconSize() {
        // The padding is reread on every call, but the icon is decoded only while a dimension is
        // still -1.
        dimenPadding = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_15);
        if (vrIconHeight == -1 || vrIconWidth == -1) {
            Bitmap img = BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(), R.drawable.icon_vr_duration);
            vrIconHeight = img.getHeight();
            vrIconWidth = img.getWidth();
        }
    }

    /**
     * The padding lets the icon overhang the cell slightly: with a 60 px icon and 15 px padding, a
     * cell 45 px high still qualifies.
     */
    private boolean canShowFlag(GreedoItemSize size) {
        NeoLog.info("GridItemView", "checkFlagViewCanVisible width:" + size.getWidth());

        return vrIconHeight <= size.getHeight() + dimenPadding && vrIconWidth <= size.getWidth() + dimenPadding;
    }
}
