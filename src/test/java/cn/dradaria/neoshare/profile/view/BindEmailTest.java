package cn.dradaria.neoshare.profile.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.startedTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.accountsdk.fullclient.AccountFullClient;
import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.util.HttpApis;
import cn.dradaria.accountsdk.stub.AccountServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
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
 * The e-mail and the first mobile of a signed-in user, from the account binding screen, at the
 * account server stand-in: an e-mail bound after the identity check by SMS (captcha image, mailed
 * link), the identity check by the bound e-mail before a change of the mobile, and the first e-mail
 * and first mobile of an account that has neither.
 */
@RunWith(RobolectricTestRunner.class)
public class BindEmailTest {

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

    /** A phone account registered at the account server and logged in from the login screen. */
    static void loggedIn(AccountServer accounts, String mobile) throws Exception {
        final AtomicReference<Object> done = new AtomicReference<Object>();
        XApplication.getAccountFullClient().fetchRegisterSmsCode(mobile, r -> done.set(r));
        await("the register code", () -> done.get() != null);
        done.set(null);
        XApplication.getAccountFullClient().createPhoneAccount(mobile, "pass1234",
                accounts.lastSmsCode(mobile, 1), r -> done.set(r));
        await("the account", () -> done.get() != null);
        logIn(mobile);
    }

