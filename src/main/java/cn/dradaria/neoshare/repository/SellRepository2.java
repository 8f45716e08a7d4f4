/*
 * Starts the two account requests used by the sell screens: AccountBalanceRequest yields an
 * IncomeModel, and IncomeListRequest yields a page of BillModel entries selected by lastId and
 * pageSize. Each method executes its request at once and returns it so the caller can hold on to
 * it. The class keeps no state apart from its lazily created instance.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.network.request4.AccountBalanceRequest;
import cn.dradaria.neoshare.network.request4.IncomeListRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.sell.model.IncomeModel;

import java.util.List;

public class SellRepository2 {

    volatile private static SellRepository2 instance = null;

    private SellRepository2() { }

    /**
     * Double-checked locking: the lock is taken only while instance is null. The second check
     * stops two threads that both passed the first check from each building an instance, and
     * volatile makes the published object visible to the unlocked read.
     */
    public static SellRepository2 getInstance() {
        if (instance == null) {
            synchronized (SellRepository2.class) {
                if (instance == null) {
                    instance = new SellRepository2();
                }
            }
        }
        return instance;
    }

    ApiRequest<IncomeModel> getSellInfo(ResultCallback<IncomeModel> callback) {
        ApiRequest<IncomeModel> request = new AccountBalanceRequest(callback);
        request.execute();
        return request;
    }

    ApiRequest<List<BillModel>> getSellList(String lastId, int pageSize, ResultCallback<List<BillModel>> callback) {
        ApiRequest<List<BillModel>> request = new IncomeListRequest(lastId, pageSize, callback);
        request.execute();
        return request;
    }
}
