package cn.dradaria.neoshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.dradaria.reyun.sdk.SdkConfig;

import java.lang.reflect.Field;

import cn.dradaria.accountsdk.fullclient.AccountFullClient;
import cn.dradaria.accountsdk.stub.AccountServer;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.constants.ApiConfig;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;

/**
 * What many tests do alike: rows for the API server's store, a signed-in user, a pull down, waiting on the main
 * looper, a shown photo, the screen that an activity started.
 */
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

    /** The file, written as a small JPEG (32x24): a photo at hand. */
    public static File jpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Keeps {@code user} signed in with {@code token}, as the app keeps an account after a login. */
    public static void signIn(Context context, String token, User user) {
        AccountInfo account = new AccountInfo();
        account.setTokenId(token);
        account.setUser(user);
        AccountPrefs.saveAccountInfo(context, account);
    }

    /** A finger's pull down the view, from y 400 to 1400: enough for a pull-to-refresh layout to refresh. */
    public static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 400, 0));
        for (int y = 440; y <= 1400; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 1400, 0));
    }

    /** A finger tap (down and up sent to the window) at the centre of the view. */
    public static void tap(android.view.Window window, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Whether the image view shows a fetched photo rather than its grey stand-in. */
    public static boolean shownPhoto(android.widget.ImageView view) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        return view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.default_pic;
    }

    /** The list adapter inside a header-and-footer wrapper: the wrapper's own field. */
    public static RecyclerView.Adapter innerAdapter(RecyclerView.Adapter wrapper) {
        return ReflectionHelpers.getField(wrapper, "innerAdapter");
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

    /** {@link #await(String, Callable)} for a condition that the failure need not name. */
    public static void await(Callable<Boolean> done) throws Exception {
        await("a condition", done);
    }

    /**
     * The next start of {@code target} among those {@code from} made: a late answer of an earlier test's request
     * may start another screen (the login, on a token error) in between.
     */
    public static Intent startedTo(Activity from, Class<? extends Activity> target) {
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null;
                next = shadowOf(from).getNextStartedActivity()) {
            if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Starts the API server stand-in with an empty store and an account server stand-in for the app's id, and
     * makes the app's account client anew for it (the client is made once per process).
     */
    public static AccountServer startServers() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        AccountServer accounts = new AccountServer(ApiConfig.clientKey, ApiConfig.clientSecret).start();
        System.setProperty("neoshare.account.base", accounts.baseUrl());
        AccountFullClient.release();
        Field client = XApplication.class.getDeclaredField("mAccountFullClient");
        client.setAccessible(true);
        client.set(null, null);
        return accounts;
    }

    /**
     * Stops the account server stand-in. A login starts the app's ReYun analytics, a process-wide SDK that starts
     * only once: it is put back unstarted, as the SDK's own test expects it.
     */
    public static void stopAccountServer(AccountServer accounts) throws Exception {
        System.clearProperty("neoshare.account.base");
        accounts.stop();
        Field started = SdkConfig.class.getDeclaredField("initialized");
        started.setAccessible(true);
        started.set(SdkConfig.getScheduler(), false);
    }
}
