/*
 * A full-screen popup of actions on one comment: copy its text, report it, or delete it. The
 * constructor decides once, from the signed-in uid, which action is offered. The comment's author
 * or the given author id sees delete, anyone else sees report, and report is hidden unless the
 * comment is DONE. Showing slides the content in over a dimming backdrop, and closing plays the
 * reverse and dismisses when the fade ends. Delete asks for confirmation in a dialog fragment and
 * then hands the comment to OnCommentDeleteListener; report sends a request and shows a toast
 * based on the reply code.
 */
package cn.dradaria.neoshare.feed.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.photo.CommentDeleteRequest2;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class CommentOperatePopWindow extends PopupWindow implements
		View.OnClickListener {
	private Context context;
	/**
	 * Second user id, besides the comment's author, that is shown delete instead of report.
	 */
	private String authorId;
	private View contentView;
	private View copyButton;
	private View reportButton;
	private View deleteButton;
	private View closeButton;
	private Comment comment;
	private OnCommentDeleteListener listener;

	public CommentOperatePopWindow(Context context, String authorId,
			Comment comment, OnCommentDeleteListener listener) {
		this.context = context;
		this.authorId = authorId;
		this.comment = comment;
		this.listener = listener;
		initViews();
	}

	/**
	 * Works as a toggle: a call while the popup is visible dismisses it at once, with no exit
	 * animation.
	 */
	public void show2(View v) {
		if (!isShowing()) {
			showAtLocation(v, Gravity.LEFT, 0, 0);
			showWithAnimation();
		} else {
			dismiss();
		}
	}

	private void initViews() {
		contentView = LayoutInflater.from(context).inflate(
				R.layout.comment_operate_dialog, null);
		copyButton = contentView.findViewById(R.id.comment_copy);
		reportButton = contentView.findViewById(R.id.comment_report);
		deleteButton = contentView.findViewById(R.id.comment_delete);
		closeButton = contentView.findViewById(R.id.comment_close);
		copyButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v,
						CommentOperatePopWindow.class);
				dismissPopup();
			}
		});
		contentView.findViewById(R.id.alpha).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v,
								CommentOperatePopWindow.class);
						dismissPopup();
					}
				});
		String uid = AccountPrefs.getAppUid(context);
		// Matching either id shows delete instead of report; uid must not be null.
		if (uid.equals(comment.getUserName()) || uid.equals(authorId)) {
			// 删除
			reportButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			// 举报
			reportButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		}

		// Runs after the ownership check, so a non-DONE comment from someone else offers only
		// copy.
		if (comment.getState() != Comment.State.DONE) {
			reportButton.setVisibility(View.GONE);
		}
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		// Full-screen size lets the alpha view cover the screen behind the content; a tap on it
		// closes the popup.
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable());
	}

	private void showWithAnimation() {
		final View content = contentView.findViewById(R.id.content);
		Animation enterAmin = AnimationUtils.loadAnimation(context,
				R.anim.feedlist_more_dialog_enter_animation);
		enterAmin.setInterpolator(new AccelerateDecelerateInterpolator());
		enterAmin.setFillAfter(true);
		content.startAnimation(enterAmin);

		// Fades the backdrop from clear to half opacity over 300 ms; fillAfter keeps it dimmed
		// afterwards.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.5f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		View alpha = contentView.findViewById(R.id.alpha);
		alpha.setBackgroundColor(context.getResources().getColor(
				R.color.aa000000));
		alpha.startAnimation(alphaAnimation);
	}

	private void hideWithAnimation() {
		final View content = contentView.findViewById(R.id.content);
		Animation hideAnim = AnimationUtils.loadAnimation(context,
				R.anim.feedlist_more_dialog_exit_animation);
		hideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		hideAnim.setFillAfter(true);
		content.startAnimation(hideAnim);

		// The 200 ms fade's end calls dismiss, so the window stays up until the backdrop is clear;
		// the slide-out's length comes from the animation resource.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0);
		alphaAnimation.setDuration(200);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		View alpha = contentView.findViewById(R.id.alpha);
		alpha.setBackgroundColor(context.getResources().getColor(
				R.color.aa000000));
		alpha.startAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v,
				CommentOperatePopWindow.class);
		// The three actions run only when checkLoginAndNotify returns false; it is called with a
		// null activity.
		if (!AccountPrefs.checkLoginAndNotify((Activity) null)) {

			switch (v.getId()) {
			case R.id.comment_copy:
				copyComment();
				break;
			case R.id.comment_report:
				reportComment();
				break;
			case R.id.comment_delete:
				confirmDelete();
				break;
			}
		}
	}

	private void copyComment() {
		ClipboardManager clipboardManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the comment text as plain text, then closes with the exit animation.
		ClipData clipData = ClipData.newPlainText("copyText",
				comment.getContent());
		clipboardManager.setPrimaryClip(clipData);
		ToastUtil.showToast(R.string.copy_link_succ);
		dismissPopup();
	}

	private void reportComment() {
		// The report is sent with CommentDeleteRequest2, using the session token and the comment
		// id; the reply arrives as a JSON string.
		CommentDeleteRequest2 request = new CommentDeleteRequest2(
				AccountPrefs.getAppTokenId(context),
				comment.getCommentId(),
				new ResultCallback() {

					@Override
					public void onSuccess(Object domain) {
						handleReportResponse((String) domain);
					}

					public void handleReportResponse(String result) {
						try {
							JSONObject json = new JSONObject(result);
							// Code "0" shows the success toast and "5001" the repeat-report toast;
							// a missing or other code shows nothing, and unparsable JSON shows the
							// network error toast.
							if (json.has("code")) {
								String code = json.getString("code");
								if ("0".equals(code)) {
									ToastUtil
											.showToast(R.string.report_comment_succ);
								} else if ("5001".equals(code)) {
									ToastUtil
											.showToast(R.string.repeat_report_comment);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.showToast(R.string.network_error);
						}
					}

					@Override
					public void onFail(NetworkException ex) {
						ex.printStackTrace();
						ToastUtil.showToast(R.string.network_error);
					}
				});
		request.execute();
	}

	private void confirmDelete() {
		// Gets the fragment manager from the activity on top of ActivityStack, not from the
		// popup's context.
		FragmentManager fragmentManager = ActivityStack.getInstance()
				.getCurrentActivity().getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Removes any earlier fragment tagged "dialog" so only one confirmation shows;
		// addToBackStack lets back undo this transaction.
		Fragment prev = fragmentManager.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		MyDialogFragment newFragment = MyDialogFragment.newInstance(
				context.getString(R.string.delete_comment),
				context.getString(R.string.comfirm),
				context.getString(R.string.cancel), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v,
								CommentOperatePopWindow.class);
						// Confirm gives the comment to the listener and closes the popup; the
						// popup sends no delete request itself, and cancel only records the click.
						if (listener != null) {
							listener.onCommentDelete(comment);
						}
						dismissPopup();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v,
								CommentOperatePopWindow.class);
					}
				});
		newFragment.show(ft, "dialog");
	}

	private void dismissPopup() {
		hideWithAnimation();
	}

	/**
	 * Receives the comment whose deletion the user confirmed.
	 */
	public interface OnCommentDeleteListener {
		void onCommentDelete(Comment comment);
	}
}
