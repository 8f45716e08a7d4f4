package cn.dradaria.neoshare;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;

/** What many tests do alike: rows for the API server's store, a signed-in user, waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A store row from key/value pairs. */
    public static JsonObject row(String... pairs) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.addProperty(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /** Keeps {@code user} signed in with {@code token}, as the app keeps an account after a login. */
    public static void signIn(Context context, String token, User user) {
        AccountInfo account = new AccountInfo();
        account.setTokenId(token);
        account.setUser(user);
        AccountPrefs.saveAccountInfo(context, account);
    }

    /** Runs the main looper (its clock too) until {@code done} holds; fails after ten seconds. */
    public static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
