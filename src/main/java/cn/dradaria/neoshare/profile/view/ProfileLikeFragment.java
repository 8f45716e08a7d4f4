/*
 * Shows a user's profile "like" tab with three sections (favorites, stores from reposts, and
 * subscribed tags), each switching between an empty placeholder and its content. setUserId records
 * the user, compares it with the logged-in uid to set isSelf, shows loading and asks the presenter
 * for the profile, which answers through showProfile or showLoadError. showProfile fills each
 * section from the ProfileContent and then sets the top margins of the store and tag sections. Tag
 * rows are reused views in subscribeTagList, each carrying a LabelViewHolder as its view tag. The
 * subscribe button flags a tag as subscribing, sends a TagSubscribeStatusRequest, and rebinds the
 * row when the request ends.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.view.RecommendActivity;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.LabelPost;
import cn.dradaria.neoshare.discovery.model.Tag;
import cn.dradaria.neoshare.homepage.widget.NeoScrollView;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.discovery2.TagSubscribeStatusRequest;
import cn.dradaria.neoshare.profile.model.ProfileContent;
import cn.dradaria.neoshare.profile.presenter.ProfileInfoContract;
import cn.dradaria.neoshare.profile.presenter.ProfileInfoPresenterImpl;
import cn.dradaria.neoshare.profile.widget.AdjustFeedCombineDisplay;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

/**
 * Serves as the view the profile presenter reports to, and as the click and scroll listener for
 * its own layout.
 */
