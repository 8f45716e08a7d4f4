/*
 * Builds the header of a profile list that shows one user's follow button, level badge and
 * tappable counters. It routes each tap to the matching screen, to the avatar or cover picker, or
 * to a follow or unfollow request. Follow-state results arrive through a ServiceCallback, and
 * level info through the MedalInfoListener callback. Both are posted to one Handler, so the
 * widgets change on that Handler's thread. The button's look and its tag (0 or 1) are changed only
 * through showUnfollowed, showFollowed and showMutualFollowed. The onClick follow branch reads
 * that tag back to decide between following and confirming an unfollow.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.config.StoragePaths;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.view.ShareDialog;
import cn.dradaria.neoshare.net.request.follow.FollowRequest;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.FollowStateResponse;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.VPListViewHeader;

import java.io.File;

/**
 * Acts as the header's click listener and as the MedalInfoListener that receives level data for
 * the shown user.
 */
public class ProfileInfoHeadView extends VPListViewHeader implements MedalInfoListener, VPListViewHeader.OnHeaderClickListener{

    /**
     * loadingView spins in place of followLayout while a follow or unfollow request is running;
     * showLoading swaps them and every result path swaps them back.
     */
    ImageView loadingView;
    LinearLayout followLayout;

    Activity activity;

    /**
     * userId is the profile being shown; case 7 of the handler drops any DarenInfo whose id
     * differs from it.
     */
    String userId;
    User user;

    /**
     * Holds the timestamped .jpg path most recently handed to SetCoverWindow, for either the
     * avatar or the cover picker.
     */
    private String avatarPath;
    /**
     * Marks which picture avatarPath belongs to: 1 after the avatar picker opens, 0 after the
     * cover picker opens, -1 before either has been opened.
     */
    private int imageTarget = -1;

    private TextView followText;
    private ImageView followIcon;

    // level badge
    private TextView levelText;
    /**
     * Six badge backgrounds chosen by getLevelResourceByLevel in bands of four levels; the order
     * of entries is the order of the bands.
     */
    private int[] medalIcons = new int[] {
        R.drawable.medal1, R.drawable.medal2, R.drawable.medal3,
        R.drawable.medal4, R.drawable.medal5, R.drawable.medal6 };

    public ProfileInfoHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ProfileInfoHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the header layout into this view itself; every widget lookup depends on this layout
     * having been inflated.
     */
    private void initView(Context context) {
        View.inflate(context, R.layout.profile_fragment_head_view, this);
    }

    /**
     * When true, taps on the avatar, cover, settings and post counters act on the signed-in user's
     * own data; it starts as true.
     */
    private boolean isOwnProfile = true;
    /**
     * Gates openProfileSettings; it starts as false, so that screen stays closed until this flag
     * is set.
     */
    private boolean settingsEnabled = false;

    private Fragment fragment;

    /**
     * Set only by handler case 7; while it is null or empty, taps on the nickname or level fall
     * through to openProfileSettings.
     */
    private String medalUrl = null;

    /**
     * Selected state plus tag 0 mark the "follow" look; onClick reads tag 0 as "send a follow
     * request".
     */
    final void showUnfollowed() {
        followLayout.setSelected(true);
        followLayout.setTag(0);

        followIcon.setImageResource(R.drawable.add);
        followText.setTextColor(XApplication.getXResource().getColor(R.color.dd191d));
        followText.setText(R.string.follow);
    }

    /**
     * Tag 1 makes a tap on the button open the unfollow confirmation dialog.
     */
    final void showFollowed() {
        followLayout.setSelected(false);
        followLayout.setTag(1);

        followIcon.setImageResource(R.drawable.ta_profile_follow);
        followText.setTextColor(XApplication.getXResource().getColor(R.color.white));
        followText.setText(R.string.has_followed);
    }

    /**
     * Differs from showFollowed only in its icon; it sets the same tag 1, so mutual follows are
     * unfollowed the same way.
     */
    final void showMutualFollowed() {
        followLayout.setSelected(false);
        followLayout.setTag(1);

        followIcon.setImageResource(R.drawable.ta_profile_mutual_follow);
        followText.setTextColor(XApplication.getXResource().getColor(R.color.white));
        followText.setText(R.string.has_followed);
    }

