package cn.dradaria.upgrade.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The upgrade SDK's background worker: reports run one after another off the caller's thread. */
public class ConversationContract {
    private static final ConversationContract INSTANCE = new ConversationContract();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ConversationContract getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
