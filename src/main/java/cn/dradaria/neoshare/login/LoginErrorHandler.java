/*
 * Turns a numeric error code from login or account requests into a toast. Each recognised code
 * selects one string resource and passes it to ToastUtil, and a code with no branch produces no
 * message. The handler keeps the Context it was built with and uses it only to resolve strings.
 */
package cn.dradaria.neoshare.login;

import android.content.Context;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.ToastUtil;

/**
 * 登录错误信息显示
 */
public class LoginErrorHandler {

    /**
     * Held for the handler's lifetime. Only the branches that call getResources() use it; the
     * branches from 401 onward pass a resource id straight to ToastUtil.
     */
    private Context context;

    public LoginErrorHandler(Context context) {
        this.context = context;
    }

    /**
     * Each code is checked once in a flat else-if chain, and the values are distinct, so branch
     * order does not change the outcome. For example, 10003 picks login_fail_email_used, while
     * 10012 or 404 match nothing and the method returns silently.
     */
    public void showError(int code) {
        if (code == 10001) {
            ToastUtil.showToast(context.getResources().getString(R.string.login_fail_user_used)
                    .toString());
        } else if (code == 10002) {
            ToastUtil.showToast(context.getResources().getString(R.string.login_fail_phone_used)
                    .toString());
        } else if (code == 10003) {
            ToastUtil.showToast(context.getResources().getString(R.string.login_fail_email_used)
                    .toString());
        } else if (code == 10004) {
            ToastUtil.showToast(context.getResources().getString(R.string.login_fail_account_empty)
                    .toString());
        } else if (code == 10005) {
            ToastUtil.showToast(context.getResources().getString(R.string.login_fail_password_empty)
                    .toString());
        } else if (code == 10006) {
            ToastUtil.showToast(context.getResources().getString(R.string.login_fail_account_error)
                    .toString());
        } else if (code == 0) {
            ToastUtil.showToast(context.getResources().getString(R.string.login_fail_net_error)
                    .toString());
        } else if (code == 10007) {
            ToastUtil.showToast(context.getResources()
                    .getString(R.string.login_fail_third_base_empty).toString());
        } else if (code == 10008) {
            ToastUtil.showToast(context.getResources()
                    .getString(R.string.login_fail_third_account_not_exist).toString());
        } else if (code == 10009) {
            ToastUtil.showToast(context.getResources()
                    .getString(R.string.login_fail_third_account_hava_bind).toString());
        } else if (code == 10010) {
            ToastUtil.showToast(context.getResources().getString(R.string.verification_error)
                    .toString());
        } else if (code == 10011) {
            ToastUtil.showToast(context.getResources()
                    .getString(R.string.bbs_verification_code_overdue).toString());
        } else if (code == 10013) {
            // 10013 is the last code resolved through the held Context. The three-digit codes
            // after it hand ToastUtil the resource id to resolve itself.
            ToastUtil.showToast(context.getResources().getString(R.string.invalid_username));
        } else if (code == 401) {
            ToastUtil.showToast(R.string.user_name_not_exist);
        } else if (code == 402) {
            ToastUtil.showToast(R.string.password_no_corrent);
        } else if (code == 403) {
            ToastUtil.showToast(R.string.user_prohibited);
        } else if (code == 421) {
            ToastUtil.showToast(R.string.user_no_exist);
        } else if (code == 411) {
            ToastUtil.showToast(R.string.login_out_of_time);
        } else if (code == 521) {
            ToastUtil.showToast(R.string.photo_format_error);
        } else if (code == 522) {
            ToastUtil.showToast(R.string.image_out_of_range);
        } else if (code == 511) {
            ToastUtil.showToast(R.string.tops_no_exist);
        } else if (code == 531) {
            ToastUtil.showToast(R.string.commont_no_exist);
        } else if (code == 100) {
            ToastUtil.showToast(R.string.param_error);
        } else if (code == 101) {
            // Last branch: any code not listed above, including negative values, falls through
            // with no toast.
            ToastUtil.showToast(R.string.illegal_operator);
        }

    }

}
