/*
 * Lets a user apply to become master of a circle by entering a reason. The circle id and name come
 * from intent extras, and a missing id shows a toast and finishes. A TextWatcher caps the reason
 * by a weighted character count, updates the counter and enables the commit button only for
 * non-blank text. onClick checks the reason again, sends CircleReportRequest and turns the
 * returned code into a toast, a token-error broadcast, or finishing on success. The lifecycle
 * overrides wrap each step in ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.network.circle.CircleReportRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CircleApplyMasterActivity extends AbstractActivity implements
		View.OnClickListener {

	private EditText reasonInput;

	private String circleId;
	private String circleName;
	private Button commitButton;
	private LoadingView loadingView;
	private TextView contentLimitView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tracing starts before super.onCreate and ends as the last step, after the possible early
		// finish, so the trace spans the whole setup.
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.circle_apply_circle_master_activity);
		circleId = getIntent().getStringExtra("circle_id");
		circleName = getIntent().getStringExtra("circle_name");
		showBackView();
		setTitleText(R.string.apply_circle_master);
		reasonInput = (EditText) findViewById(R.id.apply_master_reason);
		reasonInput.setHint(getResources().getString(
				R.string.apply_circle_master_hint, circleName));
		commitButton = (Button) findViewById(R.id.btn_commit_apply);
		contentLimitView = (TextView) findViewById(R.id.apply_mater_content_limit);

		reasonInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String content = editable.toString().trim();
				if (content == null) {
					content = "";
					NeoLog.d("CircleApplyMasterActivity", "content is null");
				}
				NeoLog.d("CircleApplyMasterActivity", "input length" + content.length());
				// This is the cursor end before any cut; it is later shown in the counter and used
				// to place the cursor again.
				int sectionEnd = Selection.getSelectionEnd(editable);
				int sectionStart = sectionEnd;
				int currentCount = 0;
				// characters outside ' '..'z' count double; the text is cut once it exceeds 60
				for (int i = 0; i < content.length(); i++) {
					char c = content.charAt(i);
					if (c < 32 || c > 122) {
						currentCount = currentCount + 2;
					} else {
						currentCount = currentCount + 1;
					}
					// Example: 30 CJK characters weigh 60 and pass. Adding 'a' makes 61 at index
					// 30, so the text is cut to its first 30 characters, which drops the character
					// that crossed the limit.
					if (currentCount > 60) {
						content = content.substring(0, i);
						// setText runs this watcher again on the shortened text, which is now
						// within 60 and passes through without a cut.
						reasonInput.setText(content);
						Editable mEditable = reasonInput.getText();
						int newlen = mEditable.length();

						// Clamps the saved cursor so it cannot point past the shortened text.
						if (sectionStart > newlen) {
							sectionStart = mEditable.length();
						}
						Selection.setSelection(editable, sectionStart);

						break;
					}
				}

				NeoLog.d("CircleApplyMasterActivity", "input length" + sectionStart);
				// The counter shows the saved cursor position, clamped after a cut, against 30.
				contentLimitView.setText(sectionStart + "/30");

				// Blank text disables the button and removes its listener, so onClick is reached
				// only with non-blank input.
				if (TextUtils.isEmpty(content)) {
					commitButton.setEnabled(false);
					commitButton.setOnClickListener(null);
					commitButton
							.setBackgroundResource(R.drawable.login_register_button_normal_large);
					contentLimitView.setTextColor(getResources().getColor(R.color.b0b0b0));
				} else {
					commitButton.setEnabled(true);
					commitButton.setOnClickListener(CircleApplyMasterActivity.this);
					commitButton
							.setBackgroundResource(R.drawable.login_register_button_pressed_large);
					contentLimitView.setTextColor(getResources().getColor(R.color.c362828));
				}
			}
		});

		loadingView = (LoadingView) findViewById(R.id.loadingView);
		// This check runs after the views and watcher are set up; finish() only schedules the
		// close, so the rest of onCreate still runs.
		if (TextUtils.isEmpty(circleId)) {
			ToastUtil.showToast("圈子错误，请刷新后重试");
			finish();
		}
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v, this);

		switch (v.getId()) {
		case R.id.btn_commit_apply:
			String reason = reasonInput.getText().toString();
			// Checks run in order: blank, emoji, then raw character length from 10 to 30. A
			// 9-character reason gets the too-short toast and no request is sent. This length is
			// the plain count, not the watcher's weighted count.
			if (TextUtils.isEmpty(reason)
					|| TextUtils.getTrimmedLength(reason) == 0) {
				ToastUtil.showToast(R.string.apply_master_reason_empty);
			} else if (EmojiUtils.containsEmoji(reason)) {
				ToastUtil.showToast(R.string.apply_master_reason_emoji);
				return;
			} else if (reason.length() < 10) {
				ToastUtil.showToast(R.string.apply_master_reason_less);
				return;
			} else if (reason.length() > 30) {
				ToastUtil.showToast(R.string.apply_master_reason_more);
				return;
			} else {
				// The loading view shown here is hidden in both callbacks.
				loadingView.showLoading();
				ApiRequest<String> request = new CircleReportRequest(circleId,
						reason, new ResultCallback() {

							@Override
							public void onSuccess(Object result) {
								String obj = (String) result;
								handleResponse(obj);
							}

							public void handleResponse(String code) {
								loadingView.hideLoading();
								// A null code only hides the loading view, with no toast.
								if (code != null) {
									// Code "1" closes the screen, "1001" sends the token-error
									// broadcast, and known 9000xx codes map to their own toasts.
									// Any other code is added after the unknown-error text, e.g.
									// "... : 500".
									if (String.valueOf(1).equals(code)) {
										ToastUtil
												.showToast(R.string.apply_master_send_success);
										finish();
									} else if ("1001".equals(code)) {
										CommonUtils
												.sendTokenErrorBroadcast(getApplicationContext(),
														"apply_circle_master");
									} else if ("900009".equals(code)) { // 圈子不存在
										ToastUtil
												.showToast(R.string.circle_not_exist);
									} else if ("900004".equals(code)) { // 非圈子成员
										// 不能申请
										ToastUtil
												.showToast(R.string.apply_circle_master_not_in_circle);
									} else if ("900012".equals(code)) {
										ToastUtil
												.showToast(R.string.apply_master_more_than_three_circle);
									} else if ("900013".equals(code)) {
										ToastUtil
												.showToast(R.string.apply_master_waiting_process);
									} else if ("900014".equals(code)) {
										ToastUtil
												.showToast(R.string.apply_master_already_master);
									} else {
										ToastUtil
												.showToast(getString(R.string.unknow_error)
														+ " : " + code);
									}
								}
							}

							@Override
							public void onFail(NetworkException t) {
								loadingView.hideLoading();
								// A network failure shows the exception's message as the toast.
								ToastUtil.showToast(t.getMessage());
							}
						});
				request.setTag("apply_circle_master");
				request.execute();

			}
			break;
		default:
			break;
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Records the finish after super.finish, both for the early exit in onCreate and for a
		// successful submit.
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
		// The pause is traced before super.onPause, while onStop records after super.onStop.
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(),
				getClass().getName());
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
