package cn.dradaria.accountsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cn.dradaria.accountsdk.aidl.IAppWebSynLoginListener;
import cn.dradaria.accountsdk.aidl.ICheckPasswordListener;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.accountsdk.aidl.IGetBaiduAccountInfoListener;
import cn.dradaria.accountsdk.aidl.IGetThirdBindInfoListener;
import cn.dradaria.accountsdk.aidl.INBAccountService;
import cn.dradaria.accountsdk.aidl.SystemAccountInfo;
import cn.dradaria.accountsdk.simpleclient.AccountSimpleClient;

/** The phone's signed-in account, asked of the account app's service through the simple client. */
@RunWith(RobolectricTestRunner.class)
public class AccountSimpleClientTest {

    private final AtomicReference<SystemAccountInfo> account = new AtomicReference<SystemAccountInfo>();
    private final AtomicReference<Integer> error = new AtomicReference<Integer>();

    private final IGetAccountInfoListener listener = new IGetAccountInfoListener.Stub() {
        @Override
        public void onComplete(SystemAccountInfo info) {
            account.set(info);
        }

        @Override
        public void onException(int errorCode, String errorMsg) {
            error.set(errorCode);
        }
    };

    @After
    public void tearDown() {
        AccountSimpleClient.release();
    }

    private static void installAccountApp(Application app) {
        PackageInfo accountApp = new PackageInfo();
        accountApp.packageName = "cn.dradaria.accounts";
        accountApp.applicationInfo = new ApplicationInfo();
        accountApp.applicationInfo.packageName = "cn.dradaria.accounts";
        shadowOf(app.getPackageManager()).installPackage(accountApp);
    }

    @Test
    public void theSystemAccountComesFromTheBoundAccountService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installAccountApp(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("cn.dradaria.accounts", "cn.dradaria.accounts.nbaccountservice.NBAccountService"),
                new PhoneAccountService());

        AccountSimpleClient.release();
        AccountSimpleClient.get(app).getSystemAccountInfo(listener);
        for (int i = 0; i < 500 && account.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("the service answered", account.get());
        assertEquals("token-of-the-phone", account.get().getTokenId());
        assertEquals("key-of-the-phone", account.get().getTokenKey());
        assertNull(error.get());
    }

    @Test
    public void withoutTheAccountAppTheRequestIsRefused() throws Exception {
        AccountSimpleClient.release();
        AccountSimpleClient.get(RuntimeEnvironment.getApplication()).getSystemAccountInfo(listener);
        assertEquals(Integer.valueOf(-9), error.get());
        assertNull(account.get());
    }

    @Test
    public void anUnbindableAccountServiceRefusesTheRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installAccountApp(app);
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("cn.dradaria.accounts", "cn.dradaria.accounts.nbaccountservice.NBAccountService"));

        AccountSimpleClient.release();
        AccountSimpleClient.get(app).getSystemAccountInfo(listener);
        assertEquals(Integer.valueOf(-8), error.get());
        assertNull(account.get());
    }

    /** The account app's service as this test plays it: it is signed in with one account. */
    private static class PhoneAccountService extends INBAccountService.Stub {
        @Override
        public void getSystemAccountInfo(IGetAccountInfoListener listener) throws android.os.RemoteException {
            listener.onComplete(new SystemAccountInfo("token-of-the-phone", "key-of-the-phone"));
        }

        @Override
        public void getThirdBindInfo(IGetThirdBindInfoListener listener) {
        }

        @Override
        public void getCloudSpace(IGetAccountInfoListener listener) {
        }

        @Override
        public void getBaiduAccountInfo(IGetBaiduAccountInfoListener listener) {
        }

        @Override
        public void startBindBaiduAccount(boolean forceBind, IGetBaiduAccountInfoListener listener) {
        }

        @Override
        public void checkPassword(String password, ICheckPasswordListener listener) {
        }

        @Override
        public void appWebSynlogin(String webUrl, IAppWebSynLoginListener listener) {
        }
    }
}
