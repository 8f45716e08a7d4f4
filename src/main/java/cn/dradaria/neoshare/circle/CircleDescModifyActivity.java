/*
 * Edits a circle's description and returns it to the caller. The CircleItem comes from the
 * "circle" parcelable extra, and its starting description is kept in originalDesc so save and back
 * can tell whether anything changed. Saving validates the text, shows a progress dialog and passes
 * the new text to CircleItem.loadCircle. Its callback posts a success or failure code to
 * resultHandler; on success the activity returns RESULT_OK with the description under
 * "circle_desc".
 */
package cn.dradaria.neoshare.circle;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.view.ToastUtil;

public class CircleDescModifyActivity extends AbstractActivity {

    private CircleItem circle;
    private EditText descInput;
    private String originalDesc;
    private Dialog progressDialog;
    /**
     * These codes are sent from the save callback to resultHandler; being final ints set to
     * constants, they can serve as switch case labels.
     */
    private final int saveSuccessCode = 1;
    private final int saveFailCode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        circle = getIntent().getParcelableExtra("circle");
        // Without a circle nothing can be shown or saved, so the activity closes before inflating
        // its layout.
        if (circle == null) {
            finish();
            return;
        }
        originalDesc = circle.getCircle().getDescription();
        setContentView(R.layout.circle_desc_modify_activity);
        setTitleText(circle.getName());
        showBackView();
        showNext3View(R.string.save);
        descInput = (EditText) findViewById(R.id.circle_desc);
        descInput.setText(originalDesc);
        descInput.requestFocus();
    }

    final void saveDesc() {
        String desc = descInput.getText().toString();
        // Checks run in order: blank, under 10, over 100, then invalid format. Lengths use the
        // untrimmed text, so 10 to 100 characters inclusive pass.
        if (TextUtils.isEmpty(desc) || TextUtils.getTrimmedLength(desc) == 0) {
            ToastUtil.show(R.string.circle_desc_empty);
        } else if (desc.length() < 10) {
            ToastUtil.show(R.string.circle_desc_less_char);
        } else if (desc.length() > 100) {
            ToastUtil.show(R.string.circle_desc_more_char);
        } else if (CommonUtils.isInvalidFormat(desc)) {
            ToastUtil.show(R.string.circle_desc_format_error);
        } else {
            if (progressDialog == null) {
                progressDialog = CommonUtils.showProgressDialog(this,
                        getString(R.string.exiting_circle));
            }

            circle.loadCircle(desc, new CircleItem.ResultCallback() {

                @Override
                public void onResult(String errorCode, Object... result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // An empty error code means success. "1001" goes to auth error handling with
                    // no message posted, so the activity stays open; any other code posts
                    // saveFailCode.
                    if (!TextUtils.isEmpty(errorCode)) {
                        if ("1001".equals(errorCode)) {
                            CommonUtils.handleAuthError(
                                    CircleDescModifyActivity.this,
                                    "removeCurrentUser");
                        } else {
                            resultHandler.sendEmptyMessage(saveFailCode);
                        }
                    } else {
                        resultHandler.sendEmptyMessage(saveSuccessCode);
                    }
                }
            });
        }
    }

    private boolean isDescChanged() {
        String desc = descInput.getText().toString();
        // Compares the exact text, so adding only a trailing space counts as a change.
        return !originalDesc.equals(desc);
    }

    @Override
    protected void onNextClick() {
        if (isDescChanged()) {
            saveDesc();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, back asks whether to save. Save runs the same validation as the
        // title button, and cancel finishes without saving.
        if (isDescChanged()) {
            DialogUtils.showConfirmDialog(this,
                    getString(R.string.circle_modify_desc_tip, circle.getName()),
                    getString(R.string.save), getString(R.string.cancel),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            saveDesc();
                        }

                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            finish();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    Handler resultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case saveSuccessCode:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Intent data = new Intent();
                // Returns the description held by the circle object after the save, not the raw
                // text from the input.
                data.putExtra("circle_desc", circle.getCircle().getDescription());
                setResult(RESULT_OK, data);
                finish();
                break;

            case saveFailCode:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.show(R.string.modify_circle_desc_failed);
                break;

            default:
                break;
            }
        }
    };

}
