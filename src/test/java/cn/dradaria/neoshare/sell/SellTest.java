package cn.dradaria.neoshare.sell;

import cn.dradaria.neoshare.TestSupport;
import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.sell.adapter.IncomeAdapter;
import cn.dradaria.neoshare.sell.adapter.WithdrawDepositRecordAdapter;
import cn.dradaria.neoshare.sell.view.IncomeActivity;
import cn.dradaria.neoshare.sell.view.WithdrawDepositActivity;
import cn.dradaria.neoshare.sell.view.WithdrawDepositRecordActivity;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Selling photos: the income with its monthly bills, withdrawing to the bound account, and the withdrawals. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {

    private Store store;

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    @Before
    public void aSellerWithBills() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", json("{'token_id':'t-7','user_id':'7'}"));
        store.add("user", json("{'user_id':'7','sale_state':1}"));
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -2);
        store.add("bill", json("{'user_id':'7','year':" + month.get(Calendar.YEAR) + ",'month':"
                + (month.get(Calendar.MONTH) + 1) + ",'income':'200'}"));
        month.add(Calendar.MONTH, 1);
        store.add("bill", json("{'user_id':'7','year':" + month.get(Calendar.YEAR) + ",'month':"
                + (month.get(Calendar.MONTH) + 1) + ",'income':'130'}"));
        store.add("withdraw", json("{'user_id':'7','amount':'30','createTime':'1700000000000'}"));
        store.add("account", json("{'user_id':'7','type':1,'open_id':'wx-7','union_id':'u-7','nick_name':'Seven'}"));
        User me = new User();
        me.setUserId("7");
        signIn(RuntimeEnvironment.getApplication(), "t-7", me);
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }


    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theIncomeShowsTheBalanceAndTheMonthlyBillsNewestFirst() throws Exception {
        final IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class).setup().get();
        RecyclerView bills = (RecyclerView) income.findViewById(R.id.nmrv_income);
        final IncomeAdapter adapter = (IncomeAdapter) bills.getAdapter();

        await("the bills", () -> adapter.getDataItemCount() == 2);
        assertEquals("￥300.00", text(income, R.id.tv_income_item_header_balance));
        assertEquals("￥330.00", text(income, R.id.tv_income_item_header_accumulated_income));
        assertEquals("￥130.00", text(income, R.id.tv_income_item_header_last_month_income));
        assertEquals(130.0, adapter.getItems().get(0).getIncome(), 0.001);
    }

    @Test
    public void aWithdrawalGoesToTheBoundAccountWithinTheBalanceAndIsListed() throws Exception {
        final WithdrawDepositActivity withdraw = Robolectric.buildActivity(WithdrawDepositActivity.class)
                .setup().get();
        await("the balance", () -> text(withdraw, R.id.tv_current_balance).equals("￥300.00"));
        assertEquals("Seven", text(withdraw, R.id.tv_wechat_nickname));
        EditText money = (EditText) withdraw.findViewById(R.id.tv_withdraw_deposit_money);

        money.setText("50");
        withdraw.findViewById(R.id.btn_withdraw_deposit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedCustomToast(withdraw.getString(R.string.withdraw_money_less_100), R.id.message));

        money.setText("120");
        // the button takes one press a second
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        withdraw.findViewById(R.id.btn_withdraw_deposit).performClick();
        await("the withdrawal", () -> text(withdraw, R.id.tv_current_balance).equals("￥180.00"));
        assertEquals(2, store.where("withdraw", "user_id", "7").size());

        withdraw.findViewById(R.id.next3_layout).performClick();
        Intent records = shadowOf(withdraw).getNextStartedActivity();
        ActivityController<WithdrawDepositRecordActivity> opening = Robolectric.buildActivity(
                WithdrawDepositRecordActivity.class, records).create().start().postCreate(null).resume();
        final RecyclerView rows = (RecyclerView) opening.get().findViewById(R.id.recycler_view);
        final WithdrawDepositRecordAdapter recordAdapter = (WithdrawDepositRecordAdapter)
                TestSupport.innerAdapter(rows.getAdapter());
        await("the records", () -> recordAdapter.getDataItemCount() == 2);
        assertEquals(120.0, recordAdapter.getItems().get(0).getWithdrawDepositMoney(), 0.001);
        // shown once they came: the header, the two records and one footer, which tells that no more come
        opening.visible();
        await("the rows", () -> rows.getChildCount() == rows.getAdapter().getItemCount());
        assertEquals(4, rows.getChildCount());
        assertEquals(LoadingFooter.State.TheEnd, ((LoadingFooter) rows.getChildAt(3)).getState());
    }

    @Test
    public void theRecordsShowTheFirstPageOnceOnAPullAndPageOnByScrolling() throws Exception {
        for (int i = 1; i <= 18; i++) {
            store.add("withdraw", json("{'user_id':'7','amount':'" + (100 + i) + "','withdrawalMoney':'" + (100 + i)
                    + "','createTime':'1700000000000'}"));
        }
        WithdrawDepositRecordActivity screen = Robolectric.buildActivity(WithdrawDepositRecordActivity.class)
                .setup().visible().get();
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler_view);
        final WithdrawDepositRecordAdapter recordAdapter = (WithdrawDepositRecordAdapter)
                TestSupport.innerAdapter(rows.getAdapter());
        final PullRefreshLayout refresh = (PullRefreshLayout) screen.findViewById(R.id.pull_refresh_layout);
        await("the first page", () -> recordAdapter.getDataItemCount() == 18 && !refresh.isRefreshing());

        // pulled down, it shows the first page again, once
        TestSupport.pull(refresh);
        assertTrue(refresh.isRefreshing());
        await("the refresh", () -> !refresh.isRefreshing());
        assertEquals(18, recordAdapter.getDataItemCount());
        assertEquals(118.0, recordAdapter.getItems().get(0).getWithdrawDepositMoney(), 0.001);

        // swiped to its end, it asks for the next page and shows it below the first
        for (int swipe = 0; swipe < 5; swipe++) {
            long now = android.os.SystemClock.uptimeMillis();
            rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 400, 0));
            for (int y = 360; y >= 0; y -= 40) {
                rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 400 - y, MotionEvent.ACTION_MOVE, 300, y, 0));
            }
            rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 300, 0, 0));
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        await("the next page", () -> recordAdapter.getDataItemCount() != 18);
        assertEquals(19, recordAdapter.getDataItemCount());
        assertEquals(118.0, recordAdapter.getItems().get(0).getWithdrawDepositMoney(), 0.001);
    }
}
