/*
 * Shows one of two message lists, favorites on the own posts or new followers, chosen by an intent
 * extra when the screen opens. A pull or a load-more sets the load mode and calls requestData,
 * which asks the shared MessageRequester for an 18-item page. Each answer comes back through
 * requestCallback and is posted to MessageHandler. The handler merges it into items or users, sets
 * the pull modes and refreshes the adapter for that type. The message type and load mode are
 * shared by the listeners, the request code and the handler.
 */
package cn.dradaria.neoshare.message;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.StatsUtils;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.util.ConfirmDialogBuilder;
import cn.dradaria.neoshare.util.LinkParser;
import cn.dradaria.neoshare.util.LinkRange;
import cn.dradaria.neoshare.util.LinkSpan;
import cn.dradaria.neoshare.util.TextFormatter;
import cn.dradaria.neoshare.util.TimeFormatter;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtils;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FavorMessageActivity extends AbstractActivity implements
		View.OnClickListener {

	/**
	 * Held per instance, so each screen keeps the type it was opened with. 0
	 * shows favorites and uses items; 1 shows followers and uses users.
	 */
	private int messageType = 0;

	/**
	 * Favorite messages shown when messageType is 0; onCreate gives it a new empty list, and later
	 * code replaces its contents rather than the list.
	 */
	private List<MessageItem> items;
	private MessageAdapter messageAdapter;
	private Handler handler;
	MessageRequester requester;

	private PullToRefreshListView mListView;
	private LoadingView mLoadingView;
	/**
	 * Read by the handler to decide whether a result replaces the list or extends it, so it must
	 * be set before each requestData call.
	 */
	private LoadMode loadMode = LoadMode.reload;
	private FavorAdapter followAdapter;
	/**
	 * Followers shown when messageType is 1; getCount and getView read it directly.
	 */
	private List<User> users = new ArrayList<User>();

	/**
	 * Forwards each requester result to the handler created in onCreate, so the list update runs
	 * on the thread that created that handler, whichever thread calls onResult. A null payload is
	 * sent as an empty message, so the handler sees what with obj set to null.
	 */
	private MessageRequester.RequestCallback requestCallback = new MessageRequester.RequestCallback() {
		@Override
		public final void onResult(int what, Object data) {
			Message msg = handler.obtainMessage();
			if (data == null) {
				handler.sendEmptyMessage(what);
			} else {
				msg.what = what;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Pull-down clears the unread counter and fetches the first page again; load-more keeps the
	 * current list and asks for the next page.
	 */
	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

		@Override
		public final void onRefresh() {
			updateMessageCount();
			loadMode = LoadMode.reload;
			requestData();
		}

		@Override
		public final void onLoadMore() {
			loadMode = LoadMode.loadmore;
			requestData();
		}

	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (messageType == 0) {
				// List positions include header rows, so the header count is subtracted; with one
				// header, a tap at position 3 opens items.get(2).
				int pos = position - mListView.getHeaderViewsCount();
				if ((pos < 0) || (items == null)
						|| (pos > (items.size() - 1))) {
					return;
				}
				MessageItem item = items.get(pos);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						FeedDetailActivity.class);
				intent.putExtra("feed_id", item.feed.getId());
				Analytics.logEvent(5,
						Analytics.eventNames[0]);
				startActivity(intent);
			} else if (messageType == 1) {
				// Same header offset as above, here used to index users.
				int pos = position - mListView.getHeaderViewsCount();
				if (pos < 0) {
					return;
				}
				Intent intent = new Intent();
				final User user = users.get(pos);
				intent.putExtra("profile_identity_type", 0);
				intent.putExtra("profile_identity_value",
						user.getUid());
				intent.setClass(FavorMessageActivity.this,
						ProfileInfoFragmentActivity.class);
				startActivity(intent);
			}
		}
	};

	// Resets the unread counter and its notification for the current type
	private void updateMessageCount() {
		if (messageType == 0) {
			MessageCounter.INSTANCE
					.clearCount("key_favorite_message_count");
			MessageCounter.INSTANCE.clearNotification(122);
		} else {
			MessageCounter.INSTANCE
					.clearCount("key_fans_message_count");
			MessageCounter.INSTANCE.clearNotification(128);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler must exist and the callback be registered before requestData runs, or an
		// early result would find no handler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_msg_layout);
		messageType = getIntent().getIntExtra(
				"follow_or_favor_message_type", 0);
		DebugLog.log("dana.wu", "type=" + messageType);
		handler = new MessageHandler();
		requester = MessageRequester.getInstance();
		requester.addCallback(requestCallback);
		initViews();
		if (messageType == 0) {
			setActionBarTitle(this.getString(R.string.favorite));
		} else if (messageType == 1) {
			setActionBarTitle(this.getString(R.string.feed));
		}
		mLoadingView = (LoadingView) findViewById(R.id.progressView);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.show();
		mListView = (PullToRefreshListView) findViewById(R.id.news_view);
		mListView.setOnRefreshListener(refreshListener);
		// Pulling stays off until the first result arrives and the handler picks a mode from the
		// page size.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		items = new ArrayList<MessageItem>();
		// Only the adapter of the current type is created; the other stays null until the handler
		// builds it.
		if (messageType == 0) {
			messageAdapter = new MessageAdapter(this, items);
			messageAdapter.setClickListener(this);
			mListView.setAdapter(messageAdapter);
		} else if (messageType == 1) {
			followAdapter = new FavorAdapter();
			mListView.setAdapter(followAdapter);
		}
		mListView.setOnItemClickListener(itemClickListener);
		updateMessageCount();
		// items was just set to a new empty list, so this check fails and a first-page reload is
		// requested.
		if (users.size() > 0 && items.size() > 0) {
			return;
		} else {
			loadMode = LoadMode.reload;
			requestData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The requester comes from getInstance and is shared, so the callback is taken off here to
		// stop results from being posted to this closed screen.
		requester.removeCallback(requestCallback);
		super.onDestroy();
	}

	@Override
	protected final void showDeleteDialog() {
		// With no favorites there is nothing to delete and no dialog opens.
		if (items == null || items.size() <= 0) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// An earlier dialog under the same tag is removed first so two confirm dialogs never
		// stack.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ConfirmDialogBuilder
				.create(getString(R.string.delete_msg_remind_favor),
						getString(R.string.delete_msg),
						getString(R.string.cancel),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String token = LoginHelper
										.getToken(FavorMessageActivity.this);
								// Only sends the delete request; the list is emptied later when
								// the handler receives what 6.
								requester.deleteMessages(token);
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						}).show(ft, "dialog");

	}

	private void requestData() {
		if (messageType == 0) {
			// A reload always asks for page 1; load-more derives the page from the count already
			// held and the page size of 18.
			int page = 1;
			if (loadMode != LoadMode.reload) {
				page = AnalyticsHelper.computePage(items.size(), 18);
			}
			String uid = LoginHelper.getToken(this);
			String param_page = String.valueOf(page);
			String param_pageSize = String.valueOf(18);
			requester.requestFavorMessages(this, uid, param_page, param_pageSize);
		} else if (messageType == 1) {
			DebugLog.log("dana.wu", StatsUtils.getTimestamp());
			DebugLog.log("dana.wu", "uid=" + LoginHelper.getUid(this));
			int page = 1;
			if (loadMode != LoadMode.reload) {
				// Load-more counts users rather than items, because this type fills the users
				// list.
				page = AnalyticsHelper.computePage(users.size(), 18);
			}
			LoginHelper.getUid(this);
			String token = LoginHelper.getToken(this);
			requester.requestFollowMessages(LoginHelper.getUid(this),token, page,
					"request_message_follow");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The tapped avatar's tag is expected to carry the user's uid string, which opens that
		// profile.
		case R.id.news_photo: {
			Intent intent = new Intent();
			intent.putExtra("profile_identity_type", 0);
			intent.putExtra("profile_identity_value",
					(String) v.getTag());
			intent.setClass(this, ProfileInfoFragmentActivity.class);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Receives the requester results: what 1 is a failure, 5 a favorites page, 8 a followers page
	 * and 6 a finished delete.
	 */
	final class MessageHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// An empty list shows the error view; a list that already holds rows keeps them
				// and only shows a toast.
				mLoadingView.setVisibility(View.GONE);
				// Only one list is filled for a given type, so the list of the current type is
				// tested.
				if ((messageType == 0 ? items.size() : users.size()) == 0) {
					mLoadingView.showError();
				} else {
					ToastUtils.showToast(R.string.network_not_connected, 0);
				}
				mListView.onRefreshComplete();
				String error_code = (String) msg.obj;
				// This error code is also reported through AnalyticsHelper.
				if ("10004".equals(error_code)) {
					AnalyticsHelper.reportError(XApplication.getContext(),
							"getFavorMessageList");
				}
				// The same list decides whether load-more is completed.
				if ((messageType == 0 ? items.size() : users.size()) < 18) {
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else if (loadMode == LoadMode.loadmore) {
					mListView.onLoadMoreComplete();
				}
				break;

			case 5:
				List<MessageItem> feeditems = (List<MessageItem>) (msg.obj);
				if (feeditems != null) {
					// An empty reload result keeps the old items rather than clearing them to
					// nothing.
					if (loadMode == LoadMode.reload && feeditems.size() > 0) {
						items.clear();
					}
					// Items with empty content are dropped, and contains keeps a repeat from a
					// later page out of the list.
					for (MessageItem item : feeditems) {
						if (!TextUtils.isEmpty(item.getContent())
								&& !items.contains(item)) {
							items.add(item);
						}

					}
					// The test uses the page as returned, before filtering. For example 18
					// returned rows turn on both pulls, while 7 rows mean the last page and
					// load-more is switched off.
					if (feeditems.size() < 18) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						mListView.setNoMoreData();
					} else {
						mListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				} else {
					// A null payload leaves the list as it was and only settles the pull state.
					if (items.size() < 18) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else if (loadMode == LoadMode.loadmore) {
						mListView.onLoadMoreComplete();
					}
				}
				// The favorites adapter is built here if onCreate did not build one.
				if (messageAdapter != null) {
					messageAdapter.notifyDataSetChanged();
				} else {
					messageAdapter = new MessageAdapter(FavorMessageActivity.this, items);
					messageAdapter.setClickListener(FavorMessageActivity.this);
					mListView.setAdapter(messageAdapter);
				}
				mListView.onRefreshComplete();
				// Whether any rows remain after the merge decides between the empty view and
				// hiding the loading view.
				if (items.size() == 0) {
					mLoadingView.showEmpty(R.string.no_news);
				} else
					mLoadingView.hide();
				break;
			case 8:
				DebugLog.log("dana.wu", "user.size=" + users.size());
				DebugLog.log("dana.wu", "MessageData.FRESH_FOLLOW_MESSAGE");
				List<User> listItems = (List<User>) (msg.obj);
				if (listItems != null) {
					// Followers follow the same merge rules as favorites, keyed on a non-empty
					// uid.
					if (loadMode == LoadMode.reload && listItems.size() > 0) {
						users.clear();
					}
					for (User user : listItems) {
						if (!TextUtils.isEmpty(user.getUid())
								&& !users.contains(user)) {
							users.add(user);
						}
					}
					if (listItems.size() < 18) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						mListView.setNoMoreData();
					} else {
						mListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				} else {
					if (users.size() < 18) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else if (loadMode == LoadMode.loadmore) {
						mListView.onLoadMoreComplete();
					}
				}
				DebugLog.log("Follow",
						"onFreshFollowMessageView mUsers.size:" + users.size());
				DebugLog.log("Follow", "onFreshFollowMessageView listItems.size:"
						+ (listItems == null ? 0 : listItems.size()));

				// The followers adapter is built here if onCreate did not build one.
				if (followAdapter != null) {
					followAdapter.notifyDataSetChanged();
				} else {
					followAdapter = new FavorAdapter();
					mListView.setAdapter(followAdapter);
				}
				mListView.onRefreshComplete();
				if (users.size() == 0) {
					mLoadingView.showEmpty(R.string.no_news);
				} else
					mLoadingView.hide();
				break;
			case 6:
				// messageAdapter is not null-checked here; it exists only when the screen was
				// opened as favorites.
				items.clear();
				messageAdapter.notifyDataSetChanged();
				mLoadingView.showEmpty(R.string.no_news);
				break;
			}
		}
	}

	/**
	 * Builds one row per follower from users, showing the avatar, a "nickname: follows you" line
	 * and the time.
	 */
	final class FavorAdapter extends BaseAdapter {

		protected ImageLoader imageLoader = ImageLoader.getInstance();

		@Override
		public final int getCount() {
			return users == null ? 0 : users.size();
		}

		@Override
		public final Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so a ViewHolder stored in the view's tag saves repeating the
			// findViewById calls.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.new_news_list_item, null);
				holder = new ViewHolder();
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.news_photo);
				holder.content = (TextView) convertView
						.findViewById(R.id.news_content);
				holder.time = (TextView) convertView
						.findViewById(R.id.news_time);
				holder.photo = (ImageView) convertView
						.findViewById(R.id.associated_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final User user = users.get(position);
			// Both images are cleared first so a recycled row never shows the previous user's
			// picture while the new one loads; follower rows have no related photo, so it stays
			// hidden.
			holder.avatar.setImageBitmap(null);
			holder.photo.setImageBitmap(null);
			holder.photo.setVisibility(View.GONE);
			// The click listener captures this row's position and reads users again when tapped.
			holder.avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					final User user = users.get(position);
					intent.putExtra("profile_identity_type", 0);
					intent.putExtra("profile_identity_value",
							user.getUid());
					intent.setClass(FavorMessageActivity.this,
							ProfileInfoFragmentActivity.class);
					startActivity(intent);

				}
			});
			CircleView avatar = (CircleView) holder.avatar;
			avatar.setAvatarUrl(user.getAvatar());
			// Same uid tag that onClick reads for the news_photo id.
			avatar.setTag(user.getUid());
			imageLoader.displayImage(user.getPhotoUrl(), avatar,
					AnalyticsHelper.getDisplayOptions(), null);
			TextView tv = holder.content;
			tv.setTag(position);
			String str = "";
			String str_follow = getResources().getString(R.string.follow_you);
			str = user.getNickname() + ": ";
			// The name part passed separately is the prefix that gets the nickname style.
			setHighlightedText(tv, str, str + str_follow);
			holder.time.setText(TimeFormatter.format(user.getCreateTime(),
					FavorMessageActivity.this));
			return convertView;
		}

		// Colors the links in the text and styles the leading nickname
		private void setHighlightedText(TextView tv, String name, String srcStr) {
			// Link offsets are parsed from the formatted string, so the spans match the text
			// actually shown.
			srcStr = TextFormatter.formatText(srcStr);
			tv.setText(srcStr);

			tv.getText();

			ArrayList<LinkRange> links = LinkParser.parse(srcStr);

			SpannableString style = new SpannableString(srcStr);

			// Each link is colored blue and made clickable; the movement method is needed for a
			// LinkSpan to receive taps.
			for (LinkRange linkRange : links) {
				LinkSpan mq = new LinkSpan(linkRange.getUrl());
				ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(
						Color.parseColor("#0072ff"));
				style.setSpan(foregroungColorSpan, linkRange.getStart(),
						linkRange.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				style.setSpan(mq, linkRange.getStart(), linkRange.getEnd(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setMovementMethod(new LinkMovementMethod());
				tv.setFocusable(false);
				tv.setText(style);
			}
			ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(
					Color.parseColor("#505050"));
			// The end offset is exclusive, so length minus one leaves out the trailing space:
			// "Ann: " has length 5, and the gray 12dp style covers offsets 0 to 4, which is
			// "Ann:".
			style.setSpan(foregroungColorSpan, 0, name.length() - 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(12, true);
			style.setSpan(absoluteSizeSpan, 0, name.length() - 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The final text, with both the link spans and the name spans, is passed through
			// applyLinks before it is set.
			tv.setText(TextFormatter.applyLinks(FavorMessageActivity.this,
					style));
		}

		private final class ViewHolder {
			ImageView avatar;
			ImageView photo;
			TextView content;
			TextView time;

		}
	}

	/**
	 * reload replaces the current list with page 1; loadmore appends the next page.
	 */
	private enum LoadMode {
		reload, loadmore;
	}
}
