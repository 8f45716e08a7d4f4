package cn.dradaria.neoshare.circle;

import android.os.Handler;
import android.os.Looper;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.CircleTopicIdListParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics that the user has joined, ten a page (circle/subject/get_join_subject): a refresh
 * replaces the list, a load-more appends the page after the last topic's update time. The
 * listener hears (on the main thread) how many topics a page brought, or which load failed with
 * which error code. A preview loader (the circle trends page) holds the first page only.
 */
public class CircleTopicsLoader {

    /** What a load does; its name reaches the listener with a failure. */
    public enum LoadAction {
        IDLE, REFRESHING, LOADINGMORE
    }

    public interface CircleTopicsListener {
        void onTopicsLoaded(int size);

        void onTopicsLoadFailed(String action, String errorCode);
    }

    static final int PAGE_SIZE = 10;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CircleTopic> topics = new ArrayList<>();
    private final CircleTopicsListener listener;
    private final boolean preview;
    private LoadAction action = LoadAction.IDLE;

    public CircleTopicsLoader(CircleTopicsListener listener) {
        this(listener, false);
    }

    public CircleTopicsLoader(CircleTopicsListener listener, boolean preview) {
        this.listener = listener;
        this.preview = preview;
    }

    /** The topics loaded so far (the list itself, which later loads change). */
    public List<CircleTopic> getTopics() {
        return topics;
    }

    /** Loads the first page again. */
    public boolean load() {
        return load(true);
    }

    /**
     * Starts a refresh or a load-more; false when none was started (a load is running, or a
     * preview asks for more).
     */
    public boolean load(boolean refresh) {
        if (action != LoadAction.IDLE || (!refresh && preview)) {
            return false;
        }
        action = refresh ? LoadAction.REFRESHING : LoadAction.LOADINGMORE;
        long sinceTime = refresh || topics.isEmpty() ? -1 : topics.get(topics.size() - 1).getUpdateTime();
        RequestManager.INSTANCE.getMyJoinCircleTopic(sinceTime, PAGE_SIZE, action.name(), new RequestCallback() {
            @Override
            public void onSuccess(String responseText, final String task) {
                final CircleTopicIdListParser parser = new CircleTopicIdListParser();
                parser.onRawResponse(responseText);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (parser.getResultCode() == 1) {
                            List<CircleTopic> page = parser.getTopics();
                            if (LoadAction.REFRESHING.name().equals(task)) {
                                topics.clear();
                            }
                            topics.addAll(page);
                            action = LoadAction.IDLE;
                            listener.onTopicsLoaded(page.size());
                        } else {
                            fail(task, parser.getErrorCode());
                        }
                    }
                });
            }

            @Override
            public void onError(RequestException e, final String task) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fail(task, null);
                    }
                });
            }
        });
        return true;
    }

    private void fail(String task, String errorCode) {
        action = LoadAction.IDLE;
        listener.onTopicsLoadFailed(task, errorCode);
    }
}
