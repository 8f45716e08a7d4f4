/*
 * Pager adapter that draws one recommended-user card per page: the avatar with a badge, the
 * nickname, the signature, a formatted follower count, up to three hot-post thumbnails and a
 * follow button. A tap on the card opens the user's profile, and a tap on the follow button sends
 * a FollowRequest; each acts only when LoginHelper.requireLogin returns false. After a successful
 * follow, the button is restyled, the matching RecommendUser entry is updated and the optional
 * UserUpdateListener is told. updateFollowState applies follow changes that come from elsewhere
 * and calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, that makes the
 * pager rebuild every page.
 */
package cn.dradaria.neoshare.discovery.gallery;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.AvatarView;
import cn.dradaria.neoshare.discovery.gallery.model.GalleryImage;
import cn.dradaria.neoshare.discovery.gallery.model.RecommendUser;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.net.api.user.FollowRequest;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CardGalleryPagerAdapter extends PagerAdapter {

    Context context;
    /**
     * Owned by the adapter: both constructors create a new ArrayList, and the two-argument one
     * copies the caller's elements into it, so later adds or removes on the caller's list do not
     * show up here.
     */
    private List<RecommendUser> users;
    /**
     * Optional and null until setListener is called; updateUser skips the callback while it is
     * unset.
     */
    private UserUpdateListener listener;
    public CardGalleryPagerAdapter(Context context) {
        this.context = context;
        this.users = new ArrayList<RecommendUser>();
    }

    public CardGalleryPagerAdapter(Context context, List<RecommendUser> list) {
        this.context = context;
        this.users = new ArrayList<RecommendUser>();
        users.addAll(list);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        AppLog.log("CardGalleryPagerAdapter", "instantiateItem pos: " + position);
        // Inflated with attachToRoot false because the page is added to the container explicitly
        // just before it is returned.
        View layout = LayoutInflater.from(context).inflate(R.layout.item_discovery_gallery, container, false);

        AvatarView photo = (AvatarView) layout.findViewById(R.id.avatar);
        ImageView recommend1 = (ImageView) layout.findViewById(R.id.iv_recommend1);
        ImageView recommend2 = (ImageView) layout.findViewById(R.id.iv_recommend2);
        ImageView recommend3 = (ImageView) layout.findViewById(R.id.iv_recommend3);
        TextView name = (TextView) layout.findViewById(R.id.tv_name);
        TextView sign = (TextView) layout.findViewById(R.id.tv_sign);
        TextView followCount = (TextView) layout.findViewById(R.id.tv_followers_count);
        final TextView followButton = (TextView) layout.findViewById(R.id.bt_follow);
        // A position past the end of the list leaves the inflated card blank, but the card is
        // still added and returned, so the pager always gets a view.
        if (users != null && users.size() > position) {
            final RecommendUser user = users.get(position);
            AppLog.log("CardGalleryPagerAdapter", "instantiateItem : pos: " + position + " : user : " + user.toString());
            name.setText(user.getNickname());
            sign.setText(user.getSignature());
            // A negative fan count is raised to 0 before formatting, and the label reuses the
            // follow string.
            followCount.setText(CommonUtils.formatCount(Math.max(user.getFansCount(), 0)) + " " + context.getString(R.string.follow));
            // Relation "0" gets the not-followed style. Any other value, null included, gets the
            // followed style because "0".equals(null) is false.
            if ("0".equals(user.getRelation())) {
                followButton.setText(context.getString(R.string.follow));
                followButton.setTextColor(ContextCompat.getColor(context, R.color.dd191d));
                followButton.setBackgroundResource(R.drawable.btn_shape_bg_follow);
            } else {
                followButton.setText(context.getString(R.string.has_followed));
                followButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                followButton.setBackgroundResource(R.drawable.btn_shape_bg_followed);
            }
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.gallery.onFollowClick();
                    if (!LoginHelper.requireLogin(context)) {
                        // A request is sent only from the not-followed state; with any other
                        // relation the tap records the statistic and nothing more.
                        if ("0".equals(user.getRelation())) {
                            FollowRequest request = new FollowRequest(user.getId(), context);
                            request.send(new ResultCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    // The callback result is cast to User, and a null result is
                                    // handled like a network error.
                                    User u = (User) object;
                                    if (u != null) {
                                        followButton.setText(context.getString(R.string.has_followed));
                                        followButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                                        followButton.setBackgroundResource(R.drawable.btn_shape_bg_followed);
                                        // position is used only for logging; updateUser finds the
                                        // entry by matching ids.
                                        updateUser(u, position);
                                        // Also saves the new relation to the local user store, so
                                        // it lasts beyond this adapter.
                                        UserDao.updateRelation(XApplication.getContext(), u.getUserId(), u.getRelation());
                                    } else {
                                        ToastUtil.show(R.string.network_error);
                                    }
                                }

                                @Override
                                public void onFail(NetworkException error) {
                                    ToastUtil.show(R.string.network_error);
                                }
                            });
                        }
                    }
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.gallery.onCardClick();
                    if (!LoginHelper.requireLogin(context)) {
                        Intent profile = new Intent();
                        profile.putExtra("profile_identity_type", 0);
                        profile.putExtra("profile_identity_value", user.getId());
                        profile.setClass(context, ProfileInfoFragmentActivity.class);
                        // context may not be an Activity, and starting an activity from a
                        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                        profile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(profile);
                    }
                }
            });
            photo.setBadgeType(user.getIsVerified());
            ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
            String avatarUrl = user.getAvatar();
            XApplication.getContext();
            imageLoader.displayImage(avatarUrl, photo, CommonUtils.getAvatarOptions());
            List<GalleryImage> imageList = user.getHotPosts();
            if (imageList != null) {
                // Only the first three hot posts have a slot. With five images, indexes 0 to 2 are
                // loaded, and for indexes 3 and 4 view stays null, so they are skipped.
                for (int i = 0; i < imageList.size(); i++) {
                    GalleryImage image = imageList.get(i);
                    ImageView view = null;
                    if (i == 0) {
                        view = recommend1;
                    } else if (i == 1) {
                        view = recommend2;
                    } else if (i == 2) {
                        view = recommend3;
                    }
                    if (view != null) {
                        ImageLoader postLoader = ImageLoaderHolder.getImageLoader();
                        String imageUrl = image.getUrl();
                        XApplication.getContext();
                        postLoader.displayImage(imageUrl, view, CommonUtils.getImageOptions());
                    }
                }
            }
        }
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returns the page view itself as the key object, so that view is what
        // gets removed here.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Forces every page to be rebuilt when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Synchronized together with updateFollowState because both change RecommendUser entries.
     * Every entry whose id matches is updated, and the listener is called once per match. The
     * relation must be a numeric string because it is parsed for updateFansCount; for example,
     * relation "1" calls updateFansCount(1).
     */
    private synchronized void updateUser(User u, int position) {
        if (users != null) {
            for (RecommendUser user : users) {
                if (user.getId().equals(u.getUserId())) {
                    user.setRelation(u.getRelation());
                    AppLog.log("CardGalleryPagerAdapter", "update: pos: " + position);
                    user.updateFansCount(Integer.parseInt(u.getRelation()));
                    if (listener != null) {
                        listener.onUserUpdated(user);
                    }
                }
            }
        }
    }

    /**
     * Maps followed to relation "1" or "0" and adjusts the fan count of every entry whose id
     * matches. It then notifies even when nothing matched, for example when userId is null, so
     * every page is rebuilt either way.
     */
    public final synchronized void updateFollowState(String userId, boolean followed) {
        if (users != null) {
            for (RecommendUser user : users) {
                if (user.getId().equals(userId)) {
                    if (followed) {
                        user.setRelation("1");
                    } else {
                        user.setRelation("0");
                    }
                    user.adjustFansCount(followed);
                    AppLog.log("CardGalleryPagerAdapter", "update:");
                }
            }
            this.notifyDataSetChanged();
        }
    }

    public final void setListener(UserUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Called from updateUser once for each matching user after a successful follow, so the host
     * can refresh the card views it can see.
     */
    public interface UserUpdateListener {
        void onUserUpdated(RecommendUser user);
    }
}
