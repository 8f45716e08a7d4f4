package cn.dradaria.neoshare;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app-wide account broadcasts: an answer that says the token expired signs the user out and
 * opens the login screen; a blocked account is told so on the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
    }

    @Test
    public void anExpiredTokenSignsOutAndOpensLogin() {
        new JsonBaseParser().onRawResponse("{\"code\":\"900010\",\"message\":\"expired\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AccountPrefs.isLoggedIn(app));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.dradaria.neoshare.login.view.NubiaLoginActivity", login.getComponent().getClassName());
    }

    @Test
    public void aBlockedAccountIsToldOnTheScreenInFront() {
        Robolectric.buildActivity(Activity.class).setup();
        app.sendBroadcast(new Intent("cn.dradaria.neoshare.account_block").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.account_set_block),
                shadowOf(dialog).getMessage().toString());
        assertTrue(AccountPrefs.isLoggedIn(app));
    }
}
