/*
 * Receives NeoObserver's forwarded update, add and remove events with their action type and
 * arguments.
 */
package cn.dradaria.neoshare.observe;

public interface NeoObserverCallback {
    public void onDataUpdate(int actionType, Object... params);

    public void onDataAdd(int actionType, Object... params);

    public void onDataRemove(int actionType, Object... params);

}
