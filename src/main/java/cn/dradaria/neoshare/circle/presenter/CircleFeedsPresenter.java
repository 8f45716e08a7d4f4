/*
 * Loads a circle's feed pages through RepositoryManager and reports them to a FeedsListener.
 * refresh and loadMore each start a request only while state is IDLE, and they return whether they
 * did. requestFeeds sets REFRESHING or LOADINGMORE. The repository callback copies that state's
 * name into a Message as the action, resets state to IDLE and posts to handler. handler then calls
 * onFeedsLoaded or onError with that action, or broadcasts a token error, on the thread whose
 * looper the Handler was created with.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;
import cn.dradaria.neoshare.service.parser.FeedListParser;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.List;

/**
 * 圈子动态
 */

public class CircleFeedsPresenter {

    /**
     * The name of the non-IDLE value is sent to the listener as the action string, for example
     * "REFRESHING".
     */
    public enum State {
        IDLE, REFRESHING, LOADINGMORE
    }

    private State state;
    private FeedsListener listener;
    private String circleId;
    private final int requestCode = 0;

    public CircleFeedsPresenter(String circleId, FeedsListener listener) {
        state = State.IDLE;
        this.circleId = circleId;
        this.listener = listener;
    }

    public boolean refresh() {
        boolean didRequest = false;
        if (!isLoading()) {
            requestFeeds(true, null);
            didRequest = true;
        }
        return didRequest;
    }

    /**
     * feedId is forwarded to fetchCircleFeeds; refresh sends null in its place.
     */
    public boolean loadMore(String feedId) {
        boolean didRequest = false;
        if (!isLoading()) {
            requestFeeds(false, feedId);
            didRequest = true;
        }
        return didRequest;
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the presenter, and listener calls run there.
     */
    private Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 17:
                    // 加载成功
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        String action = bundle.getString("action");
                        List<Feed> list = (List<Feed>) msg.obj;
                        listener.onFeedsLoaded(action, list);
                    }
                    break;

                case 18:
                    // 加载失败
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        String code = bundle.getString("errorCode");
                        String action = bundle.getString("action");
                        listener.onError(action, code);
                    }
                    break;

                case 0:
                    // token验证失败
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getCircleFeeds");
                    break;

                default:
                    break;
            }
        }

    };

    private void requestFeeds(boolean refresh, String feedId) {
        if (refresh) {
            state = State.REFRESHING;
        } else {
            state = State.LOADINGMORE;
        }

        final String token = AccountPrefs.getAppTokenId(XApplication.getContext());
        RepositoryManager manager = RepositoryManager.getInstance();
        // Page size is fixed at 10 items per request.
        manager.fetchCircleFeeds(token, circleId, feedId, 10, new DataCallback() {
            @Override public void onSuccess(Object data) {
                handleResult((FeedListParser) data);
            }

            @Override public void onFailure(Exception e) {
                Message msg = handler.obtainMessage(18);
                Bundle bundle = new Bundle();
                // The action is read before state is reset to IDLE; in the reverse order the
                // listener would always see "IDLE".
                bundle.putString("action", state.name());
                msg.setData(bundle);
                state = State.IDLE;
                handler.sendMessage(msg);
            }

            private void handleResult(FeedListParser parser) {
                Bundle bundle = new Bundle();
                bundle.putString("action", state.name());
                // Error code 1 means the parse succeeded; otherwise a message of "1001" is treated
                // as a token failure, and any other message is forwarded as the error code.
                if (parser.getErrorCode() == 1) {
                    // 请求完成，解析成功
                    Message msg = handler.obtainMessage(17);
                    List<Feed> list = parser.getFeeds();
                    msg.obj = list;
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                } else if ("1001".equals(parser.getMessage())) {
                    // token验证失败
                    handler.obtainMessage(0).sendToTarget();

                } else {
                    // 请求完成，解析失败
                    Message msg = handler.obtainMessage(18);
                    bundle.putString("errorCode", parser.getMessage());
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                // Reached on every branch, including token failure, so a new refresh or loadMore
                // is allowed afterwards.
                state = State.IDLE;
            }
        });

    }

    private boolean isLoading() {
        return State.REFRESHING.equals(state) || State.LOADINGMORE.equals(state);
    }

    public interface FeedsListener {

        void onFeedsLoaded(String action, List<Feed> list);

        void onError(String action, String code);
    }
}
