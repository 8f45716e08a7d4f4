/*
 * Lists a user's achievements in a paged RecyclerView. The owner calls setUser after the view
 * exists; it hands the user to the adapter and asks the presenter for stats and for the first page
 * of award posts, using key -1. The presenter answers through showUserStats and showProfileInfo.
 * Reaching the list end triggers onLoadMore, which requests the page after the adapter's last key.
 * The presenter is dropped in onDestroyView and recreated in createContentView when needed.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.profile.adapter.ProfileAchieveAdapter;
import cn.dradaria.neoshare.profile.model.AwardPostList;
import cn.dradaria.neoshare.profile.model.FeedList;
import cn.dradaria.neoshare.profile.presenter.UserProfileContract;
import cn.dradaria.neoshare.profile.presenter.UserProfilePresenterImpl;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

import java.util.ArrayList;

public class ProfileAchieveFragment extends BaseScrollableFragment implements UserProfileContract.UserProfileView, NeoMoreRecyclerView.OnLoadMoreListener {
    /**
     * Created in onCreate, and again in createContentView if onDestroyView has cleared it.
     */
    private UserProfileContract.UserProfilePresenter presenter;
    private NeoMoreRecyclerView recyclerView;
    private ProfileAchieveAdapter achieveAdapter;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new UserProfilePresenterImpl(this));
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // After onDestroyView the presenter is null, so a recreated view needs a new one before
        // any load runs.
        if (presenter == null) {
            setPresenter(new UserProfilePresenterImpl(this));
        }
        View view = inflater.inflate(R.layout.fragment_profile_achieve, container, false);
        recyclerView = (NeoMoreRecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        achieveAdapter = new ProfileAchieveAdapter(getContext());
        recyclerView.setAdapter(achieveAdapter);
        recyclerView.setOnLoadMoreListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Calls onUpdate before dropping the reference, and createContentView supplies a new
        // presenter if the view returns.
        presenter.onUpdate();
        presenter = null;
    }

    private void loadAchieves() {
        // A missing user sends -1 as the id. The user id string must parse as an integer, or
        // Integer.valueOf throws NumberFormatException.
        int userId = user != null ? Integer.valueOf(user.getUserId()) : -1;
        presenter.loadUserStats(userId);
        presenter.loadUserProfile(userId, -1L);
    }

    /**
     * Must run after createContentView, because achieveAdapter is created there.
     */
    public void setUser(User user) {
        this.user = user;
        achieveAdapter.setUser(user);
        loadAchieves();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    public void onUserIdChanged(String userId) {
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public void setPresenter(UserProfileContract.UserProfilePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showUserStats(FeedList stats) {
        achieveAdapter.setAchieveData(stats);
    }

    @Override
    public void showProfileInfo(AwardPostList pageData, boolean isFirstPage) {
        // The first page replaces the adapter data, with a null or empty list becoming an empty
        // list, and also sets the award total. Later pages are appended.
        if (isFirstPage) {
            achieveAdapter.bindAwards(pageData.total);
            if (pageData.awardPosts == null || pageData.awardPosts.size() == 0) {
                achieveAdapter.setData(new ArrayList());
            } else {
                achieveAdapter.setData(pageData.awardPosts);
            }
        } else {
            achieveAdapter.addData(pageData.awardPosts);
        }
        // Exactly 10 posts means more may follow, so the footer is reset for another load. Any
        // other count, including null, shows the end footer; for example, 7 posts ends paging.
        if (pageData.awardPosts != null && pageData.awardPosts.size() == 10) {
            achieveAdapter.resetFooter();
        } else {
            achieveAdapter.setFooterState(LoadingFooter.State.THeEndMargin);
        }
    }

    @Override
    public void onLoadMore() {
        // The loading footer is shown before the request, and the adapter's last key serves as the
        // cursor for the next page.
        recyclerView.setFooterLoading();
        int userId = user != null ? Integer.valueOf(user.getUserId()) : -1;
        presenter.loadUserProfile(userId, achieveAdapter.getLastKey());
    }
}
