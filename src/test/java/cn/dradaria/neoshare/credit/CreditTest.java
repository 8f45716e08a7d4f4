package cn.dradaria.neoshare.credit;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiError;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.WalletEndpoints;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.CreditRecordAdapter;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.credit.view.CreditRecordActivity;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.view.LoadingView;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Coins: the balance and the coin mall, the monthly records, and the daily sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CreditTest {

    private Store store;

    private static JsonObject record(String task, int number, long time) {
        JsonObject row = new JsonObject();
        row.addProperty("user_id", "7");
        row.addProperty("creditTaskName", task);
        row.addProperty("wealthNumber", number);
        row.addProperty("createTime", time);
        return row;
    }

    @Before
    public void aUserWithCoins() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        JsonObject session = new JsonObject();
        session.addProperty("token_id", "t-7");
        session.addProperty("user_id", "7");
        session.addProperty("access_key", "a-7");
        store.add("session", session);
        JsonObject level = new JsonObject();
        level.addProperty("user_id", "7");
        level.addProperty("level", "3");
        level.addProperty("url", "http://127.0.0.1/mall/7");
        store.add("credit", level);
        long now = System.currentTimeMillis();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        store.add("wealth", record("old task", 40, lastMonth.getTimeInMillis()));
        store.add("wealth", record("signed in", 5, now - 60000));
        store.add("wealth", record("posted", 10, now));
        User me = new User();
        me.setUserId("7");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-7");
        account.setAccessKey("a-7");
        account.setSecretKey("s-7");
        account.setUser(me);
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }


    @Test
    public void theCoinsAreTheSumOfTheRecordsAndTheMallOpensTheServersPage() throws Exception {
        final MyCreditActivity coins = Robolectric.buildActivity(MyCreditActivity.class).setup().get();
        final TextView count = (TextView) coins.findViewById(R.id.credit_num);
        await("the coins", () -> "55".equals(count.getText().toString()));

        coins.findViewById(R.id.credit_mall).performClick();
        Intent mall = shadowOf(coins).getNextStartedActivity();
        final CreditActivity page = Robolectric.buildActivity(CreditActivity.class, mall).setup().get();
        await("the mall page", () -> "http://127.0.0.1/mall/7".equals(shadowOf(findWebView(page)).getLastLoadedUrl()));
    }

    private static WebView findWebView(CreditActivity page) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(page.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof WebView) {
                return (WebView) view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no web view");
    }

    @Test
    public void aNewUsersTasksOpenTheLevelPage() throws Exception {
        store.remove("credit", "user_id", "7");
        final MyCreditActivity coins = Robolectric.buildActivity(MyCreditActivity.class).setup().get();
        final TextView count = (TextView) coins.findViewById(R.id.credit_num);
        await("the coins", () -> "55".equals(count.getText().toString()));
        coins.findViewById(R.id.do_task).performClick();
        MedalInfoWebViewActivity tasks = Robolectric.buildActivity(MedalInfoWebViewActivity.class,
                shadowOf(coins).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) tasks.findViewById(R.id.webview_linear)).getChildAt(0);
        assertEquals(System.getProperty("neoshare.api.base") + "userCredit/level.html?user_id=7",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theRecordsAreThisMonthsNewestFirst() throws Exception {
        MyCreditActivity coins = Robolectric.buildActivity(MyCreditActivity.class).setup().get();
        coins.findViewById(R.id.next3_layout).performClick();
        Intent open = shadowOf(coins).getNextStartedActivity();
        CreditRecordActivity records = Robolectric.buildActivity(CreditRecordActivity.class, open).setup().get();
        RecyclerView list = (RecyclerView) records.findViewById(R.id.record_list);
        final CreditRecordAdapter adapter = (CreditRecordAdapter) list.getAdapter();
        await("the records", () -> adapter.getDataCount() == 2);
        assertEquals("posted", adapter.getItems().get(0).getDesc());
        assertEquals("signed in", adapter.getItems().get(1).getDesc());
    }

    @Test
    public void recordsThatTheServerRefusesShowTheFailure() throws Exception {
        ApiServer.register("credit/get_user_wealth_list_by_month.action", call -> {
            throw new ApiError("1001", "refused");
        });
        try {
            MyCreditActivity coins = Robolectric.buildActivity(MyCreditActivity.class).setup().get();
            coins.findViewById(R.id.next3_layout).performClick();
            Intent open = shadowOf(coins).getNextStartedActivity();
            CreditRecordActivity records = Robolectric.buildActivity(CreditRecordActivity.class, open).setup().get();
            final LoadingView loading = (LoadingView) records.findViewById(R.id.loading);
            await("the failure", () -> loading.getState() == LoadingView.STATE_FAILED);
        } finally {
            new WalletEndpoints().install();
        }
    }

    @Test
    public void aMallPageLeftBeforeItsAddressCameLoadsItWhenItIsBack() throws Exception {
        final CountDownLatch left = new CountDownLatch(1);
        ApiServer.register("userCredit/get_credit_url.action", call -> {
            try {
                left.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("url", "http://127.0.0.1/mall/7");
            return answer;
        });
        try {
            ActivityController<CreditActivity> mall = Robolectric.buildActivity(CreditActivity.class).setup();
            mall.pause().stop();
            left.countDown();
            mall.restart().resume();
            final CreditActivity page = mall.get();
            await("the mall page", () -> "http://127.0.0.1/mall/7".equals(shadowOf(findWebView(page)).getLastLoadedUrl()));
        } finally {
            new WalletEndpoints().install();
        }
    }

    @Test
    public void signingInIsKeptOncePerDay() throws Exception {
        MyCreditActivity coins = Robolectric.buildActivity(MyCreditActivity.class).setup().get();
        coins.findViewById(R.id.sign_in).performClick();
        final android.support.v4.app.FragmentManager fragments = coins.getSupportFragmentManager();
        await("the sign-in dialog", () -> !fragments.getFragments().isEmpty()
                && fragments.getFragments().get(0) instanceof DialogFragment);
        DialogFragment dialog = (DialogFragment) fragments.getFragments().get(0);
        dialog.getDialog().findViewById(R.id.tv_check_in).performClick();
        await("the sign-in", () -> store.where("sign", "user_id", "7").size() == 1);

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        coins.findViewById(R.id.sign_in).performClick();
        await("the answer", () -> ShadowToast.showedCustomToast(coins.getString(R.string.have_sign), R.id.message));
        assertEquals(1, store.where("sign", "user_id", "7").size());
        assertTrue(AccountPrefs.isLoggedIn(coins));
    }
}
