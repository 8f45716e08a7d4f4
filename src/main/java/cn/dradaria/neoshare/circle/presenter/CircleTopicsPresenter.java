/*
 * Loads a circle's topics in pages through RepositoryManager, keeps the merged list in topics, and
 * tells a TopicsListener how many were fetched or why loading failed. loadTopics starts a request
 * only while state is IDLE. It uses sinceTime -1 for a refresh and the last stored topic's update
 * time for load more. The repository callback posts a message carrying the state's name as the
 * action and resets state to IDLE. handler then clears topics on refresh, drops pinned topics from
 * further pages and appends the rest.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;
import cn.dradaria.neoshare.service.parser.CircleTopicIdListParser;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子话题
 */

public class CircleTopicsPresenter {

    /** 话题列表的加载状态 */
    public enum State {
        IDLE, REFRESHING, LOADINGMORE
    }

    /**
     * getTopics returns this same list, so callers see later merges and removals.
     */
    private List<CircleTopic> topics = new ArrayList<>();
    private String circleId;
    private State state;
    private TopicsListener listener;

    private final int requestCode = 0;

    public CircleTopicsPresenter(String id, TopicsListener listener) {
        state = State.IDLE;
        this.circleId = id;
        this.listener = listener;
    }

    /**
     * Returns false without requesting when a load is already running.
     */
    public boolean loadTopics(boolean isRefresh) {
        boolean didRequest = false;
        if (!isLoading()) {
            long sinceTime = -1;
            if (isRefresh) {
                state = State.REFRESHING;
            } else {
                state = State.LOADINGMORE;
                // The last stored topic's update time is the paging point; with no topics it stays
                // -1, so the request looks like a refresh while still being merged as a load more.
                sinceTime = getLastTopicTime();
                LogUtil2.logDebug("ct-->LoadMore : sinceTime = " + sinceTime);
            }

            final String token = AccountPrefs.getAppTokenId(XApplication.getContext());
            RepositoryManager manager = RepositoryManager.getInstance();
            // Pages hold 5 topics.
            manager.fetchCircleTopics(token, circleId, sinceTime, 5, new DataCallback() {
                @Override public void onSuccess(Object data) {
                    handleTopics((CircleTopicIdListParser) data);
                }

                @Override public void onFailure(Exception e) {
                    Message msg = handler.obtainMessage(18);
                    Bundle bundle = new Bundle();
                    // The action is captured before state returns to IDLE, so the listener learns
                    // which load failed.
                    bundle.putString("action", state.name());
                    msg.setData(bundle);
                    state = State.IDLE;
                    handler.sendMessage(msg);
                }

                private void handleTopics(CircleTopicIdListParser parser) {
                    Log.e("topicdbg", "CircleTopicsRequest onComplete"
                            + parser.getResultCode());
                    Bundle bundle = new Bundle();
                    bundle.putString("action", state.name());
                    // Success is judged on getResultCode, while the token and error branches read
                    // getErrorCode; an error code of "1001" is treated as a token failure.
                    if (parser.getResultCode() == 1) {
                        // 请求完成，解析成功
                        Message msg = handler.obtainMessage(17);
                        List<CircleTopic> list = parser.getTopics();
                        msg.obj = list;
                        msg.setData(bundle);
                        handler.sendMessage(msg);

                    } else if ("1001".equals(parser.getErrorCode())) {
                        // token验证失败
                        handler.obtainMessage(0).sendToTarget();

                    } else {
                        // 请求完成，解析失败
                        Message msg = handler.obtainMessage(18);
                        bundle.putString("errorCode", parser.getErrorCode());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    // Reached on every branch, so the token failure path also allows further
                    // loads.
                    state = State.IDLE;
                }
            });
            didRequest = true;
        }
        return didRequest;
    }

    @SuppressWarnings("unchecked")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 17:
                    // 加载成功
                    if (listener != null) {
                        // Merging happens only when a listener is set; without one the fetched
                        // topics are discarded.
                        Bundle bundle = msg.getData();
                        String action = bundle.getString("action");
                        // A refresh replaces the whole list.
                        if (State.REFRESHING.name().equals(action)) {
                            topics.clear();
                        }

                        List<CircleTopic> list = (List<CircleTopic>) msg.obj;
                        if (list == null) {
                            list = new ArrayList<CircleTopic>();
                        }

                        // size is taken before pinned topics are removed, so onTopicsLoaded
                        // reports the fetched count. Example: 5 fetched with 2 pinned adds 3 to
                        // topics but reports 5.
                        int size = list.size();
                        if (State.LOADINGMORE.name().equals(action)) {
                            // 加载更多时，需要去除已经置顶的话题
                            if (size > 0) {
                                // Walks backwards so that removing index i does not shift the
                                // items still to be checked.
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    CircleTopic t = list.get(i);
                                    if (t.getTop() == 1) {
                                        // 是置顶的话题
                                        list.remove(i);
                                    }
                                }
                            }
                        }
                        topics.addAll(list);
                        listener.onTopicsLoaded(size);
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
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getCircleTopics");
                    break;

                default:
                    break;
            }
        }

    };

    public List<CircleTopic> getTopics() {
        return topics;
    }

    private boolean isLoading() {
        return State.REFRESHING.equals(state) || State.LOADINGMORE.equals(state);
    }

    /**
     * Reads the update time of the last element, which is the last topic appended by the handler.
     */
    private long getLastTopicTime() {
        long sinceTime = -1;
        int size = topics.size();
        if (size <= 0) {
            return sinceTime;
        }
        return topics.get(size - 1).getUpdateTime();
    }

    /**
     * Removes the first equal element from the shared list, which moves the paging point if that
     * element was the last one.
     */
    public void removeTopic(CircleTopic topic) {
        if (topics != null) {
            topics.remove(topic);
        }
    }

    public interface TopicsListener {

        void onTopicsLoaded(int fetchedSize);

        void onError(String action, String code);
    }
}
