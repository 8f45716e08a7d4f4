package cn.dradaria.neoshare.message.data;

import java.util.HashMap;
import java.util.Map;

/**
 * How many letters each private conversation (by talker id) shows; it grows as letters arrive and
 * as the user pages back, and is cleared when the conversation goes.
 */
public enum ImLoadCount {
    INSTANCE;

    private final Map<String, Integer> loadCounts = new HashMap<String, Integer>();

    public synchronized int getLoadCount(String talkerId) {
        Integer count = loadCounts.get(talkerId);
        return count == null ? 0 : count;
    }

    public synchronized void setLoadCount(String talkerId, int count) {
        loadCounts.put(talkerId, count);
    }

    public synchronized void incrementLoadCount(String talkerId, int increment) {
        loadCounts.put(talkerId, getLoadCount(talkerId) + increment);
    }

    public synchronized void clearLoadCount(String talkerId) {
        loadCounts.remove(talkerId);
    }
}
