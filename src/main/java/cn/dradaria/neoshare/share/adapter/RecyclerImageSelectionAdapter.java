/*
 * Drives a photo-and-video picker grid whose first headerCount cells are camera and/or video entry
 * buttons chosen by galleryType, while the remaining cells show the attachments list offset by
 * that count. Each attachment cell's check icon behaves according to selectionMode: none, single
 * choice, capped toggle, or a mixed choice that locks the selection to one media type. Every mode
 * edits the shared selectedAttachments list and then redraws the grid. Tapping a thumbnail
 * classifies it as a panorama where applicable, applies size limits and reports it through
 * SelectionListener. Cell size is computed once in the constructor from screen width and column
 * count and applied when holders are created.
 */
package cn.dradaria.neoshare.share.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.share.AlbumHelper;
import cn.dradaria.neoshare.share.LocalVideoHelper;
import cn.dradaria.neoshare.share.model.LocalVideo;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.VrImageChecker;
import cn.dradaria.neoshare.utils.imageloader.DisplayOptions;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for picking local images and videos, with optional camera and video entry items at the top.
 */
public class RecyclerImageSelectionAdapter extends RecyclerView.Adapter {
    private static final String logTag = RecyclerImageSelectionAdapter.class.getSimpleName();

    /**
     * onSelectionCountChanged fires only from mixed-choice mode, with the tapped item's type and
     * the new selection size; onItemClicked fires from a thumbnail tap with the index inside
     * attachments, not the adapter position.
     */
    public interface SelectionListener {
        void onSelectionCountChanged(int status, int selection);

        void onItemClicked(int itemType, int position, long index, String path);
    }

    private Context context;
    private int itemSize;
    private int columnCount;
    /**
     * 1 gives a camera entry only, 2 a video entry only, any other value both.
     */
    private int galleryType;

    /**
     * Adapter positions below this count are entry cells; attachment i sits at position i +
     * headerCount.
     */
    private int headerCount;
    private List<Attachment> attachments;
    /**
     * Entries are matched by URL rather than identity, and their order gives the numbered badge
     * shown in mixed mode.
     */
    private ArrayList<Attachment> selectedAttachments;
    /**
     * Cap used by toggle and mixed modes; single-choice mode never holds more than one.
     */
    private int maxSelectable;

    private SelectionListener selectionListener;
    private View.OnClickListener cameraClickListener;
    private View.OnClickListener videoClickListener;

    /**
     * Numbered badges for mixed mode, indexed by the attachment's slot in selectedAttachments, so
     * the first selected shows badge 1, up to the ninth.
     */
    private int[] selectedIcons = new int[] {R.drawable.photo_selected_1, R.drawable.photo_selected_2,
            R.drawable.photo_selected_3, R.drawable.photo_selected_4, R.drawable.photo_selected_5,
            R.drawable.photo_selected_6, R.drawable.photo_selected_7, R.drawable.photo_selected_8,
            R.drawable.photo_selected_9,};

    /**
     * 0 hides check icons, 1 single choice, 2 toggle up to maxSelectable, 3 mixed choice; other
     * values leave the check icon as the recycled cell had it.
     */
    private int selectionMode = 0;
    private boolean cameraHeaderHidden = false;

    /**
     * -1 means nothing has been chosen yet; otherwise it is the media type the current selection
     * is locked to in mixed mode.
     */
    private int selectedType = -1;

    public RecyclerImageSelectionAdapter(int galleryType, Context context, int columnCount,
            List<Attachment> attachments, int maxSelectable) {
        this.galleryType = galleryType;
        this.context = context;
        this.attachments = attachments;
        this.maxSelectable = maxSelectable;
        this.selectedAttachments = new ArrayList<Attachment>();

        this.columnCount = columnCount;
        // Must run before any holder is created, because ImageViewHolder reads itemSize.
        calculateItemSize();
        updateHeaderCount();
    }

    public void setSelectionMode(int mode) {
        this.selectionMode = mode;
    }

    /**
     * Only sets the flag; updateHeaderCount must be called afterwards, and the grid redrawn, for
     * the entry cells to go, since the constructor already computed the count.
     */
    public void disableCameraHeader() {
        cameraHeaderHidden = true;
    }

