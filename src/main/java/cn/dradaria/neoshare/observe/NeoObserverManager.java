/*
 * A process-wide singleton registry that broadcasts data events to NeoObserver instances held
 * through weak references, so registering does not keep an observer alive. Callers register with
 * addNeoObserver. The notify methods then walk the list and hand the event to each still-reachable
 * observer, whose own mask decides whether its callback fires. The action constants are single
 * bits, so one observer can combine several with | into its mask.
 */
package cn.dradaria.neoshare.observe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum NeoObserverManager {
    INSTANCE;
    public static final int ADD_BLACKLIST_TYPE = 0x01;
    public static final int REMOVE_BLACKLIST_TYPE = 0x02;
    public static final int ADD_SPECIAL_FOLLOW = 0x04;
    public static final int CANCEL_SPECIAL_FOLLOW = 0x08;
    public static final int SET_FOLLOW = 0x20;
    public static final int CANCEL_FOLLOW = 0x40;
    public static final int FEED_DETAIL_REMARK = 0x80;
    public static final int UPDATE_VIDEO_COVER = 0x100;
    /**
     * Entries whose observer has been collected are not pruned; the notify methods skip them when
     * get() returns null.
     */
    private List<WeakReference<NeoObserver>> mNeoObserverList = null;

    NeoObserverManager() {
        mNeoObserverList = new ArrayList<WeakReference<NeoObserver>>();
    }

    /**
     * Adding the same observer twice creates two entries, so it receives each broadcast twice, and
     * one removeNeoObserver call drops only one of them.
     */
    public void addNeoObserver(NeoObserver observer) {
        if (observer != null) {
            synchronized (mNeoObserverList) {
                WeakReference<NeoObserver> neoObserverWeakReference = new WeakReference<NeoObserver>(
                        observer);
                mNeoObserverList.add(neoObserverWeakReference);
            }
        }
    }

    public void removeNeoObserver(NeoObserver observer) {
        if (observer != null) {
            synchronized (mNeoObserverList) {
                Iterator<WeakReference<NeoObserver>> iterator = mNeoObserverList
                        .iterator();
                while (iterator.hasNext()) {
                    WeakReference<NeoObserver> weakObserver = iterator.next();
                    NeoObserver observerWeak = weakObserver.get();
                    // NeoObserver does not override equals, so this matches the same instance
                    // only.
                    if (observerWeak != null && observerWeak.equals(observer)) {
                        // The break follows the list removal directly, so the iterator is never
                        // advanced after the list has changed.
                        mNeoObserverList.remove(weakObserver);
                        break;
                    }
                }
            }
        }
    }

    public void notifyNeoObserversDataUpdate(int actionType,
                                             Object... params) {
        Iterator<WeakReference<NeoObserver>> iterator = mNeoObserverList
                .iterator();
        while (iterator.hasNext()) {
            WeakReference<NeoObserver> weakObserver = iterator.next();
            NeoObserver observer = weakObserver.get();
            if (observer != null) {
                observer.dispatchDataUpdate(actionType, params);
            }
        }
    }

    public void notifyNeoObserversLastDataUpdate(int actionType,
                                                 Object... params) {
        // Walks from the newest registration backwards and returns at the first match, so only the
        // most recently added qualifying observer is notified.
        for (int i = mNeoObserverList.size() - 1; 0 <= i; i--) {
            NeoObserver observer = mNeoObserverList.get(i).get();
            if (observer != null) {
                // Unlike the broadcasts, this needs the mask to equal actionType exactly, so a
                // combined mask such as 0x21 never matches 0x20 here.
                if (actionType == observer.getTypeMask()) {
                    // params[0] must be a non-null Integer, because it is unboxed and compared
                    // with the observer's key.
                    if ((Integer) params[0] == observer.getKey()) {
                        observer.dispatchDataUpdate(actionType, params);
                        return;
                    }
                }
            }
        }
    }

    public void notifyNeoObserversDataAdd(int actionType,
                                          Object... params) {
        Iterator<WeakReference<NeoObserver>> iterator = mNeoObserverList
                .iterator();
        while (iterator.hasNext()) {
            WeakReference<NeoObserver> weakObserver = iterator.next();
            NeoObserver observer = weakObserver.get();
            if (observer != null) {
                observer.dispatchDataAdd(actionType, params);
            }
        }
    }

    public void notifyNeoObserversDataRemove(int actionType,
                                             Object... params) {
        Iterator<WeakReference<NeoObserver>> iterator = mNeoObserverList
                .iterator();
        while (iterator.hasNext()) {
            WeakReference<NeoObserver> weakObserver = iterator.next();
            NeoObserver observer = weakObserver.get();
            if (observer != null) {
                observer.dispatchDataRemove(actionType, params);
            }
        }
    }

}
