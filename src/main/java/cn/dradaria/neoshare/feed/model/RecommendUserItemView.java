/*
 * Binds one row of a recommended-user list: the layout is inflated once, and each updateData call
 * fills the avatar, name, signature line and feed previews from a FriendItem and sets the click
 * handlers. Tapping the info area opens the user's profile after a login check, and tapping a
 * preview opens the same profile. The follow button shows one of three images chosen by the
 * relation flag. Tapping it shows an animated status image and sends a follow request. The reply
 * restores the button with the returned relation and stores that relation through UserDao.
 */
package cn.dradaria.neoshare.feed.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.friend.FriendItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.FeedPreView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;

public class RecommendUserItemView {
    private static final String TAG = RecommendUserItemView.class.getSimpleName();
    private RelativeLayout infoArea;
    private Activity activity;
    private CircleView avatarView;
    private TextView nickNameView;
    private TextView signView;
    private FeedPreView previewView;
    private ImageView followButton;
    /**
     * Assigned in updateData, not initViews, so it stays null until the first non-null item is
     * bound; the followUser callbacks depend on it.
     */
    private ImageView followStatusView;
    private View rootView;

    /**
     * Throws RuntimeException for any non-Activity context, because profile screens are started
     * through the activity. Views are inflated right away, so getView is non-null afterwards.
     */
    public RecommendUserItemView(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            throw new RuntimeException(TAG + ":Type error! Context is not activity.");
        }
        initViews();
    }

    private void initViews() {
        // Inflated with no parent; the caller must attach the returned root view itself.
        rootView = View.inflate(getContext(), R.layout.recommend_user_item_follow_page, null);

        infoArea = (RelativeLayout) rootView.findViewById(R.id.usr_info_area);
        avatarView = (CircleView) rootView.findViewById(R.id.user_avator);
        nickNameView = (TextView) rootView.findViewById(R.id.nick_name);
        signView = (TextView) rootView.findViewById(R.id.user_sign);
        previewView = (FeedPreView) rootView.findViewById(R.id.recommend_pre_view);
        followButton = (ImageView) rootView.findViewById(R.id.follow_btn);
    }

    public View getView() {
        return rootView;
    }

    public void updateData(final FriendItem item) {
        // A null item hides the row and returns early, leaving the listeners from any earlier
        // binding in place.
        if (item == null) {
            LogUtil2.logCtError(TAG, "updateData   0");
            rootView.setVisibility(View.GONE);
            return;
        }

        LogUtil2.logCtError(TAG, "updateData   1");
        rootView.setVisibility(View.VISIBLE);
        ImageLoader.INSTANCE.displayImage(activity, avatarView,
                item.getLocation(), ImageOptions.avatarOptions(), null);
        avatarView.setLevel(item.getGender());
        nickNameView.setText(item.getAvatarUrl());

        // TextUtils.isEmpty treats null and "" alike, so the signature is shown whenever the
        // source text is absent or blank.
        if (!TextUtils.isEmpty(item.getSource())) {
            signView.setText(item.getSource());
        } else {
            signView.setText(item.getSignature());
        }

        // The cast requires getFeeds to return an ArrayList at runtime, otherwise it throws
        // ClassCastException.
        previewView.setFeeds((ArrayList<? extends Feed>) item.getFeeds());
        previewView.setOnFeedItemClick(new FeedPreView.OnFeedItemClickListener() {
            @Override
            public void onFeedItemClick(Feed feed) {
                // Ignores which feed was tapped and opens the row user's profile, without the
                // login check used for the info area.
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", item.getUserId());
                intent.setClass(getContext(), ProfileInfoFragmentActivity.class);
                activity.startActivity(intent);
            }
        });

        infoArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RecommendUserItemView.class);
                if (AccountPrefs.checkLoginAndNotify(activity)) {
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", item.getUserId());
                    intent.setClass(activity, ProfileInfoFragmentActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        // Looked up on every bind because the field is not set in initViews.
        followStatusView = (ImageView) rootView.findViewById(R.id.follow_status);

        if (item.isFollowed()) {
            // INVISIBLE keeps the button's space in the layout, so the row does not shift while
            // the status image animates.
            followButton.setVisibility(View.INVISIBLE);
            followStatusView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.comment_sending);
            followStatusView.startAnimation(anim);
        } else {
            followStatusView.clearAnimation();
            followStatusView.setVisibility(View.INVISIBLE);
            followButton.setVisibility(View.VISIBLE);
            // The flag must be non-null, since isFollowedStatus calls equals on it; "1" shows
            // has_followed, "3" shows btn_follow_mutual, any other value shows un_followed.
            String relations = item.getFollowedFlag();
            if (isFollowedStatus(relations)) {
                if (relations.equals("1")) {
                    followButton.setImageResource(R.drawable.has_followed);
                } else if (relations.equals("3")) {
                    followButton.setImageResource(R.drawable.btn_follow_mutual);
                }
                // The tag carries the user id string, which the click handler reads back and
                // passes to followUser.
                followButton.setTag(item.getUserId());
                followButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setTag(item.getUserId());
                followButton.setImageResource(R.drawable.un_followed);
                followButton.setVisibility(View.VISIBLE);
            }
            // parseInt throws NumberFormatException for a non-numeric id. After this call the
            // button's id no longer matches R.id.follow_btn, so it is reached only through the
            // field cached by initViews.
            followButton.setId(Integer.parseInt(item.getUserId()));
            // Hides the follow button on the row for the logged-in user.
            if (item.getUserId().equals(AccountPrefs.getAppUid(getContext()))) {
                followButton.setVisibility(View.INVISIBLE);
            }
        }

        followButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RecommendUserItemView.class);
                // The follow sequence runs only when checkLoginAndNotify returns false. It records
                // an analytics event, swaps the button for the "ing" status image with the
                // animation, and requests a follow for the id in the button's tag.
                if (!AccountPrefs.checkLoginAndNotify(activity)) {
                    UmengEventTracker.FollowEvents.followTop();
                    followButton.setVisibility(View.INVISIBLE);
                    followStatusView.setImageResource(R.drawable.ing);
                    followStatusView.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(getContext(),
                            R.anim.comment_sending);
                    followStatusView.startAnimation(anim);
                    followUser((String) v.getTag());
                }

            }
        });


    }

    // "1" means followed, "3" means mutually followed
    private boolean isFollowedStatus(String relations) {
        if (relations.equals("1") || relations.equals("3")) {
            return true;
        }
        return false;
    }

    private void followUser(final String userId) {
        // On success with a non-null User, the animation stops, the status view is removed, and
        // the button gets the image for the returned relation. Relations other than "1" or "3"
        // keep the button's previous image. A null result or a failure only restores the button.
        new UserFollowManager(userId, getContext()).followUser(new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                User user = (User) data;
                if (user != null) {

                    followStatusView.clearAnimation();
                    followStatusView.setVisibility(View.GONE);
                    if (user.getRelation().equals("1")) {
                        followButton
                                .setImageResource(R.drawable.has_followed);
                    } else if (user.getRelation().equals("3")) {
                        followButton
                                .setImageResource(R.drawable.btn_follow_mutual);
                    }

                    followButton.setVisibility(View.VISIBLE);

                    // Stores the server's relation for that user id, using the application
                    // context.
                    UserDao.updateRelation(XApplication.getContext(),
                            user.getUserId(), user.getRelation());
                } else {
                    followStatusView.clearAnimation();
                    followStatusView.setVisibility(View.GONE);
                    followButton
                            .setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                followStatusView.clearAnimation();
                followStatusView.setVisibility(View.GONE);
                followButton
                        .setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Returns the application context rather than the activity. It serves inflation, animation
     * loading, intent targets and the follow request, while startActivity always goes through the
     * activity.
     */
    private Context getContext() {
        return activity.getApplicationContext();
    }
}