    /**
     * Number of entry items (camera / video) shown before the attachments.
     */
    public void updateHeaderCount() {
        // Hiding removes both entry cells, not only the camera one.
        if (cameraHeaderHidden) {
            headerCount = 0;
        } else if (this.galleryType == 1) {
            headerCount = 1;
        } else if (this.galleryType == 2) {
            headerCount = 1;
        } else {
            headerCount = 2;
        }
    }

    private void calculateItemSize() {
        int screenWidth = XApplication.getDeviceWidth();
        int horizontalMargin = (int) context.getResources().getDimension(R.dimen.margin_6);
        // Width per column after one margin on each side and between columns, rounded up. Example:
        // width 1080, margin 10, 4 columns gives 1080 - 50 = 1030, and 1030 / 4 = 257 remainder 2,
        // so itemSize becomes 258. columnCount must be nonzero.
        int mod = (screenWidth - horizontalMargin * (columnCount + 1)) % columnCount;
        this.itemSize = (screenWidth - horizontalMargin * (columnCount + 1)) / columnCount;
        if (mod != 0) {
            ++this.itemSize;
        }
    }

    /**
     * Linear scan comparing URLs; returns the first matching slot, or -1 when the attachment is
     * not selected.
     */
    private int indexOfSelected(Attachment attachment) {
        int selected = -1;
        int count = selectedAttachments.size();
        for (int index = 0; index < count; index++) {
            if (selectedAttachments.get(index).getUrl().equals(attachment.getUrl())) {
                selected = index;
                break;
            }
        }
        return selected;
    }

    public ArrayList<Attachment> getSelectedAttachments() {
        // Returns the adapter's own list, so changes made by the caller alter the selection
        // directly.
        return selectedAttachments;
    }

    public int getSelectedCount() {
        return selectedAttachments == null ?  0 : selectedAttachments.size();
    }

    /**
     * A null list leaves the current selection and type untouched; otherwise the contents are
     * replaced with no cap check and no redraw, so the caller must notify.
     */
    public void setSelectedAttachments(List<Attachment> list, int type) {
        if (list != null) {
            selectedAttachments.clear();
            selectedAttachments.addAll(list);
            selectedType = type;
        }
    }

