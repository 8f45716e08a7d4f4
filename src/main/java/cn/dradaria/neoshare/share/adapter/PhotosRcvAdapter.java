/*
 * Backs the RecyclerView of attachments for a feed being composed or modified. The FeedSenderInfo
 * given to setFeedSenderInfo drives the layout. getItemCount and getItemViewType read it to choose
 * between a single video or panorama cell, photo cells only, or photo cells plus a trailing add
 * cell, and onBindViewHolder picks a bind method from the same flags. setFeedSenderInfo must be
 * called before the RecyclerView asks for counts or types, because they dereference senderInfo
 * without a null check. Taps go to OnPhotoActionListener, and bitmaps loaded in monkey-test mode
 * are collected so that recycleBitmaps can recycle them.
 */
package cn.dradaria.neoshare.share.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.model.LocalVideo;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.DoubleClickShapeImageView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotosRcvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PhotosRcvAdapter.class.getSimpleName();
    private List<Photo> photos;
    private FeedSenderInfo senderInfo;
    private Context context;
    /**
     * This field is public and can also be assigned through setListener; every click handler reads
     * it at tap time.
     */
    public OnPhotoActionListener listener;

    /**
     * Only the monkey-test load callbacks in bindNormalView add to this list; recycleBitmaps
     * recycles its entries but leaves them in the list.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();

    public PhotosRcvAdapter(Context context) {
        this.context = context;
    }

    public void setFeedSenderInfo(FeedSenderInfo senderInfo) {
        this.senderInfo = senderInfo;
        // senderInfo is dereferenced for logging, so a null argument throws NullPointerException
        // here.
        NeoLog.debug(TAG, "setFeedSenderInfo is Modify " + senderInfo.isModifyFeed());
    }

    public void setPhotos(List<Photo> photos) {
        // The reference is kept as given, so getPhotos and swapPhotos work on the caller's own
        // list.
        this.photos = photos;
        notifyDataSetChanged();
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void swapPhotos(int firstPosition, int secondPosition) {
        // Either index outside photos, such as the trailing add cell's position, makes
        // Collections.swap throw IndexOutOfBoundsException.
        Collections.swap(photos, firstPosition, secondPosition);
        // For adjacent positions, as in one step of a drag, swapping two items is the same as
        // moving one item by one place, which is what this notification reports.
        notifyItemMoved(firstPosition, secondPosition);
    }

    public void logPhotoUris() {
        if (photos != null) {
            for (Photo photo : photos) {
                NeoLog.debug(TAG, "uri: " + photo.getThumbPath());
            }
        }
    }

    // view types: 1 = photo, 2 = add button, 3 = video
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View itemView;
        // viewType comes from getItemViewType; any value other than 2 or 3 builds a photo holder.
        switch (viewType) {

            // The add cell reuses the photo item layout; bindAddView later replaces its image and
            // hides the other controls.
            case 2:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.item_post_photo, parent, false);
                holder = new AddViewHolder(itemView);
                break;
            case 3:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.item_post_video, parent, false);
                holder = new VideoViewHolder(itemView);
                break;
            default:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.item_post_photo, parent, false);

                holder = new ViewHolder(itemView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {

        // Holders are cast without a check, so the type computed here must match the one the
        // holder was created with.
        switch (getItemViewType(position)) {
            case 1:
                final ViewHolder holder = (ViewHolder) vh;
                Photo photo = getPhoto(position);
                // feed type 2 is a video feed
                if (2 == senderInfo.getFeedType()) {
                    // Feed type 2 reaches case 1 only when isPanorama is true, because
                    // getItemViewType gives other video feeds type 3, so bindDurationView takes
                    // its panorama branch here.
                    bindDurationView(holder, photo);
                } else if (senderInfo.isPanorama()) {
                    // getItemCount limits panorama feeds to a single cell.
                    bindPanoramaView(holder, getPhoto(position));
                } else {
                    bindNormalView(holder, photo);
                }
                // The current adapter position is read at click time, so moves without a rebind
                // still report the right index.
                holder.image.setOnClickListener(new DoubleClickShapeImageView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        int current = holder.getAdapterPosition();
                        if (listener != null && current != RecyclerView.NO_POSITION) {
                            listener.onPhotoClick(current);
                        }
                    }
                });
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, PhotosRcvAdapter.class);
                        int current = holder.getAdapterPosition();
                        if (listener != null && current != RecyclerView.NO_POSITION) {
                            listener.onRemoveClick(current);
                        }
                    }
                });
                break;
            case 2:
                AddViewHolder addViewHolder = (AddViewHolder) vh;
                bindAddView(addViewHolder);
                addViewHolder.image.setOnClickListener(new DoubleClickShapeImageView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (listener != null) {
                            listener.onAddClick();
                        }
                    }
                });
                break;
            case 3:
                final VideoViewHolder videoHolder = (VideoViewHolder) vh;
                // Only non-panorama video feeds reach this case, and they always have exactly one
                // cell.
                bindVideoView(videoHolder, getPhoto(position));
                videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, PhotosRcvAdapter.class);
                        if (listener != null) {
                            // This handler uses the position captured at bind time; because video
                            // feeds have one cell, that position is 0.
                            listener.onPhotoClick(position);
                        }
                    }
                });
                break;

        }


    }

    private void bindVideoView(VideoViewHolder holder, Photo photo) {
        // A modified feed shows the detail path with configured options and hides the cover label,
        // while a new feed shows the URL with no options and shows the cover label.
        if (senderInfo.isModifyFeed()) {
            ImageLoader.INSTANCE.displayImage(context, holder.image, photo.getDetailPath(), ImageOptions.configOptions(null), null);
            holder.coverLabel.setVisibility(View.GONE);
        } else {
            ImageLoader.INSTANCE.displayImage(context, holder.image, photo.getUrl(), null, null);
            holder.coverLabel.setVisibility(View.VISIBLE);
        }
        holder.durationText.setVisibility(View.VISIBLE);
        String timeStr = senderInfo.getVideoTime();
        NeoLog.debug(TAG, "bindVideoView timeStr: " + timeStr);
        // For example, a videoTime of "15000" becomes 15000 ms, is formatted, and is then placed
        // into the feed_send_video_duration string.
        long timeMillis = parseVideoTime(timeStr);
        String time = LocalVideo.formatDuration(timeMillis);
        holder.durationText.setText(context.getString(R.string.feed_send_video_duration, time));
    }

    /**
     * The video time in milliseconds; null counts as 0, a non-numeric string throws
     * NumberFormatException.
     */
    private static long parseVideoTime(String timeStr) {
        return timeStr == null ? 0 : Long.parseLong(timeStr);
    }

    private void bindDurationView(ViewHolder holder, Photo photo) {
        ImageLoader.INSTANCE.displayImage(context, holder.image, photo.getUrl(), null, null);
        // The remove button is hidden for this cell, so onRemoveClick cannot be triggered from it.
        holder.removeButton.setVisibility(View.GONE);
        holder.durationText.setVisibility(View.VISIBLE);
        long duration = parseVideoTime(senderInfo.getVideoTime());
        holder.durationText.setText(
                LocalVideo.formatDuration(duration));
        if (senderInfo.isPanorama()) {
            holder.durationText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.panorma_flag, 0, 0, 0);
            Resources resources = XApplication.getXResource();
            holder.durationText.setCompoundDrawablePadding(
                    resources.getDimensionPixelSize(R.dimen.dimen_9));
            holder.coverLabel.setVisibility(View.GONE);
        } else {
            // Holders are reused, so the left drawable is cleared here; otherwise a holder that
            // once showed the panorama flag would keep it.
            holder.durationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.coverLabel.setVisibility(View.VISIBLE);
        }
    }

    private void bindPanoramaView(ViewHolder holder, Photo photo) {
        // Panorama cells put the flag on the duration text and hide both the cover label and the
        // remove button.
        ImageLoader.INSTANCE.displayImage(context, holder.image, photo.getUrl(),
                ImageOptions.configOptions(null), null);
        holder.coverLabel.setVisibility(View.GONE);
        holder.durationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panorma_flag, 0, 0, 0);
        holder.durationText.setVisibility(View.VISIBLE);
        holder.removeButton.setVisibility(View.GONE);
    }

    /**
     * The list holds only bitmaps gathered in monkey-test mode. Null and already recycled entries
     * are skipped, so a second call recycles nothing again.
     */
    public void recycleBitmaps() {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private void bindNormalView(ViewHolder holder, Photo photo) {
        // In a modified feed the image comes from the detail path and the remove button is hidden;
        // in a new feed it comes from the URL and the button is shown.
        if (senderInfo.isModifyFeed()) {
            NeoLog.debug(TAG, "bindNormalView modifyFeed = true, uri: " + photo.getDetailPath());
            if (MonkeyUtils.isMonkeyTest()) {
                // In monkey-test mode the image is loaded through displayImageNoMemory with a
                // callback that keeps each loaded resource for recycleBitmaps.
                ImageLoader.INSTANCE.displayImageNoMemory(context, holder.image, photo.getDetailPath(), ImageOptions.configOptions(null), new LoadCallback() {
                    @Override
                    public void onStart2() {
                        // Do nothing now
                    }

                    @Override
                    public void onResourceReady(Object resource) {
                        // The resource is cast to Bitmap, so a resource of any other type would
                        // throw ClassCastException.
                        bitmaps.add((Bitmap) resource);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Do nothing now
                    }
                });
            } else {
                ImageLoader.INSTANCE.displayImage(context, holder.image, photo.getDetailPath(), ImageOptions.configOptions(null), null);
            }
            holder.removeButton.setVisibility(View.GONE);
        } else {
            NeoLog.debug(TAG, "bindNormalView modifyFeed = false, uri: " + photo.getUrl());
            if (MonkeyUtils.isMonkeyTest()) {
                ImageLoader.INSTANCE.displayImageNoMemory(context, holder.image, photo.getUrl(), ImageOptions.configOptions(null), new LoadCallback() {
                    @Override
                    public void onStart2() {
                        // Do nothing now
                    }

                    @Override
                    public void onResourceReady(Object resource) {
                        bitmaps.add((Bitmap) resource);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Do nothing now
                    }
                });
            } else {
                ImageLoader.INSTANCE.displayImage(context, holder.image, photo.getUrl(), ImageOptions.configOptions(null), null);
            }
            holder.removeButton.setVisibility(View.VISIBLE);

        }

        // Both branches end by hiding the cover label and duration text, which resets a holder
        // last bound by the duration or panorama path.
        holder.coverLabel.setVisibility(View.GONE);
        holder.durationText.setVisibility(View.GONE);
    }

    private void bindAddView(AddViewHolder holder) {
        // The add cell shows only the add drawable; its tap is routed to onAddClick in
        // onBindViewHolder.
        holder.image.setImageResource(R.drawable.ic_add_img);
        holder.coverLabel.setVisibility(View.GONE);
        holder.removeButton.setVisibility(View.GONE);
        holder.durationText.setVisibility(View.GONE);
    }

    private Photo getPhoto(int position) {
        return photos.get(position);
    }

    public int getPhotoCount() {
        return (photos == null) ? 0 : photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a new non-panorama feed with 4 photos has 5 items: positions 0 to 3 get
        // type 1, and position 4 gets type 2. With 9 photos the counts are equal, so no cell gets
        // type 2.
        int result = 1;

        int feedType = senderInfo.getFeedType();
        if (feedType == 2) {
            // A video feed has a single cell, which is a photo cell for panoramas and a video cell
            // otherwise.
            result = senderInfo.isPanorama() ? 1 : 3;
        } else if (!senderInfo.isPanorama() && !senderInfo.isModifyFeed()
                && getItemCount() != getPhotoCount()
                && position == getItemCount() - 1) {
            result = 2;
        }

        return result;
    }

    @Override
    public int getItemCount() {
        int result;
        int feedType = senderInfo.getFeedType();
        // Video and panorama feeds always report one cell, whatever the photo count.
        if (feedType == 2 || senderInfo.isPanorama()) {
            result = 1;
        } else if (senderInfo.isModifyFeed()) {
            // A modified feed shows exactly its photos, with no add cell.
            result = getPhotoCount();
        } else {
            // A null or empty list gives a count of 0, so a new feed then shows just the add cell.
            final int count = getPhotoCount();
            // at most 9 photos; below that an extra "add" item is shown
            if (count == 9) {
                result = count;
            } else {
                result = count + 1;
            }
        }
        return result;
    }

    public void setListener(OnPhotoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Photo cells come before the add cell, so the positions passed here are also indices into
     * photos.
     */
    public interface OnPhotoActionListener {
        void onRemoveClick(int position);

        void onPhotoClick(int position);

        void onAddClick();
    }

    /**
     * Holds the views of a photo cell and looks them up once from item_post_photo, so binding does
     * not search again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        DoubleClickShapeImageView image;
        ImageView removeButton;
        TextView coverLabel;
        TextView durationText;

        public ViewHolder(View view) {
            super(view);
            image = (DoubleClickShapeImageView) view.findViewById(R.id.drag_handle_id);
            coverLabel = (TextView) view.findViewById(R.id.set_cover);
            removeButton = (ImageView) view.findViewById(R.id.remove);
            durationText = (TextView) view.findViewById(R.id.video_duration);
        }
    }

    /**
     * Video cells have no remove button; the views come from item_post_video.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView coverLabel;
        TextView durationText;

        public VideoViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.drag_handle_id);
            coverLabel = (TextView) view.findViewById(R.id.set_cover);
            durationText = (TextView) view.findViewById(R.id.video_duration);
        }
    }

    /**
     * The views match ViewHolder, but the separate class lets onBindViewHolder tell add cells
     * apart by cast.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder {
        DoubleClickShapeImageView image;
        ImageView removeButton;
        TextView coverLabel;
        TextView durationText;

        public AddViewHolder(View view) {
            super(view);
            image = (DoubleClickShapeImageView) view.findViewById(R.id.drag_handle_id);
            coverLabel = (TextView) view.findViewById(R.id.set_cover);
            removeButton = (ImageView) view.findViewById(R.id.remove);
            durationText = (TextView) view.findViewById(R.id.video_duration);
        }
    }
}
