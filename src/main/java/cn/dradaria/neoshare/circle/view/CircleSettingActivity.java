/*
 * Shows one circle's name, creator, creation date and description, and lets a member who is not
 * the owner leave it. onCreate reads the circle id, builds the views and asks CircleInfoPresenter
 * to refresh; the presenter's onCircleLoaded or onCircleUpdated callbacks store circleItem and
 * bind it to the views. An owner or admin who taps the description opens CircleDescModifyActivity,
 * whose result is written back into circleItem so onBackPressed can return the new text. Leaving
 * goes through a confirmation dialog, CircleItem.leave and the handler, which returns the role,
 * broadcasts "notify_circle_change" and finishes.
 */
package cn.dradaria.neoshare.circle.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.presenter.CircleInfoPresenter;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 圈子设置界面
 *
 */
@Instrumented
public class CircleSettingActivity extends AbstractActivity implements View.OnClickListener,
        CircleInfoPresenter.CircleInfoListener {

    private ScrollView scrollView;
    private TextView nameText;
    private TextView creatorText;
    private TextView createTimeText;
    private EditText descEdit;
    /**
     * Made visible only by bindCircleInfo, and only for a member who is not the owner.
     */
    private LinearLayout exitContainer;
    private Button exitButton;
    private LoadingView loadingView;

    /**
     * Created on the first load and reused for every retry from the failed view.
     */
    private CircleInfoPresenter presenter;
    private String circleId;
    /**
     * Stays null until onCircleLoaded receives an item with user, circle and creator all present;
     * the click, dialog and handler code dereference it.
     */
    private CircleItem circleItem;
    private Dialog loadingDialog;
    /**
     * Baseline for isDescChanged; bindCircleInfo resets it on every bind, including binds from
     * onCircleUpdated.
     */
    private String originalDesc;

    /**
     * Message codes posted by the leave callback and handled in handler.
     */
    private final int MSG_EXIT_SUCCESS = 1;
    private final int MSG_EXIT_FAILED = 2;

    /**
     * Request code for CircleDescModifyActivity, matched again in onActivityResult.
     */
    private final int REQUEST_CODE_DESC = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState, true);
        Intent intent = getIntent();
        circleId = intent.getStringExtra("circle_id");

        // With no id nothing can be loaded, so the activity closes before inflating its layout;
        // the trace is ended here because the normal end call below is skipped.
        if (TextUtils.isEmpty(circleId)) {
            finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        setContentView(R.layout.circle_setting_activity);
        setTitleText(R.string.circle_info);
        showBackView();
        initViews();
        loadCircleInfo();
		ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        nameText = (TextView) findViewById(R.id.circle_name);
        creatorText = (TextView) findViewById(R.id.circle_creator);
        createTimeText = (TextView) findViewById(R.id.circle_creattime);

        descEdit = (EditText) findViewById(R.id.circle_desc);
        descEdit.setOnClickListener(this);
        descEdit.requestFocus();

        exitButton = (Button) findViewById(R.id.exit_circle_btn);
        exitButton.setOnClickListener(this);

        exitContainer = (LinearLayout) findViewById(R.id.exit_circle_bg);

        loadingView = (LoadingView) findViewById(R.id.empty);
        // The retry view reruns loadCircleInfo, which reuses the existing presenter.
        loadingView.setFailedClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleSettingActivity.class);
                loadCircleInfo();
            }
        });

    }

    private void loadCircleInfo() {
        // Avoids restarting the loading state when it is already showing, for example on a retry
        // during a load.
        if (!loadingView.isLoading()) {
            loadingView.showLoading();
        }
        if (presenter == null) {
            presenter = new CircleInfoPresenter(circleId, this);
        }
        // Results come back through the CircleInfoListener callbacks further down.
        presenter.refresh();
    }

    private void bindCircleInfo() {
        // Same completeness check as onCircleLoaded; an incomplete item leaves every view
        // unchanged.
        if (circleItem == null || circleItem.getUser() == null 
                || circleItem.getCircle() == null || circleItem.getCircle().getCreator() == null) {
            return;
        }
        scrollView.setVisibility(View.VISIBLE);

        nameText.setText(circleItem.getCircleName());
        creatorText.setText(circleItem.getCircle().getCreator().getNickName());
        createTimeText.setText(formatDate(circleItem.getCircle().getCreateTime()));

        // Taking the baseline from the bound item means a later onCircleUpdated moves it, so
        // isDescChanged compares against the latest loaded text.
        originalDesc = circleItem.getCircle().getDescription();
        descEdit.setText(originalDesc);
        // 非创建者且已加入圈子时才显示退出按钮
        if (!circleItem.getUser().isOwner() && circleItem.getUser().isMember()) {
            exitContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Date reads the value as epoch milliseconds, and the pattern prints a four-digit year, then a
     * two-digit month and day, joined by dots, in the default locale and time zone.
     */
    private String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        return format.format(date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The edited text, returned under "circle_desc", is shown and also written into
        // circleItem, where isDescChanged and onBackPressed read it.
        if (REQUEST_CODE_DESC == requestCode) {
            if (RESULT_OK == resultCode) {
                String desc = intent.getStringExtra("circle_desc");
                descEdit.setText(desc);
                circleItem.getCircle().setDescription(desc);
            }
        }
    }

    /**
     * Reports a change only when a baseline exists and circleItem's description differs from it: a
     * null baseline reports no change, and text edited back to the original counts as unchanged.
     */
    private boolean isDescChanged() {
        boolean changed = false;
        if (circleItem != null) {
            String newDesc = circleItem.getCircle().getDescription();
            if (originalDesc != null && !originalDesc.equals(newDesc)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so that it is attached when the activity
        // finishes.
        if (isDescChanged()) {
            Intent data = new Intent();
            data.putExtra("circle_desc", circleItem.getCircle().getDescription());
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    private void showExitDialog() {
        // The message is formatted with the circle name; the second listener belongs to the cancel
        // button and only logs the click.
        DialogUtils.newMessageDialog(this, getString(R.string.exit_circle_tip, circleItem.getCircleName()),
                getString(R.string.exit), getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, CircleSettingActivity.class);
                        //友盟埋点：退出圈子
                        UmengEventTracker.CirclePageEvents.outCircle();
                        // The loading dialog is created once and reused on later attempts; the
                        // handler dismisses it on either outcome.
                        if (loadingDialog == null) {
                            loadingDialog = CommonUtils.showLoadingDialog(CircleSettingActivity.this, getString(R.string.exiting_circle));
                        }
                        // The callback only posts to handler, so the dialog, result and finish
                        // work run on the thread that created the handler, the main thread.
                        circleItem.leave(new CircleItem.Callback() {

                            @Override
                            public void onResult(String message, Object... results) {
                                // An empty message means success; "1001" instead sends a
                                // token-error broadcast and posts nothing to the handler; any
                                // other message posts MSG_EXIT_FAILED.
                                if (TextUtils.isEmpty(message)) {
                                    handler.sendEmptyMessage(MSG_EXIT_SUCCESS);
                                } else {
                                    if ("1001".equals(message)) {
                                    	CommonUtils.sendTokenErrorBroadcast(CircleSettingActivity.this, "removeCurrentUser");
                                    } else {
                                        handler.sendEmptyMessage(MSG_EXIT_FAILED);
                                    }
                                }

                            }
                        });
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, CircleSettingActivity.class);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.circle_desc:
                // Only owners and admins open the editor, with circleItem passed as the "circle"
                // extra; a tap from anyone else does nothing.
                if (circleItem.getUser().isOwner() || circleItem.getUser().isAdmin()) {
                    Intent intent = new Intent(this, CircleDescModifyActivity.class);
                    intent.putExtra("circle", circleItem);
                    startActivityForResult(intent, REQUEST_CODE_DESC);
                }
                break;
            case R.id.exit_circle_btn:
                showExitDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The id already comes from the launching intent, so this callback is ignored.
     */
    @Override
    public void onCircleIdReady(String circleId) {
    }

    @Override
    public void onCircleLoaded(CircleItem item) {
        // An incomplete item is shown like a network error, so the user gets the retry view.
        if (item == null || item.getUser() == null || item.getCircle() == null 
                || item.getCircle().getCreator() == null) {
            loadingView.showNetworkError();
            return;
        }
        loadingView.hideLoading();
        this.circleItem = item;
        bindCircleInfo();
    }

    @Override
    public void onLoadFailed() {
        loadingView.showNetworkError();
    }

    @Override
    public void onNetworkError() {
    }

    /**
     * Refreshes the bound data without touching the loading view; an incomplete item is ignored.
     */
    @Override
    public void onCircleUpdated(CircleItem item) {
        if (item == null || item.getUser() == null || item.getCircle() == null 
                || item.getCircle().getCreator() == null) {
            return;
        }
        this.circleItem = item;
        bindCircleInfo();
    }

    /**
     * Created in a field initializer, so it is bound to the main thread that constructs the
     * activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EXIT_SUCCESS:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Intent data = new Intent();
                    // The role is read from circleItem after leave has completed, both for the
                    // caller's result and for the broadcast.
                    data.putExtra("circle_role", circleItem.getUser().getRole());
                    setResult(RESULT_OK, data);

                    Intent intent = new Intent("notify_circle_change");
                    intent.putExtra("circle_role", circleItem.getUser().getRole());
                    intent.putExtra("circle_id", circleItem.getCircle().getCircleId());
					sendBroadcast(intent);
                    finish();
                    break;
                case MSG_EXIT_FAILED:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtil.showToast(R.string.exit_circle_failed);
                    break;
            }
        }
    };
	
	/**
	 * Each lifecycle override brackets or follows the matching super call with an ActivityInfo
	 * trace call for this class name.
	 */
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