    /**
     * The animation is loaded with activity as its context, so activity must be set before this
     * runs.
     */
    final void showLoading() {
        followLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.comment_sending);
        loadingView.startAnimation(rotateAnimation);
    }

    // receive, analyse, deal with the data from server
    private ServiceCallback requestListener = new ServiceCallback() {

        @Override
        public void onSuccess(String response, String type) {
            // A message obtained from the handler targets it, so sendToTarget delivers it to
            // handleMessage on the handler's thread rather than the network callback's thread.
            Message message = handler.obtainMessage();
            // Only "requestFollowState" is parsed; any other type is sent with what left at 0,
            // which handleMessage has no case for.
            if (type.equals("requestFollowState")) {
                JsonBaseParser baseResponse = new FollowStateResponse();
                baseResponse.onRawResponse(response);
                message.what = 4;
                message.obj = baseResponse.getParsedResult();
            }
            message.sendToTarget();
        }

        @Override
        public void onError(ServiceError Error, String type) {
            // Errors reuse code 4 with no obj, which takes the null branch of handleMessage and
            // stops the spinner.
            Message message = handler.obtainMessage();
            message.what = 4;
            message.sendToTarget();
        }
    };

    // receive the data from network, return back to main layer
    private Handler handler = new Handler() {

        // Code 4 carries a follow relation as a String, and code 7 carries a DarenInfo for the
        // level badge.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    // With no obj, parseInt(null) throws NumberFormatException, which is caught,
                    // so relation stays -1; only the spinner is removed, and the button keeps its
                    // previous look and tag.
                    if (msg.obj == null) {
                        int relation = -1;
                        try {
                            relation = Integer.valueOf(Integer.parseInt(null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        followLayout.setVisibility(View.VISIBLE);
                        loadingView.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                        // Relation codes: 1 means following, 3 means mutual follow, 0 means not
                        // following; any other value leaves the button as it was.
                        if (relation == 1) {
                            showFollowed();
                        }
                        else if (relation == 3) {
                            showMutualFollowed();
                        }
                        else if (relation == 0) {
                            showUnfollowed();
                        }
                        return;
                    }
                    // For example, obj "3" parses to 3 and gives the mutual-follow look with tag
                    // 1, while "abc" fails to parse, stays -1 and changes nothing but the spinner.
                    int relation = -1;
                    try {
                        relation = Integer.valueOf(Integer.parseInt((String) msg.obj));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    followLayout.setVisibility(View.VISIBLE);
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.GONE);
                    if (relation == 1) {
                        showFollowed();
                    }
                    else if (relation == 3) {
                        showMutualFollowed();
                    }
                    else if (relation == 0) {
                        showUnfollowed();
                    }
                    break;

                case 7:
                    DarenInfo darenInfo = (DarenInfo) msg.obj;
                    // Applies the badge only when a medal URL is present and the info is for the
                    // profile now shown, so a late reply for an earlier user cannot overwrite it.
                    if (darenInfo.getMedalUrl() != null && darenInfo.getUserId() != null && darenInfo.getUserId().equals(userId)) {
                        String url = darenInfo.getMedalUrl();
                        medalUrl = url;
                        // The level must be a numeric string; parseInt here has no catch around
                        // it. For example, level "10" selects medalIcons[2] and shows "Lv 10".
                        levelText.setBackgroundResource(getLevelResourceByLevel(Integer.parseInt(darenInfo.getLevel())));
                        levelText.setText("Lv "+ darenInfo.getLevel());
                        levelText.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }
    };

    /**
     * "-1" is treated the same as an empty id, so counters and sharing do nothing for such a
     * profile.
     */
    private boolean hasValidUserId() {
        return !TextUtils.isEmpty(userId) && !userId.equals("-1");
    }

    /**
     * Every branch first sends guests to the login dialog and returns; only share_profile records
     * its event before that check.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avator:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                if (user != null) {
                    // The user's own avatar opens the picker, and another user's avatar opens
                    // openProfileSettings instead.
                    if (isOwnProfile) {
                        UmengEventTracker.PersonalInfoEvents.clickHeadPortrait();
                        File file = new File(StoragePaths.avatarDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // The millisecond timestamp gives each pick a new file name, for example
                        // <avatarDir>/1700000000000.jpg; mkdirs above makes sure the directory
                        // exists first.
                        avatarPath = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                        imageTarget = 1;
                        SetCoverWindow picker = new SetCoverWindow(activity, fragment, avatarPath,
                                R.string.modify_avator);
                        picker.show(view);
                    }
                    else {
                        openProfileSettings();
                    }
                }
                break;
            case R.id.nickname:
            case R.id.user_level:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                // The medal page opens only on the signed-in user's own profile and only after
                // case 7 has stored a medal URL.
                if (!TextUtils.isEmpty(medalUrl) && userId.equals(LoginHelper.getUserId(XApplication.getContext()))) {
                    Statistics.myProfile.onMedalClick();
                    Intent intent = new Intent();
                    intent.putExtra("url", medalUrl);
                    intent.setClass(activity, MedalInfoWebViewActivity.class);
                    activity.startActivity(intent);
                } else {
                    openProfileSettings();
                }
                break;
            case R.id.follow_num: {
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                // These counter branches return before the user check; when user is null they
                // break instead, and in both cases no screen opens.
                if (!hasValidUserId()) {
                    return;
                }

                if (user == null) {
                    break;
                }
                if (isOwnProfile) {
                    UmengEventTracker.PersonalInfoEvents.clickFollow();
                } else {
                    UmengEventTracker.OtherInfoEvents.clickFollow();
                }
                // Type 1 asks FansAndFollowersActivity for the followed list; the fans_num branch
                // passes 0 for the fans list.
                Intent intent = new Intent(activity, FansAndFollowersActivity.class);
                intent.putExtra("nickName", user.getDisplayName());
                intent.putExtra("userId", userId);
                intent.putExtra("type", 1);
                activity.startActivity(intent);
            }
                break;

            // when clicking the follow status, change the follow status
            case R.id.follow_status_root:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                // The tag is set only by showUnfollowed() (0) and
                // showFollowed()/showMutualFollowed() (1), so 3 never arrives here in practice; if
                // none of them has run yet the tag is null and the tap does nothing.
                Object relationTag = view.getTag();
                if (relationTag == null) {
                    break;
                }
                // Unboxing assumes the tag is an Integer, which is the only kind the show methods
                // set.
                int relation = (Integer) relationTag;
                if (relation == 1 || relation == 3) {
                    if (this != null) {
                        // The activity's platform FragmentManager is used. Any earlier "dialog"
                        // fragment is detached before the new one is shown under the same tag, and
                        // addToBackStack lets Back undo this transaction.
                        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                        android.app.Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.detach(prev);
                        }
                        ft.addToBackStack(null);
                        MyDialogFragment newFragment = MyDialogFragment.newInstance(
                                getResources().getString(R.string.sure_cancel_follow_msg),
                                getResources().getString(R.string.comfirm),
                                getResources().getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The unfollow request is sent only after the user
                                        // confirms; the cancel listener below does nothing, and
                                        // the dialog is simply dismissed.
                                        showLoading();
                                        FollowRequest request = new FollowRequest(userId, XApplication.getContext());
                                        request.unfollow(new ResultCallback() {
                                            @Override
                                            public void onSuccess(Object object) {
                                                // The result is expected to be an Integer, with 1
                                                // meaning the unfollow succeeded; any other value
                                                // only shows an error toast.
                                                int data = ((Integer) object).intValue();

                                                // On success the change is reported to the calling
                                                // activity through setResult and to other screens
                                                // through the UPDATE_FOLLOWERS broadcast. The
                                                // signed-in user's follow count is lowered, and
                                                // relation "0" is saved both in memory and in
                                                // UserDao.
                                                if (data == 1) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("userId", userId);
                                                    intent.putExtra("isFollowed", false);
                                                    if (activity != null) {
                                                        activity.setResult(Activity.RESULT_OK, intent);
                                                    }
                                                    XApplication.getContext().sendBroadcast(new Intent("UPDATE_FOLLOWERS"));

                                                    LoginHelper.decreaseFollowCount(XApplication.getContext());

                                                    followLayout.setVisibility(View.VISIBLE);
                                                    showUnfollowed();
                                                    user.setRelation("0");
                                                    UserDao.updateRelation(XApplication.getContext(), user.getUserId(), "0");

                                                } else {
                                                    ToastUtil.show(R.string.cancel_follow_error);
                                                }
                                                // The spinner is cleared whether the reply reports
                                                // success or not, so the button never stays hidden
                                                // after a reply.
                                                followLayout.setVisibility(View.VISIBLE);
                                                loadingView.clearAnimation();
                                                loadingView.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onFail(NetworkException error) {
                                                // On a network failure the button keeps its old look
                                                // and tag, so another tap repeats the same
                                                // confirmation.
                                                ToastUtil.show(R.string.cancel_follow_error);

                                                followLayout.setVisibility(View.VISIBLE);
                                                loadingView.clearAnimation();
                                                loadingView.setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }
                        );
                        newFragment.show(ft, "dialog");
                    }
                } else if (relation == 0) {
                    // Relation 0 follows at once, without a confirmation dialog.
                    Statistics.follow.onFollowClick();

                    showLoading();
                    FollowRequest request = new FollowRequest(userId, XApplication.getContext());
                    request.follow(new ResultCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // This local user is the server's reply and hides the field; the field
                            // is reached through ProfileInfoHeadView.this.user below.
                            User user = (User) object;

                            if (user != null) {
                                Intent intent = new Intent();
                                intent.putExtra("userId", userId);
                                intent.putExtra("isFollowed", true);
                                if (activity != null) {
                                    activity.setResult(Activity.RESULT_OK, intent);
                                }
                                XApplication.getContext().sendBroadcast(new Intent("UPDATE_FOLLOWERS"));

                                LoginHelper.increaseFollowCount(XApplication.getContext());

                                followLayout.setVisibility(View.VISIBLE);
                                // The returned relation chooses between the followed and mutual
                                // looks. If it is neither "1" nor "3", the button keeps its
                                // unfollowed look and tag 0, although the new relation is still
                                // saved.
                                if (user.getRelation().equals("1")) {
                                    showFollowed();
                                } else if(user.getRelation().equals("3")) {
                                    showMutualFollowed();
                                }
                                // Copying the relation into the shown user and UserDao keeps later
                                // reads of this profile in step with the server.
                                ProfileInfoHeadView.this.user.setRelation(user.getRelation());
                                UserDao.updateRelation(XApplication.getContext(), ProfileInfoHeadView.this.user.getUserId(), user.getRelation());
                            }
                            else {
                                ToastUtil.show(R.string.follow_error);
                            }
                            // Reached on both success and a null reply, so the spinner always
                            // stops once onSuccess runs.
                            followLayout.setVisibility(View.VISIBLE);
                            loadingView.clearAnimation();
                            loadingView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(NetworkException error) {
                            ToastUtil.show(R.string.follow_error);
                            followLayout.setVisibility(View.VISIBLE);
                            loadingView.clearAnimation();
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
                break;
            // The cover image and the cover mask share one handler, which opens the cover picker
            // only on the user's own profile.
            case R.id.profile_cover_img:
            case R.id.profile_cover_master:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                if (user != null && isOwnProfile) {
                    Statistics.myProfile.onCoverClick();
                    File file = new File(StoragePaths.coverDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    avatarPath = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    // Unlike the avatar picker, the cover picker is built without a title
                    // resource.
                    imageTarget = 0;
                    SetCoverWindow picker = new SetCoverWindow(activity, fragment, avatarPath);
                    picker.show(view);
                }
                break;
            case R.id.profile_setting:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                if (isOwnProfile) {
                    UmengEventTracker.PersonalInfoEvents.clickSetting();
                    Intent intent = new Intent();
                    intent.setClass(activity, SettingActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case R.id.ta_profile_back:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;
            case R.id.share_profile: {
                // The share event is counted even for guests, who then get the login dialog.
                UmengEventTracker.ForwardEvents.userForward();
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                if (!hasValidUserId()) {
                    return;
                }

                if (user == null) {
                    break;
                }

                ForwardInfo info = new ForwardInfo();
                info.setText(XApplication.getXResource().getString(R.string.profile_share_title, user.getDisplayName()));
                // Prefers getAvatar and falls back to getAvatarUrl only when the first is null or
                // empty.
                info.setImageUrl(!TextUtils.isEmpty(user.getAvatar()) ? user.getAvatar() : user.getAvatarUrl());
                info.setName(user.getTag());
                info.setExtra(user.getSign());
                new ShareDialog(activity, info).show(view);
            }
                break;
            case R.id.fans_num:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                if (!hasValidUserId()) {
                    return;
                }

                if (user == null) {
                    break;
                }
                if (isOwnProfile) {
                    UmengEventTracker.PersonalInfoEvents.clickFans();
                } else {
                    UmengEventTracker.OtherInfoEvents.clickFans();
                }
                Intent intent2 = new Intent(activity, FansAndFollowersActivity.class);
                intent2.putExtra("nickName", user.getDisplayName());
                intent2.putExtra("userId", userId);
                // Type 0 selects the fans list.
                intent2.putExtra("type", 0);
                activity.startActivity(intent2);
                break;
            case R.id.post_and_favor_num:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                if (!hasValidUserId()) {
                    return;
                }
                if (user == null) {
                    break;
                }
                Intent intent3 = new Intent(activity, FavorAndStoreActivity.class);
                intent3.putExtra("userId", userId);
                intent3.putExtra("nickName", user.getDisplayName());
                // Type 8 with a store count is used for the user's own posts and favourites, and
                // type 9 for another user's posts.
                if (isOwnProfile) {
                    UmengEventTracker.PersonalInfoEvents.clickFrontPage();
                    intent3.putExtra("type", 8);
                    intent3.putExtra("store_num", user.getStores());
                }
                else {
                    Statistics.otherProfile.onPostsClick();
                    intent3.putExtra("type", 9);
                }
                activity.startActivity(intent3);
                break;
            case R.id.promot_bind_mobile:
                if (LoginHelper.isGuest(XApplication.getContext())) {
                    CommonUtils.showLoginDialog(activity);
                    return;
                }
                // Opens the binding screen for binding type 1 outside the fragment tabs, with the
                // "bind" action.
                Intent intent = new Intent(activity, BindPhoneEmailActivity.class);
                intent.putExtra("from_fragment_tab", false);
                intent.putExtra("account_bind_type", 1);
                intent.putExtra("bind_action", "bind");
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Does nothing unless settingsEnabled is true and userId is set; isMe tells the settings
     * screen whether this profile belongs to the signed-in user.
     */
    private void openProfileSettings() {
        if (userId != null && settingsEnabled) {
            Statistics.otherProfile.onProfileSettingClick();
            Intent intent = new Intent();
            intent.setClass(activity, ProfileSettingActivity.class);
            intent.putExtra("userId", userId);
            // user.getDisplayName is called without a null check, so user must already be set when
            // this branch is reached.
            intent.putExtra("isMe", userId.equals(LoginHelper.getUserId(XApplication.getContext())));
            intent.putExtra("nickName", user.getDisplayName());
            activity.startActivity(intent);
        }
    }

    /**
     * May be called off the handler's thread, so the DarenInfo is only wrapped in a code 7
     * message; the badge is updated in handleMessage.
     */
    @Override
    public void onSuccess(DarenInfo info) {
        AppLog.d("userpoint", "onSuccess " + info.getUserId());
        AppLog.d("userpoint", "onSuccess userId "+ userId);

        Message message = null;
        if (info != null) {
            message = handler.obtainMessage(7);
            message.obj = info;

            message.sendToTarget();
        }
    }

    /**
     * Maps a level to a badge in bands of four: levels 5 to 8 give medal2, 9 to 12 give medal3,
     * and so on up to 21 to 24, which give medal6. Any other level, for example 3, 0 or 30, falls
     * back to medal1.
     */
    private int getLevelResourceByLevel(int uerLevel) {
        int medal = medalIcons[0];
        if (uerLevel > 4 && uerLevel < 9) {
            medal = medalIcons[1];
        }
        else if (uerLevel > 8 && uerLevel < 13) {
            medal = medalIcons[2];
        }
        else if (uerLevel > 12 && uerLevel < 17) {
            medal = medalIcons[3];
        }
        else if (uerLevel > 16 && uerLevel < 21) {
            medal = medalIcons[4];
        }
        else if (uerLevel > 20 && uerLevel < 25) {
            medal = medalIcons[5];
        }
        // For example, level 17 fails the first three tests and matches 16 < 17 < 21, returning
        // medalIcons[4].
        return medal;
    }

    /**
     * This MedalInfoListener callback is left empty, so the end of the level request changes
     * nothing in the header.
     */
    @Override
    public void onFinish() {
    }
}