@Instrumented
public class ProfileLikeFragment extends BaseScrollableFragment implements View.OnClickListener,
        NeoScrollView.ScrollListener, ProfileInfoContract.ProfileInfoView {

    /**
     * Last profile received. While it is null, loading and errors use the full-screen loading
     * view; once set, a reload keeps the content and errors only raise a toast.
     */
    private ProfileContent profileInfo;
    /**
     * User whose tab this is; passed to the presenter and to the detail screens opened by the
     * "more" links.
     */
    private String userId;

    private NeoScrollView scrollView;

    private LoadingView loadingView;

    /**
     * Empty-state placeholders, shown when the matching section reports nothing at its start.
     */
    private View noFavoriteRoot;
    private View noStoreRoot;
    private View noSubscribeTagRoot;

    private View favoriteContentRoot;
    private View storeContentRoot;
    private View subscribeContentRoot;

    /**
     * "More" links, shown only when the section's cursor passes its preview threshold.
     */
    private View favoriteMore;
    private View storeMore;
    private View subscribeMore;

    /**
     * Buttons inside the empty states, shown only when isSelf is true.
     */
    private View goToFavorite;
    private View goToStore;
    private View goToSubscribe;

    private AdjustFeedCombineDisplay favoriteFeeds;
    private AdjustFeedCombineDisplay storeFeeds;

    private LinearLayout subscribeTagList;

    private ProfileInfoContract.ProfileInfoPresenter presenter;

    /**
     * Section containers whose top margins are set by updateSectionMargins.
     */
    private View profileStore;
    private View profileSubscribeTag;

    /**
     * Pixel size of one post thumbnail in a tag row. 0 means not yet computed; it is computed once
     * from the device width and then kept.
     */
    private int postItemWidth = 0;

    /**
     * True when userId equals the logged-in uid. It decides whether empty-state buttons and tag
     * subscribe buttons appear.
     */
    private boolean isSelf = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new ProfileInfoPresenterImpl(this, XApplication.getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is detached and dropped here and created again with the next content view,
        // so setUserId must not be called until that view exists.
        presenter.onUpdate();
        presenter = null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater,ViewGroup container) {
        View view = inflater.inflate(R.layout.profile_like_tab_fragment, container, false);
        // On the first view the presenter from onCreate is kept; views created after onDestroyView
        // find it null and get a new one.
        if (presenter == null) {
            setPresenter(new ProfileInfoPresenterImpl(this, XApplication.getContext()));
        }
        scrollView = (NeoScrollView) view.findViewById(R.id.scroll_view);
        // Scroll callbacks arrive in onScrollChanged2, which is empty here.
        scrollView.setCustomScrollListener(this);
        bindFavoriteViews(view);
        bindStoreViews(view);
        bindSubscribeViews(view);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        return view;
    }

    private void bindFavoriteViews(View rootView) {
        noFavoriteRoot = rootView.findViewById(R.id.no_favorite_root);
        // The favorite button is looked up inside its empty-state root, while the store and tag
        // buttons below are searched in the whole layout.
        goToFavorite = noFavoriteRoot.findViewById(R.id.go_to_favorite);
        goToFavorite.setOnClickListener(this);
        favoriteContentRoot = rootView.findViewById(R.id.favorite_content_root);
        favoriteFeeds = (AdjustFeedCombineDisplay) favoriteContentRoot.findViewById(R.id.auto_just_favorite_feeds);
        favoriteMore = favoriteContentRoot.findViewById(R.id.favorite_more);
        favoriteMore.setOnClickListener(this);
    }

    private void bindStoreViews(View rootView) {
        profileStore = rootView.findViewById(R.id.profile_store);
        noStoreRoot = rootView.findViewById(R.id.no_store_root);
        goToStore = rootView.findViewById(R.id.go_to_store);
        goToStore.setOnClickListener(this);
        storeContentRoot = rootView.findViewById(R.id.store_content_root);
        storeFeeds = (AdjustFeedCombineDisplay) storeContentRoot.findViewById(R.id.auto_just_store_feeds);
        storeMore = storeContentRoot.findViewById(R.id.store_more);
        storeMore.setOnClickListener(this);
    }

    private void bindSubscribeViews(View rootView) {
        profileSubscribeTag = rootView.findViewById(R.id.profile_subscribe_tag);
        noSubscribeTagRoot = rootView.findViewById(R.id.no_subscribe_tag_root);
        goToSubscribe = rootView.findViewById(R.id.go_to_subscribe);
        goToSubscribe.setOnClickListener(this);
        subscribeContentRoot = rootView.findViewById(R.id.subcrible_content_root);
        subscribeMore = subscribeContentRoot.findViewById(R.id.subscribe_more);
        subscribeMore.setOnClickListener(this);
        subscribeTagList = (LinearLayout) subscribeContentRoot.findViewById(R.id.subscribe_tag_list);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // equals is called on the getAppUid result, so that value must not be null; a null userId
        // simply yields false.
        isSelf = AccountPrefs.getAppUid(getContext()).equals(userId);
        // Loading shows only if nothing is displayed yet. The presenter's answer arrives later in
        // showProfile or showLoadError.
        showLoading();
        requestProfile();
    }

    private void showLoading() {
        // A reload after a profile has been shown keeps the old content visible instead of
        // covering it.
        if (profileInfo == null)
            loadingView.showLoading();
    }

    private void requestProfile() {
        presenter.loadProfile(userId);
    }

    @Override
    public void showProfile(ProfileContent profile) {
        // Loading is hidden even for a null profile; a null profile leaves the current sections
        // and profileInfo untouched.
        loadingView.hideLoading();
        if (profile != null) {
            profileInfo = profile;
            updateFavoriteSection(profile);
            updateStoreSection(profile);
            updateSubscribeSection(profile);
            // Margins run last because updateSectionMargins reads profileInfo, which is assigned
            // just above.
            updateSectionMargins();
        }
    }

    @Override
    public void showLoadError() {
        // With content already shown only a toast appears; before the first success the loading
        // view switches to its failed state.
        if (profileInfo != null) {
            ToastUtil.showToast(R.string.network_error);
        } else {
            this.loadingView.showFailed();
        }
    }

    private void updateFavoriteSection(ProfileContent profile) {
        // isPostsAtStart selects the empty state. The go-to button inside it appears only on the
        // user's own profile.
        if (profile.isPostsAtStart()) {
            noFavoriteRoot.setVisibility(View.VISIBLE);
            favoriteContentRoot.setVisibility(View.GONE);
            if (isSelf) {
                goToFavorite.setVisibility(View.VISIBLE);
            } else {
                goToFavorite.setVisibility(View.GONE);
            }
        } else {
            noFavoriteRoot.setVisibility(View.GONE);
            favoriteContentRoot.setVisibility(View.VISIBLE);
            favoriteFeeds.setPosts(profile.getPosts());
            // More appears when the post cursor is above 4. For example, a cursor of 5 shows it
            // and 4 hides it.
            if (profile.getPostCursor() > 4) {
                favoriteMore.setVisibility(View.VISIBLE);
            } else {
                favoriteMore.setVisibility(View.GONE);
            }

        }
    }

    private void updateStoreSection(ProfileContent profile) {
        // Same rules as the favorite section, applied to reposts and the repost cursor.
        if (profile.isRepostsAtStart()) {
            noStoreRoot.setVisibility(View.VISIBLE);
            storeContentRoot.setVisibility(View.GONE);
            if (isSelf) {
                goToStore.setVisibility(View.VISIBLE);
            } else {
                goToStore.setVisibility(View.GONE);
            }
        } else {
            noStoreRoot.setVisibility(View.GONE);
            storeContentRoot.setVisibility(View.VISIBLE);
            storeFeeds.setPosts(profile.getReposts());
            if (profile.getRepostCursor() > 4) {
                storeMore.setVisibility(View.VISIBLE);
            } else {
                storeMore.setVisibility(View.GONE);
            }
        }
    }

    private void updateSubscribeSection(ProfileContent profile) {
        NeoLog.debug("ldd", "updateSubscribeTagUI");
        NeoLog.debug("ldd", "isSubscribeTagEmpty=" + profile.isLabelsAtStart());
        if (profile.isLabelsAtStart()) {
            noSubscribeTagRoot.setVisibility(View.VISIBLE);
            subscribeContentRoot.setVisibility(View.GONE);
            if (isSelf) {
                goToSubscribe.setVisibility(View.VISIBLE);
            } else {
                goToSubscribe.setVisibility(View.GONE);
            }
        } else {
            noSubscribeTagRoot.setVisibility(View.GONE);
            subscribeContentRoot.setVisibility(View.VISIBLE);
            bindSubscribeTags(profile.getLabels());
            // Tags use a lower threshold than posts: a label cursor of 4 shows More, and 3 hides
            // it.
            if (profile.getLabelCursor() > 3) {
                subscribeMore.setVisibility(View.VISIBLE);
            } else {
                subscribeMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the views of one tag row. bindLabelItem stores it as the row's tag so that later
     * binds skip findViewById.
     */
    class LabelViewHolder {

        LinearLayout labelParent;

        TextView labelName;

        TextView subscribeCount;

        TextView postsCount;

        TextView subscribeButton;

        ImageView subscribeStatus;

        LinearLayout postParent;

    }

    /**
     * Reuses rows already in subscribeTagList: surplus rows are removed from the end, existing
     * rows are rebound in place, and rows for extra labels are inflated and appended. For example,
     * 5 rows and 3 labels removes rows 4 and 3 and rebinds 0 to 2; 2 rows and 4 labels rebinds 0
     * and 1 and adds two. A null or empty list leaves the current rows as they are.
     */
    private void bindSubscribeTags(List<ILabel> labels) {
        if (labels != null && !labels.isEmpty()) {
            int tagChildCount = subscribeTagList.getChildCount();
            int tagItemCount = labels.size();
            if (tagChildCount > tagItemCount) {  //clear more
                // Removal runs from the highest index down so that lower indices stay valid while
                // views are removed.
                for (int i = tagChildCount - 1; i > tagItemCount - 1; i--) {
                    subscribeTagList.removeViewAt(i);
                }
            }
            for (int i = 0; i < tagItemCount; i++) {
                if (i <= tagChildCount - 1) {
                    bindLabelItem(subscribeTagList.getChildAt(i), labels.get(i));
                } else {
                    // The view is inflated with a null parent, so its layout params are supplied
                    // explicitly when it is added.
                    View view = LayoutInflater.from(activity).inflate(R.layout.list_label_item,
                            null);
                    bindLabelItem(view, labels.get(i));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup
                            .LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    subscribeTagList.addView(view, params);
                }
            }
        }
    }

    private void bindLabelItem(View itemView, ILabel itemLabel) {
        if (itemView == null || itemLabel == null) {
            return;
        }
        final LabelViewHolder holder;
        // A row without a holder is freshly inflated; its holder is built once and attached, and
        // later binds reuse it.
        if (itemView.getTag() == null) {
            holder = new LabelViewHolder();
            holder.labelParent = (LinearLayout) itemView.findViewById(R.id.label_parent);
            holder.labelName = (TextView) itemView.findViewById(R.id.label_name);
            holder.subscribeCount = (TextView) itemView.findViewById(R.id.subscribe_count);
            holder.postsCount = (TextView) itemView.findViewById(R.id.posts_count);
            holder.subscribeButton = (TextView) itemView.findViewById(R.id.subscribe);
            holder.subscribeStatus = (ImageView) itemView.findViewById(R.id
                    .subscribe_status);
            holder.postParent = (LinearLayout) itemView.findViewById(R.id.post_parent);
            itemView.setTag(holder);
        } else {
            holder = (LabelViewHolder) itemView.getTag();
        }
        // The label is cast to Tag, so every ILabel passed here must be a Tag.
        final Tag tag = (Tag) itemLabel;
        final List<LabelPost> posts = tag.getPosts();
        holder.labelName.setText(tag.getName());
        holder.labelParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ProfileLikeFragment.class);
                // Tags of type external_activity open ContestActivity with the tag's name, status
                // and id; other tags open their own detail screen.
                if (tag.getType().equals("external_activity")) {
                    Intent intent = new Intent();
                    intent.setClass(activity, ContestActivity.class);
                    intent.putExtra("source", "contest_list");
                    intent.putExtra("action_name", tag.getName());
                    intent.putExtra("action_status", tag.getStatus());
                    intent.putExtra("action_id", tag.getId());
                    activity.startActivity(intent);
                } else {
                    UmengEventTracker.HomePageEvents.subscribeDetail();
                    tag.showLabelDetailActivityForResult(activity);
                }
            }
        });
        holder.postsCount.setText(XApplication.getXResource().getString(R.string.post_num, tag
                .getTotalPost()));
        holder.subscribeCount.setText(XApplication.getXResource().getString(R.string
                .subscribe_num, tag.getTotalSubscribe()));
        // The spinning status icon follows the tag's subscribing flag, so a rebind while a request
        // is pending keeps the animation running.
        if (tag.isSubscribing()) {
            holder.subscribeStatus.setVisibility(View.VISIBLE);
            holder.subscribeStatus.startAnimation(AnimationUtils.loadAnimation(activity, R
                    .anim.comment_sending));
        } else {
            holder.subscribeStatus.clearAnimation();
            holder.subscribeStatus.setVisibility(View.GONE);
        }
        // The button is visible only when the tag allows subscribing and the profile is someone
        // else's; its style reflects the current state. INVISIBLE rather than GONE keeps its space
        // in the row.
        if (tag.getUserIsSubscribe()) {
            if (tag.canSubscribe() && !isSelf) {
                holder.subscribeButton.setVisibility(View.VISIBLE);
                holder.subscribeButton.setBackgroundResource(R.drawable.btn_border_finish);
                holder.subscribeButton.setText(R.string.subscribed);
                holder.subscribeButton.setTextColor(XApplication.getXResource().getColor(R.color
                        .white));
            } else {
                holder.subscribeButton.setVisibility(View.INVISIBLE);
            }

        } else {
            if (tag.canSubscribe() && !isSelf) {
                holder.subscribeButton.setVisibility(View.VISIBLE);
                holder.subscribeButton.setBackgroundResource(R.drawable.btn_border_operate);
                holder.subscribeButton.setText(R.string.subscribe);
                holder.subscribeButton.setTextColor(XApplication.getXResource().getColor(R.color
                        .black));
            } else {
                holder.subscribeButton.setVisibility(View.INVISIBLE);
            }
        }
        holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ProfileLikeFragment.class);
                // The toggle proceeds only when checkLoginAndNotify returns false. The tag is
                // flagged as subscribing first so that any rebind keeps the spinner.
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    tag.setSubscribing(true);
                    holder.subscribeStatus.setVisibility(View.VISIBLE);
                    holder.subscribeStatus.startAnimation(AnimationUtils
                            .loadAnimation(activity, R.anim.comment_sending));    // subscribing
                    // Status sent to the server: 0 cancels an existing subscription and 1
                    // subscribes.
                    int subscribeStatus = 0;
                    if (tag.getUserIsSubscribe()) {    //已订阅，则取消订阅
                        UmengEventTracker.LabelEvents.cancelSubscribeLabel();
                    } else {
                        subscribeStatus = 1;
                        UmengEventTracker.LabelEvents.subscribeLabel();
                    }
                    toggleSubscription(tag, itemView, subscribeStatus);
                }
            }
        });
        if (posts != null && !posts.isEmpty()) {
            // Computed on first use for four thumbnails per row, with two side margins of dimen_36
            // and three gaps of dimen_15. For example, a width of 1080 with margins of 108 and 45
            // gives (1080 - 216 - 135) / 4 = 182.
            if (postItemWidth == 0) {
                int marginLeft = XApplication.getXResource().getDimensionPixelSize(R.dimen
                        .dimen_36);
                int marginItem = XApplication.getXResource().getDimensionPixelSize(R.dimen
                        .dimen_15);
                int realWidth = XApplication.getDeviceWidth();
                postItemWidth = (realWidth - marginLeft * 2 - marginItem * 3) / 4;
            }
            int postImageNum = posts.size();
            int postParentChildCount = holder.postParent.getChildCount();
            holder.postParent.setVisibility(View.VISIBLE);
            // The row height is set to one thumbnail width.
            holder.postParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, postItemWidth));
            // Only the row's existing GridItemView children are filled. Posts beyond the child
            // count are not shown, and children beyond the post count are cleared.
            for (int i = 0; i < postParentChildCount; i++) {
                GridItemView childThumb = (GridItemView) holder.postParent
                        .getChildAt(i);
                if (i < postImageNum) {
                    LabelPost post = posts.get(i);
                    ImageLoader.INSTANCE.displayImage(activity, childThumb.getThumbnail(),
                            post.getConverThumbnailUrl(), ImageOptions.configOptions(null), null);
                    // type 2 is a video post
                    if (2 == post.getType()) {
                        if (post.isPano()) {
                            childThumb.setPanoView(post.getVideoTime());
                        } else {
                            childThumb.setVideoView(post.getVideoTime());
                        }
                    } else {
                        // Non-video posts get the GIF marker from isGif, plus the panorama marker
                        // if they are panoramic.
                        childThumb.setGifView(post.isGif());
                        if (post.isPano()) {
                            childThumb.setPanoImage();
                        }
                    }
                } else {
                    childThumb.clear();
                }
            }
        } else {
            holder.postParent.setVisibility(View.GONE);
        }
    }

    private void updateSectionMargins() {
        // At the profile's start the store and tag sections get a 1 pixel top margin; otherwise
        // each gets a dimen_42 gap.
        if (profileInfo.isAtStart()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) profileStore
                    .getLayoutParams();
            params.topMargin = 1;
            profileStore.setLayoutParams(params);

            LinearLayout.LayoutParams scribeparams = (LinearLayout.LayoutParams)
                    profileSubscribeTag
                            .getLayoutParams();
            scribeparams.topMargin = 1;
            profileSubscribeTag.setLayoutParams(scribeparams);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) profileStore
                    .getLayoutParams();
            params.topMargin = XApplication.getXResource().getDimensionPixelOffset(R.dimen
                    .dimen_42);
            profileStore.setLayoutParams(params);

            LinearLayout.LayoutParams scribeparams = (LinearLayout.LayoutParams)
                    profileSubscribeTag
                            .getLayoutParams();
            scribeparams.topMargin = XApplication.getXResource().getDimensionPixelOffset(R
                    .dimen.dimen_42);
            profileSubscribeTag.setLayoutParams(scribeparams);
        }
    }

    /**
     * Sends the new status for the tag and rebinds its row when the request ends. On a result of
     * 1, the subscribed flag is flipped and the count moves one step in that direction, so 10
     * becomes 11 after subscribing. Any other result, or a failure, only clears the subscribing
     * flag and shows a network error toast.
     */
    private void toggleSubscription(final Tag subscribeTag, final View itemView, final int status) {
        TagSubscribeStatusRequest request = new TagSubscribeStatusRequest(String.valueOf
                (subscribeTag.getId
                        ()), status, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (1 == result) { // 请求更新数据成功，状态不再是正在订阅
                    subscribeTag.setUserIsSubscribe(!subscribeTag.getUserIsSubscribe());   // 取反，设置订阅状态
                    subscribeTag.setSubscribing(false);
                    // The count change is read after the flip: a tag that is now unsubscribed
                    // subtracts 1, and one that is now subscribed adds 1.
                    subscribeTag.setTotalSubscribe(subscribeTag.getTotalSubscribe() + (!subscribeTag
                            .getUserIsSubscribe() ? -1 : 1));
                    bindLabelItem(itemView, subscribeTag);
                    // A broadcast announces the changed subscription to any registered receivers.
                    activity.sendBroadcast(new Intent("cn.dradaria.neoshare.label.subscribe_changed"));
                } else { // 订阅请求失败，状态不再是正在订阅
                    ToastUtil.showToast(R.string.network_error);
                    subscribeTag.setSubscribing(false);
                    bindLabelItem(itemView, subscribeTag);
                }
            }

            @Override
            public void onFail(NetworkException e) { // 订阅请求失败，状态不再是正在订阅
                ToastUtil.showToast(R.string.network_error);
                subscribeTag.setSubscribing(false);
                bindLabelItem(itemView, subscribeTag);
            }
        });
        request.execute();
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }


    @Override
    public void setPresenter(ProfileInfoContract.ProfileInfoPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, ProfileLikeFragment.class);
        // Each action first calls checkLoginAndNotify, and starts its activity only when that
        // returns false.
        switch (v.getId()) {
            case R.id.go_to_favorite:
            case R.id.go_to_store:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    Intent intent = new Intent(getActivity(), RecommendActivity.class);
                    // Both empty-state buttons, for favorites and stores, open the same
                    // RecommendActivity.
                    intent.putExtra("tag", 1);
                    intent.putExtra("source", "profile");
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.favorite_more:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    Intent intent = new Intent(getActivity(), ProfileLikeDetailActivity.class);
                    intent.putExtra("userId", userId);
                    // The three "more" links share ProfileLikeDetailActivity and differ only in
                    // index: 0 for favorites, 1 for stores and 2 for tags.
                    intent.putExtra("index", 0);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.store_more:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    Intent intent = new Intent(getActivity(), ProfileLikeDetailActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("index", 1);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.go_to_subscribe:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    Intent intent = new Intent(getActivity(), NeoLabelListActivity.class);
                    intent.putExtra("neo_label_type", "hot_tag");
                    intent.putExtra("source", "profile");
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.subscribe_more:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    Intent intent = new Intent(getActivity(), ProfileLikeDetailActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("index", 2);
                    getActivity().startActivity(intent);
                }
                break;
        }
    }

    @Override
    public View getScrollView() {
        return scrollView;
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onScrollChanged2(int l, int t, int oldl, int oldt) {
    }
}
