package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.util.ShareTask;
import cn.dradaria.neoshare.view.ToastUtils;

// Callback for the Sina share started by ForwardCameraSkillActivity
final class ForwardCameraSkillActivity$1 implements ShareTask.ShareCallback {

    /**
     * Holds the activity so its dialog can be dismissed and the activity closed when the share
     * ends.
     */
    final ForwardCameraSkillActivity activity;

    ForwardCameraSkillActivity$1( ForwardCameraSkillActivity forwardCameraskillactivity) {
        super();
        this.activity = forwardCameraskillactivity;
    }

    @Override
    public final void onSuccess() {
        ToastUtils.show(R.string.share_success, 0);
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        // Only success closes the screen; on failure the user keeps the text and can retry.
        activity.finish();
    }

    @Override
    public final void onFailure() {
        ToastUtils.show(R.string.share_fail, 0);
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }

    }
}
