package cn.dradaria.neoshare.repository;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.sell.model.IncomeModel;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SellRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private Store store;

    @Before
    public void sellerWithBills() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("user", row("user_id", "10", "sale_state", "1"));
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -2);
        store.add("bill", row("user_id", "10", "year", "" + month.get(Calendar.YEAR), "month", "" + (month.get(Calendar.MONTH) + 1), "income", "7.70"));
        month.add(Calendar.MONTH, 1);
        store.add("bill", row("user_id", "10", "year", "" + month.get(Calendar.YEAR), "month", "" + (month.get(Calendar.MONTH) + 1), "income", "12.30"));
        store.add("bill", row("user_id", "11", "year", "" + month.get(Calendar.YEAR), "month", "" + (month.get(Calendar.MONTH) + 1), "income", "100"));
        store.add("withdraw", row("user_id", "10", "amount", "5"));
        store.add("post", row("user_id", "10", "create_time", "1", "on_sale", "1"));
        store.add("post", row("user_id", "10", "create_time", "2", "on_sale", "0"));
        User me = new User();
        me.setUserId("10");
        signIn(context, "t-10", me);
    }

    @Test
    public void theIncomeIsTheSellersOwnFromWhatTheServerHolds() throws Exception {
        SellRepository.INSTANCE.requestIncome(callback());
        IncomeModel income = (IncomeModel) awaitResult();

        assertEquals(20.0, income.getAccumulatedIncome(), 0.001);
        assertEquals(12.3, income.getLastMonthIncome(), 0.001);
        assertEquals(15.0, income.getBalance(), 0.001);
        assertEquals(1, income.getPicNumSelling());
        assertEquals(1, income.getSignState());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billsArePagedNewestMonthFirst() throws Exception {
        SellRepository.INSTANCE.requestBillList(null, 1, callback());
        List<BillModel> first = (List<BillModel>) awaitResult();
        results.clear();
        SellRepository.INSTANCE.requestBillList(first.get(0).getId(), 5, callback());
        List<BillModel> rest = (List<BillModel>) awaitResult();

        assertEquals(1, first.size());
        assertEquals(12.3, first.get(0).getIncome(), 0.001);
        assertEquals(1, rest.size());
        assertEquals(7.7, rest.get(0).getIncome(), 0.001);
    }

    @Test
    public void anExpiredTokenGivesNoIncome() throws Exception {
        store.remove("session", "token_id", "t-10");
        SellRepository.INSTANCE.requestIncome(callback());

        assertNull(awaitResult());
    }

    private <T> DataCallback<T> callback() {
        return new DataCallback<T>() {
            @Override
            public void onSuccess(T data) {
                results.add(data);
            }

            @Override
            public void onFailure(Exception e) {
                results.add(e);
            }
        };
    }

    private Object awaitResult() throws Exception {
        await("a result", () -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }
}
