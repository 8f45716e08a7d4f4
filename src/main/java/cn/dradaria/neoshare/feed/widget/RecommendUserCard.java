/*
 * A feed header card that shows one recommended user at a time and lets the viewer follow that
 * user, skip to another, or open the user's profile. A random-user request posts its result to
 * messageHandler, which calls bindUser. bindUser either fades the card in, swaps the old user out
 * with a slide animation, or collapses the card when there is nothing to show. Following or
 * closing schedules refreshDelayed, which starts the cycle again with a new request. currentUserId
 * records who is bound and decides between the fade-in and the slide.
 */
package cn.dradaria.neoshare.feed.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.friend.FriendItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.feed.GetRandomNumberRequest;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.parser.FriendListParser;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;

public class RecommendUserCard extends FrameLayout {
    private static final String TAG = RecommendUserCard.class.getSimpleName();

    private Context context;
    private ImageView closeButton;
    private CircleView avatarView;
    private TextView nicknameView;
    private TextView signView;
    private AnimFollowView followButton;
    /**
     * Natural height measured once in initViews; used to restore the card's height after
     * hideContent has collapsed it.
     */
    private int contentHeight;
    /**
     * An empty string means no user is bound; bindUser uses that emptiness to choose the fade-in
     * path over the slide.
     */
    private String currentUserId;
    private LinearLayout contentLayout;
    private View userInfoLayout;
    private RelativeLayout userInfoContainer;
    /**
     * Holds a snapshot of the previous user's info so it can slide away while the real container
     * slides in with the new data.
     */
    private ImageView userInfoCacheView;
    /**
     * When set, profile clicks start the activity for a result through this fragment instead of
     * through the plain context.
     */
    private Fragment parentFragment;


    /**
     * Network callbacks send messages here so view updates run on this handler's thread: 1 sends a
     * token-error broadcast, 2 carries a user list, 3 is a request failure, 4 and 6 carry a follow
     * result, and 5 is a follow failure.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "");
                    break;
                case 2: // 获取随机值成功后的处理
                    // Only the first entry of the list is shown; an empty list or a non-list
                    // object collapses the card through bindUser(null).
                    if (msg.obj instanceof ArrayList<?>) {
                        ArrayList<FriendItem> datas = (ArrayList<FriendItem>) msg.obj;
                        if (datas.size() > 0) {
                            bindUser(datas.get(0));
                        } else {
                            bindUser(null);
                        }
                    } else {
                        bindUser(null);
                    }
                    break;
                case 3:
                    bindUser(null);
                    break;

                case 4:
                case 6:
                    followButton.showSuccess();
                    if (msg.obj != null && msg.obj instanceof User) {
                        User result = (User) msg.obj;
                        if (result.getRelation().equals("1")||!result.getRelation().equals("3")) {
                        }
                        // Stores the new relation in the local database so code reading UserDao
                        // sees the follow.
                        UserDao.updateRelation(XApplication.getContext(), result.getUserId(), result.getRelation());
                    }
                    // After a short pause the card fetches the next recommended user.
                    refreshDelayed(200);
                    break;
                case 5:
                    fadeInCloseButton(100);
                    followButton.showFailure();
                    break;
                default:
                    break;
            }
        }
    };

    public RecommendUserCard(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.recommend_one_user_head_view, this);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        avatarView = (CircleView) findViewById(R.id.cv_avatar);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        signView = (TextView) findViewById(R.id.tv_sign);
        // Both specs are 0, which is UNSPECIFIED, so the measured height is the layout's natural
        // height, taken before the card is attached.
        measure(0,0);
        contentHeight = getMeasuredHeight();
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.height = contentHeight;

        userInfoCacheView = (ImageView)findViewById(R.id.user_info_cache);
        userInfoContainer = (RelativeLayout)findViewById(R.id.user_info);
        FrameLayout.LayoutParams infoLayoutParams = (FrameLayout.LayoutParams) userInfoContainer.getLayoutParams();
        // The info container is exactly one device width wide, the same distance slideOutUserInfo
        // translates by, so new info starts just past the right edge.
        infoLayoutParams.width = XApplication.getDeviceWidth();
        userInfoContainer.setLayoutParams(infoLayoutParams);
        LogUtil2.logCtError(TAG, "onGlobalLayout mContainerHeight : " + contentHeight + "    devices width = " + XApplication.getDeviceWidth());

        userInfoLayout = findViewById(R.id.ll_user_info_layout);
        followButton = (AnimFollowView) findViewById(R.id.tv_follow_btn);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RecommendUserCard.class);
                // Closing does not hide the card; it loads another user after 200 ms.
                refreshDelayed(200);
            }
        });
    }

    /**
     * 换一个推荐用户
     */
    public void refreshRecommendUser() {
        getOneRecommendUser();

    }


