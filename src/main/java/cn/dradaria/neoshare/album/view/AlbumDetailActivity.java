/*
 * Shows one album's detail screen: a cover header, the album's posts, recommended albums and a
 * paged comment list, with a bottom editor for writing comments and replies. The activity reads
 * the album id from its intent, builds an AlbumPresenter, and acts as that presenter's view: the
 * presenter loads data and calls back the show… methods, which fill the adapter and header. User
 * actions (likes, comment taps, long presses, sending, deleting) go to the presenter. Header
 * scrolling drives the title fade and bar colour through scrollY, halfScrollRange and
 * scrollPercent, which refresh() reads again when the skin changes.
 */
package cn.dradaria.neoshare.album.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.adapter.AlbumDetailAdapter;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.album.model.ItemAlbumBase;
import cn.dradaria.neoshare.album.model.ItemAlbumPost;
import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.album.presenter.AlbumDetailContract;
import cn.dradaria.neoshare.album.presenter.AlbumPresenter;
import cn.dradaria.neoshare.album.widget.AlbumDetailHeadView;
import cn.dradaria.neoshare.album.widget.CommentOperateMenu;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.share.SelectAtPersonActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.SoftKeyboardAdjuster;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class AlbumDetailActivity extends AbstractActivity implements
		AdapterView.OnItemLongClickListener, AlbumDetailContract.AlbumDetailView, Refreshable,
		ScrollableLayoutHelper.ScrollableChild {
	private static final String TAG = AlbumDetailActivity.class.getSimpleName();
	/**
	 * Stays -1 when the intent carries no id. parseIntent then tries to parse a string extra.
	 */
	private int albumId;
	/**
	 * Holds the album title once the detail has loaded, for tracking calls. It stays null before
	 * then, so onDestroy skips its tracking call.
	 */
	private String albumKey;
	private PullToRefreshListView listView;
	private AlbumDetailAdapter adapter;
	private CommentEditor commentEditor;
	private AlbumDetailHeadView headView;
	private View topFloatBar;

	private ImageView backButton;
	private TextView titleView;
	private ImageView shareButton;
	private LoadingView loadingView;

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private int statusBarHeight;

	private View contentView;
	/**
	 * Comment id the next sent comment replies to. It is set by replyToComment or by an
	 * add-comment intent, and cleared after a send or when restoreReplyHint finds no reply name.
	 */
	private String replyId = null;
	private String replyUserName = null;
	private String action = null;

	private int albumType = -1;
	private boolean fromSplash = false;

	/**
	 * Shared between the scroll listener, which writes these, and refresh(), which reads them to
	 * pick icons and the bar colour after a skin change.
	 */
	private int scrollY = 0;
	private float scrollPercent = 0f;

	/**
	 * Zero until the first scroll callback computes half of the header's scroll range.
	 */
	private int halfScrollRange = 0;

	private String source;

	private AlbumPresenter presenter;

	protected ScrollableLayout scrollableLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// The steps must run in this order. initViews creates the adapter and loading view that
		// parseIntent uses. initStatusBar needs topFloatBar from initViews. The presenter needs
		// the albumId parsed from the intent.
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState, false);
		
		// The base onCreate may already have finished the activity. In that case no views are
		// built and the trace is closed here.
		if (isFinishing()) {
			ActivityInfo.endTraceActivity(getClass().getName());
			return;
		}
		
		setContentView(R.layout.album_detail_activity);
		SoftKeyboardAdjuster.attach(this);
		initViews();
		initStatusBar();
		parseIntent(getIntent());
		presenter = new AlbumPresenter(this, albumId);
		presenter.setView(this);
		presenter.onReset();
		clearNotifications();
		SkinManager.getInstance().addListener(this);
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	/**
	 * With a translucent status bar, the floating top bar grows by the status bar height and is
	 * padded by the same amount, so its buttons sit below the status bar. statusBarHeight is kept
	 * for the scroll range maths, and is 0 when the condition fails.
	 */
	private void initStatusBar() {
		addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (CommonUtils.isPostKitkatLoggedIn()) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) topFloatBar
					.getLayoutParams();
			p.height += XApplication.getStatusBarHeight();
			topFloatBar.setLayoutParams(p);
			topFloatBar.setPadding(0, XApplication.getStatusBarHeight(), 0, 0);
			statusBarHeight = XApplication.getStatusBarHeight();
		} else {
			statusBarHeight = 0;
		}
	}

	private void initViews() {
		commentEditor = (CommentEditor) findViewById(R.id.album_detail_commentEdit);
		// The editor is wired up first because its measured input height is read further down to
		// set the scrollable layout's bottom margin.
		commentEditor.setOnEditorListener(editorListener);
		commentEditor.setOnAtPeopleListener(atPeopleListener);
		commentEditor.setHint(R.string.i_want_to_comment);
		commentEditor.resetMode(true);
		commentEditor.measure(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		commentEditor.setEditing(false);
		contentView = getWindow().findViewById(android.R.id.content);
		// Tracks the visible window height to tell whether the soft keyboard is shown
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);

				int nowHeight = r.bottom - r.top;
				int sub = XApplication.getDeviceHeight() - nowHeight;
				int statusBarHeight = XApplication.getStatusBarHeight();

				NeoLog.debug(TAG, "height: " + XApplication.getDeviceHeight()
						+ " nowHeight: " + nowHeight + " " + sub + ": "
						+ statusBarHeight);
				// The editor is set to not editing when the hidden height equals exactly the
				// status bar (keyboard down). Any other gap, such as a keyboard or a different bar
				// height, marks it as editing.
				if (sub == statusBarHeight) {
					commentEditor.setEditing(false);
				} else {
					commentEditor.setEditing(true);
				}
			}
		};
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener);
		// The scrollable layout gets a bottom margin equal to the editor's input row height, so
		// the list ends above the editor instead of beneath it.
		int height = commentEditor.getInputRectView().getMeasuredHeight();
		NeoLog.debug(TAG, "input height: " + height);
		scrollableLayout = (ScrollableLayout) findViewById(R.id.album_scrollable_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollableLayout
				.getLayoutParams();
		params.setMargins(0, 0, 0, height);
		scrollableLayout.setLayoutParams(params);
		headView = (AlbumDetailHeadView) findViewById(R.id.my_album_detail_headView);
		backButton = (ImageView) findViewById(R.id.iv_action_back);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CrashTrail.getInstance().onClickEventEnter(view, AlbumDetailActivity.class);
				if (commentEditor != null && commentEditor.isEditing()) {
					commentEditor.resetMode(true);
					setCommentHint(XApplication.getXResource().getString(
							R.string.i_want_to_comment));
				} else {
					finish();
				}
			}
		});

		titleView = (TextView) findViewById(R.id.tv_actionbar_name);
		// The title starts fully transparent. The scroll listener raises its alpha as the header
		// scrolls away.
		titleView.setTextColor(Color.argb(0, 0x1A, 0x09, 0x09));
		shareButton = (ImageView) findViewById(R.id.iv_action_share);
		topFloatBar = findViewById(R.id.top_float_bar);

		listView = (PullToRefreshListView) findViewById(R.id.album_detail_listView);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the whole album detail. showAlbumDetail then reloads the
				// comments from the start. Load-more fetches the next comments after the last one
				// shown.
				presenter.loadAlbumDetail(albumId);
			}

			@Override
			public void onLoadMore() {
				loadComments(false);
			}
		});
		// Paging stays off until showAlbumDetail or addComments switch it on, once there are
		// comments to page.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		adapter = new AlbumDetailAdapter(this, commentActionListener);
		adapter.setRetryListener(clickListener);
		listView.setAdapter(adapter);

		loadingView = (LoadingView) findViewById(R.id.full_loading_view);
		loadingView.setFailedClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailActivity.class);
				loadingView.showLoading();
				presenter.loadAlbumDetail(albumId);
			}
		});
	}

	private void parseIntent(Intent intent) {
		// The id is read as an int extra first. When that gives -1, the same key is tried as a
		// string, so both int and string extras are accepted.
		albumId = intent.getIntExtra("neo_album_id", -1);
		albumType = intent.getIntExtra("album_type_id", -1);

		fromSplash = intent.getBooleanExtra("from_splash", false);
		adapter.setAlbumType(albumType);

		source = intent.getStringExtra("source");

		action = intent.getAction();
		// Only the add-comment action carries a target comment and user name. restoreReplyHint
		// later uses them to open the editor as a reply.
		if ("cn.dradaria.neoshare.addcomment".equals(action)) {
			replyId = intent.getStringExtra("replyId");
			replyUserName = intent
					.getStringExtra("replyusername");
		}

		if (albumId == -1) {
			String idString = intent
					.getStringExtra("neo_album_id");
			if (TextUtils.isEmpty(idString)) {
				finish();
			} else {
				try {
					albumId = Integer.parseInt(idString);
				} catch (NumberFormatException e) {
					loadingView = (LoadingView) findViewById(R.id.full_loading_view);
					loadingView.showFailedMessageRes(R.string.param_error);
					finish();
				}
			}
		}
	}

	/**
	 * Also records the detail view event. When opened from a notification, it clears the stored
	 * system-message count and cancels notification 121.
	 */
	private void clearNotifications() {
		UmengEventTracker.SpecialTopicEvents.detail();

		if ("notification".equals(source)) {
			MessageManager.INSTANCE
					.clearMessageCount("key_system_message_count");
			MessageManager.INSTANCE.cancelNotify(121);
		}
	}

	/**
	 * Called from showAlbumDetail because the header's cover height is only known once it has
	 * data. The scroll range is the cover height minus the status bar and the 44dp button row. For
	 * example, a 600px cover, 50px status bar and 132px buttons give 418px, split into a 209px
	 * first half and a 209px second half.
	 */
	private void setupScrollListener() {
		final int buttonHeight = CommonUtils.dipToPx(getContext(), 44.0F);
		final int scrollRange = headView.getCoverHeight() - statusBarHeight
				- buttonHeight;

		scrollableLayout.getHelper().attachChild(this);
		scrollableLayout.setHeaderMargin(buttonHeight + statusBarHeight);
		scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
			@Override
			public void onScroll(final int y, int maxY) {
				NeoLog.debug(TAG, "y: " + scrollY + " maxY: " + maxY);
				scrollY = y;
				// Scrolling fully back to the top of the header also jumps the list to its first
				// row.
				if (scrollY == 0) {
					listView.setSelection(0);
				}
				halfScrollRange = scrollRange / 2;
				int restScrollRange = scrollRange - halfScrollRange;

				// Progress through the first half, capped at 1. With restScrollRange 209 and
				// scrollY 300, this gives 1.0.
				float scrollHeightPercent = (scrollY * 1.0f / restScrollRange);
				if (scrollHeightPercent > 1.0f) {
					scrollHeightPercent = 1.0f;
				}

				// The title bar fades in over the second half of the header scroll
				int overY = scrollY - restScrollRange;
				if (overY > 0) {
					int rest = scrollRange - scrollY;
					if (rest > 0) {
						// Integer maths truncates the fraction to three decimals. With overY 91
						// and halfScrollRange 209, 91000 / 209 = 435, giving 0.435. Once scrollY
						// reaches the full range, rest is 0 and the percent becomes exactly 1.0.
						scrollPercent = (overY * 1000 / halfScrollRange / 1000f);
					} else {
						scrollPercent = 1.0f;
					}
				} else {
					scrollPercent = 0f;
				}

				LogUtil2.logDebugTag(TAG, "> percent: " + scrollPercent);
				titleView.setTextColor(SkinManager.getInstance()
						.getTitleTextColor());
				titleView.setAlpha(scrollPercent);

				// The bar turns opaque only at exactly 1.0, so it stays clear during the whole
				// fade.
				if (scrollPercent == 1.0f) {
					topFloatBar.setBackgroundColor(SkinManager.getInstance()
							.getStatusBarColor());
				} else {
					topFloatBar.setBackgroundColor(0);
				}

				headView.onScrolled(scrollY, scrollPercent, scrollHeightPercent);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// A touch-down outside the editor lets the editor close itself. The event is then
			// consumed so it does not also reach the view underneath, and the default hint comes
			// back. Any exception during dispatch is swallowed and reported as handled.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float x = ev.getRawY();

				if (commentEditor != null && commentEditor.handleTouchOutside(x)) {
					setCommentHint(XApplication.getXResource().getString(
							R.string.i_want_to_comment));

					return true;
				}
				break;
			default:
				break;
			}
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves editing mode. Otherwise, when the screen was opened from a system
		// notification or the splash screen, the main tab activity is started before this one
		// closes, so the user does not leave the app.
		if (commentEditor != null && commentEditor.isEditing()) {
			LogUtil2.logDebugTag(TAG, "debug onBackPressed ");
			commentEditor.resetMode(true);

			setCommentHint(XApplication.getXResource().getString(
					R.string.i_want_to_comment));
		} else {
			if (getIntent().getBooleanExtra("from_sys_notification", false)
					|| fromSplash) {
				startActivity(new Intent(this, FragmentTabsActivity.class));
			}

			super.onBackPressed();
		}
	}

	/**
	 * Same as onBackPressed, except that only the system-notification flag, not fromSplash, opens
	 * the main tab activity.
	 */
	@Override
	public void onBackClick() {
		if (commentEditor != null && commentEditor.isEditing()) {
			LogUtil2.logDebugTag(TAG, "debug onBackPressed ");
			commentEditor.resetMode(true);
			setCommentHint(XApplication.getXResource().getString(
					R.string.i_want_to_comment));
		} else {
			if (getIntent().getBooleanExtra("from_sys_notification", false)) {
				startActivity(new Intent(this, FragmentTabsActivity.class));
			}
			super.onBackClick();
		}
	}

	/**
	 * The hint is only replaced when the editor is empty, so typed text is never wiped. Otherwise
	 * the call only logs.
	 */
	private void setCommentHint(String str) {
		if (TextUtils.isEmpty(commentEditor.getEditor().getText().toString())) {
			commentEditor.setHint(str);
			commentEditor.setContentText("");
		} else {
			LogUtil2.logErrorTag("comment", "is not empty");
		}
	}

	/**
	 * Post likes require login. When checkLoginAndNotify returns true, the user was prompted and
	 * nothing is toggled.
	 */
	AlbumDetailAdapter.OnLikeListener commentActionListener = new AlbumDetailAdapter.OnLikeListener() {
		@Override
		public void onLike(ItemAlbumPost item, int adapterPosition) {
			if (AccountPrefs.checkLoginAndNotify(AlbumDetailActivity.this)) {
				return;
			}
			toggleLike(item);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailActivity.class);
			// comment_load_fail is the retry footer, which reloads the count and the first page of
			// comments. comm_status on a comment row resends that comment, but only when its state
			// is FAILED and the user is logged in.
			switch (v.getId()) {
			case R.id.comment_load_fail:
				presenter.loadCommentCount();
				loadComments(true);
				return;
			case R.id.comm_status:
				if (AccountPrefs.checkLoginAndNotify(AlbumDetailActivity.this)) {
					return;
				}
				NeoAlbumComment comment = (NeoAlbumComment) v.getTag();
				if (comment.getState() == NeoAlbumComment.State.FAILED) {						
					presenter.showComment(comment, false);
				}
				return;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CrashTrail.getInstance().onItemClickEnter(view, position, AlbumDetailActivity.class);
			// List positions include header views. Album rows come before comments in the adapter.
			// For example, with 1 header and 3 album items, position 6 gives index 5 and
			// commentIndex 2. Taps outside the comment range are ignored.
			int index = position - listView.getHeaderViewsCount();
			if (index >= adapter.getAlbumCount()) {
				int commentIndex = index - adapter.getAlbumCount();
				if (commentIndex >= 0 && commentIndex <= adapter.getCommentCount() - 1) {
					replyToComment(commentIndex);
				}
			}
		}
	};

	/**
	 * Updates the item before the request is sent, so the heart and count change at once. The
	 * count is clamped at 0, so unliking a post whose stored count is 0 gives 0, not -1. Without a
	 * network, nothing changes and a toast is shown.
	 */
	private synchronized void toggleLike(ItemAlbumPost item) {
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtil.showToast(R.string.network_error);
		} else {
			final boolean liked;
			if (!item.isFavorite()) {
				liked = true;
			} else {
				liked = false;
			}
			int nbLike = item.getFavoriteCount();
			if (liked) {
				nbLike += 1;
			} else {
				nbLike -= 1;
			}
			item.setFavorite(liked);
			item.setFavoriteCount(nbLike > 0 ? nbLike : 0);

			// FavoriteToggler takes a Feed, so a minimal one carrying the post id, the new liked
			// flag and the owner's id is built from the album post.
			Feed feed = new Feed();
			feed.setId(Integer.toString(item.getPostId()));
			feed.setLiked(item.isFavorite());
			User oppose = new User();
			oppose.setUserId(Integer.toString(item.getUser().getId()));
			feed.setUser(oppose);
			new FavoriteToggler(getApplicationContext(), feed).toggleFavorite();

			ReYunTracker.trackAlbumFeedFavorite(getContext(), albumKey, String.valueOf(albumId), feed.getId());
		}
	}

	private void loadComments(boolean isRefreshing) {
		final int lastCommentId;
		// -1 asks for the first page and makes the presenter treat the result as a refresh.
		// Otherwise the adapter's last comment id is the cursor for the next page.
		if (isRefreshing) {
			lastCommentId = -1;
		} else {
			lastCommentId = adapter.getLastCommentId();
		}
		adapter.showLoadingFooter();
		presenter.loadAlbumComments(lastCommentId, isRefreshing);
	}

	private void replyToComment(int index) {
		NeoAlbumComment comment = adapter.getComment(index);
		if (AccountPrefs.checkLoginAndNotify(this)) {
			return;
		}
		String userUid = AccountPrefs.getAppUid(getContext());
		String userId = userUid;
		String commUserId = String.valueOf(comment.getUser().getId());

		// Replies are only offered on comments in IDLE or DONE state that belong to someone else.
		// Sending or failed comments, and the user's own comments, do nothing on tap.
		NeoAlbumComment.State state = comment.getState();
		switch (state) {
		case IDLE:
		case DONE:
			if (!userId.equals(commUserId)) {

				String replyUser = getString(R.string.str_comment_reply,
						comment.getUser().getNickname());

				String addSpace = replyUser + " ";
				// The reply target is stored here and used by the next onSend. The editor is
				// cleared and its hint shows whom the reply is addressed to.
				replyId = String.valueOf(comment.getId());
				commentEditor.clearContent();
				commentEditor.setHint(addSpace);
				showInput();
			}
			break;
		default:
			break;
		}
	}

	private void showInput() {
		if (AccountPrefs.checkLoginAndNotify(this)) {
			return;
		}
		commentEditor.focusAndShowKeyboard();
	}

	/**
	 * Runs each time refreshed comments arrive. For an add-comment intent with both reply fields,
	 * it opens the editor as a reply. With either field empty, replyId is dropped so the comment
	 * is sent as a top-level one.
	 */
	private void restoreReplyHint() {
		if ("cn.dradaria.neoshare.addcomment".equals(action)) {
			if (!TextUtils.isEmpty(replyId)
					&& !TextUtils.isEmpty(replyUserName)) {

				String replyName = getString(R.string.str_comment_reply,
						replyUserName);

				String addSpace = replyName + " ";
				commentEditor.setHint(addSpace);
				commentEditor.focusAndShowKeyboard();
			} else {
				replyId = null;
			}
		}
	}

	private void addComments(List<NeoAlbumComment> list, boolean isRefresh) {
		// A batch of fewer than 10 comments, or none, is taken as the last page, so paging ends. A
		// full batch turns on pull-from-end paging.
		if (list == null || list.size() < 10) {
			listView.postNoMoreData();
		} else {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}

		if (list != null) {
			adapter.addComments(list, isRefresh);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Result of the mention picker started by atPeopleListener with code 16. A leading
			// space is added when the hint ends with "@", and the mention goes in at the cursor if
			// there is one, otherwise at the end.
			case 16:
				commentEditor.focusAndShowKeyboard();

				String content;

				if (!TextUtils.isEmpty(commentEditor.getHint())
						&& commentEditor.getHint().endsWith("@")) {
					content = " @" + data.getStringExtra("nickName") + " ";
				} else {
					content = "@" + data.getStringExtra("nickName") + " ";
				}

				int index = commentEditor.getSelectionStart();
				if (index >= 0) {
					commentEditor.insertText(index, content);
				} else {
					commentEditor.appendText(content);
				}
				showKeyboard();
				break;
			// Result code 32973 is passed to the login manager and, when one exists, to the SSO
			// handler's callback.
			case 32973:
				LoginManager.getInstance().onActivityResult(requestCode,
						resultCode, data);
				if (WeiboAuthManager.getInstance() != null && WeiboAuthManager.getInstance().getSsoHandler() != null) {
					WeiboAuthManager.getInstance().getSsoHandler().authorizeCallBack(
							requestCode, resultCode, data);
				}
				break;
			}

		}
	}

	private void showKeyboard() {
		// Posted so the keyboard toggles after the editor has handled focus and the inserted text.
		commentEditor.post(new Runnable() {
			@Override
			public void run() {
				KeyboardUtil.toggleKeyboard(commentEditor.getEditor());
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The view is tracked only when a detail was loaded, which is when albumKey is set.
		if (!TextUtils.isEmpty(albumKey)) {
			ReYunTracker.trackAlbumDetailView(XApplication.getContext(),
					albumKey, albumId + "");
		}
		if (presenter != null) {
			presenter.onUpdate();
		}

		// The global layout listener holds contentView and the editor, so it is removed here to
		// stop further callbacks after destruction.
		if (contentView != null && layoutListener != null) {
			contentView.getViewTreeObserver().removeOnGlobalLayoutListener(
					layoutListener);
			layoutListener = null;
			contentView = null;
		}

		SkinManager.getInstance().removeListener(AlbumDetailActivity.this);
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Header rows give a negative index and are ignored. Album items (ItemAlbumBase) have no
		// menu. Only comment rows open the operation menu, and only for a logged-in user.
		int index = position - listView.getHeaderViewsCount();
		if (index < 0) {
			return false;
		}

		Object item = adapter.getItem(index);
		if (item instanceof ItemAlbumBase) {
			return false;
		} else {
			if (AccountPrefs.checkLoginAndNotify(this)) {
				return false;
			}
			NeoAlbumComment comment = (NeoAlbumComment) item;
			LogUtil2.logDebugTag(TAG, comment.toString());

			CommentOperateMenu menu = new CommentOperateMenu(getContext(),
					comment, new CommentOperateMenu.CommentDeleteListener() {
						@Override
						public void onDeleteComment(NeoAlbumComment comment) {
							resendComment(comment);
						}
					});
			menu.toggle(view);
			return true;
		}
	}

	/**
	 * Called by the menu's delete callback. It finds the comment by id among the adapter's
	 * comments and asks the presenter to delete it, but only when it is DONE or IDLE. A comment
	 * still in flight gets a toast instead.
	 */
	private void resendComment(NeoAlbumComment comment) {
		int position = -1;
		for (int i = 0; i < adapter.getCommentCount(); i++) {
			if (comment.getId() == adapter.getComment(i)
					.getId()) {
				position = i;
				break;
			}
		}

		if (position != -1) {
			NeoAlbumComment item = adapter.getComment(position);
			if (NeoAlbumComment.State.DONE == item.getState()
					|| NeoAlbumComment.State.IDLE == item.getState()) {
				presenter.deleteComment(item);
			} else {
				ToastUtil.showToast(R.string.album_comment_send_in_progress);
			}
		}
	}

	@Override
	public View getScrollView() {
		return listView;
	}

	@Override
	public void showRecommendAlbums(List<Album> albums) {
		if (adapter != null) {
			if (null != albums)
				if (albums.size() > 0) {
					adapter.appendAlbums(albums);
				}
		}
	}

	@Override
	public void showLoading() {
		loadingView.showLoading();
	}

	@Override
	public void showDetailError() {
		loadingView.showFailedMessageRes(R.string.network_error);
	}

	/**
	 * Called by the presenter with the loaded detail. It always ends the pull-to-refresh first.
	 * Then it fills the adapter and header, requests recommended albums, sets up sharing and the
	 * scroll listener, and starts loading comments when getEndType() is positive.
	 */
	@Override
	public void showAlbumDetail(final AlbumDetail albumDetail) {
		listView.postRefreshComplete();

		if (albumDetail == null) {
			return;
		}
		// The editor is shown only for logged-in users.
		if (AccountPrefs.isLoggedIn(this)) {
			commentEditor.setVisibility(View.VISIBLE);
		}

		albumKey = albumDetail.getTitle();
		presenter.loadRecommendAlbums(albumId, albumType);

		if (getIntent().getBooleanExtra("from_sys_notification",
				false)) {
			if (albumDetail.getTitle() != null) {
				UmengEventTracker.SystemMessageEvents.albumClick(albumDetail
						.getTitle());
			}
		}

		adapter.setData(albumDetail);
		headView.setData(albumDetail);
		titleView.setText(albumDetail.getTitle());

		// An album without an extra value has no share target, so the share button is hidden.
		if (TextUtils.isEmpty(albumDetail.getExtra())) {
			shareButton.setVisibility(View.GONE);
		} else {
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailActivity.class);
					if (!AccountPrefs.checkLoginAndNotify(AlbumDetailActivity.this)) {
						shareAlbum(albumDetail);
					}
				}
			});

			shareButton.setVisibility(View.VISIBLE);

		}
		setupScrollListener();

		if (albumDetail.getEndType() > 0) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			loadComments(true);
		} else {
			listView.postResetMode();
		}

		hideLoading();

		adapter.setAlbumInfo(albumId, albumKey);
	}

	private void hideLoading() {
		if (loadingView.isShown()) {
			loadingView.hideLoading();
		}
	}

	/**
	 * The extra value is the share link. The intro is the description, falling back to the title
	 * when the intro is empty. The in-app message carries type 2, the album id and albumType as
	 * its sub-type.
	 */
	private void shareAlbum(AlbumDetail albumDetail) {
		ForwardInfo forward = new ForwardInfo();
		forward.setTitle(albumDetail.getTitle());
		forward.setDescription(TextUtils.isEmpty(albumDetail.getIntro()) ? albumDetail
				.getTitle() : albumDetail.getIntro());
		forward.setImageUrl(albumDetail.getCover());
		forward.setTargetUrl(albumDetail.getExtra());

		NeoShareToMsg msg = new NeoShareToMsg();
		msg.type = 2;
		msg.id = String.valueOf(albumId);
		msg.title = albumDetail.getTitle();
		msg.imgUrl = albumDetail.getCover();
		msg.subType = albumType;
		ContestSharePopWindow window = new ContestSharePopWindow(this, forward,
				msg, 3);
		window.show(headView);

		UmengEventTracker.ForwardEvents.subjectForward();
	}

	@Override
	public void showDetailDeleted() {
		loadingView.showFailedMessageRes(R.string.album_not_exist);
	}

	@Override
	public void showRefreshedComments(List<NeoAlbumComment> comments) {
		listView.postRefreshComplete();
		restoreReplyHint();
		addComments(comments, true);
	}

	@Override
	public void showCommentsError() {
		listView.postRefreshComplete();
		adapter.showFailedFooter();
	}

	@Override
	public void showMoreComments(List<NeoAlbumComment> comments) {
		listView.postRefreshComplete();
		addComments(comments, false);
	}

	@Override
	public void showMoreCommentsError() {
		listView.postRefreshComplete();
	}

	@Override
	public void showComment(NeoAlbumComment comment, boolean isPull) {
		// Adds a new comment, or a failed one being resent, to the list in SENDING state. A
		// comment already SENDING only gets a toast, which stops duplicate sends. isPull marks a
		// fresh send from the editor, which clears and closes the editor.
		if (AccountPrefs.checkLoginAndNotify(this)) {
			return;
		}
		if (comment.getState() == NeoAlbumComment.State.SENDING) {
			ToastUtil.showToast(R.string.comment_sending);
		} else {
			comment.setState(NeoAlbumComment.State.SENDING);
			if (isPull) {
				commentEditor.clearContent();
				commentEditor.resetMode(true);
			}
			adapter.addComment(comment, isPull);
			scrollToBottom();
		}
	}

	private void scrollToBottom() {
		if (adapter != null) {
			// Selects the first position past the album rows. For example, with 12 rows in total
			// and 5 comments, this selects position 8.
			int position = adapter.getCount() - adapter.getCommentCount() + 1;
			listView.setSelection(position);
		}
	}

	@Override
	public void showCommentSent(String commentId, int commentCount) {
		adapter.onCommentSent(commentId, commentCount);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}

	@Override
	public void showCommentFailed(String commentId, String errCodeString) {
		// Each known server error code maps to its own toast, and 9010 opens the certification
		// dialog instead. Any other code shows the network error. In every case the adapter then
		// marks the comment as failed.
		if ("2012".equals(errCodeString)) {
			ToastUtil.showToast(R.string.silent_account_hint);
		} else if ("7103".equals(errCodeString)) {
			ToastUtil.showToast(R.string.user_in_me_blacklist_at);
		} else if ("7104".equals(errCodeString)) {
			ToastUtil.showToast(R.string.me_in_user_blacklist_at);
		} else if ("7101".equals(errCodeString)) {
			ToastUtil.showToast(R.string.user_in_me_blacklist_comment);
		} else if ("7102".equals(errCodeString)) {
			ToastUtil.showToast(R.string.me_in_user_blacklist_comment);
		} else if ("9010".equals(errCodeString)) {
			CommonUtils.showCertificationDialog(this);
		} else if ("900016".equals(errCodeString)) {
			ToastUtil.showToast(R.string.repeat_request_in_one_minute);
		} else {
			ToastUtil.showToast(R.string.network_error);
		}
		adapter.onCommentFailed(commentId);
	}

	@Override
	public void onCommentDeleted(NeoAlbumComment comment) {
		adapter.removeComment(comment);
		// When the comment count drops to 1 after a removal, the list's paging mode is reset.
		if (adapter.getCommentCount() == 1) {
			listView.postResetMode();
		}
	}

	@Override
	public void showError(String errCodeString) {
		// Unknown codes, and "-1", fall back to the network error text.
		int resId = R.string.network_error;

		if ("-1".equals(errCodeString)) {
			resId = R.string.network_error;
		} else if ("10024".equals(errCodeString)) {
			resId = R.string.album_comment_delete_10024;
		} else if ("900100".equals(errCodeString)) {
			resId = R.string.album_comment_not_exist;
		} else if ("200002".equals(errCodeString)) {
			resId = R.string.album_comment_delete_200002;
		} else if ("1006".equals(errCodeString)) {
			resId = R.string.album_comment_server_error;
		}
		ToastUtil.showToast(resId);
	}

	@Override
	public void showCommentCount(int position) {
		adapter.setCommentCount(position);
	}

	@Override
	public void updateLikeState(String commentId, boolean liked) {
		adapter.setLikeStatus(commentId, liked);
	}

	/**
	 * Lets the presenter skip view updates once the activity is finishing.
	 */
	@Override
	public boolean isAttached() {
		return !isFinishing();
	}

	private CommentEditor.OnEditorListener editorListener = new CommentEditor.OnEditorListener() {
		@Override
		public void onSend(String content, Photo photo) {
			// The editor closes before the network check, so a send with no network loses edit
			// mode but keeps replyId for the next attempt. After a successful hand-off to the
			// presenter, replyId is cleared so later comments are not replies.
			commentEditor.resetMode(true);
			UmengEventTracker.SpecialTopicEvents.comment();
			EventTracker.CommentEvents.trackCommentAlbum(
					AlbumDetailActivity.this, EventTracker.CommentEvents.albumDetail);
			if (!CommonUtils.isNetworkAvailable(getContext())) {
				ToastUtil.showToast(getResources().getString(
						R.string.detail_network_error));
			} else {
				presenter.addComment(content, true, replyId, photo);
				ReYunTracker.trackAlbumComment(getContext(), albumKey,
						String.valueOf(albumId));
				replyId = null;
			}
		}
	};

	private CommentEditor.OnAtPeopleListener atPeopleListener = new CommentEditor.OnAtPeopleListener() {
		@Override
		public void onAtPeople() {
			Intent intent = new Intent();
			intent.setClass(AlbumDetailActivity.this,
					SelectAtPersonActivity.class);
			// The cursor position is sent to the picker. The result comes back through
			// onActivityResult with code 16.
			intent.putExtra(
					"index",
					commentEditor.getSelectionStart());
			startActivityForResult(intent, 16);
		}
	};

	/**
	 * Called by SkinManager when the skin changes. Past the first half of the header scroll, it
	 * uses the skin's icons. Before that, it uses the white icons drawn over the cover. The bar is
	 * coloured only when fully scrolled, matching the scroll listener.
	 */
	@Override
	public void refresh() {
		titleView.setTextColor(SkinManager.getInstance().getTitleTextColor());
		if (scrollY > halfScrollRange) {
			backButton.setImageResource(SkinManager.getInstance()
					.getBackIcon());
			shareButton.setImageResource(SkinManager.getInstance()
					.getShareIcon());
		} else {
			backButton.setImageResource(R.drawable.profile_back_white);
			shareButton.setImageResource(R.drawable.profile_share);
		}

		if (scrollPercent == 1.0f) {
			topFloatBar.setBackgroundColor(SkinManager.getInstance()
					.getStatusBarColor());
		} else {
			topFloatBar.setBackgroundColor(0);
		}

		headView.refreshAlphaBg();
	}

	@Override
	protected void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
		// Releases the shared video player whenever the screen is paused, so playback does not
		// continue in the background.
		VideoPlayer.INSTANCE.release();
	}

	@Override
	public NeoAlbumComment findComment(String commentId) {
		return adapter != null ? adapter.findCommentById(commentId) : null;
	}

	/**
	 * Left empty: the presenter is attached through presenter.setView in onCreate instead.
	 */
	@Override
	public void setPresenter(AlbumDetailContract.BaseView view) {	
	}

	@Override
	public void finish() {		
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}
	
	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());		
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}
	
	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
