/*
 * Shows a paged feed list that mixes content-provider queries with network requests. Network pages
 * come back through the FeedListSource callbacks, which post Bundles to uiHandler; uiHandler then
 * updates the list mode, footer, header and toasts on its own looper. Local reads go through
 * QueryHandler, and the query token decides how each returned cursor is applied. loadedCount is
 * shared by both paths: it sets the local query limit, grows on load-more and resets on refresh.
 * Unsent feeds are drawn as separate views in sendingHeaderLayout and updated by share progress
 * callbacks, while new uploads are queued on a background HandlerThread, so onCreate must run
 * before onCreateView.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.feed.model.Feed;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.view.FeedListHeader;
import cn.dradaria.neoshare.feed.view.InterestPersonView;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.request.FeedActions;
import cn.dradaria.neoshare.service.RequestService;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.db.FeedTables;
import cn.dradaria.neoshare.service.db.PhotoDao;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.share.SharePlatform;
import cn.dradaria.neoshare.share.ShareProgressListener;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.upload.task.FeedCreator;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtils;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The three listener interfaces cover network page results, feed id changes and upload progress.
 * Each callback turns its arguments into a Bundle and posts it to uiHandler, so view changes
 * happen on that handler's looper.
 */
public class FeedListFragment extends FirstpageBaseFragment implements
		FeedListSource.Callback, FeedChangeNotifier.Listener,
		ShareProgressListener {

	PullToRefreshListView listView;

	FeedListAdapter adapter;

	/**
	 * Defaults to 1. createAdapterConfig replaces it with the saved setting only when that setting
	 * is positive, and a value of 2 selects the grid configuration.
	 */
	private int displayMode = 1;

	private QueryHandler queryHandler;

	private FeedListSource feedLoader;

    /**
     * Static, so a sender info stored before any view exists survives until the next onCreateView.
     * That call sends it once and then clears it; newInstance also clears it.
     */
    private static FeedSenderInfo pendingSenderInfo;

	/**
	 * Any change under the feed content URI, descendants included, reloads both the pending-feed
	 * header and the sent-feed list. It is registered in onCreate and unregistered in onDestroy,
	 * and the Handler binds to the thread that constructs the fragment.
	 */
	private ContentObserver contentObserver = new ContentObserver(
			new Handler()) {
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		public void onChange(boolean selfChange) {
			Logger.verbose("FeedListFragment", "CO-->onChange  " + selfChange);
			super.onChange(selfChange);
			queryPendingFeeds();
			startAsyncQuery();
		}
	};

	/**
	 * msg.what selects the case: 2 is network success, 6 is network failure, 4 is upload progress,
	 * 3 is a feed id change and 8 is login-invalid handling. The "action" key is read for every
	 * case, including cases whose Bundle never carries it.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String action = data.getString("action");
			switch (msg.what) {
			case 2:
				Logger.info("FeedListFragment",
						"HANDLE_REQUEST_SUCCESS");
				int loadCount = data.getInt("loadcount");
				// A get_feed_subject success only turns on load-more when rows came back. It
				// leaves the refresh indicator and the empty view untouched.
				if ("get_feed_subject".equals(action)) {
					if (loadCount > 0) {
						listView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				} else {
					emptyView.hide();
					listView.onRefreshComplete();
					if ("requestNew".equals(action)) {
						Logger.verbose("ct",
								"ct-->REQUEST_REFRESH_NEW\tloadCount = "
										+ loadCount);
						FragmentActivity activity = getActivity();
						if (activity != null) {
							if (activity instanceof FragmentTabsActivity) {
								((FragmentTabsActivity) activity)
										.onFeedRefreshed(fragmentType);
							}
							Intent intent = new Intent(
									"first_page_refresh");
							intent.putExtra("fragment_type",
									fragmentType);
							getActivity().sendBroadcast(intent);
						}
						// Example: an effective count of 0 with a following count of "30" shows
						// the no-effective-feed toast, while "80" stays silent. The following
						// count is parsed with Integer.parseInt, so it must be a numeric string.
						int effectiveCount = data
								.getInt("effectiveCount");
						if (effectiveCount == 0
								&& Integer.parseInt(LoginHelper.getFollowingCount(XApplication.getContext())) < 50) {
							ToastUtils
									.show(R.string.feed_list_no_effctive);
						}
						// Pages hold 10 rows. A count of 0 ends paging only if rows are already
						// shown, a count of 1 to 9 marks the last page, and a count of 10 keeps
						// both pull directions enabled.
						if (loadCount <= 0) {
							if (adapter.getCursorCount() != 0) {
								listView.setNoMoreData();
							}
						} else {
							if (loadCount < 10) {
								listView.setNoMoreData();
							} else {
								listView.setMode(PullToRefreshBase.Mode.BOTH);
							}
						}
						// No new rows resets the header and hides the interest panel. New rows
						// show the panel only when the setting is on, and mark the header as
						// having new feeds.
						if (loadCount == 0) {
							headerView.onNoNewFeed();

							interestPersonView.hide();
						} else {

							if (Settings.INSTANCE
									.getShowAttentionPageInterestPerson()
									&& interestPersonView != null) {
								interestPersonView.show();
							}
							headerView.onNewFeed();
						}
					} else if ("loadMore".equals(action)) {
						if (loadCount < 10) {
							listView.setNoMoreData();
						} else {
							listView.setMode(PullToRefreshBase.Mode.BOTH);
						}
					}
				}
				break;
			case 6:
				Logger.debug("FeedListSource",
						"HANDLE_REQUEST_FAILED-->"
								+ System.currentTimeMillis());
				listView.onRefreshComplete();
				// When rows are on screen they stay visible and only the load-more footer closes.
				// With no rows, the empty view switches to its load-failed state.
				if (adapter.getCursorCount() > 0) {
					if ("loadMore".equals(action)) {
						listView.finishLoadMore();
					}
				} else {
					emptyView.showLoadFailed();
				}
				// Rolls loadedCount back so the next local limit matches what is shown. A failed
				// load-more undoes the 10 added in onLoadMore, and a failed refresh falls back to
				// the current cursor size.
				if ("loadMore".equals(action)) {
					loadedCount -= 10;
				} else if ("requestNew".equals(action)) {
					loadedCount = adapter.getCursorCount();
				}
				String errorCode = data.getString("errorCode");
                // Error code "1001" goes to the login-invalid handler instead of the generic
                // network-error toast.
                if ("1001".equals(errorCode)) {
                    CommonUtils.handleLoginInvalid(XApplication.getContext(),
                            "getFeedList");
                } else {
                    ToastUtils.show(R.string.network_error);
                }

				break;
			case 4:
				Logger.debug("FeedListFragment",
						"HANDLE_UPDATE_PROGRESS");
				String feedId = data.getString("feed_id");
				if (feedId != null) {
					float progress = data.getFloat("progress");
					updateProgressView(feedId, progress);
					// encode holds a SendState ordinal. Bundle.getInt returns 0 when the key is
					// missing, so progress-only messages (encode progress, encode end) leave the
					// state view unchanged. values()[encode] needs the ordinal to be in range.
					int encode = data.getInt("encode");
					if (encode != 0) {
						updateStateView(feedId,
								Feed.SendState.values()[encode]);
					}
				}
				break;
			case 3:
				String oldId = data.getString("old_id");
				String newId = data.getString("new_id");
				Logger.debug("FeedListFragment", "HANDLE_ITEM_UPDATE");
				updateFeedItem(oldId, newId);
				break;
			case 8:
				CommonUtils.handleLoginInvalid(XApplication.getContext(),
						"");
				break;
			}
		}

	};

	/**
	 * Upper bound of the local query's "0,N" limit. It starts at one page of 10, grows by 10 per
	 * load-more and goes back to 10 on refresh.
	 */
	private int loadedCount = 10;
	private LoadingView emptyView;

	
	
	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

		@Override
		public void onRefresh() {
			refreshFeeds();
		}

		@Override
		public void onLoadMore() {
			Logger.debug("FeedListFragment",
					"loadMore,data count="
							+ adapter.getCursorCount());
			// The loading view is shown only on an empty list, so rows already on screen are not
			// covered while the next page loads.
			if (adapter.getCursorCount() == 0) {
				emptyView.showLoading();
			}
			// Example: with 25 rows cached, loadedCount becomes 35, so a later local query asks
			// for "0,35".
			loadedCount = adapter.getCursorCount() + 10;
			Logger.debug("FeedListFragment",
					"loadMore,mLoadedCount="
							+ adapter.getCursorCount());
			if (NetworkUtils.isNetworkAvailable()) {
				String action = FeedActions
						.getAction(fragmentType);
				// When loadMore returns false, the pull indicator is closed here instead of
				// waiting for a success or failure callback.
				if (!feedLoader.loadMore(action,
						buildRequestParams(adapter
								.getLastFeedId()))) {
					listView.onRefreshComplete();
				}
			} else {
				// no network: load more from the local database
				startAsyncQuery(1705);
			}
		}
	};

	/**
	 * Both this method and getFeedType return null for any type other than 100 or 101. With a null
	 * sort order the provider's default order is used.
	 */
	private String getSortOrder() {
		String sortOrder = null;
		switch (fragmentType) {
		case 100:
			// Sorting by state first keeps rows grouped by send state. Type 100 then lists the
			// highest feed_id first, while type 101 keeps _id order.
			sortOrder = "state ASC,feed_id DESC ";
			break;
		case 101:
			sortOrder = "state ASC,_id ASC ";
			break;
		}
		return sortOrder;
	}

	private String getFeedType() {
		String feedType = null;
		switch (fragmentType) {
		case 100:
			feedType = Feed.Category.NEWS.name();
			break;
		case 101:
			feedType = Feed.Category.JUSTLOOK.name();
			break;
		}
		return feedType;
	}

	/**
	 * Read from the arguments in onCreate. newInstance always stores 101, so the branches for 100,
	 * 104 and 106 apply only when the arguments carry those values.
	 */
	private int fragmentType;

	public static FeedListFragment newInstance() {
		FeedListFragment fragment = new FeedListFragment();
		Bundle b = new Bundle();
		b.putInt("fragment_type", 101);
		fragment.setArguments(b);
        pendingSenderInfo = null;
		return fragment;
	}

	/**
	 * Also writes the saved mode into displayMode as a side effect, which the display-mode
	 * receiver uses to compare old and new modes. Only type 100 in mode 2 gets the grid setup;
	 * every other case gets a default AdapterConfig.
	 */
	private AdapterConfig createAdapterConfig() {
		int savedDisplayMode = Settings.INSTANCE.getFeedListDisplayMode();
		if (savedDisplayMode > 0) {
			displayMode = savedDisplayMode;
		}
		AdapterConfig adapterConfig = new AdapterConfig();
		if (fragmentType == 100) {
			if (displayMode == 2) {
				adapterConfig.setDisplayMode(2);
				adapterConfig.applyGridLayout();
			}
		}
		return adapterConfig;
	}

	/**
	 * The adapter reports content changes here, which runs the same two queries as the content
	 * observer.
	 */
	FeedListAdapter.Callback adapterListener = new FeedListAdapter.Callback() {

		@Override
		public void onContentChanged() {
			queryPendingFeeds();
			startAsyncQuery();
		}
	};
	
	/**
	 * Runs on senderThread's looper, so FeedCreator.createFeed executes off the thread that posts
	 * to it. It stays null until onCreate.
	 */
	private Handler senderHandler;

	/**
	 * Declared final with a constant initializer, so SenderHandler can use it as a case label.
	 */
	private final int sendMessageWhat = 16;

	private LinearLayout sendingHeaderLayout;

	private HandlerThread senderThread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.verbose("FeedListFragment", "FeedFragment onCreate");
		super.onCreate(savedInstanceState);
		// getArguments must not be null, so the fragment has to be created with arguments such as
		// the ones newInstance supplies.
		fragmentType = getArguments().getInt("fragment_type");
		queryHandler = new QueryHandler(XApplication.getContext()
				.getContentResolver());
		XApplication.getContext().getContentResolver()
				.registerContentObserver(FeedTables.FeedColumns.CONTENT_URI, true,
						contentObserver);
		// The thread must be started before getLooper, which blocks until the thread's looper
		// exists.
		senderThread = new HandlerThread(
				"FeedList createfeed Handler");
		senderThread.start();
		senderHandler = new SenderHandler(this, senderThread.getLooper());
	}

	private FeedListHeader headerView;
	private InterestPersonView interestPersonView;

	private View rootView;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		startAsyncQuery(0);

		Logger.verbose("FeedListFragment", "FeedFragment onCreateView");

		// On a repeated call the cached root is detached from its old parent, because a view can
		// have only one parent and the container attaches it again.
		if (rootView != null) {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		} else {
			Logger.info("FeedListFragment",
					"onCreateViewInner");
			View root = inflater.inflate(R.layout.fragment_feedlist,
					container, false);

			listView = (PullToRefreshListView) root
					.findViewById(R.id.pull_to_refresh_gridview);
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			// The dimen_144 top offset is applied only for type 100.
			int bottom_height = XApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_144);
			if(fragmentType == 100){
				listView.setTopOffset(bottom_height);
			}
			listView.setOnRefreshListener(refreshListener);
			headerView = new FeedListHeader(getActivity());
			interestPersonView = headerView
					.getInterestPersonView();
			interestPersonView.setSyncListener(this);
			listView.addHeaderView(headerView.getView());

			interestPersonView.hide();
			if (Settings.INSTANCE.getShowAttentionPageInterestPerson()) {
				// Reveals the interest panel after 3000 ms when the setting is on. Otherwise it
				// stays hidden until a broadcast or a refresh that brings new rows.
				interestPersonView.showDelayed(3000);
			}
			// A second header holds one view per unsent feed, and the token 1710 query rebuilds
			// it.
			sendingHeaderLayout = (LinearLayout) LayoutInflater.from(
					getActivity()).inflate(
					R.layout.sending_view_parent, null);
			listView.addHeaderView(sendingHeaderLayout);

			AdapterConfig adapterConfig = createAdapterConfig();
			adapter = new FeedListAdapter(XApplication.getContext(),
					adapterConfig);
			adapter.setListener(adapterListener);
			listView.setAdapter(adapter);

			emptyView = (LoadingView) root.findViewById(R.id.feed_empty);
			rootView = root;

			// initFeed runs only on first inflation. Later calls reuse the adapter and the cursor
			// it already holds.
			initFeed();
		}
		// The loader, the notifier and share listeners, and the receiver are attached on every
		// onCreateView and detached in onDestroyView, so they stay paired across view recreation.
		// A new FeedListSource is built each time, and only type 101 calls start on it.
		feedLoader = new FeedListSource(getFeedType(), false);
		FeedChangeNotifier.INSTANCE.addListener(this);
		feedLoader.addCallback(this);
		if (fragmentType == 101) {
			feedLoader.start();
		}
		if (fragmentType == 100) {
			ShareManager.getInstance().addListener(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("LOGIN_STATUS_CHANGED");
		filter.addAction("feedlist_display_mode_changed");
        filter.addAction("label_display_mode_changed");
		filter.addAction("feedlist_scroll_to_top");
		filter.addAction("attention_page_show_interest_person");
		filter.addAction("action_feedlist_upload");
		getActivity().registerReceiver(feedReceiver, filter);
		listView.setOnScrollListener(scrollListener);
		// A sender info stored before the view existed is sent now that senderHandler and the
		// sending header are ready, then cleared so it runs only once.
		if(pendingSenderInfo != null) {
            sendFeed(pendingSenderInfo);
            pendingSenderInfo = null;
        }
		return rootView;
	}

	@Override
	public void onDestroy() {
		Logger.verbose("FeedListFragment", "FeedFragment onDestroy");
		XApplication.getContext().getContentResolver()
				.unregisterContentObserver(contentObserver);
		if(senderHandler != null) {
			senderHandler.removeCallbacksAndMessages(null);
		}
		if(senderThread != null) {
			senderThread.quit();
		}
		super.onDestroy();
	}

    private BroadcastReceiver feedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("LOGIN_STATUS_CHANGED"
                    .equals(action)) {
                // Only a non-guest login state triggers initFeed.
                if (LoginHelper.isGuest(XApplication
                        .getContext())) {

                } else {
                    Logger.info("FeedListFragment", "onReceive initFeed");
                    initFeed();
                }
            } else if ("feedlist_display_mode_changed"
                    .equals(action) || ("label_display_mode_changed"
                    .equals(action))) {
                // Only type 100 switches layouts. Example: first visible position 7 becomes 14
                // when moving to mode 1, and 3 (integer division) when moving to mode 2; position
                // 0 stays 0.
                if (fragmentType == 100) {
                    int position = listView
                            .getFirstVisiblePosition();
                    int baseDisplayMode = adapter
                            .getAdapterConfig().getDisplayMode();
                    // createAdapterConfig overwrites displayMode, so baseDisplayMode, captured
                    // first, is the only record of the previous mode.
                    AdapterConfig adapterConfig = createAdapterConfig();
                    Logger.info("FeedListFragment",
                            "changeAdapterConfig 1->"
                                    + adapterConfig.getDisplayMode());
                    adapter.setAdapterConfig(adapterConfig);
                    // Refresh, load-more and footer states are reset so the list restarts cleanly
                    // under the new adapter config.
                    listView.onRefreshComplete();
                    listView.finishLoadMore();
                    listView.resetFooter();
                    if (baseDisplayMode != displayMode) {
                        if (displayMode == 1) {
                            listView.setSelection(position * 2);
                            Logger.info("FeedListFragment",
                                    "changeAdapterConfig 3->"
                                            + position);
                        } else if (displayMode == 2) {
                            listView.setSelection(position == 0 ? 0
                                    : position / 2);
                            Logger.info("FeedListFragment",
                                    "changeAdapterConfig 4->"
                                            + position);
                        }
                    }

                }
            }
            else if ("feedlist_scroll_to_top"
                    .equals(action)) {
                // The adapter is set again and setSelection(0) is posted, so the jump happens
                // after the list has laid out its rows again.
                listView.setAdapter(adapter);
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.setSelection(0);
                    }
                });

            } else if ("attention_page_show_interest_person".equals(action)) {
                if (Settings.INSTANCE.getShowAttentionPageInterestPerson()) {
                    interestPersonView.show();
                } else {
                    interestPersonView.hide();
                }
            } else if ("action_feedlist_upload".equals(action)) {
                listView.setAdapter(adapter);
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.setSelection(0);
                    }
                });
                // After scrolling to the top, the feed from the broadcast extra is sent; sendFeed
                // returns early on a null extra.
                FeedSenderInfo info = intent.getParcelableExtra("feed_send_info");
                    sendFeed(info);
            }
        }
    };

	/**
	 * Rebuilds the pending header, then queries sent feeds with token 1704, which starts a network
	 * refresh if the database has none.
	 */
	private void initFeed() {
		Logger.info("FeedListFragment", "initFeed");
		queryPendingFeeds();
		startAsyncQuery(1704);
	}

	/**
	 * Selects feeds whose state equals the SEND_DONE ordinal and whose remark contains the
	 * feed-type key in parentheses. The first loadedCount rows are requested through the key.limit
	 * parameter; for example, loadedCount 20 gives "0,20". The optional argument sets the token,
	 * defaulting to 1701. Any pending query with the same token is cancelled first, so only the
	 * latest result is applied.
	 */
	private void startAsyncQuery(int... action) {
		try {
			Uri.Builder uri = FeedTables.FeedColumns.CONTENT_URI.buildUpon();
			String limitValue = "0," + loadedCount;
			Logger.debug("FeedListFragment",
					"startAsyncQuery,limitValue:" + limitValue);
			uri.appendQueryParameter("key.limit", limitValue);
			StringBuilder sb = new StringBuilder();
			String feedType = getFeedType();
			sb.append(
					"remark LIKE '%("
							+ CommonUtils.toRemarkKey(feedType)
							+ ")%'")
					.append(" AND state="
							+ Feed.SendState.SEND_DONE.ordinal());
			String sortOrder = getSortOrder();
			int token = 1701;
			if (action != null && action.length > 0) {
				token = action[0];
			}
			queryHandler.cancelOperation(token);
			queryHandler.startQuery(token, null, uri.build(), null, sb
					.toString(), null, sortOrder);
		} catch (SQLiteException e) {

		}
	}

	/**
	 * Builds one Feed per row, each with a User read from the same row, and closes the cursor in
	 * every case. A null or empty cursor yields an empty list.
	 */
	private static List<Feed> readFeeds(Cursor cursor) {
		List<Feed> feeds = new ArrayList<Feed>();
		try {
			if (cursor != null && cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					do {
						User user = new User(
								cursor);
						Feed feed = new Feed(user, null,
								cursor);
						feeds.add(feed);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return feeds;
	}

	/**
	 * An inner class, so onQueryComplete can reach adapter, listView and sendingHeaderLayout.
	 * AsyncQueryHandler delivers results on the thread that created it, which here is the one
	 * running onCreate.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			Logger.debug("FeedListFragment",
					"startAsyncQuery, onQueryComplete token = "
							+ token);
			switch (token) {
			// Token 1701 swaps in the new cursor without further checks.
			case 1701:
				adapter.changeCursor(cursor);
				break;
			// An empty or null result means nothing is cached, so a network refresh starts.
			// Otherwise both pull directions are enabled and the cached rows are shown.
			case 1704:
				if (cursor == null || cursor.getCount() == 0) {
					refreshFeeds();
				} else {
					listView.setMode(PullToRefreshBase.Mode.BOTH);
					adapter.changeCursor(cursor);
				}
				break;
			// Local load-more: if the larger limit returned as many rows as are already shown,
			// nothing more is stored and the footer closes. Example: 20 rows shown and a "0,30"
			// query returning 20 calls finishLoadMore.
			case 1705:
				listView.onRefreshComplete();
				if (cursor != null
						&& cursor.getCount() == adapter
								.getCursorCount()) {
					listView.finishLoadMore();
				}
				Logger.info("FeedListFragment",
						"loaded count->" + (cursor != null ? cursor.getCount() : 0));
				adapter.changeCursor(cursor);
				break;
			// Rebuilds the sending header with one view per unsent feed. readFeeds closes this
			// cursor, while the other tokens pass their cursor to adapter.changeCursor.
			case 1710:
				List<Feed> feeds = FeedListFragment
						.readFeeds(cursor);
				Logger.verbose("FeedListFragment",
						"FeedFragment bindUnSendHeadView  feeds.size = "
								+ feeds.size());
				if (sendingHeaderLayout != null) {
					sendingHeaderLayout.removeAllViews();
				}
				for (Feed feed : feeds) {
					sendingHeaderLayout.addView(SendingViewHelper
							.createView(feed));
				}

				break;
			}
		}

		@Override
		protected void onInsertComplete(int token, Object cookie,
				Uri uri) {
			super.onInsertComplete(token, cookie, uri);
			Logger.info("FeedListFragment", "onInsertComplete");
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie,
				int result) {
			super.onUpdateComplete(token, cookie, result);
			Logger.info("FeedListFragment", "onUpdateComplete");
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie,
				int result) {
			super.onDeleteComplete(token, cookie, result);
			Logger.info("FeedListFragment", "onDeleteComplete");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("FeedListFragment",
				"FeedFragment onActivityResult     requestCode = "
						+ requestCode + "     resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 136:
			// -1 is Activity.RESULT_OK. A returned user marked as followed is removed from the
			// interest panel.
			if (resultCode == -1) {
				if (data != null) {
					String userId = data.getStringExtra("userId");
					boolean isFollowed = data.getBooleanExtra("isFollowed",
							false);
					if (interestPersonView!=null&&isFollowed) {
						interestPersonView.removeFollowedUser(userId);
					}
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Mirrors the registrations made in onCreateView. feedLoader must not be null, which holds
	 * once onCreateView has run.
	 */
	@Override
	public void onDestroyView() {
		Logger.verbose("FeedListFragment", "FeedFragment onDestroyView");
		FeedChangeNotifier.INSTANCE.removeListener(this);
		feedLoader.removeCallback(this);
		if (fragmentType == 100) {
			ShareManager.getInstance().removeListener(this);
		}
		getActivity().unregisterReceiver(feedReceiver);
		super.onDestroyView();
	}

	/**
	 * Resets loadedCount to one page, clears the adapter's load state and asks feedLoader for the
	 * newest page. For type 100 it also starts a background check of unsent feeds.
	 */
	private void refreshFeeds() {
		Logger.debug("FeedListFragment",
				"refresh,data count=" + adapter.getCursorCount());
		loadedCount = 10;
		if (adapter.getCursorCount() == 0) {
			emptyView.showLoading();
		}
		adapter.resetLoadState();
		String action = FeedActions
				.getAction(fragmentType);
		if (!feedLoader.requestNew(action,
				buildRequestParams(null))) {
			listView.onRefreshComplete();
		}
		if (fragmentType == 100) {
			// ask the server which unsent photos no longer exist and drop their feeds
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(adapter == null) {
						return;
					}
					StringBuffer sb = new StringBuffer();
					Cursor c = null;
					try {
						c = FeedDao.queryAllFeeds(XApplication.getContext());
						if (c != null && c.moveToFirst()) {
							do {
								String feedId = c.getString(c.getColumnIndex("feed_id"));
								int state = c.getInt(c.getColumnIndex("state"));
								if (state != Feed.SendState.SEND_DONE.ordinal()) {
									List<Photo> photoList = PhotoDao.queryPhotosByFeed(getActivity(), feedId);
									if(photoList != null && photoList.size() > 0) {
										sb.append(photoList.get(0).getUuid()).append(",");
									}
								}
							} while (c.moveToNext());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(c != null) {
							c.close();
						}
					}
					if(sb.length() > 0) {
						Logger.info("FeedListFragment", "judge_uuid->" + sb.toString());
						String uuid = sb.substring(0, sb.length() - 1);
						RequestService.INSTANCE.judgeUuid(LoginHelper.getToken(getActivity()), uuid, "judge_uuid", new ServiceCallback(){
							
							@Override
							public void onSuccess(String response, String tag) {
								Logger.info("FeedListFragment", "onComplete " + tag + "-->" + response);
								JsonBaseParser infoResponse = new JsonBaseParser();
                                infoResponse.onRawResponse(response);

                                // Error code 1 counts as success here. The data is read as a
                                // comma-separated uuid string, and each entry is looked up through
                                // PhotoDao to find the feed id to delete.
                                if (infoResponse.getErrorCode() == 1) {
                                    String not_ext_uuids = (String) infoResponse.getData();
                                    if (not_ext_uuids != null) {
                                        String[] photo_ids = not_ext_uuids.split(",");
                                        for(int i = 0; i < photo_ids.length; i++) {
                                            String feed_id = PhotoDao.getFeedIdByUuid(getActivity(), photo_ids[i]);
                                            Logger.info("FeedListFragment", "delete feed-->" + feed_id);
                                            FeedDao.deleteFeed(getActivity(), feed_id, true);
                                        }
                                    }
                                }
							}
							
							@Override
							public void onError(ServiceError errorInfo, String tag) {
								Logger.info("FeedListFragment", "onError " + tag + "-->" + errorInfo.getMessage());
							}
						});
					}
				}
			}).start();
			
		}
	}

	/**
	 * Types 101, 104 and 106 send a page index computed from the adapter's row count with page
	 * size 10. Other types send the given id as threshold_id only when it is non-empty:
	 * refreshFeeds passes null, so no threshold is sent, and onLoadMore passes the last feed id.
	 * The token is masked in the debug log.
	 */
	private RequestParams buildRequestParams(
			String remark) {
		RequestParams param = new RequestParams();
		String token_id = LoginHelper.getToken(XApplication
				.getContext());
		param.put("token_id", token_id);
		if (fragmentType == 101
				|| fragmentType == 104
				|| fragmentType == 106) {
			param.put("page_index", CommonUtils.getPageIndex(
					adapter.getCount(), 10));
		} else {
			if (!TextUtils.isEmpty(remark)) {
				param.put("threshold_id", remark);
			}
		}
		param.put("page_size", 10);
		param.put("is_need_exif", "false");
		Logger.debug("ct-->newRequestParam :  token_id = ***"
				+ "     threshold_id = " + remark
				+ "    page_size = " + 10);
		return param;
	}

	/**
	 * Every child of sendingHeaderLayout receives the update, and SendingViewHelper decides per
	 * view whether feedId matches.
	 */
	private synchronized void updateProgressView(String feedId,
			float progress) {
		Logger.debug("FeedListFragment", "updateProgressView");
		for (int i = 0; i < sendingHeaderLayout
				.getChildCount(); i++) {
			SendingViewHelper.updateProgress(feedId, progress,
					sendingHeaderLayout.getChildAt(i));
		}
	}

	private synchronized void updateStateView(String feedId, Feed.SendState state) {
		Logger.debug("FeedListFragment", "updateStateView");
		for (int i = 0; i < sendingHeaderLayout
				.getChildCount(); i++) {
			SendingViewHelper.updateState(feedId,
					sendingHeaderLayout.getChildAt(i), state);
		}
	}

	/**
	 * Identical ids return early. Otherwise every sending view is offered the id change.
	 */
	private synchronized void updateFeedItem(String oldId, String newId) {
		Logger.debug("FeedListFragment", "updateFeedItem");
		if (oldId.equals(newId)) {
			return;
		}
		for (int i = 0; i < sendingHeaderLayout
				.getChildCount(); i++) {
			SendingViewHelper.updateFeedId(oldId, newId,
					sendingHeaderLayout.getChildAt(i));
		}
	}



	/**
	 * Sends at once to uiHandler, where the what value selects the case in handleMessage.
	 */
	private void postMessage(int what, Bundle data) {
		Message msg = uiHandler.obtainMessage(what);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onDataChanged(String old_id, String new_id) {
		Bundle data = new Bundle();
		data.putString("old_id", old_id);
		data.putString("new_id", new_id);
		Logger.debug("FeedListFragment", "onDataChanged");
		postMessage(3,
				data);
	}

	/**
	 * get_feed_subject results only trigger a local requery. Other actions reach uiHandler after a
	 * 100 ms delay.
	 */
	@Override
	public void onSuccess(String action, int loadCount, int effectiveCount) {
		Logger.info("FeedListFragment", "onSuccess");
		if ("get_feed_subject".equals(action)) {
			startAsyncQuery();
		} else {
			Bundle data = new Bundle();
			data.putString("action", action);
			data.putInt("loadcount", loadCount);
			data.putInt("effectiveCount", effectiveCount);
			Message msg = uiHandler.obtainMessage();
			msg.what = 2;
			msg.setData(data);
			uiHandler.sendMessageDelayed(msg, 100);
		}

	}

	@Override
	public void onFailure(String action, String errorCode) {
		Logger.info("FeedListFragment", "onFailure");
		Bundle data = new Bundle();
		data.putString("action", action);
		data.putString("errorCode", errorCode);
		postMessage(6,
				data);
	}

	/**
	 * Holds the fragment through a WeakReference. Once it has been collected, handleMessage
	 * returns without creating the feed.
	 */
	private final class SenderHandler extends Handler {

		private WeakReference<FeedListFragment> fragmentRef;

		SenderHandler(FeedListFragment activity, Looper looper) {
			super(looper);
			fragmentRef = new WeakReference<FeedListFragment>(
					activity);

		}

		@Override
		public void handleMessage(Message msg) {
			FeedListFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}

			switch (msg.what) {
			case sendMessageWhat:
				FeedSenderInfo info = (FeedSenderInfo) msg.obj;
				if (info != null) {
					FeedCreator.createFeed(info);
				}

				break;
			}
		}
	}

	/**
	 * Send progress is tagged SENDING, encode start is tagged ENCODING, and cut start is tagged
	 * CUTING with progress 5. Encode progress and encode end omit encode, so only the progress
	 * view changes; encode end reports 100.
	 */
	@Override
	public void onSendProgress(float progress, String feedId,
			String photoId) {
		Logger.debug("FeedListFragment", "onSendProgress,progress:"
				+ progress);
		Bundle data = new Bundle();
		data.putString("feed_id", feedId);
		data.putString("photo_id", photoId);
		data.putFloat("progress", progress);
		data.putInt("encode", Feed.SendState.SENDING.ordinal());
		postMessage(4,
				data);
	}

	@Override
	public void onEncodeStart(String feedId, float progress) {
		Bundle data = new Bundle();
		data.putString("feed_id", feedId);
		data.putFloat("progress", progress);
		data.putInt("encode", Feed.SendState.ENCODING.ordinal());
		postMessage(4,
				data);
	}

	@Override
	public void onEncodeEnd(String feedId, String photoId) {
		Logger.debug("FeedListFragment", "onEncodeEnd,progress:100");
		Bundle data = new Bundle();
		data.putString("feed_id", feedId);
		data.putString("photo_id", photoId);
		data.putFloat("progress", 100);
		postMessage(4,
				data);
	}

	@Override
	public void onEncodeProgress(float progress, String feedId,
			String photoId) {
		Logger.debug("FeedListFragment", "onEncodeProgress,progress:"
				+ progress);
		Bundle data = new Bundle();
		data.putString("feed_id", feedId);
		data.putString("photo_id", photoId);
		data.putFloat("progress", progress);
		postMessage(4,
				data);

	}

	/**
	 * The same info object is queued for FeedCreator.createFeed on senderThread and also given the
	 * default platform and passed to ShareManager.send.
	 */
	private void sendFeed(FeedSenderInfo info) {
		Logger.info("FeedListFragment", "send data->" + info);
		if (info == null) {
			return;
		}
        Message msg = senderHandler.obtainMessage();
        msg.what = sendMessageWhat;
        msg.obj = info;
        senderHandler.sendMessage(msg);
		info.setPlatform(SharePlatform.DEFAULT);
		ShareManager.getInstance().send(info);
	}

	/**
	 * interestPersonView calls this as its registered sync listener, and it puts the list into its
	 * refreshing state.
	 */
	@Override
	public void onSyncComplete() {
		listView.setRefreshing();
	}

	/**
	 * Uses the same remark filter as startAsyncQuery but selects states other than SEND_DONE, with
	 * no limit, under token 1710. A pending 1710 query is cancelled first, so the header is built
	 * from the latest result only.
	 */
	private void queryPendingFeeds() {
		Uri.Builder uri = FeedTables.FeedColumns.CONTENT_URI.buildUpon();
		StringBuilder sb = new StringBuilder();
		String feedType = getFeedType();
		sb.append(
				"remark LIKE '%("
						+ CommonUtils.toRemarkKey(feedType)
						+ ")%'")
				.append(" AND state!="
						+ Feed.SendState.SEND_DONE.ordinal());
		String sortOrder = getSortOrder();

		queryHandler.cancelOperation(1710);
		queryHandler.startQuery(1710, null, uri
				.build(), null, sb.toString(), null, sortOrder);
	}

	@Override
	public void onCutStart(String feedId) {
		Bundle data = new Bundle();
		data.putString("feed_id", feedId);
		data.putFloat("progress", 5f);
		data.putInt("encode", Feed.SendState.CUTING.ordinal());
		postMessage(4,
				data);
	}

}
