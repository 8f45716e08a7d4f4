package cn.dradaria.neoshare.profile.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.accountsdk.stub.AccountServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;


import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A signed-in user changes the bound mobile from the account binding screen: the identity check by
 * an SMS to the old mobile, then the new mobile with its own SMS code, at the account server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer accounts;

    @Before
    public void servers() throws Exception {
        accounts = TestSupport.startServers();
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopAccountServer(accounts);
        new ProfilePageTest().forgetTheTracker();
    }

    @Test
    public void theTwoStepScreenChangesTheBoundMobileWithItsSmsCode() throws Exception {
        BindEmailTest.loggedIn(accounts, "13800000071");
        final BindPhoneEmailActivity bind = Robolectric.buildActivity(BindPhoneEmailActivity.class, new Intent(app,
                BindPhoneEmailActivity.class).putExtra("account_bind_type", 1).putExtra("bind_action", "change_bind"))
                .setup().get();
        // step 1: the password and the new mobile, which gets a code
        ((TextView) bind.findViewById(R.id.login_pwd)).setText("pass1234");
        ((TextView) bind.findViewById(R.id.phone_or_email)).setText("13900000072");
        bind.findViewById(R.id.get_auth_code).performClick();
        await("the code step", () -> bind.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // step 2: the code, then finish
        ((TextView) bind.findViewById(R.id.verify_code_et)).setText(accounts.lastSmsCode("13900000072", 2));
        bind.findViewById(R.id.dynamic_display).performClick();
        await("the change", bind::isFinishing);
        assertEquals(null, AccountServer.uniqueCodeOf("13800000071", "pass1234"));
        assertNotNull(AccountServer.uniqueCodeOf("13900000072", "pass1234"));
    }

    @Test
    public void aTabFlowBindAnsweredAfterTheScreenIsLeftDoesNotCrash() throws Exception {
        BindEmailTest.loggedIn(accounts, "13800000081");
        ActivityController<BindPhoneEmailActivity> screen = Robolectric.buildActivity(BindPhoneEmailActivity.class,
                new Intent(app, BindPhoneEmailActivity.class).putExtra("account_bind_type", 1)
                        .putExtra("bind_action", "bind").putExtra("from_fragment_tab", true)).setup();
        final BindPhoneEmailActivity bind = screen.get();
        ((TextView) bind.findViewById(R.id.phone_or_email)).setText("13900000082");
        bind.findViewById(R.id.get_auth_code).performClick();
        await("the code step", () -> bind.getSupportFragmentManager().getBackStackEntryCount() == 1);
        ((TextView) bind.findViewById(R.id.verify_code_et)).setText(accounts.lastSmsCode("13900000082", 2));
        ((TextView) bind.findViewById(R.id.setting_pwd_et)).setText("pass5678");
        bind.findViewById(R.id.dynamic_display).performClick();
        // the user leaves before the answer comes
        bind.onBackPressed();
        screen.pause().stop().destroy();
        await("the bind's answer", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "bind_mobile".equals(sent.getAction())));
    }

    @Test
    public void aSignedInUserChangesTheBoundMobile() throws Exception {
        changeTo(changeScreen("13800000051").get(), "13900000052");
        AccountBindActivity again = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        TextView changed = (TextView) again.findViewById(R.id.phone_tv_bottom);
        await("the new bound mobile", () -> "139****0052".equals(changed.getText().toString()));
    }

    @Test
    public void theChangeScreenTurnedOnceStillChangesTheMobileOnOneScreen() throws Exception {
        BindPhoneActivity change = changeScreen("13800000061").recreate().get();
        changeTo(change, "13900000062");
        // the entry screen and the success screen over it
        assertEquals(2, ((ViewGroup) change.findViewById(R.id.frame_main)).getChildCount());
    }

    /** The new mobile's screen, opened after the identity check by an SMS code to the bound mobile. */
    private ActivityController<BindPhoneActivity> changeScreen(String mobile) throws Exception {
        BindEmailTest.loggedIn(accounts, mobile);
        AccountBindActivity bind = BindEmailTest.bindingScreen(mobile.substring(0, 3) + "****" + mobile.substring(7));
        bind.findViewById(R.id.phone_bind_action).performClick();
        AtomicReference<Intent> next = new AtomicReference<Intent>();
        await("the identity check", () -> {
            next.set(startedTo(bind, IdVerifyActivity.class));
            return next.get() != null;
        });
        IdVerifyActivity verify = Robolectric.buildActivity(IdVerifyActivity.class, next.get()).setup().get();
        verify.findViewById(R.id.get_code).performClick();
        await("the check's SMS", () -> accounts.lastSmsCode(mobile, AccountServer.SMS_USER_VERIFY) != null);
        ((TextView) verify.findViewById(R.id.verify_code_et))
                .setText(accounts.lastSmsCode(mobile, AccountServer.SMS_USER_VERIFY));
        verify.findViewById(R.id.confirm_btn).performClick();
        await("the check", verify::isFinishing);
        return Robolectric.buildActivity(BindPhoneActivity.class, startedTo(verify, BindPhoneActivity.class)).setup();
    }

    /** The new mobile with its own code, up to the success screen. */
    private void changeTo(BindPhoneActivity change, String mobile) throws Exception {
        ((TextView) change.findViewById(R.id.modify_num_et)).setText(mobile);
        change.findViewById(R.id.get_code).performClick();
        await("the new mobile's SMS", () -> accounts.lastSmsCode(mobile, AccountServer.SMS_MODIFY_MOBILE) != null);
        ((TextView) change.findViewById(R.id.verify_code_et))
                .setText(accounts.lastSmsCode(mobile, AccountServer.SMS_MODIFY_MOBILE));
        change.findViewById(R.id.confirm_btn).performClick();
        await("the change", () -> change.getSupportFragmentManager().getBackStackEntryCount() == 1);
    }
}
