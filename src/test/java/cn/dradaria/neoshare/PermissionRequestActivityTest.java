package cn.dradaria.neoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import cn.dradaria.neoshare.view.SetCoverWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The permission trampoline: a screen that lacks the camera permission (the cover picker) asks
 * through it, and the answer reaches the picker (here a refusal, which the picker tells).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    @Test
    public void theCameraAnswerReachesTheCoverPicker() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SetCoverWindow picker = new SetCoverWindow(host, null, host.getCacheDir() + "/cover.jpg");
        picker.getContentView().findViewById(R.id.from_camera).performClick();

        Intent ask = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
        PermissionRequestActivity trampoline = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(trampoline).getLastRequestedPermission().requestedPermissions[0]);

        trampoline.onRequestPermissionsResult(0x1001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(trampoline.isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals(String.format(host.getString(R.string.have_no_permission), host.getString(R.string.camera)),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }
}