    /**
     * Every cell, entry buttons included, uses the same grid layout.
     */
    public ImageViewHolder createItemViewHolder(ViewGroup parent, int layout) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View itemView = layoutInflater.inflate(R.layout.recycler_item_image_grid, parent, false);
        return new ImageViewHolder(itemView);
    }

    public void bindItem(ImageViewHolder holder, int position) {

        // Entry cells are bound separately and get no preview or check handling.
        if (position < headerCount) {
            bindSpecialItem(holder, position);
        } else {
            Attachment attachment = attachments.get(position - headerCount);
            bindAttachment(holder, attachment);
            switch (selectionMode) {
            case 0:
                holder.checkView.setVisibility(View.GONE);
                break;
            case 1:
                bindSingleChoice(attachment, holder);
                break;
            case 2:
                bindSelectToggle(attachment, holder);
                break;
            case 3:
                bindMixedChoice(attachment, position, holder);
                break;
            default:
                break;
            }
            // Set for every attachment cell so a recycled cell never keeps an entry button's click
            // listener.
            bindPreviewClick(attachment, position, holder);
        }
    }

    private void bindPreviewClick(final Attachment attachment, final int position, final ImageViewHolder holder) {
        // Captured at bind time so the click can tell whether classification changed the type.
        final int displayType = attachment.getDisplayType();
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, RecyclerImageSelectionAdapter.class);
                // Classification runs at tap time and may turn type 1 into 3 or type 2 into 4.
                int itemType = classifyAttachment(attachment);
                // update display type
                if (itemType != displayType) {
                    attachment.setType(itemType);
                    // Redraws so the cell picks up the flag for its new type.
                    notifyDataSetChanged();
                }

                // Types 4 and 3 are compared against FileUtil.getFileSize(url, 3) with limits 100
                // and 20; an item at or over its limit shows a toast and the listener is not
                // called.
                if (itemType == 4
                        && FileUtil.getFileSize(attachment.getUrl(), 3) >= 100) {
                    ToastUtil.showToast(R.string.panorama_video_size_limit);
                } else if (itemType == 3
                        && FileUtil.getFileSize(attachment.getUrl(), 3) >= 20) {
                    ToastUtil.showToast(R.string.panorama_image_size_limit);

                } else {
                    if (selectionListener != null) {
                        Attachment temp = attachments.get(position - headerCount);
                        // Reports the index into attachments, not the adapter position, which
                        // still counts the entry cells.
                        selectionListener.onItemClicked(itemType, position - headerCount, attachment.getAttachmentId(),
                                temp.getUrl());
                    }
                }
            }
        });

    }

    private void bindSingleChoice(final Attachment attachment, ImageViewHolder holder) {
        // Captured at bind time; the click relies on the grid redrawing after every change so this
        // stays current.
        final int index = indexOfSelected(attachment);
        holder.checkView.setVisibility(View.VISIBLE);
        boolean isSelected = (index != -1);
        if (!isSelected) {
            holder.checkView.setImageResource(R.drawable.circle_checkbox);
        } else {
            holder.checkView.setImageResource(R.drawable.icon_checked);
        }

        holder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, RecyclerImageSelectionAdapter.class);
                // Set even when the tap deselects.
                selectedType = attachment.getDisplayType();
                // Clearing first keeps at most one selection: tapping the selected item leaves the
                // list empty, tapping another replaces it.
                selectedAttachments.clear();
                if (index == -1) {
                    selectedAttachments.add(attachment);
                }
                notifyDataSetChanged();
            }
        });
    }

    private void bindSelectToggle(final Attachment attachment, ImageViewHolder holder) {
        final int index = indexOfSelected(attachment);
        holder.checkView.setVisibility(View.VISIBLE);
        boolean isSelected = (index != -1);
        if (!isSelected) {
            holder.checkView.setImageResource(R.drawable.circle_checkbox);
        } else {
            holder.checkView.setImageResource(R.drawable.icon_checked);
        }

        holder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, RecyclerImageSelectionAdapter.class);
                // Removes by the bind-time index; otherwise adds only while below maxSelectable.
                // selectedType and the listener are untouched in this mode.
                if (index != -1) {
                    selectedAttachments.remove(index);
                } else if (selectedAttachments.size() < maxSelectable) {
                    selectedAttachments.add(attachment);
                } else {
                    ToastUtil.showToast(R.string.choose_completed_toast);
                }
                notifyDataSetChanged();
            }
        });
    }

    private void bindMixedChoice(final Attachment attachment, final int position, ImageViewHolder holder) {
        final int displayType = attachment.getDisplayType();
        // Bind-time slot in the selection; it picks the badge and is reused by the click handler.
        final int selectedIndex = indexOfSelected(attachment);
        boolean isSelected = (selectedIndex != -1);
        if (isSelected) {
            holder.checkView.setImageResource(selectedIcons[selectedIndex]);
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setImageResource(R.drawable.circle_checkbox);
        }

        // Visible in both states so unselected cells show an empty circle.
        holder.checkView.setVisibility(View.VISIBLE);
        holder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, RecyclerImageSelectionAdapter.class);
                final int itemType = classifyAttachment(attachment);
                // The type is stored before the checks below, so a rejected tap still keeps the
                // new classification.
                attachment.setType(itemType);

                if (itemType != displayType) {
                    // position is the adapter position, entry cells included, which is what
                    // RecyclerView expects.
                    notifyItemChanged(position);
                }
                NeoLog.info(logTag, "onClick," + "imagePath=" + attachment.getUrl() + ";selected position="
                        + selectedIndex + "    itemType = " + itemType + "     selectedType = " + selectedType);
                if (selectedIndex != -1) {
                    NeoLog.info(logTag, "cancel selected:" + attachment);
                    // Guards against the selection having shrunk since this cell was bound.
                    if (selectedIndex < selectedAttachments.size()) {
                        selectedAttachments.remove(selectedIndex);
                    }
                    if (selectedAttachments.size() == 0) {
                        selectedType = -1;
                    }
                } else {
                    // Rejections in this block return early, skipping the listener, the redraw and
                    // the tracking event.
                    if (itemType == 4
                            && FileUtil.getFileSize(attachment.getUrl(), 3) >= 100) {
                        ToastUtil.showToast(R.string.panorama_video_size_limit);
                        return;
                    }
                    if (itemType == 3
                            && FileUtil.getFileSize(attachment.getUrl(), 3) >= 20) {
                        ToastUtil.showToast(R.string.panorama_image_size_limit);
                        return;
                    }
                    // Images must pass FileUtil.isInvalidImage and videos FileUtil.isUnusableImage
                    // before they can be added.
                    if (isImageType(itemType) && FileUtil.isInvalidImage(attachment.getUrl())) {
                        ToastUtil.showToast(R.string.image_unsupport);
                        return;
                    }
                    if (isVideoType(itemType) && FileUtil.isUnusableImage(attachment.getUrl())) {
                        ToastUtil.showToast(R.string.video_unsupport);
                        return;
                    }

                    // only attachments of one type may be selected together
                    if (selectedType == -1) {
                        // The first pick fixes selectedType for the rest of the selection.
                        NeoLog.info(logTag, "add it 0:" + attachment.getUrl());
                        selectedAttachments.add(attachment);
                        selectedType = itemType;
                    } else {
                        if (itemType == selectedType) {
                            // Types 1 and 13 accept several picks up to maxSelectable; types 2, 4
                            // and 3 allow just one, so a second pick of the same type only shows a
                            // toast.
                            if ((selectedType == 1)
                                    || (selectedType == 13)) {

                                if (selectedAttachments.size() >= maxSelectable) {
                                    ToastUtil.showToast(R.string.choose_completed_toast);
                                } else {
                                    NeoLog.info(logTag, "add it 1:" + attachment.getUrl());
                                    selectedAttachments.add(attachment);
                                    selectedType = itemType;
                                }
                            } else if (selectedType == 2) {
                                ToastUtil.showToast(R.string.only_choose_one_video);
                            } else if (selectedType == 4) {
                                ToastUtil.showToast(R.string.only_choose_one_panorama_video);
                            } else if (selectedType == 3) {
                                ToastUtil.showToast(R.string.only_choose_one_panorama_image);
                            }
                        } else {
                            // Example: with two type 1 images picked, tapping a type 2 video lands
                            // here; the selection stays at two and the listener below receives (2,
                            // 2).
                            ToastUtil.showToast(R.string.only_choose_one_type);
                        }
                    }
                }
                // Called for removals, additions and same-type rejections alike, with the tapped
                // item's type.
                if (selectionListener != null) {
                    selectionListener.onSelectionCountChanged(itemType, selectedAttachments.size());
                }
                notifyDataSetChanged();
                UmengEventTracker.UpLoadPhotoEvents.selectAlbumPhoto();
            }

        });

    }

    /**
     * Position 0 is the camera for gallery type 1 and any other value, the video entry for type 2;
     * position 1 is the video entry only when both are shown.
     */
    private void bindSpecialItem(ImageViewHolder holder, int position) {

        if (galleryType == 1) {
            if (position == 0) {
                bindCameraItem(holder.imageView);
            }
        } else if (galleryType == 2) {
            if (position == 0) {
                bindVideoItem(holder.imageView);
            }
        } else {
            if (position == 0) {
                bindCameraItem(holder.imageView);
            } else if (position == 1) {
                bindVideoItem(holder.imageView);
            }
        }
        // Holders are shared with attachment cells, so badges and flags left from a recycled cell
        // are hidden.
        holder.checkView.setVisibility(View.GONE);
        holder.flagView.setVisibility(View.GONE);
        holder.gifFlagView.setVisibility(View.GONE);
    }

    private void bindCameraItem(ImageView imageView) {
        NeoLog.info(logTag, "setCameraItem");
        // Cancels any Glide request still bound to this recycled view so a late thumbnail cannot
        // replace the button icon.
        Glide.clear(imageView);
        imageView.setImageDrawable(null);
        imageView.setImageResource(R.drawable.enter_camera);
        imageView.setOnClickListener(cameraClickListener);
    }

    private void bindVideoItem(ImageView imageView) {
        NeoLog.info(logTag, "setVideoItem");
        Glide.clear(imageView);
        imageView.setImageDrawable(null);
        imageView.setImageResource(R.drawable.enter_video);
        imageView.setOnClickListener(videoClickListener);
    }

    private void bindAttachment(final ImageViewHolder holder, final Attachment attachment) {
        // Cleared so a recycled cell does not show the previous thumbnail while the new one loads.
        holder.imageView.setImageDrawable(null);

        String displayUrl = attachment.getUrl();
        DisplayOptions options;

        int displayType = attachment.getDisplayType();
        // Videos always show the flag with their duration text; the icon depends on display type 2
        // or 4.
        if (attachment instanceof LocalVideo) {
            holder.gifFlagView.setVisibility(View.GONE);
            holder.flagView.setVisibility(View.VISIBLE);

            if (displayType == 2) {
                holder.flagView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_video_icon, 0, 0, 0);
            } else if (displayType == 4) {
                holder.flagView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panorma_flag, 0, 0, 0);
            }
            holder.flagView.setText(((LocalVideo) attachment).getDurationText());
            options = ImageOptions.diskCacheOptions();

        } else {
            holder.flagView.setVisibility(View.GONE);
            // flagView is hidden first and shown again only for type 3, with empty text so no
            // duration from a recycled video cell remains.
            holder.gifFlagView.setVisibility(attachment.isGif() ?  View.VISIBLE : View.GONE);
            if (displayType == 1) {
                holder.flagView.setVisibility(View.GONE);
            } else if (displayType == 3) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.flagView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panorma_flag, 0, 0, 0);
                holder.flagView.setText("");
            }

            options = ImageOptions.configOptions(null);
        }
        NeoLog.info(logTag, "displayUrl=" + displayUrl);
        ImageLoader.INSTANCE.displayImage(context, holder.imageView, displayUrl, options, new LoadCallback<Bitmap>() {
            @Override
            public void onStart2() {
                // The same placeholder is shown while loading and after a failure.
                holder.imageView.setImageResource(R.drawable.default_pic);
            }

            @Override
            public void onResourceReady(Bitmap resource) {

            }

            @Override
            public void onFailure(Exception error) {
                holder.imageView.setImageResource(R.drawable.default_pic);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list still shows the entry cells.
        return attachments == null ? headerCount : headerCount + attachments.size();
    }

    public int getSelectedType() {
        return selectedType;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView checkView;
        /** gif flag view */
        public View gifFlagView;
        /** video or panorama flag view */
        public TextView flagView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            // set size of imageView
            imageView.setMinimumHeight(itemSize);
            imageView.setMinimumWidth(itemSize);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemSize));
            checkView = (ImageView) itemView.findViewById(R.id.check);
            gifFlagView = itemView.findViewById(R.id.item_gif_flag);
            flagView = (TextView) itemView.findViewById(R.id.item_flag);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder always returns an ImageViewHolder, so the cast holds.
        bindItem((ImageViewHolder) holder, position);
    }

    public void setCameraClickListener(View.OnClickListener cameraClickListener) {
        this.cameraClickListener = cameraClickListener;
    }

    public void setVideoClickListener(View.OnClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * 3 counts as an image and 4 as a video, so panorama forms pass the same validity checks as
     * their base types.
     */
    private boolean isImageType(int itemType) {
        return itemType == 1
                || itemType == 13
                || itemType == 3;
    }
    private boolean isVideoType(int itemType) {
        return itemType == 2
                || itemType == 4;
    }


    /**
     * Resolves whether an image or video is a panorama, caching the result, and returns the resulting type.
     */
    private int classifyAttachment(Attachment attachment) {
        // Only types 1 and 2 are examined; every other type is returned unchanged.
        int itemType = attachment.getDisplayType();
        if (itemType == 1) {
            // The buffer is checked first so a URL already found to be a panorama skips the
            // VrImageChecker test; a positive test is added to the buffer. Negative results are
            // not buffered and are tested again on each tap.
            if (AlbumHelper.INSTANCE.containsInPanoramaPhotosBuffer(attachment.getUrl())) {
                return 3;
            } else if (VrImageChecker.isPanoramaImage(attachment.getUrl())) {
                AlbumHelper.INSTANCE.addPanoramaPhotoToBuffer(attachment.getUrl());
                return 3;
            }

        } else if (itemType == 2) {
            if (LocalVideoHelper.INSTANCE.containsInPanoramaVideosBuffer(attachment.getUrl())) {
                return 4;
            }

            // Same pattern for videos: a buffered URL returns 4 at once, otherwise
            // VrImageChecker.isMonoVideo decides and a positive result is buffered.
            if (VrImageChecker.isMonoVideo(attachment.getUrl())) {
                LocalVideoHelper.INSTANCE.addPanoramaVideoToBuffer(attachment.getUrl());
                return 4;
            }
        }
        return itemType;
    }
}
