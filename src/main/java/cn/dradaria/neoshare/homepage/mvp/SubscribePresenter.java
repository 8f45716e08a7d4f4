/*
 * Fetches the account's subscribed labels for one label key, 10 per request, and passes them or an
 * error to the view together with pageIndex. refresh always asks for page 1, while loadMore turns
 * its argument into a page through CommonUtils.calcPageCount. A receiver registered in onReset and
 * removed in onUpdate sets isNeedRefresh when a subscribe-change broadcast arrives.
 */
package cn.dradaria.neoshare.homepage.mvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.discovery2.UserTagListRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

public class SubscribePresenter implements HomeContract.Presenter {
    private HomeContract.View2 view;
    private Context context;
    /**
     * 0 after refresh and 1 after loadMore. The view receives the value as it stands when a
     * callback runs, not when the request was made.
     */
    private int pageIndex;
    private String labelKey;
    private boolean isNeedRefresh = false;

    public SubscribePresenter(HomeContract.View2 view,Context context,String labelKey){
        this.view = view;
        this.context = context;
        pageIndex = 0;
        this.labelKey=labelKey;
    }

    @Override
    public void refresh() {
        pageIndex = 0;
        if (view.isAttached()) {
            view.showLoading();
        }
        // The first page is 1, while pageIndex stays 0.
        requestSubscribedLabels(1);
    }

    private void requestSubscribedLabels(int page) {
        NeoLog.debug("jdoe", "makeMySubscribedTagsRequest pageIndex: " + page);
        // Asks RequestManager to cancel pending requests carrying this tag before a new one is
        // sent.
        RequestManager.INSTANCE.cancelAllVolleyApi("get_subscribed_label_request");
        ApiRequest<List<ILabel>> request = new UserTagListRequest(AccountPrefs.getAppTokenId(context),
                labelKey, page, 10, new ResultCallback<List<ILabel>>() {
            @Override
            public void onSuccess(List<ILabel> labels) {
                if (view.isAttached()) {
                    // The cast assumes the callback delivers an ArrayList; any other List type
                    // throws ClassCastException.
                    view.showLabels((ArrayList<ILabel>) labels,pageIndex);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (view.isAttached()) {
                    view.showError(pageIndex);
                }
            }
        });
        // This tag must match the one cancelled above for the cancellation to reach this request.
        request.setTag("get_subscribed_label_request");
        request.execute();
    }

    @Override
    public void loadMore(int pageIndex) {
        // The field becomes 1 whatever the argument is; the argument is used only to compute the
        // page.
        this.pageIndex=1;
        int page=CommonUtils.calcPageCount(pageIndex,10);
        NeoLog.debug("jdoe", "SubscribeContract loadMore: pageIndex: " + page);
        requestSubscribedLabels(page);
    }

    @Override
    public void onReset() {
        registerSubscribeReceiver();
    }

    @Override
    public void onUpdate() {
        // Throws IllegalArgumentException unless onReset registered the receiver first.
        context.unregisterReceiver(subscribeChangedReceiver);
    }

    private void registerSubscribeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.dradaria.neoshare.label.subscribe_changed");
        context.registerReceiver(subscribeChangedReceiver,intentFilter);
    }

    private BroadcastReceiver subscribeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.dradaria.neoshare.label.subscribe_changed".equals(intent.getAction())) {
                // Set on the first matching broadcast; later broadcasts return early while the
                // flag stays true.
                if (isNeedRefresh) return;
                NeoLog.debug("jdoe", "subscribe changed isNeedRefresh: " + isNeedRefresh);
                isNeedRefresh = true;
            }
        }
    };
}
