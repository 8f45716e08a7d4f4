/*
 * Binds and refreshes list item views for feeds that are still being sent or have failed to send.
 * bindViewHolder looks up the child views once, stores the holder as the item view's tag and the
 * feed address as a second tag. It then sets visibility, progress, state text, click handlers and
 * thumbnail from the feed's state. Later progress and state updates arrive by feed id with a
 * possibly recycled view. refreshStateText and updateProgressById first compare the id with the
 * stored address, so a view now showing another feed is left alone.
 */
package cn.dradaria.neoshare.feed.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.repository.UnsendFeedRepository;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class UnsendViewHelper {

    /**
     * Holds the child views found once per bind, so later updates avoid repeated findViewById
     * calls.
     */
    public static class ViewHolder {
        public View sendStatusView;

        public LinearLayout progressParent;
        public ProgressBar progressBar;
        public ImageView thumbView;
        public TextView stateText;

        public View uploadFailView;

        public ImageView resendButton;
        public ImageView deleteButton;
        public ImageView cancelButton;
    }

    public static ViewHolder bindViewHolder(final UnsendFeed feed, View view) {
        ViewHolder holder = new ViewHolder();
        holder.sendStatusView = view.findViewById(R.id.send_status_view);
        holder.progressParent = (LinearLayout) view.findViewById(R.id.progress_parent);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        holder.thumbView = (ImageView) view.findViewById(R.id.unsend_feed_thumb);
        holder.uploadFailView = view.findViewById(R.id.upload_fail);
        holder.stateText = (TextView) view.findViewById(R.id.send_state);
        holder.resendButton = (ImageView) view.findViewById(R.id.resend_iv);
        holder.deleteButton = (ImageView) view.findViewById(R.id.delete_iv);
        holder.cancelButton = (ImageView) view.findViewById(R.id.btn_cancel);
        view.setTag(holder);
        // The thumbnail's view id serves only as a tag key here; the value is the address that
        // later updates compare against.
        view.setTag(R.id.unsend_feed_thumb, feed.getAddress());

        bindActions(feed, holder);

        return holder;
    }

    private static void bindActions(final UnsendFeed feed, ViewHolder holder) {
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, UnsendViewHelper.class);
                // One listener serves both buttons, so it branches on the clicked view's id; any
                // other id does nothing.
                switch (v.getId()) {
                    case R.id.resend_iv:
                        // Resend is attempted only with a network; otherwise a toast reports the
                        // error and the feed is left as it is.
                        if (!NetworkUtils.isNetworkAvailable()) {
                            ToastUtil.showToast(R.string.detail_network_error);
                        } else {
                            FeedSenderManager.getInstance().resend(feed);
                        }
                        break;
                    case R.id.delete_iv:
                        confirmRemove(feed);
                        break;
                    default:
                        break;
                }
            }
        };

        LogUtil2.logFeedError("bindunsendview,feed state=" + feed.getState() + ";feedid=" + feed.getAddress());

        UnsendFeed.State state = feed.getState();
        switch (state) {
            // Failed states offer resend and delete and show the failure view, hiding progress and
            // cancel.
            case POSTED_FAILED:
            case UPLOAD_FIALED:
            case SEND_FAILED:
            case NEGOTIATE_FAILED:
            case ENCODING_FAILED:
            case CUTING_FAILED:
            case CONFIRM_FAILED:
            case SUBJECTDEL_FAILED:
                holder.resendButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.uploadFailView.setVisibility(View.VISIBLE);
                holder.progressParent.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
                break;
            // States still in progress hide the failure controls and show progress, cancel and a
            // state label.
            case SAVE_ONLY:
            case CUTING:
            case IDLE:
            case ENCODING:
            case SENDING:
            case WAITING:
                holder.resendButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.uploadFailView.setVisibility(View.GONE);
                holder.progressParent.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
                // Progress comes from FeedSenderManager, keyed by the feed address, so a rebound
                // view resumes at the current value.
                float progress = FeedSenderManager.getInstance().getProgress(feed.getAddress());
                setProgressValue(progress, holder);
                showStateText(holder, state);
                break;
            // Any other state leaves visibility as the view's previous bind set it.
            default:
                break;
        }

        holder.resendButton.setOnClickListener(clickListener);
        holder.deleteButton.setOnClickListener(clickListener);

        // The thumbnail loads from the feed's cover source on every bind, with options from
        // ImageOptions.configOptions(null) and no listener.
        ImageLoader.INSTANCE.displayImage(XApplication.getContext(), holder.thumbView, feed.getCoverSource(), ImageOptions.configOptions(null), null);
    }

    private static void setProgressValue(float progress, ViewHolder holder) {
        // Progress is a fraction scaled by 100 and truncated: 0.456 becomes 45, and 1.0 becomes
        // 100.
        holder.progressBar.setProgress((int) (100.0F * progress));
    }

    /**
     * Skips the update when the view's tag held no ViewHolder.
     */
    private static void updateProgressIfBound(float progress, ViewHolder holder) {
        if (holder != null) {
            setProgressValue(progress, holder);
        }
    }

    private static void confirmRemove(final UnsendFeed feed) {
        String message = XApplication.getContext().getString(R.string.remove_unsend_feed);

        String okTitle = XApplication.getContext().getString(android.R.string.ok);
        String cancelTitle = XApplication.getContext().getString(R.string.cancel);

        // The dialog is shown on the activity at the top of ActivityStack. The OK handler calls
        // countUnsendFeeds with the feed address and a null second argument. The cancel handler
        // does nothing beyond the CrashTrail click hook.
        DialogUtils.newMessageDialog(ActivityStack.getInstance().getCurrentActivity(), message, okTitle, cancelTitle, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, UnsendViewHelper.class);
                new UnsendFeedRepository(XApplication.getContext()).countUnsendFeeds(feed.getAddress(),null);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, UnsendViewHelper.class);
            }
        });
    }

    private static void showStateText(ViewHolder holder, UnsendFeed.State state) {
        LogUtil2.logDebug("get view view state is:" + state);
        if (holder != null) {
            // WAITING, SAVE_ONLY and IDLE all show the waiting text, and ENCODING and CUTING share
            // the video-changing text; other states keep the current text.
            if (state == UnsendFeed.State.WAITING || state == UnsendFeed.State.SAVE_ONLY||state ==UnsendFeed.State.IDLE) {
                holder.stateText.setText(R.string.upload_waiting);
            } else if (state == UnsendFeed.State.ENCODING) {
                holder.stateText.setText(R.string.upload_video_changing);
            } else if (state == UnsendFeed.State.SENDING) {
                holder.stateText.setText(R.string.upload_uploading);
            } else if (state == UnsendFeed.State.CUTING) {
                holder.stateText.setText(R.string.upload_video_changing);
            }
        }
    }

    public static void refreshStateText(String feedId, View itemView, UnsendFeed.State state) {
        LogUtil2.logDebug("update state text view state is:" + state);
        ViewHolder holder = null;
        if (itemView != null) {
            // feedId must be non-null or this throws; a view with no stored address yields false
            // and no holder.
            if (feedId.equals((String) itemView.getTag(R.id.unsend_feed_thumb))) {
                holder = (ViewHolder) itemView.getTag();
            }
            if (holder != null) {
                // Unlike showStateText, only WAITING maps to the waiting text here; SAVE_ONLY,
                // IDLE and failed states fall to the else branch and keep whatever text is shown.
                if (state == UnsendFeed.State.WAITING) {
                    holder.stateText.setText(R.string.upload_waiting);
                } else if (state == UnsendFeed.State.ENCODING) {
                    holder.stateText.setText(R.string.upload_video_changing);
                } else if (state == UnsendFeed.State.SENDING) {
                    holder.stateText.setText(R.string.upload_uploading);
                } else if (state == UnsendFeed.State.CUTING) {
                    holder.stateText.setText(R.string.upload_video_changing);
                } else {
                    LogUtil2.logDebug("update state text view else");
                }
            }
        }
    }

    public static void updateProgressById(String feedId, float progress, View destView) {
        if (destView == null) {
            NeoLog.debug("UnsentViewHelper", "Update progress failed, item view = null");
        } else if (feedId.equals((String) destView.getTag(R.id.unsend_feed_thumb))) {
            NeoLog.debug("UnsentViewHelper", "Find sending feed view, update progress");
            ViewHolder holder = (ViewHolder) destView.getTag();
            updateProgressIfBound(progress, holder);
        }

    }
}
