package cn.dradaria.neoshare.profile.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.accountsdk.fullclient.AccountFullClient;
import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.stub.AccountServer;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.TestSupport;


import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account binding screen, opened from the settings of a user who logged in at the account
 * server stand-in: what the account has bound, and a third-party account taken off.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBindTest {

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

    private interface AccountCall {
        void run(AccountFullClient client, NetResponseListener<CommonResponse> listener);
    }

    /** The account server's answer to one call of the app's account client. */
    private static CommonResponse reply(AccountCall call) throws Exception {
        final AtomicReference<CommonResponse> reply = new AtomicReference<CommonResponse>();
        call.run(XApplication.getAccountFullClient(), response -> reply.set(response));
        await(() -> reply.get() != null);
        return reply.get();
    }

    private static int answer(AccountCall call) throws Exception {
        return reply(call).getErrorCode();
    }

    @Test
    public void theBindingScreenShowsTheBoundAccountsAndUnbindsWeibo() throws Exception {
        // a registered account logs in and binds its Weibo account
        answer((client, l) -> client.fetchRegisterSmsCode("13800000041", l));
        answer((client, l) -> client.createPhoneAccount("13800000041", "pass1234", accounts.lastSmsCode("13800000041", 1), l));
        NubiaLoginActivity login = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.user_name)).setText("13800000041");
        ((TextView) login.findViewById(R.id.user_password)).setText("pass1234");
        login.findViewById(R.id.login).performClick();
        await(() -> AccountPrefs.isLoggedIn(app));
        final String key = AccountPrefs.getAccessKey(app);
        assertEquals(0, answer((client, l) -> client.bindThirdAccontWhenLoggedIn("Ann on Weibo", "", "wb-1", "wb-token",
                "", key, 1, l)));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.bind_account).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        final AccountBindActivity bind = Robolectric.buildActivity(AccountBindActivity.class, intent).setup().get();
        final TextView weibo = (TextView) bind.findViewById(R.id.weibo_tv_bottom);
        await(() -> "Ann on Weibo".equals(weibo.getText().toString()));
        assertEquals("138****0041", ((TextView) bind.findViewById(R.id.phone_tv_bottom)).getText().toString());

        bind.findViewById(R.id.weibo_bind_action).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "bind".equals(bind.findViewById(R.id.weibo_bind_action).getTag()));
        assertEquals(View.GONE, weibo.getVisibility());
        assertEquals(0, ((org.json.JSONArray) reply((client, l) -> client.getThirdAccountBindRelation(key, l))
                .get("relations")).length());
    }
}
