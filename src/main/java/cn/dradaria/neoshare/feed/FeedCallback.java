/*
 * Receives the results of feed requests; FeedSource calls these methods on its own feed thread.
 */
package cn.dradaria.neoshare.feed;

public interface FeedCallback {
    public void onSuccess(String action, final int count, final int valid, final int newsType);

    public void onFailure(String action, String message, final int newsType);
}
