package cn.dradaria.neoshare.message;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.CircleMessageActivity;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.im.ConversationAdapter;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.network.core.RequestCallback;
import cn.dradaria.neoshare.network.core.RequestError;
import cn.dradaria.neoshare.network.request.conversation.UpdateConversationStatusRequest;
import cn.dradaria.neoshare.service.db.ConversationTable;
import cn.dradaria.neoshare.service.db.PrivateMessageTable;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.LogUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SystemMessageFragment extends BaseMessageFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ConversationSyncer.Callback {
	private static final String TAG = SystemMessageFragment.class.getSimpleName();
	private PullToRefreshListView listView;
	private ConversationAdapter conversationAdapter;
	private LoadingView progressView;
	private LinearLayout favoriteItem;
	private LinearLayout followItem;
	private LinearLayout circleItem;
	private LinearLayout commentItem;
	private LinearLayout atMessageItem;
	private FrameLayout followNumLayout;
	private FrameLayout favorNumLayout;
	private FrameLayout circleNumLayout;
	private FrameLayout commentNumLayout;
	private FrameLayout atMessageNumLayout;
	private TextView followNumText;
	private TextView favorNumText;
	private TextView commentNumText;
	private TextView atMessageNumText;
	private TextView circleNumText;
	private ConversationQueryHandler queryHandler;
	private AsyncTask<Conversation, Void, Boolean> deleteTask;
	private ConversationSyncer messageSyncer;
	protected ImageLoader imageLoader = ImageLoaderHolder.get();

	/**
	 * Maps message codes 20 to 24 onto one badge refresh each; onDataChanged posts these codes, so
	 * the two lists must stay in step. Unknown codes are ignored.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 20:
				updateFavoriteBadge();
				break;
			case 21:
				updateFansBadge();
				break;
			case 22:
				updateCircleBadge();
				break;
			case 23:
				updateCommentBadge();
				break;
			case 24:
				updateAtMessageBadge();
				break;
			default:
			}
		}
	};
	private View rootView;
	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

		@Override
		public final void onPullDownToRefresh() {
			refresh();
		}

		@Override
		public final void onPullUpToRefresh() {
			doNothing();
		}
	};
	private final ConversationAdapter.OnContentChangedListener adapterListener = new ConversationAdapter.OnContentChangedListener() {
		@Override
        public final void onContentChanged() {
			queryPrivateMessages();
		}
	};

	public static SystemMessageFragment newInstance() {
		SystemMessageFragment fragment = new SystemMessageFragment();
		Bundle bundle = new Bundle();
		int index = 0;
		bundle.putInt("index", index);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Sync starts before any view exists, so its callback can arrive first. queryPrivateMessages
	 * only needs queryHandler, which is set right after, not the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageSyncer = new ConversationSyncer();
		messageSyncer.callback = this;
		messageSyncer.sync();
		queryHandler = new ConversationQueryHandler(getActivity()
				.getContentResolver());
	}

	/**
	 * Refreshes every badge from the stored counts and re-queries conversations, so changes made
	 * while the fragment was paused show up again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateFansBadge();
		updateFavoriteBadge();
		updateCircleBadge();
		updateCommentBadge();
		updateAtMessageBadge();

		MessageManager.INSTANCE.clearNotification(124);

		queryPrivateMessages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = (getActivity()).getLayoutInflater().inflate(
						R.layout.system_msg_layout, null);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.system_msg_view);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(refreshListener);

		conversationAdapter = new ConversationAdapter(getActivity());
		conversationAdapter.setOnContentChangedListener(adapterListener);
		View headerView = (getActivity()).getLayoutInflater().inflate(
						R.layout.fragment_message_favorhead, null);

		followItem = (LinearLayout) headerView.findViewById(R.id.follow_item);
		followItem.setOnClickListener(this);
		followNumText = (TextView) followItem.findViewById(R.id.follow_num);
		followNumLayout = (FrameLayout) followItem
				.findViewById(R.id.follow_num_layout);

		favoriteItem = (LinearLayout) headerView
				.findViewById(R.id.favorite_item);
		favoriteItem.setOnClickListener(this);
		favorNumLayout = (FrameLayout) favoriteItem
				.findViewById(R.id.favor_num_layout);
		favorNumText = (TextView) favoriteItem.findViewById(R.id.favor_num);

		circleItem = (LinearLayout) headerView.findViewById(R.id.circl_item);
		circleItem.setOnClickListener(this);
		circleNumText = (TextView) circleItem.findViewById(R.id.circle_num);
		circleNumLayout = (FrameLayout) circleItem
				.findViewById(R.id.circle_num_layout);

		commentItem = (LinearLayout) headerView.findViewById(R.id.comment_item);
		commentItem.setOnClickListener(this);
		commentNumText = (TextView) commentItem.findViewById(R.id.comment_num);
		commentNumLayout = (FrameLayout) commentItem
				.findViewById(R.id.comment_num_layout);

		atMessageItem = (LinearLayout) headerView
				.findViewById(R.id.atmessage_item);
		atMessageItem.setOnClickListener(this);
		atMessageNumText = (TextView) atMessageItem
				.findViewById(R.id.atmessage_num);
		atMessageNumLayout = (FrameLayout) atMessageItem
				.findViewById(R.id.atmessage_num_layout);

		listView.addHeaderView(headerView);
		listView.setAdapter(conversationAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		progressView = (LoadingView) rootView.findViewById(R.id.progressView);
		progressView.setVisibility(View.VISIBLE);
		progressView.start();

		// A freshly inflated view with a null parent has no parent, so this removal only matters
		// if rootView is already attached somewhere.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(this.rootView);
		}
		return rootView;
	}

	/**
	 * Marks the pull-to-refresh as done right after starting the sync, without waiting for it. The
	 * list itself updates later through onConversationSuccess.
	 */
	protected final void refresh() {

		MessageManager.INSTANCE.refreshCounts();
		AppLog.debug("devuser","refresh---------");
		messageSyncer.sync();
		listView.onRefreshComplete();
	}

	protected static void doNothing() {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
		// Header rows and rows without a conversation carry no usable ViewHolder and are ignored.
		ConversationAdapter.ViewHolder tag = (ConversationAdapter.ViewHolder) view.getTag();
		if (tag == null || tag.conversation == null) {

		} else {
			User targetUser = tag.conversation.getTalker();
			UmengEventTracker.MessageNotificationEvents.clickMessagePrivate();
			Intent intent = new Intent();
			intent.setClass(getActivity(), WorkingMessageListActivity.class);
			intent.putExtra("talker", targetUser);
			startActivity(intent);
		}
	}

	/**
	 * Each header item clears its stored count and notification before opening its screen, so the
	 * badge stays hidden when the user comes back.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(favoriteItem)) {
			UmengEventTracker.MessageNotificationEvents.clickMessageNotificationLike();
			MessageManager.INSTANCE
                    .clearCount("key_favorite_message_count");
			MessageManager.INSTANCE.clearNotification(122);
			favorNumLayout.setVisibility(View.GONE);
			Intent intent = new Intent(getActivity(),
                    FavorMessageActivity.class);
			startActivity(intent);
		} else if (v.equals(followItem)) {
			UmengEventTracker.MessageNotificationEvents.clickMessageNotificationFollow();
			MessageManager.INSTANCE
                    .clearCount("key_fans_message_count");
			MessageManager.INSTANCE.clearNotification(128);
			followNumLayout.setVisibility(View.GONE);
			// Fans and favourites share one activity. Only the fans entry passes the type extra of
			// 1.
			Intent intent = new Intent(getActivity(),
                    FavorMessageActivity.class);
			intent.putExtra("follow_or_favor_message_type", 1);
			startActivity(intent);

		} else if (v.equals(circleItem)) {
			UmengEventTracker.MessageNotificationEvents.clickMessageNotificationCircle();
			MessageManager.INSTANCE
					.clearCount("key_circle_message_count");
			MessageManager.INSTANCE.clearNotification(133);
			circleNumLayout.setVisibility(View.GONE);
			Intent intent = new Intent(getActivity(),
                    CircleMessageActivity.class);
			startActivity(intent);

		} else if (v.equals(commentItem)) {
			UmengEventTracker.MessageNotificationEvents.clickMessageComment();
			MessageManager.INSTANCE
					.clearCount("key_comment_message_count");
			MessageManager.INSTANCE.clearNotification(125);
			commentNumLayout.setVisibility(View.GONE);
			Intent intent = new Intent(getActivity(),
                    CommentMessageActivity.class);
			startActivity(intent);
		} else if (v.equals(atMessageItem)) {
			Statistics.INSTANCE.onAtMessageClick();
			MessageManager.INSTANCE
					.clearCount("key_at_message_count");
			MessageManager.INSTANCE.clearNotification(123);
			atMessageNumLayout.setVisibility(View.GONE);
			Intent intent = new Intent(getActivity(),
                    AtMessageActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Caps the badge text at two digits: 150 shows as "99", 42 shows as "42".
	 */
	private static String formatCount(int count) {
		return count > 99 ? "99" : String.valueOf(count);
	}

	/**
	 * The badge is hidden for zero and for negative counts; any positive count shows it.
	 */
	private void updateCommentBadge() {
		int commentCount = MessageManager.INSTANCE
				.getCount("key_comment_message_count");
		if (commentCount > 0) {
			commentNumLayout.setVisibility(View.VISIBLE);
			commentNumText.setText(formatCount(commentCount));

		} else {
			commentNumLayout.setVisibility(View.GONE);
		}
	}

	private void updateAtMessageBadge() {
		int atMessageCount = MessageManager.INSTANCE
				.getCount("key_at_message_count");
		if (atMessageCount > 0) {
			atMessageNumLayout.setVisibility(View.VISIBLE);
			atMessageNumText.setText(formatCount(atMessageCount));
		} else {
			atMessageNumLayout.setVisibility(View.GONE);
		}

	}

	private void updateFavoriteBadge() {
		int favoriteCount = MessageManager.INSTANCE
				.getCount("key_favorite_message_count");
		if (favoriteCount > 0) {
			favorNumLayout.setVisibility(View.VISIBLE);
			favorNumText.setText(formatCount(favoriteCount));
		} else {
			favorNumLayout.setVisibility(View.GONE);
		}

	}

	private void updateFansBadge() {
		int followCount = MessageManager.INSTANCE
				.getCount("key_fans_message_count");
		if (followCount > 0) {
			followNumLayout.setVisibility(View.VISIBLE);
			followNumText.setText(formatCount(followCount));
		} else {
			followNumLayout.setVisibility(View.GONE);
		}

	}

	private void updateCircleBadge() {
		int circleCount = MessageManager.INSTANCE
				.getCount("key_circle_message_count");
		if (circleCount > 0) {
			circleNumLayout.setVisibility(View.VISIBLE);
			circleNumText.setText(formatCount(circleCount));
		} else {
			circleNumLayout.setVisibility(View.GONE);
		}
	}

	private final class ConversationQueryHandler extends AsyncQueryHandler {

		public ConversationQueryHandler(ContentResolver onlineContentResolver) {
			super(onlineContentResolver);
		}

		/**
		 * A null cursor is passed to changeCursor like an empty one, so the list is cleared rather
		 * than left stale. The loading view stops in both cases.
		 */
		@Override
		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			if (cursor != null) {
				if (cursor.getCount() != 0) {
					AppLog.log("has private message");
				} else {
					AppLog.log("no private message");
				}
			} else {
				AppLog.log("no private message");
			}
			progressView.stop();
			conversationAdapter.changeCursor(cursor);

		}

		@Override
		protected final void onInsertComplete(int token, Object cookie, Uri uri) {
			super.onInsertComplete(token, cookie, uri);
		}

		@Override
		protected final void onUpdateComplete(int token, Object cookie,
				int result) {
			super.onUpdateComplete(token, cookie, result);
		}

		@Override
		protected final void onDeleteComplete(int token, Object cookie,
				int result) {
			super.onDeleteComplete(token, cookie, result);
		}
	}

	@Override
	protected final long getSourceId() {
		return 62L;

	}

	/**
	 * Runs off the UI thread or before the view exists. Badge work goes through uiHandler so the
	 * TextViews are only touched from the main looper.
	 */
	@Override
	protected final void onDataChanged(long bitmap) {
		// Each flag in the change mask is tested on its own, so several badge refreshes can be
		// posted for one call; rootView being null means the header views are not built yet, so
		// nothing is posted.
		if ((bitmap & 0x2L) != 0
                && rootView != null) {
			uiHandler.sendEmptyMessage(20);
		}
		if ((bitmap & 0x20L) != 0
				&& rootView != null) {
			uiHandler.sendEmptyMessage(21);
		}
		// This mask has two flags, so either 0x2 or 0x20 alone also posts the circle badge
		// refresh. With a mask of 0x2, both message 20 and message 22 are sent.
		if ((bitmap & 0x22L) != 0
                && rootView != null) {
			uiHandler.sendEmptyMessage(22);
		}
		if ((bitmap & 0x10L) != 0
                && rootView != null) {
			uiHandler.sendEmptyMessage(23);
		}
		if ((bitmap & 0x4L) != 0
				&& rootView != null) {
			uiHandler.sendEmptyMessage(24);
		}
	}

	@Override
	protected final void refreshData() {

	}

	/**
	 * Badges are only touched once the view exists. An automatic refresh also shows the pull
	 * indicator, which runs refreshListener.
	 */
	@Override
	protected final void onPageRefresh(boolean isAuto) {
		if (rootView != null) {
			updateFansBadge();
			updateFavoriteBadge();
			updateCircleBadge();
			updateCommentBadge();
			updateAtMessageBadge();
			MessageManager.INSTANCE.clearNotification(124);
			queryPrivateMessages();
		}
		if (isAuto) {
			listView.setRefreshing();
		}
	}

	/**
	 * Cancels any pending query with the same token before starting a new one. Repeated calls from
	 * onResume, sync callbacks and adapter changes then deliver only the latest cursor, newest
	 * conversation first.
	 */
	private void queryPrivateMessages() {
		try {
			ConversationQueryHandler qh = queryHandler;
			// The cancel and the start must use the same token, or an older result could still
			// replace a newer cursor.
			qh.cancelOperation(1701);
			qh.startQuery(1701, null, ConversationTable.Entry.CONTENT_URI, null, null, null,
                    "date DESC");
		} catch (SQLiteException e) {
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int index,
			long arg3) {
		final ConversationAdapter.ViewHolder tag = (ConversationAdapter.ViewHolder) view.getTag();
		boolean ret = false;
		if (tag == null || tag.conversation == null) {

		} else {
			// show delete dialog
			Activity activity = getActivity();
			// No dialog is shown once the activity is gone or finishing; returning false leaves
			// the long press unconsumed.
			if (activity == null || activity.isFinishing()) {
				return ret;
			}
			// Detaches an earlier dialog with the same tag before showing a new one, so repeated
			// long presses do not stack dialogs.
			FragmentTransaction ft = activity.getFragmentManager()
					.beginTransaction();
			Fragment prev = activity.getFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.detach(prev);
			}
			ft.addToBackStack(null);

			MyDialogFragment
					.newInstance(R.string.delete_conversation_confirm, R.string.comfirm,
                            R.string.cancel, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// A null task counts as finished, so the first confirm always
									// starts a delete. While one delete is RUNNING, further
									// confirms are dropped rather than queued.
									AsyncTask.Status status;
									if (deleteTask == null) {
										status = AsyncTask.Status.FINISHED;
									} else {
										status = deleteTask.getStatus();
									}
									if (status != AsyncTask.Status.RUNNING) {
										// Runs on the thread pool executor, so it does not wait
										// behind other AsyncTasks on the serial executor.
										deleteTask = new DeleteConversationTask()
												.executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR,
														new Conversation[] { tag.conversation });
									}
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							}).show(ft, "dialog");
			ret = true;

		}
		return ret;
	}

    @Override
    public final void onConversationSuccess() {
        LogUtils.info(TAG, "onConvsersationSuccess----");
        queryPrivateMessages();
    }

    private final class DeleteConversationTask extends
            AsyncTask<Conversation, Void, Boolean> {
        /**
         * Reports the status change to the server only for conversations with a positive id. Local
         * rows are removed either way, keyed by the talker's user id. The result is always true,
         * even when the conversation is null.
         */
        @Override
        protected final Boolean doInBackground(Conversation... params) {
            Conversation conversation = params[0];
            if (null != conversation) {
                AppLog.info(TAG, "deleteConversation=" + conversation.toString());
                if (conversation.getConversationId() > 0) {

                    UpdateConversationStatusRequest request = new UpdateConversationStatusRequest(
                            LoginHelper.getToken(XApplication
                                            .getContext()),
                            conversation.getConversationId(),
                            conversation.getStatus(),
                            new RequestCallback<Object>() {

                                @Override
                                public void onSuccess(
                                        Object bean) {
                                    LogUtils.debug(
                                            "TAG",
                                            "UpdateConversationStatus onSuccess---");
                                }

                                @Override
                                public void onFail(
                                        RequestError error) {
                                    LogUtils.debug(
                                            "TAG",
                                            "UpdateConversationStatus NetworkException---"
                                                    + error.getMessage());
                                }
                            });
                    // The request result only reaches the log callbacks, so local deletion goes
                    // ahead whatever the server answers.
                    request.execute();
                }
                // the talker id is bound as an argument rather than concatenated into the SQL
                String selection = "talker_id=?";
                XApplication
                        .getXContentResolver()
                        .delete(ConversationTable.Entry.CONTENT_URI,
                                selection, new String[] { conversation.getTalker().getUserId() });

                // Private messages go with their conversation row, so reopening the talker does
                // not show the old history.
                String converSelection = "talker_id = ?";
                XApplication
                        .getXContentResolver()
                        .delete(PrivateMessageTable.Entry.CONTENT_URI,
                                converSelection,
                                new String[] { conversation.getTalker()
                                        .getUserId() });
                PrivateMessageManager.INSTANCE.removeConversation(conversation.getTalker().getUserId());
                AppLog.debug("con","-------------->delete");
            }
            return true;
        }

        /**
         * Re-queries so the list drops the deleted conversation once the background deletion has
         * finished.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppLog.debug("con","-------------->onPostExecute");
            queryPrivateMessages();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

    }
}
