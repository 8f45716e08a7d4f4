/*
 * Process-wide singleton for feed data. Loading and observer or callback registration are
 * forwarded to one FeedSource, built on first use of INSTANCE. Local favorite and comment-count
 * changes are written through FeedDao with the application context. It also keeps its own list of
 * FeedUpdateListeners and fans each notify call out to every listener still alive, on the calling
 * thread, under a lock on that list.
 */
package cn.dradaria.neoshare.feed.data;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.FeedCallback;
import cn.dradaria.neoshare.feed.FeedSource;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.db.FeedDao;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum FeedManager {
    INSTANCE;

    private FeedSource mSource;

    /**
     * Listeners are held weakly so a registered screen can be collected without unregistering.
     * Cleared references stay in the list and are skipped when notifying. The list is copied on
     * write, so a listener that registers or unregisters inside its callback leaves the loop intact.
     */
    private List<WeakReference<FeedUpdateListener>> mFeedUpdateListener;

    /**
     * Runs once, when the enum constant is first touched, so XApplication's context must already
     * be available by then.
     */
    private FeedManager() {
        mSource = new FeedSource(XApplication.getContext());
        mFeedUpdateListener = new CopyOnWriteArrayList<WeakReference<FeedUpdateListener>>();
    }

    /**
     * Returns the boolean FeedSource reports for the request; this class adds no checks of its
     * own.
     */
    public boolean loadNew(int type) {
        return mSource.loadNewFeeds(type);
    }

    public boolean loadMore(int type, String lastId, int limit) {
        return mSource.loadMoreFeeds(type, lastId, limit);
    }

    public void init() {
    }

    public void cacheStore(String feedId, boolean favorate) {
        // Relies on XApplication.getContext() returning the XApplication instance; the cast fails
        // otherwise.
        FeedDao.setStore(((XApplication)XApplication.getContext()), feedId, favorate);
    }

    public void increaseCommentCount(String feedId) {
        FeedDao.increaseCommentCount(((XApplication)XApplication.getContext()), feedId);
    }

    public void decreaseCommentCount(String feedId) {
        FeedDao.decreaseCommentCount(((XApplication)XApplication.getContext()), feedId);
    }
    
    public void registerDataObserver(FeedDataObserver observer) {
        mSource.addDataObserver(observer);
    }

    public void unregisterDataObserver(FeedDataObserver observer) {
        mSource.removeDataObserver(observer);
    }

    public void registerCallback(FeedCallback callback) {
        mSource.addCallback(callback);
    }

    public void unregisterCallback(FeedCallback callback) {
        mSource.removeCallback(callback);
    }

    public void registerFeedUpdateListener(FeedUpdateListener listener) {
        // Each call wraps the listener in a new reference with no check for an existing entry, so
        // registering the same listener twice makes it receive every event twice until it is
        // unregistered twice.
        synchronized (mFeedUpdateListener) {
            WeakReference<FeedUpdateListener> weak = new WeakReference<FeedUpdateListener>(listener);
            mFeedUpdateListener.add(weak);
        }
    }

    /**
     * Removes only the first entry whose live referent equals the listener.
     */
    public void unRegisterFeedUpdateListener(FeedUpdateListener listener) {
        synchronized (mFeedUpdateListener) {
            // Removing inside this loop does not disturb it, because the copy-on-write iterator
            // walks the snapshot taken when the loop began.
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null && weakListener.equals(listener)) {
                    mFeedUpdateListener.remove(item);
                    break;
                }
            }
        }
    }

    public void notifyFeedFavoriteUpdate(Feed feed) {
        // The lock is held while listeners run. Java monitors are reentrant, so a listener that
        // registers or unregisters on this thread does not deadlock, but another thread doing so
        // waits until every listener returns.
        synchronized (mFeedUpdateListener) {
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null) {
                    weakListener.onFavoriteUpdated(feed);
                }
            }
        }
    }

    /**
     * Each notify method differs only in the listener callback it invokes and the argument it
     * forwards.
     */
    public void notifyFollowingFeedStoreUpdate(Feed feed) {
        synchronized (mFeedUpdateListener) {
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null) {
                    weakListener.onFollowingFeedStored(feed);
                }
            }
        }
    }

    public void notifyFollowingFeedDeleteUpdate(Feed feed) {
        synchronized (mFeedUpdateListener) {
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null) {
                    weakListener.onFollowingFeedDeleted(feed);
                }
            }
        }
    }

    public void notifyFollowingUserFollowUpdate(User user) {
        synchronized (mFeedUpdateListener) {
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null) {
                    weakListener.onUserFollowUpdated(user);
                }
            }
        }
    }

    /**
     * Passes the whole Feed to onFeedCommentUpdated, unlike the overload below, which passes only
     * an id and a count to onCommentCountUpdated.
     */
    public void notifyFollowingFeedCommentUpdate(Feed feed) {
        synchronized (mFeedUpdateListener) {
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null) {
                    weakListener.onFeedCommentUpdated(feed);
                }
            }
        }
    }
    
    public void notifyFollowingFeedCommentUpdate(String feedId, int commentCount) {
        synchronized (mFeedUpdateListener) {
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null) {
                    weakListener.onCommentCountUpdated(feedId,commentCount);
                }
            }
        }
    }
    
    /**
     * Same fan-out as the other notify methods, routed to onFeedToppedUpdated.
     */
    public void notifyFeedToTopUpdate(Feed feed) {
        synchronized (mFeedUpdateListener) {
            for (WeakReference<FeedUpdateListener> item : mFeedUpdateListener) {
                FeedUpdateListener weakListener = item.get();
                if (weakListener != null) {
                    weakListener.onFeedToppedUpdated(feed);
                }
            }
        }
    }    


}
