package cn.dradaria.neoshare.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.ContactValidator;
import cn.dradaria.neoshare.view.ToastUtil;

/**
 * Changes the logged-in account's password from the settings: the current password, the new one
 * twice. The new password follows the rules of the reset screen; the account server checks the
 * current one.
 */
public class PswModifyActivity extends AbstractActivity implements View.OnClickListener {

    private EditText oldInput;
    private EditText newInput;
    private EditText confirmInput;
    private View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psw_modify_layout);
        showBackView();
        setTitleText(R.string.setting_pwd);
        oldInput = (EditText) findViewById(R.id.psw_modify_old);
        newInput = (EditText) findViewById(R.id.psw_modify_new);
        confirmInput = (EditText) findViewById(R.id.psw_modify_confirm);
        submitButton = findViewById(R.id.psw_modify_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.psw_modify_submit && validateInput()) {
            submitButton.setEnabled(false);
            XApplication.getAccountFullClient().changeAccountPassword(AccountPrefs.getAppTokenId(this),
                    oldInput.getText().toString(), newInput.getText().toString().trim(),
                    new NetResponseListener() {
                        @Override
                        public void onResult(Object result) {
                            final CommonResponse response = (CommonResponse) result;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showResult(response);
                                }
                            });
                        }
                    });
        }
    }

    private void showResult(CommonResponse response) {
        submitButton.setEnabled(true);
        if (response != null && response.getErrorCode() == 0) {
            ToastUtil.showToast(R.string.psw_modify_success);
            finish();
        } else if (response != null && !TextUtils.isEmpty(response.getErrorMessage())) {
            ToastUtil.showToast(response.getErrorMessage());
        } else {
            ToastUtil.showToast(R.string.psw_modify_fail);
        }
    }

    private boolean validateInput() {
        String oldPsw = oldInput.getText().toString();
        String newPsw = newInput.getText().toString();
        String confirm = confirmInput.getText().toString();
        if (TextUtils.isEmpty(oldPsw) || TextUtils.isEmpty(newPsw)) {
            ToastUtil.showToast(R.string.password_null);
        } else if (newPsw.length() < 6) {
            ToastUtil.showToast(R.string.password_short);
        } else if (newPsw.trim().length() > 20) {
            ToastUtil.showToast(R.string.new_psw_long);
        } else if (!ContactValidator.isValidPassword(newPsw.trim())) {
            ToastUtil.showToast(R.string.password_update_regex);
        } else if (!newPsw.equals(confirm)) {
            ToastUtil.showToast(R.string.psw_not_same);
        } else {
            return true;
        }
        return false;
    }
}
