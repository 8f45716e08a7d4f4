/*
 * Binds CameraSkillFeed entries to a RecyclerView grid of fixed-width cards whose cover height
 * follows each feed's clamped aspect ratio. setFeeds replaces the whole list and appendFeeds adds
 * a page at the end, and both notify the RecyclerView. Binding sizes the cover, loads it through
 * ImageLoader and adjusts its scale once the bitmap arrives. A tap opens either the native feed
 * page or CameraSkillDetailActivity, depending on whether the url yields a feed id.
 */
package cn.dradaria.neoshare.discovery.cameraskill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.ShapeImageView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class CameraSkillFeedAdapter extends RecyclerView.Adapter {

    private Activity activity;

    private int itemWidth;

    private List<CameraSkillFeed> feeds;

    private int columnCount;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every row uses the one FeedViewHolder layout, so the cast always matches the holder
        // created below.
        bindFeedViewHolder((FeedViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeedViewHolder(parent, viewType);
    }

    public CameraSkillFeedAdapter(Activity activity, int columnCount) {
        this.activity = activity;
        this.columnCount = columnCount;
        this.feeds = new ArrayList<CameraSkillFeed>();
        // Device width minus padding on both sides of and between the columns, split evenly with
        // integer division. For example, a 1080px screen with 36px padding and 2 columns gives
        // (1080 - 36*3)/2 = 486.
        int paddingTotal = (int) XApplication.getXResource().getDimension(R.dimen.dimen_36);
        itemWidth = (XApplication.getDeviceWidth() - paddingTotal * (this.columnCount + 1)) / this.columnCount;
    }

    public void setFeeds(List<CameraSkillFeed> feeds) {
        // The old list is cleared first, so null or empty input empties the grid. addAll returns
        // false only for an empty list, which is already handled above.
        this.feeds.clear();
        if (feeds == null ||  feeds.size() == 0) {
            notifyDataSetChanged();
            return;
        }
        if (this.feeds.addAll(feeds)) {
            notifyDataSetChanged();
        }
    }

    public void appendFeeds(List<CameraSkillFeed> feeds) {
        if (feeds == null) {
            return;
        }
        // The inserted range starts at the old size: 20 existing items plus 10 new ones notifies
        // positions 20 to 29. An empty list sends no notification because addAll returns false.
        int start = this.feeds.size();
        if (this.feeds.addAll(feeds)) {

            notifyItemRangeInserted(start, feeds.size());
        }
    }


    public FeedViewHolder createFeedViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but with attachToRoot false gives the card RecyclerView layout
        // params without adding it to the parent; RecyclerView attaches it itself.
        View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.staggered_item, parent, false);
        return new FeedViewHolder(view);
    }

    public void bindFeedViewHolder(FeedViewHolder holder, int position) {
        bindItem(holder, position);
    }

    private void bindItem(final FeedViewHolder holder, final int position) {
        final CameraSkillFeed feed = feeds.get(position);
        float ratio = feed.getAspectRatio();
        NeoLog.debug("RecommendFeedAdapter", "debug onBindViewHolder  ratio = " + ratio + "   pos = " + position);
        // For example, itemWidth 486 with ratio 0.4 gives a 1215px cover, and ratio 3.4 gives
        // 142px.
        final int itemHeight = (int) (itemWidth / ratio);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.coverView.getLayoutParams();
        // Reusing the holder's existing params keeps their other fields. A new MATCH_PARENT params
        // is created only when the cover has none.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        } else {
            lp.height = itemHeight;
        }
        holder.coverView.setLayoutParams(lp);
        LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {
            @Override
            public void onStart2() {

            }

            @Override
            public void onResourceReady(Bitmap resource) {
                applyCoverScale(feed, itemWidth, itemHeight, resource, holder.coverView);
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        // The image is requested at the cell's computed size, and the callback applies the
        // clamp-specific scaling once the bitmap is ready. Start and failure are ignored, so a
        // failed load leaves whatever the loader shows.
        ImageLoader.INSTANCE.displayImage(activity, holder.coverView, feed.getCoverUrl(),
                ImageOptions.sizedOptions3(itemWidth, itemHeight, Bitmap.Config.ARGB_8888), callback);
        holder.descView.setText(feed.getDesc());
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CameraSkillFeedAdapter.class);
                String feedUrl = feed.getFeedUrl();
                if (!TextUtils.isEmpty(feedUrl)) {
                    // A url carrying a feed id opens the native feed page, others open in the web view
                    int index = CommonUtils.getIdFromPath(feedUrl);
                    Intent intent = new Intent();
                    if (index > 0) {
                        intent.putExtra("feed_id", "" + index);
                        intent.setClass(activity, FeedDetailActivity.class);
                    } else {
                        // The web branch replaces the intent with one carrying the three extras
                        // that CameraSkillDetailActivity.loadIntentData reads.
                        intent = new Intent(activity, CameraSkillDetailActivity.class);
                        intent.putExtra("coverurl", feed.getCoverUrl());
                        intent.putExtra("feedurl", feed.getFeedUrl());
                        intent.putExtra("desc", feed.getDesc());
                    }
                    activity.startActivity(intent);
                }

            }
        });
    }


    // Clamped-ratio covers are scaled to fill the width or height; others are center-cropped
    private void applyCoverScale(CameraSkillFeed feed, int width, int height,
                                 Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) {
            return;
        }
        float scale = 1F;
        int postWidth = bitmap.getWidth();
        int postHeight = bitmap.getHeight();
        Matrix matrix = imageView.getImageMatrix();
        if (feed.isMinRatio()) {
            // A tall clamped cover is scaled to the cell width; for example, a 200px-wide bitmap
            // in a 486px cell scales by 2.43. A wide clamped cover is scaled to the cell height
            // instead. Under CENTER_CROP the view computes its own drawing matrix, so the matrix
            // set below takes effect only in MATRIX mode.
            scale = (float) width / (float) postWidth;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        } else if (feed.isMaxRatio()) {
            scale = (float) height / (float) postHeight;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        matrix.setScale(scale, scale);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public int getItemCount() {
        return feeds == null ? 0 : feeds.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {

        private View rootView;

        private ShapeImageView coverView;

        private TextView descView;

        public FeedViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            coverView = (ShapeImageView) itemView.findViewById(R.id.camera_skill_feed_cover);
            descView = (TextView) itemView.findViewById(R.id.camera_skill_feed_desc);
        }
    }
}
