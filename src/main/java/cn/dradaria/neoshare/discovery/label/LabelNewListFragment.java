/*
 * Shows the newest photos of one tag in a two-column staggered grid, paged by a feed-id cursor
 * instead of a page number. onCreate builds the presenter and adapter for the tag id from the
 * arguments, and createContentView wires the list and starts the first load. Reaching the end
 * requests items after the adapter's last feed id. showTags replaces or appends the results and
 * sets the footer. The host LabelDetailActivity's empty tip follows the adapter count and is
 * checked again whenever the fragment becomes visible. Like updates from FeedManager reach the
 * adapter between onCreate and onDestroy.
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
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

public class LabelNewListFragment extends AutoScrollListBaseFragment
  implements ActiveListContract.ActiveListView, FeedUpdateListener, NeoMoreRecyclerView.OnLoadMoreListener{

  private ActiveListContract.ActiveListPresenter presenter;
  private VerticalWaterFeedsAdapter adapter;
  /**
   * Stays -1 when no "tagId" argument was supplied.
   */
  private int tagId = -1;

  /**
   * Uses the same "tagId" key that onCreate reads back.
   */
  public static LabelNewListFragment newInstance(int tagId) {
    LabelNewListFragment frag = new LabelNewListFragment();
    Bundle b = new Bundle();
    b.putInt("tagId", tagId);
    frag.setArguments(b);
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
    new ActiveListPresenterImpl(this, tagId);
    // Runs on the presenter that was assigned while the constructor above executed, before any
    // load.
    presenter.onReset();
    // Built before the view exists so createContentView can attach it; the tag id is applied right
    // after.
    adapter = new VerticalWaterFeedsAdapter(2, getContext(), 8);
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
    // The first load is started only after the adapter is attached to the list.
    refresh();

    return view;
  }

  public void refresh() {
    NeoLog.debug("LabelNewListFragment", "refresh");
    // The cursor is -1 here, whereas onLoadMore passes the adapter's last feed id.
    presenter.loadPage(tagId, -1);
  }

  @Override
  public void onDestroy() {
    // Unregistering first means no like update reaches this fragment's adapter while it is being
    // destroyed.
    FeedManager.INSTANCE.unRegisterFeedUpdateListener(this);
    super.onDestroy();
  }

  @Override
  public void onLoadMore() {
    NeoLog.debug("LabelNewListFragment", "onLoadMore");
    recyclerView.setFooterLoading();
    // The last loaded feed id is the cursor, so no page arithmetic is needed; the footer stays in
    // its loading state until showTags or showError changes it.
    presenter.loadPage(tagId,adapter.getLastFeedId());
  }

  @Override
  protected void onVisibleAgain() {
    super.onVisibleAgain();
    // Both label fragments write the same tip on the host activity, so it is reset to this
    // fragment's count whenever this fragment is shown again.
    updateEmptyState();
  }

  /**
   * The cast requires the host to be a LabelDetailActivity; when the fragment has no activity,
   * nothing happens.
   */
  private void updateEmptyState() {
    if (getActivity() != null) {
      ((LabelDetailActivity) getActivity()).setEmptyTipVisible(adapter.getDataCount() == 0);
    }
  }

  @Override
  public void onFavoriteUpdated(Feed feed) {
    // Integer.valueOf throws NumberFormatException for a feed id that is not numeric.
    int id = Integer.valueOf(feed.getId()).intValue();
    adapter.setFeedLiked(id, feed.getLiked());
  }

  /**
   * Only like changes are mirrored, so this callback and the other feed callbacks below do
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
  public void showTags(List<PhotoItem> photoItems, boolean isReload) {
    // Results that arrive after the activity is gone are dropped.
    if (this.isActivityAlive()) {
      if (isReload) {
        adapter.replaceItems(photoItems);
      } else {
        adapter.appendItems(photoItems);
      }
      // Any count other than 18, e.g. 5, marks the end of the list, while exactly 18 leaves load
      // more enabled.
      if (photoItems.size() != 18) {
        recyclerView.setFooterTheEnd();
      } else {
        recyclerView.resetFooter();
      }
      updateEmptyState();
    }
  }


  @Override
  public void showError() {
    // Unlike showTags, this runs without an attachment check, and it switches the footer to its
    // network-error state.
    ToastUtil.showToast(R.string.network_error);
    recyclerView.setFooterNetWorkError();
  }

  @Override
  public boolean isAttached() {
    // Reports whether the host activity is alive; showTags checks the same condition directly.
    return this.isActivityAlive();
  }

  @Override
  public void setPresenter(ActiveListContract.ActiveListPresenter presenter) {
    // This is the only assignment of the presenter, and every load goes through the instance
    // stored here.
    this.presenter = presenter;
  }
}
