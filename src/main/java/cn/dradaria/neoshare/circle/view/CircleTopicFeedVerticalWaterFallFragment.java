/*
 * Shows a circle topic's photos in a two-column staggered grid, loads them from the server in
 * pages of 10, and lets the user like items and add them to or withdraw them from the topic's
 * selection. newInstance stores the arguments and onCreate reads them back. onCreateView registers
 * a feed update listener and a broadcast receiver, and onDestroyView removes both.
 * createContentView builds the adapter from the host CircleTopicDetailActivity's topic item and
 * starts the first load. fragmentType picks the request class, the swipe key and several branches;
 * every load result goes through applyFeeds, and select or withdraw results update adapter state
 * and call back into the host activity.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.circle.listener.CircleItemListener;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.circle.widget.VerifyHintLayout;
import cn.dradaria.neoshare.contest.ContestVisibilityListener;
import cn.dradaria.neoshare.discovery.adapter.RecommendFeedAdapter;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.helper.SwipeHelper;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.SubjectAllTopicsRequest;
import cn.dradaria.neoshare.network.circle.SubjectPhotoQuitRequest;
import cn.dradaria.neoshare.network.circle.SubjectPhotoSelectRequest;
import cn.dradaria.neoshare.network.circle.SubjectTopicListRequest;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.RecommendFeedItemDecoration;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the CircleItemListener for item actions, which arrive in onItemAction. It is also a
 * SwipeHelper.FeedListener, so pages loaded elsewhere reach it through loadMore and
 * scrollToPosition.
 */
