package cn.dradaria.componentsdk.pay;

import android.app.Activity;

/**
 * Base of the pay component's screens: told when the result-checking countdown ends.
 */
public abstract class BaseActivity extends Activity {

    public abstract void onTimerFinish();
}
