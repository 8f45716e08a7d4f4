/*
 * Handles the two buttons of the pay activity's confirm dialog: the left one closes the dialog and
 * leaves the activity, the right one only closes the dialog.
 */
package cn.dradaria.componentsdk.pay;

import android.view.View;

import cn.dradaria.neoshare.R;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;

class PayDialogClickListener implements OnClickListener {
    final PayActivity activity;

    PayDialogClickListener(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogPlus dialog, View view) {

        switch (view.getId()) {
            case R.id.confirm_left:
                dialog.dismiss(); // 对话框消失
                activity.finish();// 退出当前activity
                break;
            case R.id.confirm_right:
                dialog.dismiss();// 对话框消失
                break;

            // Clicks on any other view in the dialog are ignored.
            default:
                break;
        }
    }

}