    /**
     * Posts to the view's own message queue, so the request starts after delay milliseconds on the
     * UI thread.
     */
    public void refreshDelayed(int delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {

                refreshRecommendUser();

            }
        }, delay);
    }

    /**
     * Collapses the card to 1 pixel high rather than 0; prepareUserInfoLayout restores the full
     * height for the next user.
     */
    public void hideContent() {
        LogUtil2.logDebugTag(TAG, "hideContent###");
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = 1;
        setLayoutParams(params);
    }

    private void restoreContentHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = contentHeight;
        setLayoutParams(params);
    }


    private void showContentWithAlpha() {
        setVisibility(View.VISIBLE);
        LogUtil2.logCtError(TAG, "showContentWithAlpha mContainerHeight : " + contentHeight);
        // Sets the height to contentHeight + 1 through setVisibleHeight before the 480 ms fade
        // from transparent to opaque.
        setVisibleHeight(contentHeight);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(480);
        animation.setInterpolator(new DecelerateInterpolator(1.5f));
        startAnimation(animation);

    }
    private void getOneRecommendUser() {
        new GetRandomNumberRequest(AccountPrefs.getAppTokenId(XApplication.getContext()), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((FriendListParser) result);
            }

            public void handleResult(FriendListParser result) {
                Message msg = messageHandler.obtainMessage();
                // An error code of 1 delivers the list as message 2, and a message of "10004"
                // triggers the token-error message 1. Any other result leaves what at 0, which the
                // handler ignores, so the card keeps its current state.
                if (result.getErrorCode() == 1) {
                    msg.what = 2;
                    msg.obj = result.getFriends();
                } else if ("10004".equals(result.getMessage())) {
                    msg.what = 1;
                }
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onFail(NetworkException e) {
                // Any network failure collapses the card through message 3.
                Message msg = messageHandler.obtainMessage();
                msg.what = 3;
                messageHandler.sendMessage(msg);
            }
        }).execute();
    }

    /**
     * Null collapses the card and clears currentUserId. A user whose id equals the signed-in
     * account's uid is skipped, leaving the card as it was. Otherwise, if nothing is bound yet or
     * the card is GONE, the data is bound and faded in. If a user is already shown, the old info
     * is snapshotted before the new data is bound so the two can slide past each other.
     */
    private void bindUser(FriendItem user) {
        if (user == null) {
            currentUserId = "";
            hideContent();
        } else if (!AccountPrefs.getAppUid(XApplication.getContext()).equals(user.getUserId())) {
            if (TextUtils.isEmpty(currentUserId) || getVisibility() == GONE) {
                prepareUserInfoLayout();
                closeButton.setAlpha(1f);
                setDataView(user);
                showContentWithAlpha();
            } else {
                prepareUserInfoLayout();
                // The snapshot must be taken before setDataView overwrites the views, or the
                // outgoing image would show the new user.
                cacheUserInfoBitmap();
                setDataView(user);
                slideOutUserInfo();
            }

        }
    }

    private void setDataView(final FriendItem user) {
        // uid is captured as final for the click listener, so each binding opens the profile of
        // the user bound at that time.
        currentUserId = user.getUserId();
        final String uid = user.getUserId();
        // 设置数据
        ImageLoader.INSTANCE.displayImage(context, avatarView, user.getLocation(), ImageOptions.avatarOptions(), null);
        avatarView.setLevel(user.getGender());
        nicknameView.setText(user.getAvatarUrl());

        if (!TextUtils.isEmpty(user.getSource())) {
            signView.setText(user.getSource());
        } else {
            signView.setText(user.getSignature());
        }

        OnClickListener handleUserClickEvent = new OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashTrail.getInstance().onClickEventEnter(v, RecommendUserCard.class);

                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", uid);
                intent.setClass(context, ProfileInfoFragmentActivity.class);
                // Request code 136 is passed along with the fragment so that the fragment receives
                // the result when the profile screen returns.
                if (parentFragment != null) {
                    parentFragment.startActivityForResult(intent, 136);
                } else {
                    context.startActivity(intent);
                }

            }
        };
        avatarView.setOnClickListener(handleUserClickEvent);
        findViewById(R.id.tv_name_area).setOnClickListener(handleUserClickEvent);

        // 设置关注按钮
        followButton.reset();
        // Users already followed (relation "1" or "3") get an invisible button that still keeps
        // its space. Other users get a visible button with their user id stored in its tag for the
        // follow request.
        if (isFollowed(user.getFollowedFlag())) {
            followButton.setVisibility(View.INVISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setTag(user.getUserId());
            followButton.setOnActionListener(new AnimFollowView.ActionListener() {
                @Override
                public void onActionStarted(View view) {
                    // The close button fades out while a follow is in progress. It fades back in
                    // on failure or after the next slide ends.
                    fadeOutCloseButton(100);
                    EventTracker.FollowingEvents.trackFollowing(context, EventTracker.FollowingEvents.followingPageRecommendUser);

                }

                @Override
                public void onActionCompleted(View view) {
                    UmengEventTracker.FollowEvents.followTop();
                    LogUtil2.logCtError("", "debug click  clickable:"+followButton.isClickable());
                    // The id comes from the tag set above, so the request targets the user who was
                    // bound when the listener was set.
                    setUserFollowed((String) view.getTag());
                }
            });

        }
    }

    /**
     * Sends the follow request. A non-null User marks success, updates the local relation and
     * loads the next user after 200 ms. A null result or a network failure restores the close
     * button and shows the failure state.
     */
    private void setUserFollowed(String userId) {
        new UserFollowManager(userId, context).followUser(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((User) result);
            }

            public void handleResult(User result) {
                if (result != null) {
                    followButton.showSuccess();
                    UserDao.updateRelation(XApplication.getContext(), result.getUserId(), result.getRelation());
                    refreshDelayed(200);
                } else {
                    fadeInCloseButton(100);
                    followButton.showFailure();
                }
            }

            @Override
            public void onFail(NetworkException e) {
                fadeInCloseButton(100);
                followButton.showFailure();
            }
        });

    }

    /**
     * Null and any other relation value count as not followed, because the literals sit on the
     * left of equals.
     */
    private boolean isFollowed(String relation) {

        if ("1".equals(relation) || "3".equals(relation)) {
            return true;
        }
        return false;
    }

    public void setFragment(Fragment fragment) {
        this.parentFragment = fragment;
    }


    private void prepareUserInfoLayout() {
        // Undoes hideContent's 1-pixel height and re-shows the info parts of the layout before
        // data is bound.
        restoreContentHeight();
        userInfoLayout.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.VISIBLE);
        userInfoContainer.setBackgroundResource(R.drawable.border_bg);
        findViewById(R.id.v_recommen_one_user_line).setVisibility(View.VISIBLE);
    }

    private void fadeInCloseButton(int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(closeButton, "alpha", 0f, 1f);
        animator.setDuration(duration);
        animator.start();
    }

    private void fadeOutCloseButton(int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(closeButton, "alpha", 1f, 0f);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Clears any previous snapshot, then turns on the container's drawing cache just long enough
     * to build a bitmap from it for the cache view. If no cache bitmap is produced, the cache view
     * stays empty.
     */
    private void cacheUserInfoBitmap() {
        Drawable drawable = userInfoCacheView.getDrawable();
        if (drawable != null) {
            userInfoCacheView.setImageBitmap(null);
        }
        userInfoContainer.setDrawingCacheEnabled(true);
        Bitmap bitmap = userInfoContainer.getDrawingCache();
        if (bitmap != null) {
            Bitmap newSourceBitmap = Bitmap.createBitmap(bitmap);
            userInfoCacheView.setImageBitmap(newSourceBitmap);
        }
        userInfoContainer.setDrawingCacheEnabled(false);
    }

    /**
     * Both animations run for 250 ms on the same curve. The container moves from x = device width
     * to 0 while the snapshot moves from 0 to minus device width; on a 1080 px screen, for
     * example, both travel 1080 px leftward together.
     */
    private void slideOutUserInfo() {

        ObjectAnimator translateInAnimator = createTranslationAnimator(userInfoContainer, XApplication.getDeviceWidth(), 0f);
        translateInAnimator.start();

        ObjectAnimator ObjectAnimator = createTranslationAnimator(userInfoCacheView, 0f, -XApplication.getDeviceWidth());
        ObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Only when the outgoing snapshot finishes sliding does the close button return
                // and the snapshot bitmap get released.
                fadeInCloseButton(100);
                userInfoCacheView.setImageBitmap(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        ObjectAnimator.start();
    }

    public ObjectAnimator createTranslationAnimator(View view, float fromValue, float toValue) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", fromValue, toValue).setDuration(250);
        animator.setInterpolator(PathInterpolatorCompat.create(0.3f, 0.1f, 0.3f, 1.0f));
        return animator;
    }

    /**
     * Negative heights clamp to 0 and one pixel is always added, so 120 gives 121 and -5 gives 1,
     * matching the 1-pixel floor that hideContent uses.
     */
    public void setVisibleHeight(final int height) {
        int mHeight = height;
        if (height < 0) mHeight = 0;
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = mHeight + 1;
        setLayoutParams(lp);
    }


}
