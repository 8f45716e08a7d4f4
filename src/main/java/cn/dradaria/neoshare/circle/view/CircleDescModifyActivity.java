/*
 * Edits a circle's description. onCreate reads a CircleItem from the "circle" extra, finishing if
 * it is absent, and fills the editor with the current text. Saving, or confirming on back, goes
 * through submitDesc, which checks the text and passes it to circle.joinCircle. The callback posts
 * to handler, which dismisses the dialog and either returns the description to the caller with
 * RESULT_OK or shows a failure toast. Saving or going back with unchanged text closes without a
 * request.
 */
package cn.dradaria.neoshare.circle.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CircleDescModifyActivity extends AbstractActivity {

	private EditText descInput;
	private Dialog progressDialog;
	private String originalDesc;
	private CircleItem circle;
	/**
	 * Message codes for handler; as final ints with constant values they can serve as case labels.
	 */
	private final int successWhat=1;

	private final int failWhat = 2;
	/**
	 * The activity, and so this handler, is created on the main thread. The joinCircle callback
	 * posts here, so dismissing the dialog, setting the result and finishing run on that thread.
	 */
	Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case successWhat:  
            	if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Returns the circle's description, read when the message is handled, under
				// "circle_desc".
				Intent data=new Intent();
				data.putExtra("circle_desc", circle.getCircle().getDescription());
				setResult(RESULT_OK, data);
				finish();
                break;  
              
            case failWhat:  
                if (progressDialog != null) {
					progressDialog.dismiss();
				}
				ToastUtil.showToast(R.string.modify_circle_desc_failed);
                break;  
            }  
        }  
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState, true);
		circle = getIntent().getParcelableExtra("circle");
		// Without a circle the activity closes at once; the layout is never set, so descInput
		// stays null.
		if (circle == null) {
			finish();
			ActivityInfo.endTraceActivity(getClass().getName());
		} else {
			originalDesc = circle.getCircle().getDescription();
			setContentView(R.layout.circle_desc_modify_activity);
			setTitleText(circle.getCircleName());
			showBackView();
			showNext3View(R.string.save);
			descInput = (EditText) findViewById(R.id.circle_desc);
			descInput.setText(originalDesc);
			descInput.requestFocus();
			ActivityInfo.endTraceActivity(getClass().getName());
		}

	}

	/**
	 * Checks run in order: blank, shorter than 10, longer than 100, then emoji. A 120-character
	 * text gets the too-long toast before the emoji check runs.
	 */
	private void submitDesc() {
		String desc = descInput.getText().toString();
		if (TextUtils.isEmpty(desc)||TextUtils.getTrimmedLength(desc) == 0) {
			ToastUtil.showToast(R.string.circle_desc_empty);
		} else if (desc.length() < 10) {
			ToastUtil.showToast(R.string.circle_desc_less_char);
		} else if (desc.length() > 100) {
			ToastUtil.showToast(R.string.circle_desc_more_char);
		} else if (CommonUtils.containsEmoji(desc)) {
			ToastUtil.showToast(R.string.circle_desc_format_error);
		} else {
			if (progressDialog == null) {
				progressDialog = CommonUtils.showLoadingDialog(this,
						getString(R.string.exiting_circle));
			}
			
			// An empty errorCode means success; "1001" sends the token-error broadcast instead of
			// any message, and any other code posts failWhat.
			circle.joinCircle(desc, new CircleItem.Callback() {
				@Override
				public void onResult(String errorCode, Object... args) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (!TextUtils.isEmpty(errorCode)) {
						if ("1001".equals(errorCode)) {
							CommonUtils
							.sendTokenErrorBroadcast(CircleDescModifyActivity.this, "removeCurrentUser");
						}else{
							handler.sendEmptyMessage(failWhat);
						}
					}else{
						handler.sendEmptyMessage(successWhat);
					}
				}
			});
		}
	}

	/**
	 * On back with changes, the save button submits the text and the cancel button closes without
	 * saving.
	 */
	private void confirmDiscard() {
		DialogUtils.newMessageDialog(
				this,
				getString(R.string.circle_modify_desc_tip,
						circle.getCircleName()),
				getString(R.string.save),
				getString(R.string.cancel),
		new	View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, CircleDescModifyActivity.class);
				submitDesc();
			}
		},
		new	View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, CircleDescModifyActivity.class);
				finish();
			}
		});
	}

	private boolean isDescChanged() {
		String newDesc = descInput.getText().toString();
		// Compares the raw text, so adding only trailing spaces still counts as a change.
		return !originalDesc.equals(newDesc);
	}

	@Override
	protected void onNextClick() {
		// Save closes without a request when the text is unchanged.
		if (isDescChanged()) {
			submitDesc();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (isDescChanged()) {
			confirmDiscard();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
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
