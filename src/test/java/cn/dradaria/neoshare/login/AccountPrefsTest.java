package cn.dradaria.neoshare.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;

/** The stored login state that every screen asks before it acts for the user. */
@RunWith(RobolectricTestRunner.class)
public class AccountPrefsTest {

    private AccountInfo account(String uid, String token) {
        User user = new User();
        user.setUserId(uid);
        user.setNickname("Lin");
        AccountInfo info = new AccountInfo();
        info.setUser(user);
        info.setTokenId(token);
        info.setAccessKey("ak-" + uid);
        info.setSecretKey("sk-" + uid);
        return info;
    }

    @Test
    public void loginStoresTheAccountAndLogoutForgetsIt() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AccountPrefs.isAppUidDefault(app));
        assertFalse(AccountPrefs.isLoggedIn(app));

        AccountPrefs.setKeys("anon-ak", "anon-sk");
        AccountInfo info = account("42", "tok");
        AccountPrefs.saveAccountInfo(app, info);
        AccountPrefs.applyLoginState(info);
        assertTrue(AccountPrefs.isLoggedIn(app));
        assertEquals("42", LoginHelper.getUserId(app));
        assertEquals("tok", AccountPrefs.getAppTokenId(app));
        assertEquals("Lin", AccountPrefs.getNickName(app));
        assertEquals("ak-42", AccountPrefs.getAccessKey(app));
        assertEquals(AccountPrefs.LOGIN_TYPE_ACCOUNT, AccountPrefs.getLoginType(app));

        AccountPrefs.clearAccountInfo(app);
        assertTrue(LoginHelper.isGuest(app));
        assertEquals("", AccountPrefs.getNickName(app));
        assertEquals("42", AccountPrefs.getLastUserId(app));
    }

    @Test
    public void checkLoginOpensTheLoginScreenOnlyForVisitors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AccountPrefs.checkLoginAndNotify(activity));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.dradaria.neoshare.login.view.NubiaLoginActivity", started.getComponent().getClassName());

        AccountInfo info = account("7", "tok7");
        AccountPrefs.saveAccountInfo(activity, info);
        assertFalse(AccountPrefs.checkLoginAndNotify(activity));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTokenErrorLogsOutAndOpensTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AccountInfo info = account("9", "tok9");
        AccountPrefs.saveAccountInfo(app, info);
        AccountPrefs.applyLoginState(info);

        AccountPrefs.logoutAndGoToLogin(app);
        assertFalse(AccountPrefs.isLoggedIn(app));
        assertEquals("", AccountPrefs.getAccessKey(app));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("cn.dradaria.neoshare.login.view.NubiaLoginActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void onlyAThirdPartyLoginWhoseTokenHasExpiredNeedsRenewal() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(LoginHelper.isTokenExpired(app));
        AccountInfo info = account("5", "tok5");
        AccountPrefs.saveAccountInfo(app, info);
        AccountPrefs.applyLoginState(info);
        assertFalse(LoginHelper.isTokenExpired(app));

        AccessInfo qq = new AccessInfo();
        qq.setType("qq");
        qq.setExpireIn(System.currentTimeMillis() + 60000L);
        info.setAccessInfo(qq);
        AccountPrefs.saveAccountInfo(app, info);
        AccountPrefs.applyLoginState(info);
        assertFalse(LoginHelper.isTokenExpired(app));
        qq.setExpireIn(System.currentTimeMillis() - 1L);
        AccountPrefs.saveAccountInfo(app, info);
        assertTrue(LoginHelper.isTokenExpired(app));
    }

    @Test
    public void followCountNeverGoesBelowZero() {
        Application app = RuntimeEnvironment.getApplication();
        AccountPrefs.incrementFollows(app);
        AccountPrefs.decrementFollows(app);
        AccountPrefs.decrementFollows(app);
        assertEquals("0", AccountPrefs.getUserFollows(app));
    }
}
