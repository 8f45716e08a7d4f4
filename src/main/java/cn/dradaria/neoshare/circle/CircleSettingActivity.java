/*
 * Shows the details of one circle, named by the circle_id extra, and lets the user edit its
 * description or quit the circle. A CircleDetailLoader fetches the circle and reports through the
 * Callback methods, which store circleItem and fill the views via showCircle; until then the
 * loading view covers the screen. Description edits happen in CircleDescModifyActivity and come
 * back through onActivityResult, and leaving with Back hands any new description to the caller.
 * Quitting asks for confirmation, calls circleItem.quit and routes the outcome to the handler,
 * which on success returns the role, broadcasts the change and finishes.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.loader.CircleDetailLoader;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CircleSettingActivity extends AbstractActivity implements View.OnClickListener, CircleDetailLoader.Callback {

    private TextView nameView;
    private TextView creatorView;
    private TextView createTimeView;
    private EditText descView;
    private Button exitButton;
    /**
     * Created on the first quit confirmation and kept for any later attempt.
     */
    Dialog progressDialog;
    private LoadingView loadingView;
    private ScrollView scrollView;
    private CircleDetailLoader detailLoader;
    /**
     * successWhat and failWhat are the handler codes for the quit outcome. modifyRequestCode ties
     * the editor's result back to onActivityResult.
     */
    private final int successWhat = 1;
    private final int failWhat = 2;
    private final int modifyRequestCode = 1;
    CircleItem circleItem;
    private String circleId;
    /**
     * The description as last shown by showCircle. onBackPressed compares the current description
     * with it to decide whether to return a result.
     */
    private String originalDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        circleId = getIntent().getStringExtra("circle_id");
        // Without a circle id nothing can be loaded, so the activity closes before any view is set
        // up.
        if (TextUtils.isEmpty(circleId)) {
            finish();
            return;
        }
        setContentView(R.layout.circle_setting_activity);
        setTitleText(R.string.circle_info);
        showBackView();
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        nameView = (TextView) findViewById(R.id.circle_name);
        creatorView = (TextView) findViewById(R.id.circle_creator);
        createTimeView = (TextView) findViewById(R.id.circle_creattime);
        descView = (EditText) findViewById(R.id.circle_desc);
        descView.setOnClickListener(this);
        descView.requestFocus();
        exitButton = (Button) findViewById(R.id.exit_circle_btn);
        exitButton.setOnClickListener(this);
        loadingView = (LoadingView) findViewById(R.id.empty);
        loadingView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCircle();
            }
        });
        loadCircle();
    }

    /**
     * Called at start and from the retry button. The loader is created once and reused for every
     * retry.
     */
    final void loadCircle() {
        if (!loadingView.isShowing()) {
            loadingView.show();
        }
        if (detailLoader == null) {
            detailLoader = new CircleDetailLoader(circleId, this);
        }
        detailLoader.load();
    }

    private void showCircle() {
        if (circleItem != null) {
            scrollView.setVisibility(View.VISIBLE);
            nameView.setText(circleItem.getName());
            creatorView.setText(circleItem.getCircle().getCreator().getDisplayName());
            // The create time is treated as epoch milliseconds and shown as year.month.day.
            createTimeView.setText(new SimpleDateFormat("yyyy.MM.dd")
                    .format(new Date(circleItem.getCircle().getCreateTime())));
            // This is reset on every showCircle, so an update pushed by the loader also moves the
            // baseline that onBackPressed compares with.
            originalDesc = circleItem.getCircle().getDesc();
            descView.setText(originalDesc);
            // Only a joined member who is not the owner sees the exit button. Nothing here hides
            // it again once it is shown.
            if (!circleItem.getCircleUser().isOwner() && circleItem.getCircleUser().isJoined()) {
                exitButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the text field and the model are updated, so that onBackPressed sees the new
        // description.
        if (modifyRequestCode == requestCode && resultCode == RESULT_OK) {
            String newDesc = data.getStringExtra("circle_desc");
            descView.setText(newDesc);
            circleItem.getCircle().setDesc(newDesc);
        }
    }

    @Override
    public void onBackPressed() {
        boolean isDescModified = false;
        if (circleItem != null) {
            String newDesc = circleItem.getCircle().getDesc();
            // Example: if originalDesc is "a" and the editor returned "b", the caller gets
            // RESULT_OK with circle_desc "b". If originalDesc is null, no result is set.
            if (originalDesc != null && !originalDesc.equals(newDesc)) {
                isDescModified = true;
            }
        }
        if (isDescModified) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("circle_desc", circleItem.getCircle().getDesc());
            setResult(RESULT_OK, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.circle_desc:
                // Only owners and admins open the editor; for other members the click does
                // nothing.
                if (circleItem.getCircleUser().isOwner() || circleItem.getCircleUser().isAdmin()) {
                    Intent intent = new Intent(this, CircleDescModifyActivity.class);
                    intent.putExtra("circle", circleItem);
                    startActivityForResult(intent, modifyRequestCode);
                }
                break;
            case R.id.exit_circle_btn:
                DialogUtils.showConfirmDialog(CircleSettingActivity.this,
                        getString(R.string.exit_circle_tip, circleItem.getName()),
                        getString(R.string.exit_app), getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UmengEventTracker.CirclePageEvents.outCircle();
                                if (progressDialog == null) {
                                    progressDialog = CommonUtils.showProgressDialog(
                                            CircleSettingActivity.this, getString(R.string.exiting_circle));
                                }
                                // The result callback only posts messages to the handler, so the
                                // dialog, the result and the broadcast are all handled on the main
                                // thread.
                                circleItem.quit(new CircleItem.ResultCallback() {
                                    @Override
                                    public void onResult(String errorCode, Object... results) {
                                        // An empty error code means the quit succeeded. Code
                                        // "1001" calls removeCurrentUser instead of the failure
                                        // path, and any other code shows the failure toast.
                                        if (!TextUtils.isEmpty(errorCode)) {
                                            if ("1001".equals(errorCode)) {
                                                CommonUtils.removeCurrentUser(CircleSettingActivity.this, "removeCurrentUser");
                                            } else {
                                                handler.sendEmptyMessage(failWhat);
                                            }
                                        } else {
                                            handler.sendEmptyMessage(successWhat);
                                        }
                                    }
                                });
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case successWhat:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The caller gets the role through the activity result, and other screens get
                    // it through the notify_circle_change broadcast along with the circle id.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("circle_role", circleItem.getCircleUser().getRole());
                    setResult(RESULT_OK, resultIntent);
                    Intent intent = new Intent("notify_circle_change");
                    intent.putExtra("circle_role", circleItem.getCircleUser().getRole());
                    intent.putExtra("circle_id", circleItem.getCircle().getId());
                    sendBroadcast(intent);
                    finish();
                    break;
                case failWhat:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtil.show(R.string.exit_circle_failed);
                    break;
            }
        }
    };

    @Override
    public final void onDetailLoaded(CircleItem circleItem) {
        // A null item from the loader is treated like a failure and shows the retry state.
        if (circleItem == null) {
            loadingView.showError();
        } else {
            loadingView.hide();
            this.circleItem = circleItem;
            showCircle();
        }
    }

    @Override
    public final void onDetailFailed() {
        loadingView.showError();
    }

    /**
     * Loader messages are ignored here; failures reach the screen only through onDetailFailed or a
     * null item.
     */
    @Override
    public final void onError(String message) {

    }

    @Override
    public final void onCircleUpdated(CircleItem circleItem) {
        // Later updates from the loader redraw the screen with the new item; null updates are
        // ignored.
        if (circleItem != null) {
            this.circleItem = circleItem;
            showCircle();
        }
    }

    @Override
    public final void onFinished() {

    }
}
