package cn.dradaria.neoshare.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.accountsdk.fullclient.AccountFullClient;
import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.util.HttpApis;
import cn.dradaria.accountsdk.stub.AccountServer;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.rebuild.RegisterActivity;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.profile.view.SettingActivity;
import cn.dradaria.neoshare.TestSupport;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.util.Map;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account screens against the account server stand-in and the API server stand-in:
 * registration with an SMS code, login, logout, password reset and change, third-party login and
 * binding, the first login's profile and labels, the email check's login, binding an e-mail with an
 * image captcha, and the warnings and lock of a login that the account server refuses as banned.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer accounts;

    @Before
    public void servers() throws Exception {
        accounts = TestSupport.startServers();
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopAccountServer(accounts);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("done in time", done.call());
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registerWithAnSmsCode() throws Exception {
        final Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View form = screen.findViewById(R.id.register_main);
        type(form, R.id.phone, "13800000021");
        type(form, R.id.user_password, "pass1234");
        form.findViewById(R.id.get_verify_code).performClick();
        waitFor(() -> accounts.lastSmsCode("13800000021", 1) != null);
        type(form, R.id.code, accounts.lastSmsCode("13800000021", 1));
        form.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(ProfileInitActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountPrefs.isLoggedIn(app));
        assertTrue(broadcast("LOGIN_STATUS_CHANGED"));
        assertEquals(1, ApiServer.store().rows("user").size());
        assertEquals(ApiServer.store().rows("user").get(0).get("token_id").getAsString(),
                AccountPrefs.getAppTokenId(app));
    }

    private interface AccountCall {
        void run(AccountFullClient client, NetResponseListener<CommonResponse> listener);
    }

    /** The account server's answer to one call of the app's account client. */
    private static int answer(AccountCall call) throws Exception {
        final AtomicReference<CommonResponse> reply = new AtomicReference<CommonResponse>();
        call.run(XApplication.getAccountFullClient(), new NetResponseListener<CommonResponse>() {
            @Override
            public void onResult(CommonResponse response) {
                reply.set(response);
            }
        });
        waitFor(() -> reply.get() != null);
        return reply.get().getErrorCode();
    }

    /** A registered account, made through the app's account client as the registration screen makes it. */
    private void registered(final String phone, final String password) throws Exception {
        answer((client, l) -> client.fetchRegisterSmsCode(phone, l));
        assertEquals(0, answer((client, l) -> client.createPhoneAccount(phone, password,
                accounts.lastSmsCode(phone, 1), l)));
    }

    private static int checkPassword(final String phone, final String password) throws Exception {
        return answer((client, l) -> client.loginOrCheckAccount(phone, password, l));
    }

    private Activity logIn(String phone, String password) {
        Activity screen = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        type(screen.getWindow().getDecorView(), R.id.user_name, phone);
        type(screen.getWindow().getDecorView(), R.id.user_password, password);
        screen.findViewById(R.id.login).performClick();
        return screen;
    }

    @Test
    public void logInRecordsTheAccountAndTellsTheTabs() throws Exception {
        registered("13800000022", "pass1234");
        final Activity screen = logIn("13800000022", "pass1234");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(FragmentTabsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountPrefs.isLoggedIn(app));
        assertEquals(ApiServer.store().rows("user").get(0).get("token_id").getAsString(),
                AccountPrefs.getAppTokenId(app));
        assertTrue(broadcast("LOGIN_STATUS_CHANGED"));
        assertTrue(screen.isFinishing());
        // The app server knows the caller by the token it handed out.
        assertEquals(LoginHelper.getUserId(app),
                ApiServer.store().first("session", "token_id", AccountPrefs.getAppTokenId(app)).get("user_id").getAsString());
    }

    @Test
    public void aWrongPasswordLeavesTheVisitorOnTheLoginScreen() throws Exception {
        registered("13800000023", "pass1234");
        final Activity screen = logIn("13800000023", "wrong-pass");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertFalse(AccountPrefs.isLoggedIn(app));
        assertFalse(screen.isFinishing());
        assertFalse(broadcast("LOGIN_STATUS_CHANGED"));
    }

    @Test
    public void logoutForgetsTheAccountAndOpensTheLogin() throws Exception {
        registered("13800000024", "pass1234");
        final Activity login = logIn("13800000024", "pass1234");
        waitFor(() -> AccountPrefs.isLoggedIn(app));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.exit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView logOut = (TextView) ((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.exit);
        assertTrue(logOut.isShown() && logOut.getText().length() > 0);
        logOut.performClick();
        assertFalse(AccountPrefs.isLoggedIn(app));
        assertEquals(NubiaLoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resetThePasswordWithAnSmsCode() throws Exception {
        registered("13800000025", "pass1234");
        final Activity screen = Robolectric.buildActivity(ForgetPswActivity.class).setup().get();
        View page = screen.getWindow().getDecorView();
        type(page, R.id.phone, "13800000025");
        page.findViewById(R.id.get_verify_code).performClick();
        waitFor(() -> accounts.lastSmsCode("13800000025", 0) != null);
        type(page, R.id.code, accounts.lastSmsCode("13800000025", 0));
        page.findViewById(R.id.next).performClick();
        waitFor(() -> screen.findViewById(R.id.reset_btn) != null);
        type(page, R.id.reset_psw_et1, "newpass99");
        type(page, R.id.reset_psw_et2, "newpass99");
        screen.findViewById(R.id.reset_btn).performClick();
        waitFor(() -> screen.isFinishing());

        assertEquals(NubiaLoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AccountServer.ERR_ACCOUNT, checkPassword("13800000025", "pass1234"));
        assertEquals(0, checkPassword("13800000025", "newpass99"));
    }

    @Test
    public void changeThePasswordOfTheLoggedInAccount() throws Exception {
        registered("13800000026", "pass1234");
        logIn("13800000026", "pass1234");
        waitFor(() -> AccountPrefs.isLoggedIn(app));
        final Activity screen = Robolectric.buildActivity(PswModifyActivity.class).setup().get();
        type(screen.getWindow().getDecorView(), R.id.psw_modify_old, "pass1234");
        type(screen.getWindow().getDecorView(), R.id.psw_modify_new, "newpass77");
        type(screen.getWindow().getDecorView(), R.id.psw_modify_confirm, "newpass77");
        screen.findViewById(R.id.psw_modify_submit).performClick();
        waitFor(() -> screen.isFinishing());

        assertEquals(0, checkPassword("13800000026", "newpass77"));
        assertEquals(AccountServer.ERR_ACCOUNT, checkPassword("13800000026", "pass1234"));
    }

    @Test
    public void thirdPartyLoginsThatThePlatformsRefuseLeaveTheVisitorOut() throws Exception {
        Activity screen = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        GridView platforms = (GridView) screen.findViewById(R.id.listview);
        // QQ refuses: the login shows the error. Weibo's refusal reaches the login screen as nothing.
        platforms.getAdapter().getView(1, null, platforms).findViewById(R.id.third_part_img).performClick();
        platforms.getAdapter().getView(2, null, platforms).findViewById(R.id.third_part_img).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // WeChat is not installed here: the login says so and starts nothing.
        ShadowToast.reset();
        platforms.getAdapter().getView(0, null, platforms).findViewById(R.id.third_part_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wechat_not_install),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());

        assertFalse(AccountPrefs.isLoggedIn(app));
        assertFalse(screen.isFinishing());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aFirstLoginSetsTheProfileThenPicksLabels() throws Exception {
        registered("13800000027", "pass1234");
        logIn("13800000027", "pass1234");
        waitFor(() -> AccountPrefs.isLoggedIn(app));
        String me = LoginHelper.getUserId(app);
        JsonObject taken = new JsonObject();
        taken.addProperty("user_id", "other");
        taken.addProperty("nickname", "Taken");
        ApiServer.store().add("user", taken);
        for (String[] tag : new String[][] {{"Street", "1"}, {"Night", "1"}, {"Birds", "2"}}) {
            JsonObject row = new JsonObject();
            row.addProperty("name", tag[0]);
            row.addProperty("group_id", tag[1]);
            ApiServer.store().add("tag", row);
        }

        final Activity profile = Robolectric.buildActivity(ProfileInitActivity.class).setup().get();
        type(profile.getWindow().getDecorView(), R.id.username, "Taken");
        profile.findViewById(R.id.male).performClick();
        profile.findViewById(R.id.next).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse("a nickname that another user has is refused", profile.isFinishing());
        type(profile.getWindow().getDecorView(), R.id.username, "Lin");
        profile.findViewById(R.id.next).performClick();
        waitFor(() -> profile.isFinishing());
        assertEquals(SuggestLabelsActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        JsonObject user = ApiServer.store().first("user", "user_id", me);
        assertEquals("Lin", user.get("nickname").getAsString());
        assertEquals("1", user.get("sex").getAsString());
        assertEquals("the saved account has it too", "Lin", AccountPrefs.getNickName(app));

        final Activity labels = Robolectric.buildActivity(SuggestLabelsActivity.class).setup().get();
        final ListView list = (ListView) labels.findViewById(R.id.suggest_label_gridview);
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2); // two rows of two
        labels.findViewById(R.id.next2_layout).performClick();
        waitFor(() -> ApiServer.store().where("tag_subscribe", "user_id", me).size() == 3);
        assertEquals(FragmentTabsActivity.class.getName(),
                shadowOf(labels).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aThirdPartyLoginIsBoundToANewMobile() throws Exception {
        AccessInfo qq = new AccessInfo();
        qq.setType("qq");
        qq.setOpenid("qq-open-1");
        qq.setAccessToken("qq-token");
        qq.setNickname("Lin");
        // as the login screen opens it for a third-party account that has no app account yet
        Intent bind = new Intent(app, ThirdpartLoginBindActivity.class).putExtra("access_info", qq)
                .putExtra("neoshareBind", false);
        final Activity screen = Robolectric.buildActivity(ThirdpartLoginBindActivity.class, bind).setup().get();
        View form = screen.getWindow().getDecorView();
        type(form, R.id.phone, "13800000028");
        type(form, R.id.user_password, "pass1234");
        form.findViewById(R.id.get_verify_code).performClick();
        waitFor(() -> accounts.lastSmsCode("13800000028", 2) != null);
        type(form, R.id.code, accounts.lastSmsCode("13800000028", 2));
        form.findViewById(R.id.next).performClick();
        waitFor(() -> screen.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotNull(shadowOf(screen).getResultIntent().getStringExtra("unique_code"));
        assertEquals("the bound mobile's account has the password", 0, checkPassword("13800000028", "pass1234"));
    }

    @Test
    public void anUnboundAccountBindsAMobileBeforeItIsLoggedIn() throws Exception {
        registered("13800000031", "pass1234");
        // the account server holds this account as one that has bound neither a mobile nor an e-mail
        Map<String, ?> byName = ReflectionHelpers.getField(accounts, "accountsByName");
        ReflectionHelpers.setField(byName.get("13800000031"), "mobile", null);
        final Activity login = logIn("13800000031", "pass1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ComperhensiveAccountActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(AccountPrefs.isLoggedIn(app));

        final Activity bind = Robolectric.buildActivity(ComperhensiveAccountActivity.class, started).setup().get();
        View form = bind.getWindow().getDecorView();
        type(form, R.id.phone, "13800000032");
        form.findViewById(R.id.get_verify_code).performClick();
        waitFor(() -> accounts.lastSmsCode("13800000032", 10) != null);
        type(form, R.id.code, accounts.lastSmsCode("13800000032", 10));
        form.findViewById(R.id.next).performClick();
        waitFor(() -> bind.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals("the account logs in by the bound mobile", 0, checkPassword("13800000032", "pass1234"));

        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        waitFor(() -> AccountPrefs.isLoggedIn(app));
        assertEquals(ApiServer.store().first("user", "unique_code", AccountServer.uniqueCodeOf("13800000032", "pass1234"))
                .get("user_id").getAsString(), LoginHelper.getUserId(app));
    }

    @Test
    public void theBindingScreenSwitchesBetweenPhoneAndEmail() throws Exception {
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-unbound");
        Intent open = new Intent(app, ComperhensiveAccountActivity.class).putExtra("account_info", account);
        Activity bind = Robolectric.buildActivity(ComperhensiveAccountActivity.class, open).setup().get();
        bind.findViewById(R.id.bind_by_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bind.findViewById(R.id.email));
        assertNull(bind.findViewById(R.id.phone));

        bind.findViewById(R.id.bind_by_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bind.findViewById(R.id.phone));
        assertNull(bind.findViewById(R.id.email));
    }

    @Test
    public void aWrongSmsCodeRegistersNobody() throws Exception {
        final Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View form = screen.findViewById(R.id.register_main);
        type(form, R.id.phone, "13800000029");
        type(form, R.id.user_password, "pass1234");
        form.findViewById(R.id.get_verify_code).performClick();
        waitFor(() -> accounts.lastSmsCode("13800000029", 1) != null);
        type(form, R.id.code, "000000".equals(accounts.lastSmsCode("13800000029", 1)) ? "111111" : "000000");
        ShadowToast.reset();
        form.findViewById(R.id.next).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertFalse(screen.isFinishing());
        assertFalse(AccountPrefs.isLoggedIn(app));
        assertEquals(AccountServer.ERR_ACCOUNT, checkPassword("13800000029", "pass1234"));
    }

    @Test
    public void theWebmailPagesLoginButtonLogsTheCheckedAccountIn() throws Exception {
        registered("13800000030", "pass1234");
        Intent webmail = new Intent(app, EmailVerifyWebViewActivity.class).putExtra("url", "http://127.0.0.1/mail")
                .putExtra("email", "13800000030").putExtra("psw", "pass1234");
        final Activity page = Robolectric.buildActivity(EmailVerifyWebViewActivity.class, webmail).setup().get();
        page.findViewById(R.id.opr2_layout).performClick();
        waitFor(() -> page.isFinishing());

        assertEquals(ProfileInitActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountPrefs.isLoggedIn(app));
        assertTrue(broadcast("LOGIN_STATUS_CHANGED"));
    }

    /** The account server's token of a login with this name and password. */
    /** User 9 signed in with token t-9. */
    private void signedInAsNine() {
        ApiServer.store().add("session", TestSupport.row("token_id", "t-9", "user_id", "9"));
        User me = new User();
        me.setUserId("9");
        TestSupport.signIn(app, "t-9", me);
    }

    private static String tokenOf(final String name, final String password) throws Exception {
        final AtomicReference<String> token = new AtomicReference<String>();
        answer((client, l) -> client.loginOrCheckAccount(name, password, response -> {
            token.set((String) response.get("token_id"));
            l.onResult(response);
        }));
        return token.get();
    }

    /** The captcha that the form shows, once it shows it. */
    private String captchaShown(final View form) throws Exception {
        waitFor(() -> form.findViewById(R.id.captchaImg).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) form.findViewById(R.id.captchaImg)).getDrawable());
        return accounts.lastCaptcha(HttpApis.DEVICE_INFO_MAP.get("unique_id"));
    }

    /** Opens the link that the account server last mailed to this address, with the page's form fields. */
    private void openMailTo(String email, String fields) throws Exception {
        HttpURLConnection link = (HttpURLConnection) new URL(accounts.lastMailLink(email) + fields).openConnection();
        assertEquals(204, link.getResponseCode());
    }

    @Test
    public void anEmailAccountIsMadeAndItsPasswordResetThroughTheMailedLinks() throws Exception {
        final Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_by_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = register.findViewById(R.id.register_main);
        type(form, R.id.email, "mei@example.com");
        type(form, R.id.password, "pass1234");
        type(form, R.id.captchaEt, captchaShown(form));
        form.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(EmailVerifyActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals("no account before the link is opened", AccountServer.ERR_ACCOUNT, checkPassword("mei@example.com", "pass1234"));
        openMailTo("mei@example.com", "");
        assertEquals(0, checkPassword("mei@example.com", "pass1234"));

        final Activity forgot = Robolectric.buildActivity(ForgetPswActivity.class).setup().get();
        forgot.findViewById(R.id.find_by_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = forgot.getWindow().getDecorView();
        type(page, R.id.email, "mei@example.com");
        type(page, R.id.captchaEt, captchaShown(page));
        page.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(forgot).peekNextStartedActivity() != null);
        assertEquals(EmailVerifyActivity.class.getName(),
                shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        openMailTo("mei@example.com", "&password=newpass99");
        assertEquals(0, checkPassword("mei@example.com", "newpass99"));
        assertEquals(AccountServer.ERR_ACCOUNT, checkPassword("mei@example.com", "pass1234"));
    }

    @Test
    public void anEmailFormWhoseCaptchaFailsKeepsItsCaptchaRowToTapAgain() throws Exception {
        accounts.stop();
        final Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_by_email).performClick();
        final View form = register.findViewById(R.id.register_main);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(form.findViewById(R.id.captchaEt).isShown());
        assertTrue(form.findViewById(R.id.captchaImg).isShown());
        assertFalse(form.findViewById(R.id.captcha_getting).isShown());
    }

    @Test
    public void aThirdPartyLoginIsBoundToANewEmail() throws Exception {
        AccessInfo qq = new AccessInfo();
        qq.setType("qq");
        qq.setOpenid("qq-open-2");
        qq.setAccessToken("qq-token");
        qq.setNickname("Mei");
        Intent bind = new Intent(app, ThirdpartLoginBindActivity.class).putExtra("access_info", qq)
                .putExtra("neoshareBind", false);
        final Activity screen = Robolectric.buildActivity(ThirdpartLoginBindActivity.class, bind).setup().get();
        screen.findViewById(R.id.bind_by_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = screen.getWindow().getDecorView();
        type(form, R.id.email, "qq@example.com");
        type(form, R.id.password, "pass1234");
        type(form, R.id.captchaEt, captchaShown(form));
        form.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(EmailVerifyActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        openMailTo("qq@example.com", "");

        JSONArray bound = (JSONArray) HttpApis.fetThirdAccountBindRelation(tokenOf("qq@example.com", "pass1234"))
                .get("relations");
        assertEquals("the QQ account is bound with its nickname", "Mei", bound.getJSONObject(0).getString("nickname"));
    }

    @Test
    public void anUnboundAccountBindsAnEmailWithTheCaptchaItWasShown() throws Exception {
        registered("13800000034", "pass1234");
        AccountInfo account = new AccountInfo();
        account.setTokenId(tokenOf("13800000034", "pass1234"));
        Intent open = new Intent(app, ComperhensiveAccountActivity.class).putExtra("account_info", account);
        final Activity bind = Robolectric.buildActivity(ComperhensiveAccountActivity.class, open).setup().get();
        bind.findViewById(R.id.bind_by_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View form = bind.getWindow().getDecorView();
        String captcha = captchaShown(form);

        type(form, R.id.email, "lin@example.com");
        type(form, R.id.captchaEt, "0000".equals(captcha) ? "1111" : "0000");
        ShadowToast.reset();
        form.findViewById(R.id.next).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNull("a wrong captcha mails nothing", accounts.lastMailLink("lin@example.com"));

        type(form, R.id.captchaEt, captcha);
        form.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null);
        Intent verify = shadowOf(bind).getNextStartedActivity();
        assertEquals(EmailVerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("lin@example.com", verify.getStringExtra("email"));
        assertEquals("not bound before its link is opened", AccountServer.ERR_ACCOUNT,
                checkPassword("lin@example.com", "pass1234"));

        openMailTo("lin@example.com", "");
        assertEquals("the account logs in by the bound e-mail", 0, checkPassword("lin@example.com", "pass1234"));
        assertEquals("lin@example.com", AccountServer.emailOf(AccountServer.uniqueCodeOf("13800000034", "pass1234")));
    }

    @Test
    public void aBannedAccountIsWarnedAtTheThirdRefusalAndLockedOutAtTheSixth() throws Exception {
        registered("13800000033", "pass1234");
        accounts.ban("13800000033");
        Activity screen = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        type(screen.getWindow().getDecorView(), R.id.user_name, "13800000033");
        type(screen.getWindow().getDecorView(), R.id.user_password, "pass1234");
        ShadowDialog.reset();
        for (int refusal = 1; refusal <= 6; refusal++) {
            ShadowToast.reset();
            screen.findViewById(R.id.login).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("the warning comes with the third refusal", refusal >= 3, ShadowDialog.getLatestDialog() != null);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue("locked out", SecurePrefs.getPrivateLong(app, "key_login_ban_timestamp", 0L) > 0);

        ShadowToast.reset();
        screen.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_login_retry_three_hours_later),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        assertFalse(AccountPrefs.isLoggedIn(app));
    }

    @Test
    public void thePasswordResetTellsAnUnregisteredMobileAndAWrongCode() throws Exception {
        registered("13800000035", "pass1234");
        Activity screen = Robolectric.buildActivity(ForgetPswActivity.class).setup().get();
        View page = screen.getWindow().getDecorView();
        type(page, R.id.phone, "13800000036");
        page.findViewById(R.id.get_verify_code).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.phone_number_unregister),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());

        ShadowToast.reset();
        type(page, R.id.phone, "13800000035");
        page.findViewById(R.id.get_verify_code).performClick();
        waitFor(() -> accounts.lastSmsCode("13800000035", 0) != null);
        type(page, R.id.code, "wrong");
        page.findViewById(R.id.next).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong verification code",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theFirstLoginsHundredAndOneLabelsAreAllPicked() throws Exception {
        signedInAsNine();
        for (int i = 0; i < 101; i++) {
            ApiServer.store().add("tag", TestSupport.row("name", "Tag " + i, "group_id", "1"));
        }

        final Activity labels = Robolectric.buildActivity(SuggestLabelsActivity.class).setup().get();
        final ListView list = (ListView) labels.findViewById(R.id.suggest_label_gridview);
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 51);
        labels.findViewById(R.id.next2_layout).performClick();
        waitFor(() -> ApiServer.store().where("tag_subscribe", "user_id", "9").size() == 101);
    }

    @Test
    public void theFirstLoginsLabelsShowTheirPickAndATapTakesOneBack() throws Exception {
        signedInAsNine();
        ApiServer.store().add("tag", TestSupport.row("name", "Street", "group_id", "1"));
        ApiServer.store().add("tag", TestSupport.row("name", "Night", "group_id", "1"));

        final Activity labels = Robolectric.buildActivity(SuggestLabelsActivity.class).setup().get();
        final ListView list = (ListView) labels.findViewById(R.id.suggest_label_gridview);
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        CheckBox street = (CheckBox) row.getChildAt(0).findViewById(R.id.label_status);
        assertTrue("every label starts picked", street.isChecked());
        row.getChildAt(0).findViewById(R.id.label_cover).performClick();
        assertFalse(street.isChecked());
        labels.findViewById(R.id.next2_layout).performClick();
        waitFor(() -> ApiServer.store().where("tag_subscribe", "user_id", "9").size() == 1);
    }
}
