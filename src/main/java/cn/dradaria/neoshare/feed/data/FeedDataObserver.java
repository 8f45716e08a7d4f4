/*
 * Callback for a key and value pair whose data has changed.
 */
package cn.dradaria.neoshare.feed.data;

/**
 * 数据变化的观察者接口
 */
public interface FeedDataObserver {
    public void onDataUpdated(String key, String value);
}
