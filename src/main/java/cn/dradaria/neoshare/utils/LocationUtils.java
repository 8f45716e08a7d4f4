/*
 * Checks whether the device location setting is on and, when it is off, offers a dialog that opens
 * the system location settings. ensureLocationEnabled combines both: it reports the current state
 * and shows the dialog as a side effect.
 */
package cn.dradaria.neoshare.utils;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.framework.ActivityStates;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class LocationUtils {

    /**
     * On KitKat and later it reads LOCATION_MODE and treats any value other than off as enabled,
     * while a missing setting counts as disabled. On earlier versions location counts as on when
     * the allowed-providers string is non-empty.
     */
    public static boolean isLocationEnabled() {
        int locationMode;
        boolean isLocationEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(XApplication.getXContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
         } else {
            String locationProviders = Settings.Secure.getString(XApplication.getXContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isLocationEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isLocationEnabled;
    }

    /**
     * Returns the state at the moment of the call. If the user then turns location on from the
     * dialog, the caller learns of it only through the activity result with request code 1001.
     */
    public static boolean ensureLocationEnabled(FragmentActivity activity) {
        boolean isEnabled = isLocationEnabled();
        if (!isEnabled) {
            showLocationSettingsDialog(activity);
        }
        return isEnabled;
    }

    public static void showLocationSettingsDialog(final FragmentActivity activity) {
        // The dialog is skipped for destroyed or finishing activities, so no fragment transaction
        // is attempted on an activity that is going away.
        if (!ActivityStates.isActivityDestroyed(activity) && !activity.isFinishing()) {
            DialogUtils2.createDialog(activity,
                    -1,
                    R.string.please_open_loaction_switch,
                    R.string.goto_open,
                    R.string.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CrashTrail.getInstance().onClickEventEnter(view, LocationUtils.class);
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivityForResult(intent, 1001);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel only records the click and starts nothing.
                            CrashTrail.getInstance().onClickEventEnter(view, LocationUtils.class);
                        }
                    })
            .showWithDefaultTag(activity.getSupportFragmentManager());
        }
    }
}
