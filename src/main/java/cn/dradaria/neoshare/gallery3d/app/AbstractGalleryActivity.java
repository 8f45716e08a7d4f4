/*
 * Base activity that hosts a GLRootView and hands lifecycle, menu, back and result events to a
 * lazily created StateManager. Most calls run between lockRenderThread and unlockRenderThread, and
 * the unlock sits in a finally block so it happens even when the state manager throws. glRootView
 * is set only by setContentView(int), so a subclass must call it with a layout holding
 * gl_root_view before those callbacks run. The state field decides whether pause and destroy do
 * any work and whether back goes to the framework or to the state manager. onPause also clears the
 * shared thumbnail and byte buffer pools.
 */
package cn.dradaria.neoshare.gallery3d.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.GalleryApp;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.gallery3d.data.BitmapPool;
import cn.dradaria.neoshare.gallery3d.data.DataManager;
import cn.dradaria.neoshare.gallery3d.data.MediaItem;
import cn.dradaria.neoshare.gallery3d.util.ThreadPool;
import cn.dradaria.neoshare.gallery3d.ui.GLRoot;
import cn.dradaria.neoshare.gallery3d.ui.GLRootView;

/**
 * Base activity for gallery screens that host a {@link GLRootView}.
 */
public class AbstractGalleryActivity extends BaseFragmentActivity implements GalleryContext {

	/**
	 * Only this value and STATE_SLIDESHOW make onPause and onDestroy do any work, and back goes to
	 * the framework only in this state.
	 */
	protected static final int STATE_IDLE = 0;

	protected static final int STATE_SLIDESHOW = 1;
	
    private boolean fullScreen;
    
    /**
     * Created by getActionHelper. onConfigurationChanged reads the field directly, so
     * getActionHelper must have run before a configuration change arrives.
     */
    private StateManager actionHelper;
    
    /**
     * Current state of the activity
     */
    protected int state = STATE_IDLE;
    
    /**
     * The main OpenGL like root view for the
     * whole activity.
     */
    protected GLRootView glRootView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the window background, so nothing is drawn behind the content view.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Held while the state manager writes its state, and released in finally even if saving
        // throws.
        glRootView.lockRenderThread();
        try {
            super.onSaveInstanceState(outState);
            getActionHelper().saveState(outState);
        } finally {
        	glRootView.unlockRenderThread();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        actionHelper.onConfigurationChange();
        invalidateOptionsMenu();
        // While fullScreen is false, the fullscreen flag follows orientation: it is cleared in
        // portrait and set in any other orientation.
        if (!fullScreen) {
            Window window = getWindow();
            int orientationValue = getResources().getConfiguration().orientation;
            if (orientationValue == Configuration.ORIENTATION_PORTRAIT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Whether the menu is shown is decided by the state manager, not by the framework default.
        return getActionHelper().createOptionsMenu();
    }

    @Override
	public final Context getAndroidContext() {
		return this;
	}
    
    public static DataManager getAppComponent() {
        return GalleryApp.getInstance().getDataManager();
    }

    @Override
	public final ThreadPool getThreadPool() {
        return GalleryApp.getInstance().getThreadPool();
    }
    
    /**
     * Synchronized so that concurrent first calls still create a single StateManager.
     */
    public final synchronized StateManager getActionHelper() {
        if (actionHelper == null) {
        	actionHelper = new StateManager(this);
        }
        return actionHelper;
    }
    
    public final GLRoot getRootView() {
        return glRootView;
    }
    
    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        // The cast fails if the view with that id is not a GLRootView. Other setContentView
        // overloads leave glRootView null.
        glRootView = (GLRootView) findViewById(R.id.gl_root_view);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // The managers resume under the lock, and the GL view resumes after it is released.
        // onPause runs the same steps in reverse order.
        glRootView.lockRenderThread();
        try {
            getActionHelper().resume();
            GalleryApp.getInstance().getDataManager().resume();
        } finally {
            glRootView.unlockRenderThread();
        }
        glRootView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // As in onDestroy, a state other than STATE_IDLE and STATE_SLIDESHOW pauses nothing and
        // keeps the caches.
        if (state != STATE_IDLE && state != STATE_SLIDESHOW) return;
        glRootView.onPause();
        glRootView.lockRenderThread();
        try {
        	getActionHelper().pause();
        	GalleryApp.getInstance().getDataManager().pause();
        } finally {
            glRootView.unlockRenderThread();
        }

        // Clear the shared media caches
        releaseResource(MediaItem.getMicroThumbPool());
        releaseResource(MediaItem.getThumbPool());
        // Unlike the two bitmap pools, this pool is cleared without a null check.
        MediaItem.getBytesBufferPool().clear();
    }
    
	private static void releaseResource(BitmapPool resources) {
		// A null pool is skipped.
		if (resources != null) resources.clear();
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroy runs without the render lock when idle and with it during a slideshow.
        if (state == STATE_IDLE) {
            getActionHelper().destroy();
        } else if (state == STATE_SLIDESHOW) {
            glRootView.lockRenderThread();
            try {
                getActionHelper().destroy();
            } finally {
                glRootView.unlockRenderThread();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        glRootView.lockRenderThread();
        try {
            // The request code, result code and intent are not passed on. The state manager is
            // only told that a result arrived.
            getActionHelper().notifyActivityResult();
        } finally {
            glRootView.unlockRenderThread();
        }
    }

    @Override
    public void onBackPressed() {
        // Only when idle does back reach the framework, where it normally finishes the activity.
        if (state == STATE_IDLE) {
            super.onBackPressed();
        } else {
            // Lock the root view while the state manager handles back.
            glRootView.lockRenderThread();
            try {
                getActionHelper().onBackPressed();
            } finally {
                glRootView.unlockRenderThread();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        glRootView.lockRenderThread();
        try {
            // The finally block still unlocks after the return value is computed.
            return getActionHelper().itemSelected(item);
        } finally {
            glRootView.unlockRenderThread();
        }
    }
}
