/*
 * Reports whether a package is installed by requesting its PackageInfo with flags 0; any
 * exception, such as the NameNotFoundException for an unknown name, is printed and yields false.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils2 {

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInstalled;
    }

}