public class CircleTopicFeedVerticalWaterFallFragment extends
		BaseScrollableFragment implements CircleItemListener, SwipeHelper.FeedListener {

	private static final String logTag = CircleTopicFeedVerticalWaterFallFragment.class.getSimpleName();

	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_FRAGMENT_TYPE = "fragment_type";
	private static final String ARG_SUBJECT = "subject";
	private static final String ARG_SUBJECT_NAME = "subject_name";
	private static final String ARG_CIRCLE_ID = "circle_id";
	private static final String ARG_IS_ACTIVE = "is_active";
	/**
	 * PHOTO_CHANGE is the broadcast action the receiver filters on. REMOVE_FEED_FROM_CIRCLE is the
	 * only value of its "type" extra that the receiver acts on.
	 */
	private static final String PHOTO_CHANGE = "PHOTO_CHANGE";
	private static final String REMOVE_FEED_FROM_CIRCLE = "remove_feed_from_circle";

	private NeoRecyclerView recyclerView;
	private RecommendFeedAdapter adapter;

	private boolean isActive = false;
	/**
	 * Stays -1 until createContentView sets it to 11 for fragmentType 0 or 12 for fragmentType 1.
	 * For any other type it stays -1 and is registered and unregistered under that value.
	 */
	private int swipeKey = -1;
	private int fragmentType;
	private String subject;
	private String subjectName;
	private String circleId;

	private LoadingView loadingView;
	private Dialog dialog;
	private BroadcastReceiver photoChangeReceiver;

	/**
	 * Set through setScrollCallback; may be null, in which case scroll events are ignored.
	 */
	private ContestVisibilityListener scrollCallback;

	/**
	 * Of all these callbacks, only onFavoriteUpdated acts: it pushes the new like state into the
	 * adapter. Registered in onCreateView and removed in onDestroyView.
	 */
	private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {

		@Override
		public void onFeedCommentUpdated(Feed feed) {
		}

		@Override
		public void onFavoriteUpdated(Feed feed) {
			if (adapter != null) {
				adapter.updateFeedLike(feed);
			}
		}

		@Override
		public void onFollowingFeedStored(Feed feed) {
		}

		@Override
		public void onUserFollowUpdated(User user) {
		}

		@Override
		public void onCommentCountUpdated(String id, int count) {
		}

		@Override
		public void onFollowingFeedDeleted(Feed feed) {
		}

		@Override
		public void onFeedToppedUpdated(Feed feed) {
		}
	};

	/**
	 * The values go into the arguments bundle instead of fields, so the framework can restore them
	 * when it recreates the fragment.
	 */
	public static CircleTopicFeedVerticalWaterFallFragment newInstance(int fragmentType, String subject, String subjectName, String circleId, boolean isActive) {
		CircleTopicFeedVerticalWaterFallFragment fragment = new CircleTopicFeedVerticalWaterFallFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_TYPE, fragmentType);
		args.putString(ARG_SUBJECT, subject);
		args.putString(ARG_CIRCLE_ID, circleId);
		args.putString(ARG_SUBJECT_NAME, subjectName);
		args.putBoolean(ARG_IS_ACTIVE, isActive);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NeoLog.info(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		// getArguments() is assumed non-null, so the fragment must be created through newInstance.
		fragmentType = getArguments().getInt(ARG_FRAGMENT_TYPE);
		subject = getArguments().getString(ARG_SUBJECT);
		circleId = getArguments().getString(ARG_CIRCLE_ID);
		isActive = getArguments().getBoolean(ARG_IS_ACTIVE, false);
		subjectName = getArguments().getString(ARG_SUBJECT_NAME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NeoLog.info(logTag, "onCreateView");
		// Each registration here is paired with a removal in onDestroyView, which keeps them
		// balanced when the view is rebuilt.
		FeedManager.INSTANCE.registerFeedUpdateListener(feedUpdateListener);
		registerPhotoReceiver();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		NeoLog.info(logTag, "setupView");

		View rootView = inflater.inflate(R.layout.neo_recycler_view, container,
				false);

		recyclerView = (NeoRecyclerView) rootView.findViewById(R.id.neo_recycler);
		loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);

		// The key has to match what the adapter is given below, because SwipeHelper routes
		// loadMore and scrollToPosition back to this fragment by that key.
		if (fragmentType == 0) {
			swipeKey = 11;
		} else if (fragmentType == 1) {
			swipeKey = 12;
		}
		SwipeHelper.INSTANCE.register(swipeKey, this);
		// The host must be a CircleTopicDetailActivity. When it has no topic item, no adapter is
		// built and nothing loads, which is why the public methods check adapter for null.
		CircleTopicItem item = ((CircleTopicDetailActivity) activity).fetchTopicItem();
		if(item != null) {
			// A like tap goes to toggleFeedSelect; item actions reach onItemAction through the
			// listener passed as the last argument.
			adapter = new RecommendFeedAdapter(getActivity(), 2, swipeKey, item, new RecommendFeedAdapter.OnLikeClickListener() {
				@Override
				public void onLikeClick(PhotoItem feed, int position) {
					toggleFeedSelect(feed, position);
				}
			}, CircleTopicFeedVerticalWaterFallFragment.this);

			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
			recyclerView.setAdapter(adapter);
			recyclerView.addItemDecoration(new RecommendFeedItemDecoration(getResources().getDimensionPixelSize(R.dimen.dimen_36)));
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Moves under 20 px are ignored. For example, dy = 25 hides the callback's
					// view, dy = -25 shows it, and dy = 10 changes nothing.
					if (dy == 0) return;
					if (Math.abs(dy) >= 20 && scrollCallback != null) {
						if (dy > 0) {
							scrollCallback.onHide();
						}
						if (dy < 0) {
							scrollCallback.onShow();
						}
					}
				}
			});
			// Paging is driven by reaching the list end, which calls loadMoreFeeds.
			recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {

				@Override
				public void onLoadMore() {
					loadMoreFeeds();
				}
			});
			recyclerView.setFooterNormal();
			loadFirstPage();
		}

		return rootView;
	}

	/**
	 * The receiver is created only once but registered again on every onCreateView. onDestroyView
	 * unregisters it each time, so registrations never stack.
	 */
	private void registerPhotoReceiver() {
		if (photoChangeReceiver == null) {
			photoChangeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					NeoLog.d("action: " + action);
					if (PHOTO_CHANGE.equals(action)) {
						// The feed_id extra is handed straight to adapter.removeFeedById, so it
						// must use the adapter's id format.
						String id = intent.getStringExtra("feed_id");
						String type = intent.getStringExtra("type");
						if (REMOVE_FEED_FROM_CIRCLE.equals(type)) {
							if (adapter != null) {
								adapter.removeFeedById(id);
							}
						}
					}
				}
			};
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PHOTO_CHANGE);
		getActivity().registerReceiver(photoChangeReceiver, intentFilter);
	}

	/**
	 * The footer switches to loading before any check. When the adapter is empty, no request is
	 * sent and the footer stays in that state.
	 */
	private void loadMoreFeeds() {
		recyclerView.setFooterLoading();
		if(adapter.getItemCount() > 0) {
			// The cursor comes from the adapter's last item. loadFirstPage passes -1 instead to
			// ask for the first page.
			int page = adapter.getLastFeedCursor();
			if (fragmentType == 0) {
				new SubjectTopicListRequest(subject, 10, page, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						// The untyped result is assumed to be a List of PhotoItem. Both request
						// branches end in applyFeeds with append set to true.
						onFeedsLoaded((List) result);
					}
					public void onFeedsLoaded(List<PhotoItem> photoItems) {
						applyFeeds(photoItems, true);
					}
					@Override
					public void onFail(NetworkException exception) {
						onLoadFailed(true);
					}
				}).execute();
			} else if (fragmentType == 1) {
				new SubjectAllTopicsRequest(subject, 10, page, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						onFeedsLoaded((List) result);
					}
					public void onFeedsLoaded(List<PhotoItem> photoItems) {
						applyFeeds(photoItems, true);
					}
					@Override
					public void onFail(NetworkException exception) {
						onLoadFailed(true);
					}
				}).execute();
			}
		}
	}

	/**
	 * Does nothing before the view and adapter exist.
	 */
	public void removeFeed(String id) {
		if(recyclerView != null && adapter != null) {
			adapter.removeFeedById(id);
		}
	}

	/**
	 * Reloads only for fragmentType 0; calls for other types are ignored.
	 */
	public void refresh4() {
		if (fragmentType == 0) {
			loadFirstPage();
		}
	}

	/**
	 * Applies only to fragmentType 1 and only once the adapter exists.
	 */
	public void updateSelectState(int id, int state) {
		if (fragmentType == 1 && adapter != null) {
			adapter.updateFeedState(id, state);
		}
	}

	@Override
	public void onItemAction(final PhotoItem item, final int actionType) {
		// The confirmation setting is stored per media type, so confirming for one type does not
		// silence the other.
		boolean needConfirm = Settings.INSTANCE.getShowTopicFeedSelectActionDialog(item
				.getMediaType());

		if (needConfirm) {
			final VerifyHintLayout hintLayout = new VerifyHintLayout(activity, item);

			dialog = new Dialog.DialogBuilder(activity)
					.setButtonRes(2, R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CrashTrail.getInstance().onClickEventEnter(v, CircleTopicFeedVerticalWaterFallFragment.class);
						}
					})
					.setButtonRes(1, R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CrashTrail.getInstance().onClickEventEnter(v, CircleTopicFeedVerticalWaterFallFragment.class);
							// Ticking the hint checkbox stores false, which turns the dialog off
							// for this media type from then on. Cancel only records the click and
							// does nothing else.
							boolean dismiss = !hintLayout.getCheckStatus();
							Settings.INSTANCE.setShowTopicFeedSelectActionDialog(item.getMediaType(), dismiss);
							dispatchSelectAction(item, actionType);
						}
					})
					.setContentView(hintLayout).build();
			// Relies on the host being a FragmentActivity to get its fragment manager.
			dialog.removeAndShowWithDefaultTag(((FragmentActivity) activity).getSupportFragmentManager());
		} else {
			dispatchSelectAction(item, actionType);
		}
	}

	/**
	 * Media type 2 always withdraws. Media type 1 withdraws when actionType is 11 and adds
	 * otherwise. Any other media type does nothing; for example, (type 1, action 10) adds and
	 * (type 1, action 11) withdraws.
	 */
	private void dispatchSelectAction(PhotoItem item, int actionType) {
		if (item.getMediaType() == 2) {
			cancelFeedSelect(item);
		} else if (actionType == 11 && item.getMediaType() == 1) {
			cancelFeedSelect(item);
		} else if (item.getMediaType() == 1) {
			addFeedSelect(item);
		}
	}

	/**
	 * Does nothing until the view and adapter exist. The spinner shows only on an empty list, so a
	 * reload keeps the current items on screen until the new page replaces them.
	 */
	public void loadFirstPage() {
		if(recyclerView != null && adapter != null) {
			recyclerView.setFooterNormal();
			if (adapter.getItemCount() == 0) {
				loadingView.startLoading();
			}
			if (fragmentType == 0) {
				new SubjectTopicListRequest(subject, 10, -1, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						onFeedsLoaded((List) result);
					}
					public void onFeedsLoaded(List<PhotoItem> photoItems) {
						applyFeeds(photoItems, false);
					}
					@Override
					public void onFail(NetworkException exception) {
						onLoadFailed(false);
					}
				}).execute();
			} else if (fragmentType == 1) {
				new SubjectAllTopicsRequest(subject, 10, -1, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						onFeedsLoaded((List) result);
					}
					public void onFeedsLoaded(List<PhotoItem> photoItems) {
						applyFeeds(photoItems, false);
					}
					@Override
					public void onFail(NetworkException exception) {
						onLoadFailed(false);
					}
				}).execute();
			}
		}
	}

	/**
	 * A first page replaces the adapter contents; a null first page leaves them untouched. An
	 * empty first page calls notifyNoFeeds, and notifyHasFeeds runs after it anyway.
	 */
	private void applyFeeds(List<PhotoItem> photoItems, boolean append) {
		hideLoading();
		if (!append) {
			if (photoItems != null) {
				recyclerView.setFooterNormal();
				adapter.setFeeds(photoItems);
				if (photoItems.size() == 0) {
					notifyNoFeeds();
				}
				notifyHasFeeds();
			}
		} else {
			if (photoItems != null) {
				if (fragmentType == 0) {
					// For fragmentType 0, items already among the last 10 are dropped and the list
					// is capped at 200. For example, with 195 items and 10 new ones, copyCount =
					// min(10, 5) = 5, which takes the list to 200.
					List<PhotoItem> filterFeeds = filterNewFeeds(photoItems);
					int copyCount = Math.min(filterFeeds.size(), 200
							- adapter.getItemCount());
					// A negative copyCount is only possible when the adapter already holds more
					// than 200 items. In that case every filtered item is appended.
					if (copyCount >= 0) {
						List<PhotoItem> appendsFeed = filterFeeds.subList(0, copyCount);
						adapter.appendFeeds(appendsFeed);
					} else
						adapter.appendFeeds(filterFeeds);
				} else if (fragmentType == 1) {
					adapter.appendFeeds(photoItems);
				}
				// Uses the raw page size before filtering: a page under 10 ends paging, and so
				// does reaching exactly 200 items for fragmentType 0.
				if (photoItems.size() < 10
						|| (fragmentType == 0 && adapter
								.getItemCount() == 200)) {
					recyclerView.setFooterTheEnd();
				} else {
					recyclerView.setFooterNormal();
				}
			} else
				recyclerView.setFooterTheEnd();
		}
	}

	/**
	 * After a failed append, the footer returns to normal so reaching the end can try again, and a
	 * toast reports the error. After a failed first load, the footer shows the end only if items
	 * are already on screen.
	 */
	private void onLoadFailed(boolean append) {
		hideLoading();
		recyclerView.setFooterNormal();
		if (append) {
			ToastUtil.showToast(R.string.network_error);
		} else {
			if (adapter.getItemCount() == 0) {
				recyclerView.setFooterNormal();
			} else {
				recyclerView.setFooterTheEnd();
			}
		}
	}

	private void hideLoading() {
		// Checks isShown so a view that is not visible is not stopped again.
		if (loadingView.isShown()) {
			loadingView.stopLoading();
		}
	}

	private void notifyHasFeeds() {
		// The instanceof check also covers a detached fragment, where getActivity() returns null;
		// a finishing activity is skipped as well.
		if (getActivity() instanceof CircleTopicDetailActivity) {
			CircleTopicDetailActivity activity = (CircleTopicDetailActivity) getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.updateShareVisibility();
			}
		}
	}

	private void notifyNoFeeds() {
		if (getActivity() instanceof CircleTopicDetailActivity) {
			CircleTopicDetailActivity activity = (CircleTopicDetailActivity) getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.showGuideIfNeeded();
			}
		}
	}

	public void setScrollCallback(ContestVisibilityListener scrollCallback) {
		this.scrollCallback = scrollCallback;
	}

	@Override
	public View getScrollableView() {
		return recyclerView;
	}

	public void scrollToTop() {
		if(recyclerView != null) {
			recyclerView.scrollToPosition(0);
		}
	}

	/**
	 * Undoes each registration made in onCreateView and createContentView before the view goes
	 * away.
	 */
	@Override
	public void onDestroyView() {
		FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedUpdateListener);
		SwipeHelper.INSTANCE.unregister(swipeKey);
		if (photoChangeReceiver != null) {
			getActivity().unregisterReceiver(photoChangeReceiver);
		}
		super.onDestroyView();
	}

	// Drops items that already appear among the last 10 items of the adapter.
	private List<PhotoItem> filterNewFeeds(List<PhotoItem> feeds) {
		// The window is clamped at 0, so a list with fewer than 10 items is checked in full. With
		// 25 items it checks indices 15 to 24, matching by PhotoItem.equals.
		int start = Math.max(0, adapter.getItemCount() - 10);
		List<PhotoItem> copy = new ArrayList<PhotoItem>();
		for (PhotoItem feed : feeds) {
			boolean contains = false;
			for (int i = start; i < adapter.getItemCount(); i++) {
				if (feed.equals(adapter.getFeedAt(i))) {
					contains = true;
					break;
				}
			}
			if (!contains)
				copy.add(feed);
		}
		return copy;
	}

	/**
	 * Does nothing without a network connection. Otherwise it flips the local favorite flag first,
	 * then sends the new state through FavoriteToggler using a Feed built from the item id and its
	 * user's id. The tracking event is sent only when isActive.
	 */
	public synchronized void toggleFeedSelect(PhotoItem feed, int type) {
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtil.showToast(R.string.network_error);
			return;
		}
		feed.setFavorite(!feed.isFavorite());
		Feed newFeed = new Feed();
		newFeed.setId(Integer.toString(feed.getItemId()));
		newFeed.setLiked(feed.isFavorite());
		User user = new User();
		user.setUserId(Integer.toString(feed.getUser().getId()));
		newFeed.setUser(user);
		FavoriteToggler toggler = new FavoriteToggler(
				XApplication.getContext(), newFeed);
		toggler.toggleFavorite();
		if (isActive) {
			EventTracker.FavorEvents.trackToggleFavor(getContext(),
					EventTracker.FavorEvents.circleTopicDetail, newFeed.getId());
		}
	}

	/**
	 * Returns 0 before the adapter exists.
	 */
	public int getFeedCount() {
		return adapter == null ? 0 : adapter.getItemCount();
	}

	public boolean isLoadingVisible() {
		return loadingView != null && loadingView.isLoading();
	}

	/**
	 * Sends the account token, circle, subject and item id. A result of "1" marks the item as
	 * state 2 and makes the host reload its pages. Any other result, or a network failure, goes to
	 * showFeedError. The isActivityAlive check drops replies that arrive after the screen has
	 * gone.
	 */
	private void addFeedSelect(final PhotoItem feed) {
		SubjectPhotoSelectRequest request = new SubjectPhotoSelectRequest(
				AccountPrefs.getAppTokenId(XApplication.getContext()),
				circleId, subject, String.valueOf(feed.getItemId()),
				new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						onSelectResult((String) result);
					}
					public void onSelectResult(String result) {
						if (!isActivityAlive()) {
							return;
						}
						if (String.valueOf(1).equals(result)) {
							NeoLog.info(logTag, "add addOrCancelFeedSelect:" + fragmentType);
							adapter.updateFeedState(feed.getItemId(), 2);
							((CircleTopicDetailActivity) activity).reloadPages();
						} else {
							showFeedError(result);
						}
					}
					@Override
					public void onFail(NetworkException exception) {
						if (isActivityAlive()) {
							showFeedError(null);
						}
					}
				});
		request.execute();
	}

	/**
	 * Same request flow as addFeedSelect, but on success fragmentType 0 removes the item (passing
	 * state 0) and tells the host directly. Other types set state 0 and reload all pages.
	 */
	private void cancelFeedSelect(final PhotoItem feed) {
		SubjectPhotoQuitRequest request = new SubjectPhotoQuitRequest(
				AccountPrefs.getAppTokenId(XApplication.getContext()),
				circleId, subject, String.valueOf(feed.getItemId()),
				new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						onSelectResult((String) result);
					}
					public void onSelectResult(String result) {
						if (!isActivityAlive()) {
							return;
						}
						if (String.valueOf(1).equals(result)) {
							NeoLog.info(logTag, "cancel addOrCancelFeedSelect:" + fragmentType);
							if (fragmentType == 0) {
								adapter.removeFeedIfState(feed.getItemId(), 0);
								((CircleTopicDetailActivity) activity).notifyPagerResult(feed.getItemId(), 0);
							} else {
								adapter.updateFeedState(feed.getItemId(), 0);
								((CircleTopicDetailActivity) activity).reloadPages();
							}
						} else {
							showFeedError(result);
						}
					}
					@Override
					public void onFail(NetworkException exception) {
						if (isActivityAlive()) {
							showFeedError(null);
						}
					}
				});
		request.execute();
	}

	/**
	 * Known server result codes each show their own message, checked in order. Any other non-empty
	 * result is appended to the generic failure text. A null or empty result, which is what
	 * network failures pass, shows the network error.
	 */
	private void showFeedError(String result) {
		if (String.valueOf(900009).equals(result)) {
			ToastUtil.showToast(R.string.circle_not_exist);
			return;
		}
		if (String.valueOf(1110).equals(result)) {
			ToastUtil.showToast(R.string.circle_topic_has_been_deleted);
			return;
		}
		if (String.valueOf(900005).equals(result)) {
			ToastUtil.showToast(R.string.user_have_not_right);
			return;
		}
		if (String.valueOf(9000400).equals(result)) {
			ToastUtil.showToast(R.string.has_been_cancel_select_forbin);
			return;
		}
		if (String.valueOf(9000402).equals(result)) {
			ToastUtil.showToast(R.string.add_select_num_reach_top);
			return;
		}

		if (!TextUtils.isEmpty(result)) {
			ToastUtil.showToast(XApplication.getXResource().getString(R.string.action_fail)
					+ " " + result);
			return;
		}

		ToastUtil.showToast(R.string.network_error);
	}

	/**
	 * Pages loaded elsewhere and delivered by SwipeHelper for this fragment's key are appended
	 * through the same path as local paging, including the deduplication and the 200-item cap.
	 */
	@Override
	public void loadMore(List items) {
		NeoLog.d(logTag, "notifyMoreLoaded");
		applyFeeds(items, true);
	}

	/**
	 * Keeps this grid at the position SwipeHelper reports for the shared feed.
	 */
	@Override
	public void scrollToPosition(int position) {
		NeoLog.d(logTag, "notifyPositionChanged");
		recyclerView.scrollToPosition(position);
	}
}
