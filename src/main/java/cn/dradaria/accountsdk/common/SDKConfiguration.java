package cn.dradaria.accountsdk.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * What the phone's account app offers: its service, the newer service action, web sign-on and
 * real-name certification all come with the app, so each is there exactly when the app is.
 */
public class SDKConfiguration {
    public static final String ACCOUNT_PACKAGE = "cn.dradaria.accounts";
    private static final String NEW_SERVICE_ACTION = "cn.dradaria.accounts.NBACCOUNT_SERVICE";

    public static boolean isNubiaAccountAppSurport(Context context) {
        return SDKUtils.isAppInstall(context, ACCOUNT_PACKAGE);
    }

    public static boolean isNewAccountIntent(Context context) {
        Intent intent = new Intent(NEW_SERVICE_ACTION);
        intent.setPackage(ACCOUNT_PACKAGE);
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    public static boolean isSurportWebSynLogin(Context context) {
        return isNubiaAccountAppSurport(context);
    }

    public static boolean isSurportCertification(Context context) {
        return isNubiaAccountAppSurport(context);
    }

    /** The maker's ROM ships the account app as part of the system. */
    public static boolean isInNubiaRom(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(ACCOUNT_PACKAGE, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
