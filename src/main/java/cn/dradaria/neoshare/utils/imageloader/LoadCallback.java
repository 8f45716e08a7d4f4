/*
 * Receives a load's start, failure and result; R types the result.
 */
package cn.dradaria.neoshare.utils.imageloader;

public interface LoadCallback<R> {
    void onStart2();
    void onFailure(Exception e);
    void onResourceReady(R resource);
}
