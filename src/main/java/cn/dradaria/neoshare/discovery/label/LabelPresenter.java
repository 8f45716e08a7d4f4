package cn.dradaria.neoshare.discovery.label;

import android.content.Context;

import cn.dradaria.neoshare.discovery.model.LabelDetail;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.discovery2.TagDetailRequest;
import cn.dradaria.neoshare.network.discovery2.TagSubscribeRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

/**
 * Presenter for a single label's detail screen; it registers itself with the view on construction
 * so the view can call back before any load starts.
 */
public class LabelPresenter implements LabelContract.Presenter {
    private LabelContract.View2 view;
    private Context context;
    private NeoLabel label;

    public LabelPresenter(LabelContract.View2 view, Context context, NeoLabel label) {
        this.view = view;
        view.setPresenter(this);
        this.context = context;
        this.label = label;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void loadLabels() {
        // An anonymous key has to be fetched before the label can be requested
        if (AccountPrefs.isAppUidDefault(context)) {
            // The label is fetched from onStart, which comes once the anonymous keys are saved.
            ConnectionListener listener = new ConnectionListener() {
                @Override
                public void onStart() {
                    fetchLabel();
                }

                @Override
                public void onFinish() {
                    // onFinish comes only when the key request fails.
                    view.showEmptyState();
                }
            };
            RequestManager.INSTANCE.getAnonymousKey(listener);
        } else {
            fetchLabel();
        }
    }

    @Override
    public void loadMoreLabels() {
        // Load-more sends a subscribe request with type 0 (cancel) and refresh sends type 1
        // (subscribe); the type also picks which loading indicator is touched in the callbacks.
        updateFollow(0);
    }

    @Override
    public void refreshLabels() {
        updateFollow(1);
    }

    private void fetchLabel() {
        new TagDetailRequest(label.getId(), new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                onLabelLoaded((LabelDetail) data);
            }

            @Override
            public void onFail(NetworkException exception) {
                view.showEmptyState();
            }

            public void onLabelLoaded(LabelDetail detail) {
                view.showLabels(detail);
            }
        }).execute();
    }

    /**
     * type 1 maps to the loading footer and type 0 to the refresh spinner on failure; any other
     * value leaves both indicators unchanged.
     */
    private void updateFollow(int type) {
        new TagSubscribeRequest(label.getId(), type, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                onFollowResult((JsonBaseParser) data);
            }

            @Override
            public void onFail(NetworkException exception) {
                if (1 == type) {
                    view.setLoadingVisible(false);
                } else if (type == 0) {
                    view.setRefreshing(false);
                }
            }

            public void onFollowResult(JsonBaseParser result) {
                // On an answer the mapping is the reverse of onFail: type 0 sets the loading footer
                // and type 1 sets refreshing, turned on only when the server's code marks success.
                if (type == 0) {
                    view.setLoadingVisible(result.getErrorCode() == 1);
                } else if (type == 1) {
                    view.setRefreshing(result.getErrorCode() == 1);
                }
            }
        }).execute();
    }
}
