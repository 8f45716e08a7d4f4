/*
 * Shows the hot photos of one tag in a two-column staggered grid, fetched page by page through a
 * tag list presenter. onCreate reads the tag id from the arguments and builds the presenter and
 * adapter, then createContentView wires the list and requests page 1. Reaching the end of the list
 * requests a page number derived from how many items are already loaded. Results come back through
 * showTags, which replaces or appends items, sets the footer and updates the host
 * LabelDetailActivity's empty tip. Like changes from FeedManager reach the adapter between
 * registration in onCreate and removal in onDestroy.
 */
package cn.dradaria.neoshare.discovery.label;

import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.AutoScrollListBaseFragment;
import cn.dradaria.neoshare.discovery.adapter.VerticalWaterFeedsAdapter;
import cn.dradaria.neoshare.contest.WaterfallItemDecoration;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

public class LabelHotsFragment extends AutoScrollListBaseFragment
  implements  TagListContract.TagListView, FeedUpdateListener, NeoMoreRecyclerView.OnLoadMoreListener{

  private TagListContract.TagListPresenter presenter;
  private VerticalWaterFeedsAdapter adapter;

  /**
   * Stays -1 when no "tagId" argument was supplied, and is then passed to the presenter and
   * adapter as is.
   */
  private int tagId = -1;

  /**
   * Puts the tag id in the arguments under "tagId", the key onCreate reads back, so the value
   * survives fragment recreation.
   */
  public static LabelHotsFragment newInstance(int tagId) {
    LabelHotsFragment frag = new LabelHotsFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("tagId", tagId);
    frag.setArguments(bundle);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      tagId = bundle.getInt("tagId", -1);
    }
    // the presenter registers itself through setPresenter
    new TagListPresenterImpl(getActivity(), this, tagId);
    // Runs on the presenter that was assigned while the constructor above executed, before any
    // page is requested.
    presenter.onReset();

    // Created in onCreate, before any view exists, so createContentView can attach a ready
    // adapter.
    adapter = new VerticalWaterFeedsAdapter(2, getContext(), 7);
    adapter.setLabelId(tagId);
    // Paired with the unregister call in onDestroy.
    FeedManager.INSTANCE.registerFeedUpdateListener(this);
  }

  @Override
  protected View createContentView(
      LayoutInflater inflater, ViewGroup container) {
    View view =
        inflater.inflate(R.layout.fragment_simple_recyclerview, container, false);

    recyclerView = (NeoMoreRecyclerView) view.findViewById(R.id.pull_to_refresh_list);
    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
            StaggeredGridLayoutManager.VERTICAL));
    recyclerView.addItemDecoration(
            new WaterfallItemDecoration(
                    getResources().getDimensionPixelSize(R.dimen.dimen_36)));

    recyclerView.setOnLoadMoreListener(this);
    recyclerView.setAdapter(adapter);
    // Loading starts only after the layout manager, listener and adapter are attached, so the
    // first showTags has a list to fill.
    refresh();

    return view;
  }

  @Override
  public void setPresenter(TagListContract.TagListPresenter presenter) {
    this.presenter = presenter;
  }

  public void refresh() {
    NeoLog.debug("LabelHotsFragment", "refresh");
    // Page numbering starts at 1, and a refresh always goes back to the first page.
    presenter.loadPage(1);
  }

  @Override
  public void onLoadMore() {
    NeoLog.debug("LabelHotsFragment", "onLoadMore");
    // The footer shows loading until showTags either resets it or marks the end.
    recyclerView.setFooterLoading();
    // The next page is computed from the number of items the adapter already holds at 18 per page,
    // the same size showTags uses to spot the last page.
    int currentPage = CommonUtils.calcPageCount(adapter.getDataCount(), 18);
    presenter.loadPage(currentPage);
  }

  /**
   * The host must be a LabelDetailActivity, because the cast throws otherwise; when the fragment
   * has no activity, nothing happens.
   */
  public void updateEmptyState() {
    if (getActivity() != null) {
      ((LabelDetailActivity) getActivity()).setEmptyTipVisible(adapter.getDataCount() == 0);
    }
  }

  @Override
  public void onFavoriteUpdated(Feed feed) {
    // The feed id arrives as a string, and Integer.valueOf throws NumberFormatException if it is
    // not numeric.
    int id = Integer.valueOf(feed.getId()).intValue();
    adapter.setFeedLiked(id, feed.getLiked());
  }

  /**
   * This grid mirrors only like changes, so this callback and the other feed callbacks below do
   * nothing.
   */
  @Override
  public void onFollowingFeedStored(Feed feed) {

  }

  @Override
  public void onFollowingFeedDeleted(Feed feed) {

  }

  @Override
  public void onUserFollowUpdated(User user) {

  }

  @Override
  public void onFeedCommentUpdated(Feed feed) {

  }

  @Override
  public void onCommentCountUpdated(String feedId, int commentCount) {

  }

  @Override
  public void onFeedToppedUpdated(Feed feed) {

  }

  @Override
  public void onDestroy() {
    presenter.onUpdate();
    super.onDestroy();
    // After unregistering, FeedManager no longer calls back into this destroyed fragment's
    // adapter.
    FeedManager.INSTANCE.unRegisterFeedUpdateListener(this);
  }

  @Override
  public void showTags(List<PhotoItem> photoItems, boolean isReload) {
    // Results that arrive after the activity is gone are dropped.
    if (this.isAttached()) {
      if (isReload) {
        adapter.replaceItems(photoItems);
      } else {
        adapter.appendItems(photoItems);
      }
      // A page with any count other than 18, e.g. 7 or 0, is treated as the last one and the
      // footer shows the end, while exactly 18 keeps load more enabled.
      if (photoItems.size() != 18) {
        recyclerView.setFooterTheEnd();
      } else {
        recyclerView.resetFooter();
      }
      // The empty tip is recomputed after every page, so a reload that returns 0 items shows it.
      updateEmptyState();
    }
  }

  @Override
  public void showError() {
    if (this.isAttached()) {
      ToastUtil.showToast(R.string.network_error);
    }
  }

  @Override
  public void removeFeed(String feedId) {
    // Only the host's empty tip is recomputed here; the adapter itself is not changed by this
    // method.
    updateEmptyState();
  }

  @Override
  public boolean isAttached() {
    // Attachment means the host activity is alive; showTags and showError check it before touching
    // the UI.
    return isActivityAlive();
  }
}
