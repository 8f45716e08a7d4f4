package org.lasque.tusdk.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * Stand-in for TuSDK's fragment host screen: shows the TuFragment that a component hands it (kept
 * here by a key that the intent carries, as a fragment with its delegates can't travel in an
 * intent), passes back presses to it and volume keys to a fragment that listens for them.
 */
public class TuSdkFragmentActivity extends FragmentActivity {
    private static final String EXTRA_FRAGMENT_KEY = "tusdk_fragment_key";
    private static final Map<Integer, TuFragment> PENDING = new HashMap<Integer, TuFragment>();
    private static int nextKey;

    /** A fragment that takes the screen's key and touch events. */
    public interface TuSdkFragmentActivityEventListener {
        boolean onActivityKeyDispatcher(TuSdkFragmentActivity activity, int keyCode);

        boolean onActivityTouchMotionDispatcher(TuSdkFragmentActivity activity, boolean show);
    }

    /** Starts a screen that shows the fragment. */
    public static void present(Context context, TuFragment fragment) {
        int key;
        synchronized (PENDING) {
            key = ++nextKey;
            PENDING.put(key, fragment);
        }
        Intent intent = new Intent(context, TuSdkFragmentActivity.class).putExtra(EXTRA_FRAGMENT_KEY, key);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private TuFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(android.R.id.content + 1);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        synchronized (PENDING) {
            fragment = PENDING.remove(getIntent().getIntExtra(EXTRA_FRAGMENT_KEY, 0));
        }
        if (fragment == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
    }

    /** Shows another fragment over the current one; back returns to it. */
    public void pushFragment(TuFragment next) {
        Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content + 1, next)
                .addToBackStack(current == null ? null : current.getClass().getName()).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
        if (current instanceof TuFragment && !((TuFragment) current).onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
        if (current instanceof TuSdkFragmentActivityEventListener
                && ((TuSdkFragmentActivityEventListener) current).onActivityKeyDispatcher(this, keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
