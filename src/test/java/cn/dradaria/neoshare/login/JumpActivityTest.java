package cn.dradaria.neoshare.login;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.web.H5WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A neoshare:// link opens its page for a logged-in user, and the login first for a visitor. */
@RunWith(RobolectricTestRunner.class)
public class JumpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent link = new Intent(Intent.ACTION_VIEW,
            Uri.parse("neoshare://page?url=http://127.0.0.1/event.html"));

    private Intent follow() {
        assertEquals(JumpActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, link).create().get();
        assertTrue(jump.isFinishing());
        return shadowOf(jump).getNextStartedActivity();
    }

    @Test
    public void aVisitorIsAskedToLogInWithTheLinkKept() {
        Intent opened = follow();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_jump_activity", false));
        assertEquals(link.getData(), opened.getData());
    }

    @Test
    public void aLoggedInUserGetsThePage() {
        User user = new User();
        user.setUserId("31");
        signIn(app, "tok31", user);

        Intent opened = follow();
        assertEquals(H5WebActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url").startsWith("http://127.0.0.1/event.html?"));
        assertTrue(opened.getStringExtra("url").contains("tokenid=tok31"));
    }
}
