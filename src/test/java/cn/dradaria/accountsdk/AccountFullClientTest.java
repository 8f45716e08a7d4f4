package cn.dradaria.accountsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cn.dradaria.accountsdk.fullclient.AccountFullClient;
import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.stub.AccountServer;

/** The account SDK's sealed requests, through the full client, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountFullClientTest {
    private static final String APP_ID = "neoshare-test";
    private static final String APP_SECRET = "secret-of-the-app";

    private AccountServer server;
    private AccountFullClient client;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(APP_ID, APP_SECRET).start();
        System.setProperty("neoshare.account.base", server.baseUrl());
        AccountFullClient.release();
        client = AccountFullClient.get(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET, null, 2, false,
                "neoshare");
    }

    @After
    public void tearDown() {
        System.clearProperty("neoshare.account.base");
        AccountFullClient.release();
        server.stop();
    }

    /** Runs one request and waits for the listener, which is called on the main looper. */
    private interface Call {
        void run(NetResponseListener<CommonResponse> listener);
    }

    private CommonResponse await(Call call) throws InterruptedException {
        final AtomicReference<CommonResponse> result = new AtomicReference<CommonResponse>();
        call.run(new NetResponseListener<CommonResponse>() {
            @Override
            public void onResult(CommonResponse response) {
                result.set(response);
            }
        });
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the listener was called", result.get());
        return result.get();
    }

    @Test
    public void registerByPhoneThenLogInWithWhatWasRegistered() throws Exception {
        assertEquals(0, await(l -> client.fetchRegisterSmsCode("13800000001", l)).getErrorCode());
        final String code = server.lastSmsCode("13800000001", 1);
        assertEquals(0, await(l -> client.createPhoneAccount("13800000001", "pass1234", code, l)).getErrorCode());

        CommonResponse login = await(l -> client.loginOrCheckAccount("13800000001", "pass1234", l));
        assertEquals(0, login.getErrorCode());
        assertNotNull(login.get("unique_code"));
        String token = (String) login.get("token_id");
        assertEquals(login.get("unique_code"), await(l -> client.fetchUniqueCode(token, l)).get("unique_code"));
    }

    @Test
    public void wrongCodeAndWrongPasswordAreRefused() throws Exception {
        await(l -> client.fetchRegisterSmsCode("13800000002", l));
        assertEquals(AccountServer.ERR_CODE,
                await(l -> client.createPhoneAccount("13800000002", "pass1234", "000000x", l)).getErrorCode());
        final String code = server.lastSmsCode("13800000002", 1);
        await(l -> client.createPhoneAccount("13800000002", "pass1234", code, l));
        assertEquals(AccountServer.ERR_PHONE_USED,
                await(l -> client.fetchRegisterSmsCode("13800000002", l)).getErrorCode());
        assertEquals(AccountServer.ERR_ACCOUNT,
                await(l -> client.loginOrCheckAccount("13800000002", "wrong", l)).getErrorCode());
    }
}
