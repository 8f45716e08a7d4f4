/*
 * Base activity that, while a subclass keeps needsPermissionCheck set, verifies at each start that
 * READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are granted. If either is missing, onStart shows the
 * common explanation dialog; once both are granted the flag is cleared, so later starts skip the
 * check. requestMissingPermissions builds a non-cancelable dialog naming the missing permissions,
 * and its button fires the system request. onRequestPermissionsResult clears the flag, or shows
 * the explanation again when anything was denied. hasPermission maps the two type strings to
 * manifest permissions and picks the check API by platform level.
 */
package cn.dradaria.neoshare;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;

import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class MNessaryPermissionCheck extends NeoBaseActivity {
    private static final String TAG = MNessaryPermissionCheck.class.getSimpleName();
    /**
     * Stays true until clearPermissionCheck runs, so onStart re-checks each time the activity
     * becomes visible again.
     */
    public boolean needsPermissionCheck = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (needsPermissionCheck) {
            if (!hasRequiredPermissions()) {
                // checkMissingPermissions repeats the grant test and shows the explanation only
                // when something is still missing.
                checkMissingPermissions();
            } else {
                clearPermissionCheck();
            }
        }
    }

    protected boolean hasRequiredPermissions() {
        if (hasPermission(PERMISSION_TYPE_PHONE_STATE) && hasPermission(PERMISSION_TYPE_STORAGE_STATE)) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the dialog text and request array from what is missing. With neither granted, both
     * permissions are requested together; with only phone state missing, just READ_PHONE_STATE is
     * requested.
     */
    protected void requestMissingPermissions() {
        Resources resources = getResources();
        boolean hasPrivatePhone = hasPermission(PERMISSION_TYPE_PHONE_STATE);
        boolean hasPrivateStorage = hasPermission(PERMISSION_TYPE_STORAGE_STATE);
        if (!hasPrivatePhone && !hasPrivateStorage) {
            // The combined label is phone_state, then and, then storage_state, inserted into the
            // necessary_permission format string.
            String showPrivateInfo = resources.getString(R.string.phone_state) + resources.getString(R.string.and) + resources.getString(R.string.storage_state);
            String permissionDialogText = String.format(resources.getString(R.string.necessary_permission), showPrivateInfo);
            String[] permissionsArray = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            showPermissionDialog(permissionDialogText, permissionsArray);
        } else if (!hasPrivatePhone) {
            String showPrivateInfo = resources.getString(R.string.phone_state);
            String permissionDialogText = String.format(resources.getString(R.string.necessary_permission), showPrivateInfo);
            String[] permissionsArray = {Manifest.permission.READ_PHONE_STATE};
            showPermissionDialog(permissionDialogText, permissionsArray);
        } else {
            String showPrivateInfo = resources.getString(R.string.storage_state);
            String permissionDialogText = String.format(resources.getString(R.string.necessary_permission), showPrivateInfo);
            String[] permissionsArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            showPermissionDialog(permissionDialogText, permissionsArray);
        }
    }

    private void checkMissingPermissions() {
        boolean hasPrivatePhone = hasPermission(PERMISSION_TYPE_PHONE_STATE);
        boolean hasPrivateStorage = hasPermission(PERMISSION_TYPE_STORAGE_STATE);
        if (hasPrivatePhone && hasPrivateStorage) {
            return;
        }
        showPermissionExplanation();
    }

    private void showPermissionDialog(String permissionDialogText, final String[] permissionsArray) {
        Resources resources = getResources();
        // A click is first recorded with the crash trail agent. It then asks the system for
        // exactly the permissions passed in, under request code 100, and the answer comes back to
        // onRequestPermissionsResult.
        Dialog permissionExplanationDialog = DialogUtils.newTitledSingleButtonDialog(this, resources.getString(R.string.necessary_permission_title), permissionDialogText, resources.getString(R.string.next_step), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, MNessaryPermissionCheck.class);
                ActivityCompat.requestPermissions(MNessaryPermissionCheck.this, permissionsArray, SYSTEM_PERMISSION_REQUEST_CODE);
            }
        });
        // Neither back nor an outside tap dismisses it, so the user has to go through the button.
        permissionExplanationDialog.setCancelable(false);
        permissionExplanationDialog.setCanceledOnTouchOutside(false);
    }

    private void showPermissionExplanation() {
        Resources resources = getResources();
        String showPrivateInfo = resources.getString(R.string.phone_state) + resources.getString(R.string.and) + resources.getString(R.string.storage_state);
        String permissionDialogText = String.format(resources.getString(R.string.request_permission_message), showPrivateInfo);
        CommonUtils.showPermissionDialog(this, true, false, permissionDialogText);
    }

    /**
     * Returns whether the permission behind one of the two type strings is granted; any other
     * string is logged and yields false.
     */
    private boolean hasPermission(String neededPermissionType) {

        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        NeoLog.debug(TAG, "targetSdkVersion=" + targetSdkVersion);
        NeoLog.debug(TAG, "sdk_int=" + Build.VERSION.SDK_INT);

        // On API 23 and above, the runtime check applies only when the app also targets 23 or
        // higher. Below 23, the support PermissionChecker is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // api >= 23
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if (PERMISSION_TYPE_PHONE_STATE.equals(neededPermissionType)) {
                    return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                } else if (PERMISSION_TYPE_STORAGE_STATE.equals(neededPermissionType)) {
                    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                } else {
                    NeoLog.error(TAG, "has not set userPermissionType");
                    return false;
                }
            }
        } else { // api < 23
            if (PERMISSION_TYPE_PHONE_STATE.equals(neededPermissionType)) {
                return PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            } else if (PERMISSION_TYPE_STORAGE_STATE.equals(neededPermissionType)) {
                return PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            } else {
                NeoLog.error(TAG, "has not set userPermissionType");
                return false;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SYSTEM_PERMISSION_REQUEST_CODE: {
                // Any denied entry re-shows the explanation and leaves needsPermissionCheck set,
                // so the next onStart checks again. An empty result array skips the loop and
                // clears the flag.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            showPermissionExplanation();
                            return;
                        }
                    }
                }
                clearPermissionCheck();
                break;
            }
        }
    }

    public void clearPermissionCheck() {
        needsPermissionCheck = false;
    }

    public static final String PERMISSION_TYPE_PHONE_STATE = "phone_state"; // 执行手机上读取状态权限时
    public static final String PERMISSION_TYPE_STORAGE_STATE = "storage_state"; // 执行获取sd权限时，如存储、删除文件等
    /**
     * Request code matched in onRequestPermissionsResult; results with other codes pass through
     * the switch untouched.
     */
    private static final int SYSTEM_PERMISSION_REQUEST_CODE = 100;
}
