package cn.dradaria.neoshare.sharesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.dradaria.neoshare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The share launcher: the target that the flags name gets the post; without its app on the device
 * the user is told so, and the QQ stand-in (no QQ app here) reports the share as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private ShareActivity share(int flags) {
        ForwardInfo info = new ForwardInfo();
        info.setTitle("Blue sea");
        info.setTargetUrl("http://127.0.0.1/feed/5");
        ShareActivity.start(info, flags);
        Intent open = shadowOf(app).getNextStartedActivity();
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private boolean toasted(int text) {
        return ShadowToast.showedCustomToast(app.getString(text), R.id.message);
    }

    @Test
    public void eachTargetNeedsItsApp() {
        ShareActivity qq = share(ShareFlags.buildFlags(false, false, false, false, true));
        assertTrue(toasted(R.string.msg_qq_not_install));
        assertTrue(qq.isFinishing());

        ShareActivity moments = share(ShareFlags.buildFlags(false, false, false, true, false));
        assertTrue(toasted(R.string.wxapp_not_installed));
        assertTrue(moments.isFinishing());

        ShareActivity weibo = share(ShareFlags.buildFlags(true, false, false, false, false));
        assertTrue(weibo.isFinishing());
    }

    @Test
    public void theQqStandInReportsTheShareAsFailed() {
        PackageInfo qqApp = new PackageInfo();
        qqApp.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qqApp);

        ShareActivity zone = share(ShareFlags.buildFlags(false, true, false, false, false));
        assertTrue(toasted(R.string.share_qq_zone_error));
        assertTrue(zone.isFinishing());
    }
}
