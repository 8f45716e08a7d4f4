package cn.dradaria.neoshare.observe;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Follow and blacklist changes reach the observers whose mask names them, until they leave. */
public class NeoObserverManagerTest {

    private final List<NeoObserver> added = new ArrayList<NeoObserver>();

    private NeoObserver observer(int mask, int key, final List<String> log) {
        NeoObserver observer = new NeoObserver(mask, key);
        observer.setListener(new NeoObserverCallback() {
            @Override
            public void onDataUpdate(int actionType, Object... params) {
                log.add("update " + actionType + " " + params[0]);
            }

            @Override
            public void onDataAdd(int actionType, Object... params) {
                log.add("add " + actionType);
            }

            @Override
            public void onDataRemove(int actionType, Object... params) {
                log.add("remove " + actionType);
            }
        });
        NeoObserverManager.INSTANCE.addNeoObserver(observer);
        added.add(observer);
        return observer;
    }

    @After
    public void removeObservers() {
        for (NeoObserver observer : added) {
            NeoObserverManager.INSTANCE.removeNeoObserver(observer);
        }
    }

    @Test
    public void onlyObserversOfTheActionHearItUntilRemoved() {
        List<String> follow = new ArrayList<String>();
        List<String> blacklist = new ArrayList<String>();
        NeoObserver followObserver = observer(NeoObserverManager.SET_FOLLOW | NeoObserverManager.CANCEL_FOLLOW, 0, follow);
        observer(NeoObserverManager.ADD_BLACKLIST_TYPE, 0, blacklist);

        NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(NeoObserverManager.SET_FOLLOW, "u1");
        NeoObserverManager.INSTANCE.notifyNeoObserversDataRemove(NeoObserverManager.CANCEL_FOLLOW, "u1");
        NeoObserverManager.INSTANCE.removeNeoObserver(followObserver);
        NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(NeoObserverManager.SET_FOLLOW, "u2");

        assertEquals("[update 32 u1, remove 64]", follow.toString());
        assertEquals("[]", blacklist.toString());
    }

    @Test
    public void aLastDataUpdateGoesOnlyToTheNewestObserverWithThatKey() {
        List<String> older = new ArrayList<String>();
        List<String> newer = new ArrayList<String>();
        List<String> otherKey = new ArrayList<String>();
        observer(NeoObserverManager.FEED_DETAIL_REMARK, 7, older);
        observer(NeoObserverManager.FEED_DETAIL_REMARK, 7, newer);
        observer(NeoObserverManager.FEED_DETAIL_REMARK, 8, otherKey);

        NeoObserverManager.INSTANCE.notifyNeoObserversLastDataUpdate(NeoObserverManager.FEED_DETAIL_REMARK, 7);

        assertEquals("[]", older.toString());
        assertEquals("[update 128 7]", newer.toString());
        assertEquals("[]", otherKey.toString());
    }
}
