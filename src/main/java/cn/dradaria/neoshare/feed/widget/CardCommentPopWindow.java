/*
 * A bottom popup with a CommentEditor for writing a comment on a feed, or a reply when a Comment
 * is passed in. The draft is kept as JSON in the feed's extra info: the constructor restores it,
 * and dismiss writes it back to the feed and, on a background thread, to FeedDao. toggleShowing
 * registers a local receiver for users chosen in SelectAtPersonActivity, which onAtPeople starts;
 * the receiver inserts @mentions, and dismiss unregisters it. Sending goes through CommentSender.
 * For a ready comment, the photo is uploaded first, the comment request goes out only after the
 * upload is confirmed, and any upload failure cancels the send.
 */
package cn.dradaria.neoshare.feed.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.network.request.CommentSender;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.share.SelectAtPersonActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.upload.FeedPhotoCommentSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.PhotoRemarkInfo;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.FeedLabelUtils;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class CardCommentPopWindow extends PopupWindow implements CommentSender.CommentListener,
		UploadListener, CommentEditor.OnAtPeopleListener, CommentEditor.OnEditorListener {

	private static final String TAG = CardCommentPopWindow.class
			.getSimpleName();
	private Context context;
	private CommentEditor commentEditor;
	private Feed feed;
	private View anchorView;
	private Comment comment;
	/**
	 * User name of the reply target read from the draft; null for a top-level draft, for no draft,
	 * or when the JSON fails to parse.
	 */
	private String draftReplyId;
	private String draftContent;
	private BroadcastReceiver atUserReceiver;
	/**
	 * Users picked through the mention picker, created on the first mention and passed to
	 * CommentSender on each send from this popup.
	 */
	private ArrayList<AtUser> atUsers;
	/**
	 * Created anew in each onSend; cancelSend and onConfirmSuccess use it, so they depend on
	 * onSend having run first.
	 */
	private CommentSender commentSender;

	View contentView;

	public CardCommentPopWindow(Context context, View anchorView, Feed feed) {
		this(context, anchorView, feed, null);
	}

	public CardCommentPopWindow(Context context, View anchorView, Feed feed,
			Comment comment) {
		super(context);
		this.context = context;
		this.anchorView = anchorView;
		this.feed = feed;
		this.comment = comment;
		contentView = LayoutInflater.from(context).inflate(
				R.layout.layout_card_comment_bar, null);
		commentEditor = (CommentEditor) contentView
				.findViewById(R.id.comment_editor);
		commentEditor.setHint(R.string.i_want_to_comment);
		commentEditor.setOnEditorListener(this);
		commentEditor.setOnAtPeopleListener(this);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setOutsideTouchable(true);
		setFocusable(true);
		setTouchable(true);
		// PopupWindow relies on a background being set to dismiss on outside touches; an empty
		// ColorDrawable adds no visible color.
		setBackgroundDrawable(new ColorDrawable());

		// The draft must be restored first, so the cursor can be placed after the restored text.
		restoreDraft();
		commentEditor.getEditor().setSelection(
				commentEditor.getContentText().length());

		// Back on the editor closes the popup, which saves the draft through dismiss; returning
		// true keeps the key from reaching the activity.
		commentEditor.getEditor().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					result = true;
				}
				return result;
			}
		});
	}

	public void showKeyboard() {
		// Both steps are posted so they run once the popup's views are attached, in posting order:
		// the keyboard toggles before the editor takes focus.
		getContentView().post(new Runnable() {

			@Override
			public void run() {
				KeyboardUtil.toggleKeyboard(commentEditor.getEditor());
			}
		});

		getContentView().post(new Runnable() {

			@Override
			public void run() {
				commentEditor.getEditor().requestFocus();
			}
		});
	}

	private void restoreDraft() {
		if (commentEditor.getEditor() != null) {
			// The draft is {"content": text, "replyId": user name} as written by saveDraft, with
			// replyId only for replies; invalid JSON leaves both fields null.
			String feedInfo = feed.getExtraInfo();
			if (!TextUtils.isEmpty(feedInfo)) {
				try {
					JSONObject o = new JSONObject(feedInfo);
					draftContent = o.optString("content", null);
					draftReplyId = o.optString("replyId", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (comment != null) {
				// The draft text is restored only if it was saved as a reply to this comment's
				// author. Otherwise the editor is cleared and the stored draft erased; e.g. a
				// draft with replyId "u1" is dropped when replying to a comment by "u2".
				if (draftReplyId != null
						&& comment.getUserName().equals(draftReplyId)) {
					String reply = context.getResources().getString(
							R.string.str_comment_reply, comment.getUserAlias());
					commentEditor.setHint(reply + " ");
					if (draftContent != null) {
						commentEditor.setContentWithEmojiText(draftContent);
					}
				} else {
					String reply = context.getResources().getString(
							R.string.str_comment_reply, comment.getUserAlias());
					commentEditor.setHint(reply + " ");
					commentEditor.setContentText("");
					FeedDao.setCommentInputCache(context, feed.getFeedId(), "");
				}
			} else {
				// For a top-level comment, a draft saved as a reply is erased from FeedDao, yet
				// its content is still put in the editor below.
				if (draftReplyId != null) {
					FeedDao.setCommentInputCache(context, feed.getFeedId(), "");
				}
				if (draftContent != null) {
					commentEditor.setContentWithEmojiText(draftContent);
				}
			}
		}
	}

	private void registerAtUserReceiver() {
		atUserReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without a nickName are ignored; userId is stored even if it is null.
				if (intent != null && intent.getStringExtra("nickName") != null) {
					if (atUsers == null) {
						atUsers = new ArrayList<AtUser>();
					}
					atUsers.add(new AtUser(intent.getStringExtra("userId"),
							intent.getStringExtra("nickName")));

					String str;
					// A leading space is added only when the hint ends with '@'; e.g. nickName
					// "Ann" gives " @Ann " in that case and "@Ann " otherwise.
					if (!TextUtils.isEmpty(commentEditor.getHint())
							&& commentEditor.getHint().endsWith("@")) {
						str = " @" + intent.getStringExtra("nickName") + " ";
					} else {
						str = "@" + intent.getStringExtra("nickName") + " ";
					}
					int selectStart = commentEditor.getSelectionStart();
					// Without a non-negative cursor position the mention is appended at the end
					// instead.
					if (selectStart >= 0) {
						commentEditor.insertText(selectStart, str);
					} else {
						commentEditor.appendText(str);
					}
					// If the editor is not in editing mode, the keyboard and focus are restored
					// after a 500 ms delay on a Handler of the receiving thread.
					if (!commentEditor.isEditing()) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								KeyboardUtil
										.showKeyboard(commentEditor.getEditor());
								commentEditor.getEditor().requestFocus();
							}
						}, 500);
					}
				}
			}
		};
		// The receiver is local to the app and stays registered until dismiss.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				atUserReceiver, new IntentFilter("POP_AT_USER"));
	}

	public void toggleShowing() {
		// Casts the context to Activity, so the popup must be built with an Activity; nothing
		// happens while that activity is finishing.
		if (!((Activity) context).isFinishing()) {
			if (!isShowing()) {
				// A new receiver is created on each show; dismiss unregisters whichever one was
				// registered last.
				registerAtUserReceiver();
				showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
			} else {
				dismiss();
			}
		}
	}

	@Override
	public void dismiss() {
		NeoLog.info(TAG, "dismiss");
		// atUserReceiver is null only if the popup was never shown through toggleShowing.
		if (atUserReceiver != null) {
			NeoLog.info(TAG, "dismiss 1");
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					atUserReceiver);
		}
		// Saving here covers every way the popup closes, including the back key and a send; after
		// onSend the editor is empty, so the stored draft becomes "".
		saveDraft();
		super.dismiss();
	}

	private void saveDraft() {
		JSONObject o = null;
		String json = "";
		// Empty text is stored as "" rather than JSON, which restoreDraft treats as no draft.
		if (!TextUtils.isEmpty(commentEditor.getContentText())) {
			o = new JSONObject();
			try {
				o.put("content", commentEditor.getContentText());
				if (comment != null) {
					o.put("replyId", comment.getUserName());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json = JSONObjectInstrumentation.toString(o);
		}
		// 保存草稿内容至数据库
		final String draft = json;
		// The database write runs in the background, while the feed's in-memory copy updates at
		// once, so reopening the popup sees the draft before the write finishes.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				FeedDao.setCommentInputCache(context, feed.getFeedId(), draft);
				return null;
			}
		}.execute();
		feed.setExtraInfo(json);
		NeoLog.debug("wjd", "update commentCache");

	}

	@Override
	public void onSend(String content, Photo photo) {
		NeoLog.info(TAG, "onSendClicked");
		UmengEventTracker.trackCommentOnFeed();
		// With no network, the text stays in the editor and the popup stays open.
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtil.showToast(R.string.canot_connect_net);
		} else {
			// Cleared before dismiss so that saveDraft stores an empty draft for this feed once
			// the comment is sent.
			commentEditor.setContentText("");
			commentSender = new CommentSender();
			commentSender.setListener(this);
			// A reply passes the parent comment's id; a top-level comment passes null.
			if(comment != null) {
				commentSender.sendComment(feed, comment.getCommentId(), content, atUsers, photo);
			} else {
				commentSender.sendComment(feed, null, content, atUsers, photo);
			}
			FeedLabelUtils.processLabels(feed);
			dismiss();
		}

	}

	@Override
	public void onAtPeople() {
		Intent intent = new Intent();
		intent.setClass(context, SelectAtPersonActivity.class);
		// Passes the cursor position and from=1 to the picker; the chosen user returns through the
		// POP_AT_USER broadcast.
		intent.putExtra("index", commentEditor.getSelectionStart());
		intent.putExtra("from", 1);
		context.startActivity(intent);
	}

	@Override
	public void onCommentReady(Comment comment) {
		// Uploads the comment's photo, which must not be null: the compressed local path when
		// getCompress is true, otherwise its URL.
		Photo photo = comment.getCommentPhoto();
		String path;
		if (photo.getCompress()) {
			path = photo.getCompressLocalPath();
		} else {
			path = photo.getUrl();
		}
		FeedPhotoCommentSenderInfo senderInfo = (FeedPhotoCommentSenderInfo) SenderInfoFactory
				.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder()
						.setPath(path)
						.setType(OtherPhotoSenderInfo.PhotoSenderInfoType.FEED_PHOTO_COMMENT));
		// The feed id goes in as the upload remark and the comment id as its uuid.
		senderInfo.setRemark(feed.getFeedId());
		senderInfo.setUuid(comment.getCommentId());

		// Removing before adding keeps this popup registered only once when several comments
		// become ready in turn.
		OtherPhotoUploadManager.getInstance().removeListener(this);
		OtherPhotoUploadManager.getInstance().addListener(this);
		OtherPhotoUploadManager.getInstance().submit(senderInfo);
	}

	public void cancelSend() {
		OtherPhotoUploadManager.getInstance().removeListener(this);
		// Needs commentSender from onSend; the failure is reported through that sender.
		commentSender.onSendFailed();
	}

	@Override
	public void onAuthFailed(String uuid, String errorMsg) {
		cancelSend();
	}

	@Override
	public void onUploadFailed(String uuid, String errorMsg) {
		cancelSend();
	}

	@Override
	public void onConfirmFailed(String uuid, String errorMsg) {
		cancelSend();
	}

	/**
	 * Nothing happens until the upload is confirmed.
	 */
	@Override
	public void onUploadSuccess(String uuid, Object domain) {
	}

	@Override
	public void onConfirmSuccess(String uuid, Object domain) {
		// Once the upload is confirmed this popup stops listening, and the photo URL and size
		// finish the pending comment request.
		OtherPhotoUploadManager.getInstance().removeListener(this);
		PhotoRemarkInfo info = (PhotoRemarkInfo) domain;
		NeoLog.info(TAG, "confirmPhotoRemarkInfo:" + info);
		NeoLog.info(TAG, "sendWordComment by CardCommenPopWindow");
		commentSender.sendCommentRequest(info.getPhotoUrl(), info.getWidth(),
				info.getHeight());
	}

}
