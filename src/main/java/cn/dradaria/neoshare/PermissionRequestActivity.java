/*
 * Runs a runtime permission request from a title-less, full-screen activity and hands the result
 * back through a callback stored under a string key. A caller uses requestPermissions, which
 * stores the callback in the shared CallbackRegistry and starts this activity with the request
 * code, permission names and key as extras. onCreate checks those extras and asks the system for
 * the permissions, or finishes at once if any extra is missing. When the system answers,
 * onRequestPermissionsResult takes the callback out of the registry, passes on the result and
 * finishes without an animation.
 */
package cn.dradaria.neoshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.LruCache;
import android.view.Window;
import android.view.WindowManager;

import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class PermissionRequestActivity extends Activity {
    private static final String TAG = PermissionConfirmActivity.class.getSimpleName();
    /**
     * Set in processIntent and used later in onRequestPermissionsResult to fetch the callback; if
     * the extra is absent it becomes the empty string.
     */
    private String callbackKey;

    /**
     * Receives the system's arrays unchanged, where grantResults[i] is the outcome for
     * permissions[i].
     */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        processIntent();
        NeoLog.debug(TAG, "onCreate.");
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    public static void requestPermissions(Activity activity, int requestCode, String callbackKey, String[] permissions, PermissionCallback callback) {
        NeoLog.debug(TAG, "request permissions");
        // The callback is stored before the activity starts, so it exists when the result arrives.
        // Reusing a key replaces the earlier callback.
        CallbackRegistry.getInstance().putCallback(callbackKey, callback);
        Intent intent = new Intent(activity, PermissionRequestActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("extra_permission_code", requestCode);
        bundle.putStringArray("extra_permissions", permissions);
        bundle.putString("extra_permission_callback", callbackKey);
        intent.putExtras(bundle);
        // NO_ANIMATION suppresses the opening transition, matching finishWithoutAnimation on the
        // way out.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    private void processIntent() {
        Intent intent = getIntent();
        String[] permissions;
        int requestCode;
        if (intent != null && intent.getExtras() != null) {
            callbackKey = intent.getExtras().getString("extra_permission_callback", "");
            boolean hasCode = intent.getExtras().containsKey("extra_permission_code");
            boolean hasPermission = intent.getExtras().containsKey("extra_permissions");
            requestCode = intent.getExtras().getInt("extra_permission_code");
            permissions = getIntent().getStringArrayExtra("extra_permissions");
            // Both keys must be present and the array must be non-null. getInt returns 0 when the
            // code is absent, so only containsKey can tell a missing code from a real code of 0.
            if (!hasCode || !hasPermission || permissions == null) {
                NeoLog.debug(TAG, "request permission params error.");
                finishWithoutAnimation();
            } else {
                NeoLog.debug(TAG, "request permission.");
                // The system answers asynchronously, in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            NeoLog.debug(TAG, "request permission intent null.");
            finishWithoutAnimation();
        }
    }

    private void finishWithoutAnimation() {
        finish();
        // Calling overridePendingTransition(0, 0) right after finish suppresses the closing
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Taking removes the entry, so a callback fires at most once. Null means the key was never
        // stored, was already taken, or was evicted.
        PermissionCallback callback = CallbackRegistry.getInstance().takeCallback(callbackKey);
        if (callback != null) {
            callback.onPermissionResult(requestCode, permissions, grantResults);
        } else {
            NeoLog.error(TAG, "get callback null with code :" + callbackKey);
        }
        finishWithoutAnimation();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart(){
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    /**
     * Process-wide store of pending callbacks, keyed by the caller's string; put and take are
     * synchronized on the registry.
     */
    public static class CallbackRegistry {
        private LruCache<String, PermissionCallback> callbacks;
        private static CallbackRegistry instance = null;

        private CallbackRegistry() {
            // Holds at most 10 entries. Storing an 11th distinct key evicts the least recently
            // used one, and that caller then gets no result.
            callbacks = new LruCache<String, PermissionCallback>(10);
        }

        public static CallbackRegistry getInstance() {
            // Created lazily on first call; the second check, inside the class lock, stops two
            // threads that both saw null from each creating an instance.
            if (instance == null) {
                synchronized (CallbackRegistry.class) {
                    if (instance == null) {
                        instance = new CallbackRegistry();
                    }
                }
            }
            return instance;
        }

        public synchronized PermissionCallback takeCallback(String key) {
            // Removing after get means a second take for the same key returns null.
            PermissionCallback cb = callbacks.get(key);
            callbacks.remove(key);
            return cb;
        }

        public synchronized void putCallback(String key, PermissionCallback cb) {
            callbacks.put(key, cb);
        }
    }
}
