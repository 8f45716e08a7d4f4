/*
 * Loads and edits a single circle and reports outcomes to a CircleInfoListener. refresh asks
 * RequestManager for the circle detail. requestCallback parses the response and posts a numbered
 * message to handler, which stores the parsed CircleItem in circleItem and calls the matching
 * listener method. observeCircle, updateCircleInfo, setCircleName and fetchJoinSetting each start
 * their own request, and observeCircle works on the circleItem stored by an earlier successful
 * load.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.CircleUpdateRequest;
import cn.dradaria.neoshare.network.request.api.GlobalConfig;
import cn.dradaria.neoshare.network.request.api.GlobalConfigRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.CircleItemParser;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.Map;

public class CircleInfoPresenter {

    public enum State {
        IDLE
    }

    private CircleInfoListener listener;
    private String circleId;
    /**
     * Set only by the handler when a detail load succeeds; observeCircle and onCircleUpdated read
     * it.
     */
    private CircleItem circleItem;

    /**
     * Cleared when a detail response or error arrives; refresh skips fetchDetail while it is true.
     */
    private boolean fetching;

    public CircleInfoPresenter(String circleId, CircleInfoListener listener) {
        this.circleId = circleId;
        this.listener = listener;
    }

    public void refresh() {
        if (!fetching) {
            fetchDetail();
        }
    }

    /**
     * Message codes: 1 loaded, 2 load failed, 3 updated, 0 token failure, 6 onNetworkError.
     * Created with the no-argument constructor, so it binds to the creating thread's looper and
     * listener calls run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://加载完成
                    circleItem = (CircleItem) msg.obj;
                    if (listener != null) {
                        listener.onCircleLoaded(circleItem);
                    }
                    break;

                case 2://加载失败
                    if (listener != null) {
                        listener.onLoadFailed();
                    }
                    break;

                case 3:
                    if (listener != null) {
                        listener.onCircleUpdated(circleItem);
                    }
                    break;

                case 0://token验证失败
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getCircleInfo");
                    break;

                case 6:
                    if (listener != null) {
                        listener.onNetworkError();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Wraps the callback so the caller hears the raw result first; a null or empty error then also
     * posts message 3, so the listener's onCircleUpdated receives the stored circleItem.
     */
    public void observeCircle(CircleItem.Callback callback) {
        circleItem.join(new CircleItem.Callback() {
            @Override
            public void onResult(String error, Object... args) {
                if (callback != null) {
                    callback.onResult(error, args);
                }
                if (TextUtils.isEmpty(error)) {
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    private RequestCallback requestCallback = new RequestCallback() {

        @Override
        public void onSuccess(String response, String requestParam) {
            // Only responses whose requestParam is "fetch_circle_detail" are handled; any other
            // leaves fetching as it was.
            if ("fetch_circle_detail".equals(requestParam)) {
                fetching = false;
                CircleItemParser parser = new CircleItemParser();
                parser.onRawResponse(response);
                // Error code 1 sends the parsed CircleItem; otherwise the message picks the
                // branch: "1001" token failure, "900009" onNetworkError, anything else load
                // failed.
                if (1 == parser.getErrorCode()) {
                    handler.obtainMessage(1, parser.getParsedResult())
                            .sendToTarget();
                } else {
                    // token验证失败
                    if ("1001".equals(parser.getMessage())) {
                        handler.obtainMessage(0).sendToTarget();

                    } else if ("900009".equals(parser.getMessage())) {
                        handler.obtainMessage(6).sendToTarget();

                    } else {
                        // 请求完成，解析失败
                        handler.obtainMessage(2).sendToTarget();
                    }
                }

            }
        }

        @Override
        public void onError(RequestException e, String requestParam) {
            if ("fetch_circle_detail".equals(requestParam)) {
                fetching = false;
                handler.obtainMessage(2).sendToTarget();

            }
        }
    };

    /**
     * onCircleIdReady receives the new cover image on success, and null on a request failure or an
     * unrecognised code; code "1001" instead broadcasts a token error and calls no listener
     * method.
     */
    public void updateCircleInfo(String name, String description, String inputImg) {
        new CircleUpdateRequest(circleId, name, description, inputImg, new ResultCallback() {
            @Override public void onSuccess(Object data) {
                handleResponse((Map<String, Object>) data);
            }

            @Override public void onFail(NetworkException error) {
                if (listener != null) {
                    listener.onCircleIdReady(null);
                }
            }

            private void handleResponse(Map<String, Object> map) {
                final String code = (String) map.get("code");
                // The code arrives as a string, so it is compared with "1"; a success whose data
                // is not a Circle calls no listener method.
                if (String.valueOf(1).equals(code)) {
                    if (listener != null && map.get("data") instanceof Circle) {
                        Circle circle = (Circle) map.get("data");
                        String image = circle.getCover();
                        listener.onCircleIdReady(image);
                    }

                } else if ("1001".equals(code)) {
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getCircleInfo");
                } else {
                    if (listener != null) {
                        listener.onCircleIdReady(null);
                    }
                }
            }
        }).execute();
    }

    /**
     * Uses the RequestManager singleton rather than RepositoryManager, so the result arrives in
     * requestCallback and not in a DataCallback.
     */
    private void fetchDetail() {
        RequestManager manager = RequestManager.INSTANCE;
        manager.fetchCircleDetail(circleId, requestCallback);
    }

    /**
     * The circleId argument is used instead of the field, and the token is read from AccountPrefs
     * on each call.
     */
    public void setCircleName(String circleId, String tag) {
        String token = AccountPrefs.getAppTokenId(XApplication.getContext());
        RepositoryManager manager = RepositoryManager.getInstance();
        manager.fetchCircleDescription(token, circleId, tag, new DataCallback() {
            @Override public void onSuccess(Object data) {
                handleDescription((String) data);
            }

            @Override public void onFailure(Exception e) {

            }

            private void handleDescription(String data) {

            }
        });
    }

    /**
     * Copies needJoinCircle from the global config into the Settings singleton; a null config
     * leaves the setting unchanged.
     */
    public void fetchJoinSetting() {
        new GlobalConfigRequest(new ResultCallback() {
            @Override public void onSuccess(Object data) {
                handleConfig((GlobalConfig) data);
            }

            @Override public void onFail(NetworkException error) {

            }

            private void handleConfig(GlobalConfig config) {
                if (config != null) {
                    Settings s = Settings.INSTANCE;
                    s.setNeedJoinCircle(config.isNeedJoinCircle());
                }
            }
        }).execute();
    }

    /**
     * onCircleIdReady carries the cover image from updateCircleInfo, or null when the update did
     * not succeed.
     */
    public interface CircleInfoListener {
        void onCircleIdReady(String inputImg);

        void onCircleLoaded(CircleItem circleItem);

        void onCircleUpdated(CircleItem circleItem);

        void onLoadFailed();

        void onNetworkError();
    }
}
