/*
 * Shows a full-screen menu of sharing and management actions for one feed item and runs whichever
 * action is tapped. The constructor stores the forward info, source type and activity, then
 * initViews inflates the layout, chooses which rows appear for that source type and the signed-in
 * user, and routes every row to onClick. showAtAnchor displays the window and plays the enter
 * animation. Most actions end in close, which plays the exit animation and dismisses only when the
 * fade finishes. Collect, report, delete, circle removal and pin-to-top send server requests whose
 * callbacks show toasts, update local caches or broadcasts, then close; pin-to-top goes through a
 * presenter that answers in showToTopResult.
 */
package cn.dradaria.neoshare.feed.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.presenter.FeedToTopContract;
import cn.dradaria.neoshare.feed.presenter.FeedToTopPresenter;
import cn.dradaria.neoshare.feed.view.FeedCardShareActivity;
import cn.dradaria.neoshare.feed.view.ForwardEditActivity;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.photo.CirclePostRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.profile.view.FansAndFollowersActivity;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.sharesdk.ShareWeChatTimeLineActivity;
import cn.dradaria.neoshare.sharesdk.WeChatShareHelper;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils2;
import cn.dradaria.neoshare.utils.MentionJsonUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;
import cn.dradaria.neoshare.view.ChoosePopupWindow;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A popup window that is also the click listener for its own rows and the view side of the
 * pin-to-top presenter. One instance serves a single feed item, and its layout is fixed when it is
 * constructed.
 */
