/*
 * Filters events by a bitmask before passing them to a NeoObserverCallback. Each dispatch method
 * forwards only when the action type shares a bit with this observer's mask and a listener has
 * been set. The optional key lets NeoObserverManager pick out one observer for a targeted update.
 */
package cn.dradaria.neoshare.observe;

public class NeoObserver {
    private NeoObserverCallback listener;
    private int typeMask = -1;
    private int key = Integer.MIN_VALUE;

    public NeoObserver(int typeMask) {
        this.typeMask = typeMask;
    }

    public NeoObserver(int typeMask, int key) {
        this.typeMask = typeMask;
        this.key = key;
    }

    public void setListener(NeoObserverCallback snsObserverCallback) {
        this.listener = snsObserverCallback;
    }

    public int getTypeMask() {
        return typeMask;
    }

    public int getKey() {
        return key;
    }

    public void dispatchDataUpdate(int actionType, Object... params) {
        // Bitwise test: a mask of 0x21 passes actionType 0x20 (0x21 & 0x20 = 0x20) but drops 0x04,
        // and a mask of 0 drops everything.
        if ((typeMask & actionType) != 0) {
            if (listener != null) {
                listener.onDataUpdate(actionType, params);
            }
        }
    }

    public void dispatchDataAdd(int actionType, Object... params) {
        if ((typeMask & actionType) != 0) {
            if (listener != null) {
                listener.onDataAdd(actionType, params);
            }
        }
    }

    public void dispatchDataRemove(int actionType, Object... params) {
        if ((typeMask & actionType) != 0) {
            if (listener != null) {
                listener.onDataRemove(actionType, params);
            }
        }
    }

}
