package cn.dradaria.neoshare.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.thirdparty.QqLogin;

/** A third-party login that QQ refuses reaches the login screen as the generic error "404". */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    @Test
    public void aRefusedQqLoginIsReportedAsAnError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<String>();
        new QqLogin().startLogin(activity, new ThirdPartyListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onAccessInfo(AccessInfo accessInfo) {
                events.add("access");
            }

            @Override
            public void onAccountInfo(AccountInfo account) {
                events.add("account");
            }

            @Override
            public void onError(String errorCode) {
                events.add("error " + errorCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 404]", events.toString());
    }
}