@Instrumented
public class FeedMorePopupWindow extends PopupWindow implements OnClickListener,
        OnDismissListener, FeedToTopContract.FeedToTopViewApi {
    /**
     * Pin-to-top row. Its label switches between pin and cancel-pin, and showToTopResult compares
     * that label text to decide which success toast to show.
     */
    private TextView mToTopTextView;
    /**
     * Share data and owner of the feed. onClick refuses every row action while this is null and
     * shows the sending toast instead.
     */
    private ForwardInfo mForwardInfo;
    /**
     * The feed behind the menu, used by the pin, card, modify, in-app share, delete and WeChat
     * paths. isOwnFeed and canGenerateCard treat null as a no.
     */
    private Feed mFeed;
    /**
     * Where the menu was opened from. reportShareSource maps 0 to the following list, 1 to feed
     * detail and 3 to search list. Value 2 hides the personal rows, and 1 also finishes the
     * hosting activity after a delete or circle removal.
     */
    private int mSourceType;
    private View mRootView;
    private TextView mTitle;
    private View mShareView;
    private View mMoreView;
    private TextView mCollectView;
    private View mShareNeoshareView;
    private View mShareQQView;
    private View mShareWeixinFriendView;
    private View mShareWeixinView;
    private View mShareSinaView;
    private View mCopyLinkView;
    private View mModifyFeedView;
    private View mDeleteView;
    private View mCloseView;
    private View mPrivateMessageView;
    private View mReportView;
    /**
     * Hosting activity, used to inflate, launch screens and host dialogs. The pin confirmation
     * dialogs only appear when it is a FragmentActivity.
     */
    private Activity mContext;
    /**
     * Circle the feed belongs to. When it is non-null and isManager returns true, the
     * remove-from-circle row is shown, and its author name is sent with the removal request.
     */
    private CircleTopicItem mCircleTopic;
    private View mRemoveFromCircleView;
    private View mGenerateCardView;
    /**
     * Set by showAtAnchor and later used as the anchor for the report-reason chooser, so
     * showAtAnchor must run before the report row can work.
     */
    private View mAnchorView;
    /**
     * Whether the feed is pinned, computed once in initViews from the stored pin maps. When false,
     * a tap on the pin row asks for confirmation; when true, it sends the cancel request straight
     * away.
     */
    private boolean mIsToTop;
    /**
     * Created at the end of initViews with this window as its view; results come back through
     * showToTopResult.
     */
    private FeedToTopContract.FeedToTopPresenterApi mToTopPresenter;

    /**
     * initViews runs inside the constructor and reads mSourceType and mForwardInfo, so both are
     * assigned before it. Fields it reads that are not set here keep their default values.
     */
    public FeedMorePopupWindow(Activity context, ForwardInfo forwardinfo, int sourcetype) {
        mSourceType = sourcetype;
        mForwardInfo = forwardinfo;
        mContext = context;
        initViews();
    }

    /**
     * Works as a toggle. If the window is already showing, or the activity is finishing, the call
     * dismisses at once with no animation and shows nothing.
     */
    public void showAtAnchor(View anchor) {
        mAnchorView = anchor;
        if (isShowing() || mContext.isFinishing()) {
            dismiss();
            return;
        }
        // The window is MATCH_PARENT in both directions, so LEFT with zero offsets covers the
        // whole screen. The anchor only supplies the window token.
        showAtLocation(anchor, Gravity.LEFT, 0, 0);
        showEnterAnimation();
    }

    private void initViews() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.feed_list_more_dialog,
                null);
        mTitle = (TextView) mRootView.findViewById(R.id.title);
        mShareView = mRootView.findViewById(R.id.share_view);
        mMoreView = mRootView.findViewById(R.id.more_view);
        mCollectView = (TextView) mRootView.findViewById(R.id.more_collect);
        mShareNeoshareView = mRootView.findViewById(R.id.more_share_neoshare);
        mShareSinaView = mRootView.findViewById(R.id.more_share_sina);
        mShareWeixinFriendView = mRootView.findViewById(R.id.more_share_weixinfriend);
        mShareWeixinView = mRootView.findViewById(R.id.more_share_weixin);
        mShareQQView = mRootView.findViewById(R.id.more_share_qq);
        mCopyLinkView = mRootView.findViewById(R.id.more_copy_link);
        mModifyFeedView = mRootView.findViewById(R.id.more_modify_feed);
        mDeleteView = mRootView.findViewById(R.id.more_delete);
        mCloseView = mRootView.findViewById(R.id.more_close);
        mPrivateMessageView = mRootView.findViewById(R.id.more_private_message);
        mReportView = mRootView.findViewById(R.id.more_report);
        mRemoveFromCircleView = mRootView.findViewById(R.id.remove_feed_from_circle);
        mGenerateCardView = mRootView.findViewById(R.id.more_generate_card);
        mToTopTextView = (TextView) mRootView.findViewById(R.id.home_to_top);
        // set visibility
        switch (mSourceType) {
            case 0:
            case 1:
            case 3:
                mTitle.setText(R.string.share_to);
                mShareView.setVisibility(View.VISIBLE);
                mMoreView.setVisibility(View.VISIBLE);
                mCopyLinkView.setVisibility(View.VISIBLE);
                // Only a circle manager may take a feed out of the circle, so every other user
                // gets the row hidden.
                if (null != mCircleTopic && mCircleTopic.isManager()) {
                    mRemoveFromCircleView.setVisibility(View.VISIBLE);
                } else {
                    mRemoveFromCircleView.setVisibility(View.GONE);
                }
                // The three owner checks read mForwardInfo.getUser(), so they are skipped when
                // forward info is null and those rows keep their layout visibility.
                if (mForwardInfo != null) {
                    updateCollectButton();
                    updateOwnerVisibility();
                    updateModifyVisibility();
                }
                // This line only ever makes the card row visible. When the check fails, the row
                // keeps the visibility set in the layout.
                if(canGenerateCard(mFeed)){
                    mGenerateCardView.setVisibility(View.VISIBLE);
                }

                // Only the author can pin. The label is picked from whether the feed id appears in
                // either stored pin map.
                if (isOwnFeed()) {
                    mToTopTextView.setVisibility(View.VISIBLE);
                    mIsToTop = isFeedToTop(mFeed.getFeedId());
                    if (mIsToTop) {
                        mToTopTextView.setText(R.string.cancel_home_to_top);
                    } else {
                        mToTopTextView.setText(R.string.home_to_top);
                    }
                }
                break;
            case 2:
                mTitle.setText(R.string.share_to);
                mShareView.setVisibility(View.VISIBLE);
                mMoreView.setVisibility(View.VISIBLE);
                mCopyLinkView.setVisibility(View.VISIBLE);
                mPrivateMessageView.setVisibility(View.GONE);
                mCollectView.setVisibility(View.GONE);
                mReportView.setVisibility(View.GONE);
                mDeleteView.setVisibility(View.GONE);
                mRemoveFromCircleView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // end set visibility
        if (mSourceType == 1
                || mSourceType == 0 ||
                mSourceType == 3) {
            mShareNeoshareView.setVisibility(View.VISIBLE);
        }
        // Every row passes through this.onClick, which runs the login and forward-info checks
        // before dispatching on the view id. The close button and backdrop below use their own
        // listeners, which skip those checks.
        mShareNeoshareView.setOnClickListener(this);
        mShareSinaView.setOnClickListener(this);
        mShareWeixinView.setOnClickListener(this);
        mShareWeixinFriendView.setOnClickListener(this);
        mShareQQView.setOnClickListener(this);
        mCopyLinkView.setOnClickListener(this);
        mModifyFeedView.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);
        mCollectView.setOnClickListener(this);
        mRemoveFromCircleView.setOnClickListener(this);
        mCloseView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CrashTrail.getInstance().onClickEventEnter(arg0, FeedMorePopupWindow.class);
                close();
            }
        });
        mPrivateMessageView.setOnClickListener(this);
        mReportView.setOnClickListener(this);
        mGenerateCardView.setOnClickListener(this);
        mToTopTextView.setOnClickListener(this);

        // The dimmed backdrop around the content acts as a second close button and plays the same
        // exit animation.
        mRootView.findViewById(R.id.alpha).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedMorePopupWindow.class);
                close();
            }
        });

        // Focus, outside-touch handling and a non-null background drawable let PopupWindow handle
        // the back key and touches outside its content.
        setContentView(mRootView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
        // The presenter is built only after all views exist, because its callback showToTopResult
        // reads mToTopTextView. onReset runs before any toTop request is made.
        mToTopPresenter = new FeedToTopPresenter(this, mContext);
        mToTopPresenter.onReset();
    }

    /**
     * Compares the signed-in app uid with the feed author's id. Calling equals on the uid means a
     * null author id gives false, and a null feed also gives false.
     */
    private boolean isOwnFeed() {
        if (mFeed == null) {
            return false;
        }
        String userId = mFeed.getUser().getUserId();
        if (AccountPrefs.getAppUid(mContext).equals(userId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for a non-null feed whose type is not 2, that is not anonymous and has no GIF. For
     * example, type 1, named, no GIF gives true, while any type-2 feed gives false.
     */
    private boolean canGenerateCard(Feed feed) {
        if (feed != null && feed.getType() != 2 && !mFeed.isAnonymous() && !mFeed.hasGifImage()) {
            return true;
        }
        return false;
    }

    /**
     * The author sees the delete row but not private message; everyone else sees the reverse.
     */
    private void updateOwnerVisibility() {
        String uid = AccountPrefs.getAppUid(mContext);
        if (uid.equals(mForwardInfo.getUser().getUserId())) {
            mDeleteView.setVisibility(View.VISIBLE);
        } else {
            mDeleteView.setVisibility(View.GONE);
        }

        if (uid.equals(mForwardInfo.getUser().getUserId())) {
            mPrivateMessageView.setVisibility(View.GONE);
        } else {
            mPrivateMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the author can edit the feed, so the modify row follows the same uid comparison.
     */
    private void updateModifyVisibility() {
        String uid = AccountPrefs.getAppUid(mContext);
        if (uid.equals(mForwardInfo.getUser().getUserId())) {
            mModifyFeedView.setVisibility(View.VISIBLE);
        } else {
            mModifyFeedView.setVisibility(View.GONE);
        }
    }

    /**
     * Collecting your own post is not offered. For others, the icon shows the stored state; the
     * collected text is set only when the feed is stored, otherwise the layout's label stays.
     */
    private void updateCollectButton() {
        String uid = AccountPrefs.getAppUid(XApplication.getContext());
        if (uid.equals(mForwardInfo.getUser().getUserId())) {
            mCollectView.setVisibility(View.GONE);
        } else {
            mCollectView.setVisibility(View.VISIBLE);
            if (mForwardInfo.isStored()) {
                mCollectView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.selector_more_colleced, 0, 0);
                mCollectView.setText(R.string.collected);
            } else {
                mCollectView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.more_collected_bg, 0, 0);
            }
        }
    }

    /**
     * Slides the content in from an animation resource and fades the backdrop from 0 to 0.5 alpha
     * over 300 ms. setFillAfter keeps both at their end state after the animations finish.
     */
    private void showEnterAnimation() {
        View content = mRootView.findViewById(R.id.content);
        Animation animation = AnimationUtils.loadAnimation(mContext,
                R.anim.feedlist_more_dialog_enter_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        content.startAnimation(animation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.5f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        View alpha = mRootView.findViewById(R.id.alpha);
        alpha.setBackgroundColor(mContext.getResources().getColor(
                R.color.master_bg));
        alpha.startAnimation(alphaAnimation);
    }

    /**
     * Reverses the entrance: plays the exit animation and fades the backdrop from 0.5 to 0 over
     * 200 ms. The window stays on screen until the fade ends, and only then is dismiss called.
     */
    private void dismissWithAnimation() {
        View content = mRootView.findViewById(R.id.content);
        Animation animation = AnimationUtils.loadAnimation(mContext,
                R.anim.feedlist_more_dialog_exit_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        content.startAnimation(animation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        View alpha = mRootView.findViewById(R.id.alpha);
        alpha.setBackgroundColor(mContext.getResources().getColor(
                R.color.aa000000));
        alpha.startAnimation(alphaAnimation);
        // Attaching the listener after startAnimation still works, because the animation only
        // begins on the next draw pass and its end callback fires after that.
        alphaAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
    }

    /**
     * When checkLoginAndNotify returns true, the tap is dropped and the window stays open. A null
     * mForwardInfo also stops every row here, before the switch runs.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, FeedMorePopupWindow.class);
        if(AccountPrefs.checkLoginAndNotify(mContext)) {
            return;
        }
        if (mForwardInfo == null) {
            ToastUtil.showToast(mContext.getResources().getString(R.string.sending));
            return;
        }
        switch (v.getId()) {
        // Each share channel follows the same order: report the source, log a generic feed-share
        // event and a per-channel event, then run the channel's share method.
        case R.id.more_share_sina:
            reportShareSource();
            if (null != mForwardInfo) {
                EventTracker.ShareEvents.trackShare(
                        mContext,
                        "type_feed",
                        mForwardInfo.getFeedId());
                EventTracker.ShareEvents.trackShareByChannel(
                        mContext,
                        "weibo",
                        mForwardInfo.getFeedId());
            }
            shareToWeibo();
            break;
        case R.id.more_share_weixinfriend:
            reportShareSource();
            if (null != mForwardInfo) {
                EventTracker.ShareEvents.trackShare(
                        mContext,
                        "type_feed",
                        mForwardInfo.getFeedId());
                EventTracker.ShareEvents.trackShareByChannel(
                        mContext,
                        "wechat_timeline",
                        mForwardInfo.getFeedId());
            }
            // With the network up, feed type 1 goes to the timeline activity and type 2 goes to
            // the friend share helper. Any other type does nothing, and the window stays open.
            if (!CommonUtils.isNetworkAvailable(mContext)) {
                ToastUtil.showToast(R.string.network_not_connected);
            } else {
                if (mFeed.getType() == 1) {
                    shareToWeixinTimeline();
                } else if (mFeed.getType() == 2) {
                    shareToWeixinFriend();
                }
            }
            break;
        case R.id.more_share_weixin:
            reportShareSource();
            if (null != mForwardInfo) {
                EventTracker.ShareEvents.trackShare(
                        mContext,
                        "type_feed",
                        mForwardInfo.getFeedId());
                EventTracker.ShareEvents.trackShareByChannel(
                        mContext,
                        "wechat",
                        mForwardInfo.getFeedId());
            }
            shareToWeixin();
            break;
        // Copies the feed's target URL to the clipboard and closes right away; no external app is
        // involved.
        case R.id.more_copy_link:
            reportShareSource();
            if (null != mForwardInfo) {
                EventTracker.ShareEvents.trackShare(
                        mContext,
                        "type_feed",
                        mForwardInfo.getFeedId());
                EventTracker.ShareEvents.trackShareByChannel(
                        mContext,
                        "copy_link",
                        mForwardInfo.getFeedId());
            }
            UmengEventTracker.ForwardEvents.copyLinkForward();
            CommonUtils.copyToClipboard(mContext,
                    mForwardInfo.getTargetUrl());
            dismissWithAnimation();
            break;
        case R.id.more_share_qq:
            reportShareSource();
            if (null != mForwardInfo) {
                EventTracker.ShareEvents.trackShare(
                        mContext,
                        "type_feed",
                        mForwardInfo.getFeedId());
                EventTracker.ShareEvents.trackShareByChannel(
                        mContext,
                        "qq",
                        mForwardInfo.getFeedId());
            }
            shareToQq();
            break;
        case R.id.more_collect:
            toggleCollect();
            break;
        case R.id.more_private_message:
            openPrivateMessage();
            break;
        case R.id.more_report:
            showReportDialog();
            break;
        case R.id.more_delete:
            UmengEventTracker.DetailMoreEvents.delete();
            showDeleteDialog();
            break;
        case R.id.more_share_neoshare:
            shareToNeoshare();
            break;
        // The confirmation dialog opens before the event is logged. Only sources 1 and 0 log an
        // event, each with its own label; other sources log nothing.
        case R.id.remove_feed_from_circle:
            showRemoveFromCircleDialog();
            if (mSourceType == 1) {
                EventTracker.TopicEvents.trackRemoveFeedFromTopic(
                        mContext,
                        EventTracker.TopicEvents.feedDetailMore);
            } else if (mSourceType == 0) {
                EventTracker.TopicEvents.trackRemoveFeedFromTopic(
                        mContext,
                        EventTracker.TopicEvents.circleTopicDetail);
            }
            break;
        case R.id.more_modify_feed:
            startModifyFeed();
            break;
        case R.id.more_generate_card:
            startGenerateCard();
            break;
            // The stored pin count picks the confirmation text when pinning. For example, a count
            // of 1 shows the less-text dialog, and a count of 2 or more shows the more-text
            // dialog. Cancelling a pin skips confirmation and sends toTop with 0. The tracker call
            // runs for any non-empty feed id.
            case R.id.home_to_top:
                if (MentionJsonUtils.isEmpty(mFeed.getFeedId())) {
                    NeoLog.error("FeedMorePopwindow", "mFeedId is empty");
                } else {
                    int count = SecurePrefs.getPrivateInt(XApplication.getContext(), "to_top_num_key", 0);
                    NeoLog.debug("FeedMorePopwindow", "toTopCount==" + count);
                    if (!mIsToTop) {
                        if (count < 2) {
                            showToTopConfirmLess();
                        } else {
                            showToTopConfirmMore();
                        }
                    } else if (mToTopPresenter != null && mFeed != null) {
                        mToTopPresenter.toTop(mFeed, 0);
                    }
                    ReYunTracker.trackClickToTop(mContext);
                }
                break;
        default:
            break;
        }
    }

    /**
     * Copies the feed's editable fields into a FeedSenderInfo and opens the share editor in modify
     * mode, then closes.
     */
    private void startModifyFeed() {
        //transfer data
        FeedSenderInfo info = new FeedSenderInfo.Builder()
                .withFeedId(String.valueOf(mFeed.getFeedId()))
                .withFeedType(mFeed.getType())
                .build();
        info.setPhotos(mFeed.getPhotos());
        info.setTitle(mFeed.getTags());
        info.setLocation(mFeed.getLocation());
        // The video time is sent in milliseconds, taken from getVideoTime() in seconds, for
        // example 12 becomes "12000".
        info.setVideoTime("" + mFeed.getVideoTime() * 1000);
        info.setCircleTopic(mFeed.getTopic());

        // Joins mentioned users as "@name;" each; for example, users A and B give "@A;@B;". A null
        // or empty list gives an empty string.
        List<AtUser> list = mFeed.getAtUsers();
        StringBuilder joint = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i ++) {
                joint.append("@").append(list.get(i).getNickName()).append(";");
            }
        }
        info.setDraftAtUserJoint(joint.toString());
        // The summary is read as a JSON array of strings, each parsed into one label. If the JSON
        // fails partway, the labels parsed before the failure are kept and the rest are dropped.
        List<NeoLabel> labels = new ArrayList<>();
        if (!TextUtils.isEmpty(mFeed.getSummary())) {
            try {
                JSONArray array = new JSONArray(mFeed.getSummary());
                for (int i = 0; i < array.length(); i ++) {
                    NeoLabel label = new NeoLabel();
                    label.parse(array.getString(i));
                    labels.add(label);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        info.setLabels(labels);

        // The editor reads the modify flag and the FeedSenderInfo under these two extra keys.
        Intent intent = new Intent(mContext, ShareFeedNewActivity.class);
        intent.putExtra("extra_from_modify_feed", true);
        intent.putExtra("extra_modify_feed", info);
        mContext.startActivity(intent);
        close();
    }

    /**
     * Passes the whole feed to the card screen under the key "feed". When mFeed is null, nothing
     * happens and the window stays open.
     */
    private void startGenerateCard() {
        if (mFeed != null) {
            Intent intent = new Intent(new Intent(mContext, FeedCardShareActivity.class));
            intent.putExtra("feed", mFeed);
            mContext.startActivity(intent);
            close();
        }
    }

    /**
     * Shown when pinning with a stored count below 2. Confirm sends toTop with 1; cancel only
     * records the click. Neither closes the window here: showToTopResult does that once the
     * presenter answers.
     */
    private void showToTopConfirmLess() {
        String title = null;
        String content = mContext.getString(R.string.confirm_message_less);
        String sureText = mContext.getString(R.string.confirm_home_to_top);
        String cancelText = mContext.getString(R.string.cancel);
        Dialog dialog = DialogUtils2.createDialog(mContext, title, content, sureText, cancelText,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                        if (mToTopPresenter != null && mFeed != null) {
                            mToTopPresenter.toTop(mFeed, 1);

                        }
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                    }
                });
        // Without a FragmentActivity there is no support fragment manager, so the dialog is not
        // shown and only an error is logged.
        if (mContext != null && mContext instanceof FragmentActivity) {
            dialog.showWithDefaultTag(((FragmentActivity) mContext).getSupportFragmentManager());
        } else {
            NeoLog.error("FeedMorePopwindow", "mContext is null or is not instance FragmentActivity");
        }
    }

    /**
     * Same flow as showToTopConfirmLess, but with the message used when the stored count is 2 or
     * more.
     */
    private void showToTopConfirmMore() {
        String title = null;
        String content = mContext.getString(R.string.confirm_message_more);
        String sureText = mContext.getString(R.string.confirm_home_to_top);
        String cancelText = mContext.getString(R.string.cancel);
        Dialog dialog = DialogUtils2.createDialog(mContext, title, content, sureText, cancelText,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                        if (mToTopPresenter != null && mFeed != null) {
                            mToTopPresenter.toTop(mFeed, 1);
                        }
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                    }
                });
        if (mContext != null && mContext instanceof FragmentActivity) {
            dialog.showWithDefaultTag(((FragmentActivity) mContext).getSupportFragmentManager());
        } else {
            NeoLog.error("FeedMorePopwindow", "mContext is null or is not instance FragmentActivity");
        }
    }

    /**
     * Shown when the presenter reports "9040". Confirm opens the credit screen and closes the
     * window; cancel only records the click.
     */
    private void showToTopFailedDialog() {
        String title = null;
        String content = mContext.getString(R.string.failed_home_to_top);
        String sureText = mContext.getString(R.string.make_credit);
        String cancelText = mContext.getString(R.string.cancel);
        Dialog dialog = DialogUtils2.createDialog(mContext, title, content, sureText, cancelText,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                        NeoLog.debug("FeedMorePopwindow", "goto MyCreditActivity");
                        mContext.startActivity(new Intent(mContext, MyCreditActivity.class));
                        close();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                    }
                });
        if (mContext != null && mContext instanceof FragmentActivity) {
            dialog.showWithDefaultTag(((FragmentActivity) mContext).getSupportFragmentManager());
        } else {
            NeoLog.error("FeedMorePopwindow", "mContext is null or is not instance FragmentActivity");
        }
    }

    /**
     * Maps source types 1, 3 and 0 to a source label for the share tracker. Type 2 and any other
     * value leave source null, so nothing is logged.
     */
    private void reportShareSource() {
        String source = null;
        switch (mSourceType) {
            case 1:
                source = "source_feed_detail";
                break;
            case 3:
                source = "source_search_list";
                break;
            case 0:
                source = "source_following_list";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(source) && null != mForwardInfo) {
            EventTracker.ShareEvents.trackShareBySource(
                    mContext,
                    source,
                    mForwardInfo.getFeedId());
        }
    }

    /**
     * Runs only when isAppUidDefault returns false; otherwise nothing happens and the window stays
     * open. The cache is switched to the new state before the request is sent, and on any failure
     * it is written back from mForwardInfo.isStored(), which has not changed yet. For example, if
     * stored is false, the cache becomes true, and a failure writes false back.
     */
    private void toggleCollect() {
        if (!AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            UmengEventTracker.DetailMoreEvents.collect();
            if (mSourceType == 1) {
                EventTracker.StoreEvents.trackStore(mContext,
                        EventTracker.StoreEvents.feedDetail,
                        mForwardInfo.getFeedId());
            } else if (mSourceType == 0) {
                EventTracker.StoreEvents.trackStore(mContext,
                        EventTracker.StoreEvents.followingPageFeed,
                        mForwardInfo.getFeedId());
            }
            // Optimistic cache update, so lists reading FeedManager show the new state before the
            // server answers.
            FeedManager.INSTANCE.cacheStore(
                    mForwardInfo.getFeedId(),
                    !mForwardInfo.isStored());
            if (!mForwardInfo.isStored()) {
                // Not yet stored: the collect request goes through checkUpdate. A reply of "1"
                // marks the forward info stored and the feed top, and notifies following-feed
                // listeners. "1101" shows the no-exist toast, any other reply shows the
                // network-error toast, and both undo the cache change.
                DataRepository.getInstance().checkUpdate(AccountPrefs
                        .getAppTokenId(mContext), mForwardInfo.getFeedId(),
                        new DataCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                onResult((String) object);
                            }

                            public void onResult(String result) {
                                if (String.valueOf(1).equals(
                                        result)) {
                                    mForwardInfo.setStored(true);
                                    mFeed.setTop(true);
                                    FeedManager.INSTANCE.notifyFollowingFeedStoreUpdate(mFeed);
                                    ToastUtil.showToast(R.string.collect_succ);
                                } else {
                                    if ("1101".equals(result)) {
                                        ToastUtil.showToast(R.string.no_exist);
                                    } else {
                                        ToastUtil.showToast(R.string.network_error);
                                    }
                                    FeedManager.INSTANCE.cacheStore(
                                            mForwardInfo.getFeedId(),
                                            mForwardInfo.isStored());
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                ToastUtil.showToast(R.string.network_error);
                                FeedManager.INSTANCE.cacheStore(
                                        mForwardInfo.getFeedId(),
                                        mForwardInfo.isStored());
                            }
                        });

            } else {
                // Already stored: the uncollect request goes through searchFeeds and mirrors the
                // branch above, with false in place of true on success.
                DataRepository
                        .getInstance()
                        .searchFeeds(
                                AccountPrefs.getAppTokenId(mContext),
                                mForwardInfo.getFeedId(),
                                new DataCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        onResult((String) object);
                                    }

                                    public void onResult(String result) {
                                        if (String
                                                .valueOf(1)
                                                .equals(result)) {
                                            mForwardInfo
                                                    .setStored(false);
                                            mFeed.setTop(false);
                                            FeedManager.INSTANCE.notifyFollowingFeedStoreUpdate(mFeed);
                                            ToastUtil
                                                    .showToast(R.string.cancel_collect_succ);
                                        } else {
                                            if ("1101"
                                                    .equals(result)) {
                                                ToastUtil
                                                        .showToast(R.string.no_exist);
                                            } else {
                                                ToastUtil
                                                        .showToast(R.string.network_error);
                                            }
                                            FeedManager.INSTANCE.cacheStore(
                                                    mForwardInfo.getFeedId(),
                                                    mForwardInfo.isStored());
                                        }

                                    }

                                    @Override
                                    public void onFailure(
                                            Exception e) {
                                        ToastUtil
                                                .showToast(R.string.network_error);
                                        FeedManager.INSTANCE.cacheStore(
                                                mForwardInfo.getFeedId(),
                                                mForwardInfo.isStored());
                                    }
                                });
            }
            // The window starts closing right after the request is sent. The callbacks arrive
            // later, and they touch only fields and toasts.
            close();
        }
    }

    /**
     * Opens a chat with the feed's owner, taken from the forward info, then closes.
     */
    private void openPrivateMessage() {
        UmengEventTracker.DetailMoreEvents.privateLetter();
        User user = mForwardInfo.getUser();
        WorkingMessageListActivity
                .start(mContext, user);
        close();
    }

    /**
     * Tracking runs even when the feed id is empty. In that case no chooser appears and the window
     * stays open.
     */
    private void showReportDialog() {
        UmengEventTracker.DetailMoreEvents.report();
        ReYunTracker.trackUserReport(mContext, mForwardInfo.getFeedId());
        String fid = mForwardInfo.getFeedId();
        if (!TextUtils.isEmpty(fid)) {
            String[] types = new String[] {
                    mContext.getString(R.string.report_type1),
                    mContext.getString(R.string.report_type2),
                    mContext.getString(R.string.report_type3),
                    mContext.getString(R.string.report_type4) };
            ChoosePopupWindow senderListPopupWindow = new ChoosePopupWindow();
            senderListPopupWindow.show(
                    mContext,
                    mContext.getString(R.string.report_reason), types,
                    new ChoosePopupWindow.OnItemClickListener() {

                        @Override
                        public void onItemClick(
                                LinearLayout container, View view,
                                int position) {
                            // Maps chooser positions to server report types: 0 to 1, 1 to 3, 2 to
                            // 2, and 3 to 0.
                            switch (position) {
                            case 0:
                                reportFeed(1);
                                break;
                            case 1:
                                reportFeed(3);
                                break;
                            case 2:
                                reportFeed(2);
                                break;
                            case 3:
                                reportFeed(0);
                                break;

                            default:
                                break;
                            }
                        }
                    });
            // The chooser is anchored to the view stored by showAtAnchor, and this window closes
            // while the chooser stays open.
            senderListPopupWindow.toggle(mAnchorView);
            close();
        }
    }

    /**
     * Sends the report and closes on every outcome. "1" means success, "1001" sends the
     * token-error broadcast, "1101" shows the no-exist toast, "4001" shows the already-reported
     * toast, and anything else shows the failure toast.
     */
    private void reportFeed(int type) {
        DataRepository.getInstance().fetchTextPage(AccountPrefs.getAppTokenId(mContext),
                mForwardInfo.getFeedId(), type, new DataCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        onResult((String) object);
                    }

                    public void onResult(String result) {
                        if (String.valueOf(1).equals(result)) {
                            ToastUtil.showToast(R.string.report_success);
                        } else {
                            if ("1001".equals(result)) {
                                CommonUtils.sendTokenErrorBroadcast(mContext, "");
                            } else if ("1101".equals(result)) {
                                ToastUtil.showToast(R.string.no_exist);
                            } else if ("4001".equals(result)) {
                                ToastUtil.showToast(R.string.report_repeat);
                            } else {
                                ToastUtil.showToast(R.string.report_fail);
                            }
                        }
                        close();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ToastUtil.showToast(R.string.network_error);
                        close();
                    }

                });
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction, so only one
     * confirmation is on screen, then adds the transaction to the back stack. Confirm sends the
     * delete request with mFeed's id; cancel only records the click.
     */
    private void showDeleteDialog() {
        FragmentTransaction ft = mContext.getFragmentManager()
                .beginTransaction();
        Fragment prev = mContext.getFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        MyDialogFragment dialogFragment = MyDialogFragment.newInstance(
                R.string.confirm_del_photo, R.string.comfirm,
                R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                        DataRepository
                                .getInstance()
                                .fetchText(
                                        AccountPrefs
                                                .getAppTokenId(XApplication
                                                        .getContext()),
                                        mFeed.getFeedId(),
                                        new DataCallback() {
                                            @Override
                                            public void onSuccess(Object object) {
                                                onResult((String) object);

                                            }

                                            public void onResult(String result) {
                                                // A reply of "1" runs the full cleanup. Any other
                                                // reply, and a transport failure passed on as null,
                                                // goes to handleDeleteResult.
                                                if (TextUtils
                                                        .equals(String
                                                                .valueOf(1),
                                                                result)) {
                                                    onFeedDeleted();
                                                } else {
                                                    handleDeleteResult(result);
                                                }
                                            }

                                            @Override
                                            public void onFailure(
                                                    Exception e) {
                                                handleDeleteResult(null);

                                            }
                                        });
                    }

                }, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);

                    }
                });
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Broadcasts PHOTO_CHANGE with type photo_delete, lowers the stored picture count by one, and
     * removes the local row. It also finishes a detail screen (source 1), notifies following-feed
     * listeners and closes.
     */
    private void onFeedDeleted() {
        Intent intent = new Intent("PHOTO_CHANGE");
        intent.putExtra("feed_id", mForwardInfo.getFeedId());
        intent.putExtra("type", "photo_delete");
        mContext.sendBroadcast(intent);
        // The picture count is stored as a string. For example, "12" becomes "11"; a value that is
        // not a number makes parseInt throw before the later steps run.
        int count = Integer.parseInt(AccountPrefs
                .getUserPics(mContext));
        AccountPrefs.setUserPics(mContext, ""
                + (count - 1));


        FeedDao.deleteFeed(mContext,
                mForwardInfo.getFeedId(), true);

        if (mSourceType == 1) {
            mContext.finish();
        }
        FeedManager.INSTANCE.notifyFollowingFeedDeleteUpdate(mFeed);
        close();
    }

    /**
     * "10004" sends the token-error broadcast tagged photo_delete. "200002" and "200005" remove
     * the local row and finish a detail screen, with no broadcast and no count change. null and
     * any other code show the delete-failed toast. Every case closes the window.
     */
    private void handleDeleteResult(String result) {
        if ("10004".equals(result)) {
            CommonUtils.sendTokenErrorBroadcast(mContext,
                    "photo_delete");
        } else if ("200002".equals(result)
                || "200005".equals(result)) {
            FeedDao.deleteFeed(mContext,
                    mForwardInfo.getFeedId(), true);

            if (mSourceType == 1) {
                mContext.finish();
            }
        } else {
            ToastUtil.showToast(R.string.del_failed);
        }
        close();
    }

    /**
     * Same single-instance dialog pattern as showDeleteDialog, under the tag "remove_from_circle".
     * Confirm sends a CirclePostRequest with the circle's author name and the feed id; cancel only
     * records the click.
     */
    private void showRemoveFromCircleDialog() {
        FragmentTransaction ft = mContext
                .getFragmentManager().beginTransaction();
        Fragment prev = mContext.getFragmentManager()
                .findFragmentByTag("remove_from_circle");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        MyDialogFragment dialogFragment = MyDialogFragment
                .newInstance(R.string.confirm_remove_feed_from_circle, R.string.comfirm,
                        R.string.cancel,
                        new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);
                                new CirclePostRequest(
                                        mCircleTopic
                                                .getAuthorName(),
                                        mForwardInfo.getFeedId(),
                                        new ResultCallback() {

                                            @Override
                                            public void onSuccess(Object object) {
                                                onResult((String) object);
                                            }

                                            public void onResult(String result) {
                                                // "1" clears the feed's circle in the local
                                                // database, broadcasts PHOTO_CHANGE with type
                                                // remove_feed_from_circle, and finishes a detail
                                                // screen. "10004" sends the token-error broadcast,
                                                // and "900034" shows the forbidden-removal toast.
                                                // Both this and onFail close the window.
                                                if (result
                                                        .equals(String.valueOf(1))) {
                                                    ToastUtil.showToast(
                                                            R.string.remove_feed_from_circle_success);
                                                    FeedDao.clearCircleSubject(
                                                            XApplication.getContext(),
                                                            mForwardInfo.getFeedId());
                                                    Intent i = new Intent(
                                                            "PHOTO_CHANGE");
                                                    i.putExtra(
                                                            "feed_id",
                                                            mForwardInfo.getFeedId());
                                                    i.putExtra(
                                                            "type",
                                                            "remove_feed_from_circle");
                                                    mContext.sendBroadcast(i);
                                                    if (mSourceType == 1) {
                                                        mContext.finish();
                                                    }
                                                } else if (result
                                                        .equals("10004")) {
                                                    CommonUtils
                                                            .sendTokenErrorBroadcast(
                                                                    mContext,
                                                                    "");
                                                } else if (result
                                                        .equals("900034")) {
                                                    ToastUtil
                                                            .showToast(
                                                                    R.string.forbidden_remove_active_topic_feed);
                                                } else {
                                                    ToastUtil
                                                            .showToast(
                                                                    R.string.remove_feed_from_circle_fail);
                                                }
                                                close();
                                            }

                                            @Override
                                            public void onFail(
                                                    NetworkException exception) {
                                                ToastUtil
                                                        .showToast(
                                                                R.string.remove_feed_from_circle_fail);
                                                close();
                                            }
                                        }).execute();
                            }

                        }, new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CrashTrail.getInstance().onClickEventEnter(view, FeedMorePopupWindow.class);

                            }
                        });
        dialogFragment.show(ft, "remove_from_circle");
    }

    /**
     * Only sources 0, 1 and 3 can share inside the app; for any other source this method does
     * nothing. It packs the feed into a message and opens the follower chooser, passing the
     * message in a bundle.
     */
    private void shareToNeoshare() {
        boolean isNeoShareMsg = false;
        switch (mSourceType) {
            case 1:
            case 0:
            case 3:
                isNeoShareMsg = true;
                break;
            default:
                break;
        }
        if (isNeoShareMsg) {
            NeoShareToMsg neoShareToMsg = new NeoShareToMsg();
            neoShareToMsg.type = 1;
            neoShareToMsg.id = mFeed.getFeedId();
            neoShareToMsg.title = mFeed.getTags();
            neoShareToMsg.imgUrl = mFeed.getCover().getUrl();
            // sub type: 1 photo, 2 video, 4/5 anonymous photo/video, 3 gif
            if (mFeed.getType() == 2) {
                if (mFeed.isAnonymous()) {
                    neoShareToMsg.subType = 5;
                } else {
                    neoShareToMsg.subType = 2;
                }
            } else if (mFeed.getType() == 1) {
                if (mFeed.isAnonymous()) {
                    neoShareToMsg.subType = 4;
                } else {
                    neoShareToMsg.subType = 1;
                }
            }
            // The GIF check runs last, so it wins over the type and anonymity checks. For example,
            // an anonymous type-2 feed with a GIF ends with subType 3, not 5. A feed of another
            // type without a GIF keeps the default subType.
            if (mFeed.hasGifImage()){
                neoShareToMsg.subType = 3;
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("neoShareToMsg", neoShareToMsg);
            // The follow count is stored as a string. A value that is not a number leaves the
            // extra at 0 instead of stopping the share.
            int  followerCount = 0;
            try{
                followerCount = Integer.parseInt(AccountPrefs.getUserFollows(mContext));
            }catch (NumberFormatException e ){
                e.printStackTrace();
            }
            Intent intent = new Intent(mContext, FansAndFollowersActivity.class);
            intent.putExtra("nickName",
                    AccountPrefs.getNickName(mContext));
            intent.putExtra("userId",
                    AccountPrefs.getAppUid(mContext));
            intent.putExtra("type", 1);
            intent.putExtra("total_follower_count", followerCount);
            intent.putExtra("neoShareToChooseUser", true);
            intent.putExtra("neoShareToBundle", bundle);
            mContext.startActivity(intent);
            // Calls dismiss directly, so this path skips the exit animation that close plays.
            dismiss();
        }
    }

    /**
     * Closes right after starting authorization, without waiting for it. The auth callback then
     * launches the editor from the activity.
     */
    private void shareToWeibo() {
        UmengEventTracker.ForwardEvents.weiboForward();
        startWeiboForward();
        close();
    }

    /**
     * On successful authorization, opens the forward editor with channel "sina" and both the
     * forward info and the feed. On error it shows a toast; on cancel it does nothing.
     */
    private void startWeiboForward() {
        LogUtil2.logErrorTag("FeedMorePopwindow", "forwardToWeibo");
        WeiboAuthManager.getInstance().authorize(mContext,
                new WeiboCallbacks.AuthCallback() {

                    @Override
                    public void onSuccess(Oauth2AccessToken token) {
                        LogUtil2.logErrorTag("FeedMorePopwindow", "Oauth2AccessToken=" + token);
                        Intent intent = new Intent(
                                mContext, ForwardEditActivity.class);
                        intent.putExtra("forward", "sina");
                        intent.putExtra("forwardinfo", mForwardInfo);
                        intent.putExtra("feed", mFeed);
                        mContext.startActivity(intent);
                    }

                    @Override
                    public void onError() {
                        ToastUtil.showToast(R.string.weibo_auth_error);
                    }

                    @Override
                    public void onCancel() {
                    }

                });
    }

    /**
     * Hands the forward info to the share screen with its default targets, then closes.
     */
    private void shareToQq() {
        UmengEventTracker.ForwardEvents.qqForward();
        ShareActivity.startWithDefaultTargets(mForwardInfo);
        close();
    }

    /**
     * Shares to WeChat with the helper's mode 0. Both branches close, so a missing app only adds
     * the toast before closing.
     */
    private void shareToWeixin() {
        UmengEventTracker.ForwardEvents.weixinForward();
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(mContext.getResources().getString(R.string.wxapp_not_installed));
            close();
        } else {
            new WeChatShareHelper(mContext, 0).share(mForwardInfo);
            close();
        }
    }

    /**
     * Opens the timeline share screen with the feed id. When mFeed is null it shows a toast and
     * returns without closing.
     */
    private void shareToWeixinTimeline() {
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(mContext.getResources().getString(R.string.wxapp_not_installed));
            close();
        } else {
            if (mFeed == null) {
                ToastUtil.showToast("Feed null");
                return;
            }
            Intent intent = new Intent(mContext, ShareWeChatTimeLineActivity.class);
            intent.putExtra("EXTRA_SHARE_FEED_ID", mFeed.getFeedId());
            mContext.startActivity(intent);
            close();
        }
    }

    /**
     * The supported API level is read before the install check. An installed app below the minimum
     * level shown gets the not-supported toast; otherwise the helper shares in mode 1. Each branch
     * closes.
     */
    private void shareToWeixinFriend() {
        UmengEventTracker.ForwardEvents.weixinFriendForward();
        int wxAppSupportAPI = WXApi.INSTANCE.getWXAppSupportAPI();
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(mContext.getResources().getString(R.string.wxapp_not_installed));
            close();
        } else if (wxAppSupportAPI < 0x21020001) {
            ToastUtil.showToast(mContext.getResources().getString(R.string.share_wx_friends_not_support));
            close();
        } else {
            new WeChatShareHelper(mContext, 1).share(mForwardInfo);
            close();
        }
    }

    /**
     * Every exit that should animate goes through here, so all actions share the same exit
     * animation.
     */
    private void close() {
        dismissWithAnimation();
    }

    @Override
    public void onDismiss() {
    }

    /**
     * Looks for the id in two stored JSON maps keyed by feed id. The second map is parsed only
     * when the first has no match; for example, an id present only in the earliest map still
     * returns true. Empty strings skip parsing.
     */
    private boolean isFeedToTop(String id) {
        NeoLog.debug("TAG", "feedId==" + id);
        boolean isContainsLastJson = false;
        boolean isContainsEarliestJson = false;

        String lastJsonStr = SecurePrefs.getPrivateString(XApplication.getContext(), "last_to_top_key", "");
        String earliestJsonStr = SecurePrefs.getPrivateString(XApplication.getContext(), "earlest_to_top_key", "");

        if (!MentionJsonUtils.isEmpty(lastJsonStr)) {
            isContainsLastJson = MentionJsonUtils.parseJsonMap(lastJsonStr).containsKey(id);
        }

        if (!isContainsLastJson && !MentionJsonUtils.isEmpty(earliestJsonStr)) {
            isContainsEarliestJson = MentionJsonUtils.parseJsonMap(earliestJsonStr).containsKey(id);
        }
        return isContainsLastJson || isContainsEarliestJson;
    }

    /**
     * Left empty, because the presenter is created directly in initViews.
     */
    @Override
    public void setPresenter(FeedToTopContract.FeedToTopPresenterApi feedToTopPresenterApi) {

    }

    /**
     * Returns false every time, whatever the window's state.
     */
    @Override
    public boolean isAttached() {
        return false;
    }

    /**
     * "0" means success. If the label currently reads cancel-pin, the feed was pinned, so the
     * cancel-success toast is shown; otherwise the pin-success toast is shown. "9040" opens the
     * credit dialog, and anything else shows the network-error toast.
     */
    @Override
    public void showToTopResult(String refreshString) {
        NeoLog.info("FeedMorePopwindow", "refreshToTop successful");
        NeoLog.debug("FeedMorePopwindow", "refreshToTopView" + refreshString);
        if ("0".equals(refreshString)) {
            if (mToTopTextView.getText().toString().equals(mContext.getResources().getString(R.string.cancel_home_to_top))) {
                ToastUtil.showToast(R.string.succeed_cancel_homt_to_top);
            } else {
                ToastUtil.showToast(R.string.succeed_home_to_top);
            }
        } else if ("9040".equals(refreshString)) {
            showToTopFailedDialog();
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
        // The window closes before the presenter refreshes. The failure dialog lives in the
        // fragment manager, so it stays on screen after this popup is dismissed.
        close();
        mToTopPresenter.onUpdate();
    }
}