    /** The account with this name logs in from the login screen. */
    static void logIn(String name) throws Exception {
        NubiaLoginActivity login = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.user_name)).setText(name);
        ((TextView) login.findViewById(R.id.user_password)).setText("pass1234");
        login.findViewById(R.id.login).performClick();
        await("the login", () -> AccountPrefs.isLoggedIn(RuntimeEnvironment.getApplication()));
    }

    /** The binding screen as the settings open it, once it shows the bound mobile (or the bind hint). */
    static AccountBindActivity bindingScreen(String maskedMobile) throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.bind_account).performClick();
        AccountBindActivity bind = Robolectric.buildActivity(AccountBindActivity.class,
                startedTo(settings, AccountBindActivity.class)).setup().get();
        TextView phone = (TextView) bind.findViewById(R.id.phone_tv_bottom);
        await("the bound mobile", () -> maskedMobile.equals(phone.getText().toString()));
        return bind;
    }

    /** The next screen that {@code from} starts of {@code target}. */
    private static Intent next(android.app.Activity from, Class<? extends android.app.Activity> target)
            throws Exception {
        AtomicReference<Intent> next = new AtomicReference<Intent>();
        await(target.getSimpleName(), () -> {
            next.set(startedTo(from, target));
            return next.get() != null;
        });
        return next.get();
    }

    /** The view of the fragment that {@code screen} shows on top. */
    private static View top(android.support.v4.app.FragmentActivity screen) {
        List<Fragment> shown = screen.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1).getView();
    }

    /** Opens a link that the account server "mailed", as its reader would. */
    private static void open(String link) throws Exception {
        assertNotNull("a mailed link", link);
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.getResponseCode();
        connection.disconnect();
    }

    /** The SMS identity check on {@code verify}, with the code sent to {@code mobile}. */
    private void passSmsCheck(IdVerifyActivity verify, String mobile) throws Exception {
        verify.findViewById(R.id.get_code).performClick();
        await("the check's SMS", () -> accounts.lastSmsCode(mobile, AccountServer.SMS_USER_VERIFY) != null);
        ((TextView) verify.findViewById(R.id.verify_code_et))
                .setText(accounts.lastSmsCode(mobile, AccountServer.SMS_USER_VERIFY));
        verify.findViewById(R.id.confirm_btn).performClick();
        await("the check", verify::isFinishing);
    }

    /** An e-mail bound on {@code mail} (its captcha typed in), its link opened and confirmed. */
    private void bindEmail(BindMailActivity mail, String email) throws Exception {
        String device = HttpApis.DEVICE_INFO_MAP.get("unique_id");
        await("the captcha image", () -> accounts.lastCaptcha(device) != null);
        ((TextView) mail.findViewById(R.id.modify_num_et)).setText(email);
        ((TextView) mail.findViewById(R.id.captchaText)).setText(accounts.lastCaptcha(device));
        mail.findViewById(R.id.confirm_btn).performClick();
        await("the mail sent", () -> mail.getSupportFragmentManager().getBackStackEntryCount() == 1);
        open(accounts.lastMailLink(email));
        top(mail).findViewById(R.id.confirm_btn).performClick();
        await("the e-mail bound", mail::isFinishing);
    }

    @Test
    public void aSignedInUserBindsAnEmailAfterTheSmsCheck() throws Exception {
        loggedIn(accounts, "13800000061");
        AccountBindActivity bind = bindingScreen("138****0061");
        bind.findViewById(R.id.email_bind_action).performClick();
        IdVerifyActivity verify = Robolectric.buildActivity(IdVerifyActivity.class,
                next(bind, IdVerifyActivity.class)).setup().get();
        passSmsCheck(verify, "13800000061");

        BindMailActivity mail = Robolectric.buildActivity(BindMailActivity.class,
                next(verify, BindMailActivity.class)).setup().get();
        bindEmail(mail, "ann@mail.example");

        AccountBindActivity again = bindingScreen("138****0061");
        TextView email = (TextView) again.findViewById(R.id.email_tv_bottom);
        await("the bound e-mail", () -> "a*n@mail.example".equals(email.getText().toString()));
    }

    /** The account server's answer to one call of the app's account client. */
    private static Object call(java.util.function.Consumer<NetResponseListener> call) throws Exception {
        final AtomicReference<Object> reply = new AtomicReference<Object>();
        call.accept(r -> reply.set(r));
        await("the account server", () -> reply.get() != null);
        return reply.get();
    }

    @Test
    public void theIdentityCheckByTheBoundEmailOpensTheMobileChange() throws Exception {
        loggedIn(accounts, "13800000062");
        // an e-mail bound to the account as the e-mail change binds it
        AccountFullClient client = XApplication.getAccountFullClient();
        String key = AccountPrefs.getAccessKey(app);
        call(l -> client.userVerifyByMobile(key, l));
        CommonResponse checked = (CommonResponse) call(l -> client.checkUserVerifySmsCode(key,
                accounts.lastSmsCode("13800000062", AccountServer.SMS_USER_VERIFY), l));
        call(l -> client.fetchImageCode(120, 40, l));
        call(l -> client.sendEmailToModifyEmailAddress("bob@mail.example", key, (String) checked.get("verify_code"),
                accounts.lastCaptcha(HttpApis.DEVICE_INFO_MAP.get("unique_id")), l));
        open(accounts.lastMailLink("bob@mail.example"));

        // the mobile's change, checked by the e-mail instead of an SMS
        AccountBindActivity bind = bindingScreen("138****0062");
        TextView email = (TextView) bind.findViewById(R.id.email_tv_bottom);
        await("the bound e-mail", () -> "b*b@mail.example".equals(email.getText().toString()));
        bind.findViewById(R.id.phone_bind_action).performClick();
        IdVerifyActivity verify = Robolectric.buildActivity(IdVerifyActivity.class,
                next(bind, IdVerifyActivity.class)).setup().get();
        verify.findViewById(R.id.go_mail2).performClick();
        await("the e-mail check", () -> verify.findViewById(R.id.go_phone) != null);
        top(verify).findViewById(R.id.confirm_btn).performClick();
        await("the check's mail", () -> top(verify).findViewById(R.id.resend_btn) != null);
        open(accounts.lastMailLink("bob@mail.example"));
        top(verify).findViewById(R.id.confirm_btn).performClick();
        await("the check", verify::isFinishing);

        // the check's code lets the new mobile get its SMS
        BindPhoneActivity change = Robolectric.buildActivity(BindPhoneActivity.class,
                next(verify, BindPhoneActivity.class)).setup().get();
        ((TextView) change.findViewById(R.id.modify_num_et)).setText("13900000063");
        change.findViewById(R.id.get_code).performClick();
        await("the new mobile's SMS",
                () -> accounts.lastSmsCode("13900000063", AccountServer.SMS_MODIFY_MOBILE) != null);
    }

    /**
     * An account made by e-mail at the vendor's placeholder address (which the app counts as no e-mail, as it
     * has no mobile either), logged in, on its binding screen.
     */
    private AccountBindActivity placeholderAccount(String email) throws Exception {
        AccountFullClient client = XApplication.getAccountFullClient();
        call(l -> client.fetchImageCode(120, 40, l));
        call(l -> client.sendRegisterMail(email, "pass1234",
                accounts.lastCaptcha(HttpApis.DEVICE_INFO_MAP.get("unique_id")), l));
        open(accounts.lastMailLink(email));
        logIn(email);
        return bindingScreen(app.getString(R.string.phone_bind_hint));
    }

    @Test
    public void anAccountWithOnlyThePlaceholderEmailBindsItsFirstEmail() throws Exception {
        AccountBindActivity bind = placeholderAccount("kai@vendor.example");
        bind.findViewById(R.id.email_bind_action).performClick();
        bindEmail(Robolectric.buildActivity(BindMailActivity.class, next(bind, BindMailActivity.class)).setup().get(),
                "kai@mail.example");

        TextView email = (TextView) bindingScreen(app.getString(R.string.phone_bind_hint))
                .findViewById(R.id.email_tv_bottom);
        await("the bound e-mail", () -> "k*i@mail.example".equals(email.getText().toString()));
    }

    @Test
    public void anEmailIsBoundOnTheScreenTurnedBeforeTheAddressIsTyped() throws Exception {
        AccountBindActivity bind = placeholderAccount("max@vendor.example");
        bind.findViewById(R.id.email_bind_action).performClick();
        ActivityController<BindMailActivity> mail = Robolectric.buildActivity(BindMailActivity.class,
                next(bind, BindMailActivity.class)).setup();
        mail.recreate();
        assertEquals(1, mail.get().getSupportFragmentManager().getFragments().size());
        bindEmail(mail.get(), "max@mail.example");
    }

    @Test
    public void anAccountWithOnlyThePlaceholderEmailBindsItsFirstMobile() throws Exception {
        AccountBindActivity bind = placeholderAccount("lee@vendor.example");
        bind.findViewById(R.id.phone_bind_action).performClick();
        Intent open = next(bind, BindPhoneActivity.class);
        BindPhoneActivity first = Robolectric.buildActivity(BindPhoneActivity.class, open).setup().get();
        ((TextView) first.findViewById(R.id.modify_num_et)).setText("13900000064");
        first.findViewById(R.id.get_code).performClick();
        await("the SMS", () -> accounts.lastSmsCode("13900000064", 10) != null);
        ((TextView) first.findViewById(R.id.verify_code_et)).setText(accounts.lastSmsCode("13900000064", 10));
        first.findViewById(R.id.confirm_btn).performClick();
        await("the bind", () -> first.getSupportFragmentManager().getBackStackEntryCount() == 1);

        bindingScreen("139****0064");
    }
}
