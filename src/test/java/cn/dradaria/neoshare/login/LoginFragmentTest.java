package cn.dradaria.neoshare.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;

/** The login prompt of the home and message tabs: a visitor sees it, and its button opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void aVisitorSeesThePromptAndItsButtonOpensTheLoginScreen() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(LoginUtils.needsLogin(host));
        LoginFragment fragment = LoginFragment.newInstance(false);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View button = fragment.getView().findViewById(R.id.login_btn);
        assertTrue(button.isShown());
        button.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(NubiaLoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
