/*
 * Answers device-level questions. It checks whether the app may read accounts, which feature
 * thresholds the installed accounts package reaches, and whether an account of one type exists.
 * Every feature check goes through getVersionCode, which reads the package's versionCode and uses
 * 0 when the package is absent, so all threshold checks are false then. The account checks use the
 * platform AppOpsManager and AccountManager.
 */
package cn.dradaria.oauthsdk.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PackageUtils {

	public static final String NUBIA_ACCOUNTS_PACKNAME = "cn.dradaria.accounts";
    /**
     * Each minimum versionCode is compared with >=. Version 450 therefore passes the OAuth check
     * but not the web sync login check, which needs 509.
     */
    public static final int NUBIA_ACCOUNTS_SUPPORT_OAUTH = 450;
    public static final int NUBIA_ACCOUNTS_SUPPORT_WEB_SYN_LOGIN = 509;
    
    private static final int NEW_ACCOUNT_INTENT = 526;
    
    /**
     * On API 23 and above it first asks AppOpsManager, reading the op name constant through
     * reflection, and that answer is final. If reflection or the check throws, or on older APIs,
     * it falls back to the runtime GET_ACCOUNTS permission check.
     */
    @SuppressLint("InlinedApi")
	public static boolean isCheckAccountPermisson(Context context){
    	int statusTag = PackageManager.PERMISSION_GRANTED;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    		try {
    			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    			Class<?> cpc = appOpsManager.getClass();
    			String opstr = (String)cpc.getDeclaredField("OPSTR_GET_ACCOUNTS").get(cpc);
    			int checkAccountOp = appOpsManager.checkOp(opstr, Binder.getCallingUid(), context.getPackageName());
    			Log.d("PackageUtils","checkAccountOp="+checkAccountOp);
    			return checkAccountOp == AppOpsManager.MODE_ALLOWED;
    		} catch (Exception e1) {
    			e1.printStackTrace();
    		}
    	}
    	int checkPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
    	Log.d("PackageUtils","checkAccountPermission="+checkPermission);
        return checkPermission == statusTag;
    }
    
    public static boolean isNubiaSupportOAuthVersion(Context c) {
        int versionCode = getVersionCode(c, NUBIA_ACCOUNTS_PACKNAME);
        return versionCode >= NUBIA_ACCOUNTS_SUPPORT_OAUTH;
    }
    
	public static boolean isNubiaSupportWebSynLogin(Context c) {
		int versionCode = getVersionCode(c, NUBIA_ACCOUNTS_PACKNAME);
        return versionCode >= NUBIA_ACCOUNTS_SUPPORT_WEB_SYN_LOGIN;
    }
	
	public static boolean isNewAccountIntent(Context c){
		int versionCode = getVersionCode(c, NUBIA_ACCOUNTS_PACKNAME);
		return versionCode >= NEW_ACCOUNT_INTENT;
	}
	
    public static int getVersionCode(Context ctx, String packageName){
      PackageInfo pi = getPackageInfo(ctx, packageName);
      return pi != null ? pi.versionCode : 0;
    }

    public static PackageInfo getPackageInfo(Context ctx, String packageName){
        PackageInfo pi = null;
        try {
            pi = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // package not installed
        }
        return pi;
    }

	public static boolean isAccountLogin(Context appContext) {
		boolean isLogin = false;
		AccountManager mAccountManager =
				AccountManager.get(appContext);
		try {
			// Only the first account of this type is inspected. Any exception from the lookup is
			// printed and leaves the result false.
			Account[] mAccounts = mAccountManager.getAccountsByType("com.ztemt");
			if (mAccounts==null||mAccounts.length == 0) {
				Log.d("PackageUtils","com.ztemt account is null");
			} else {
				Account account = mAccounts[0];
				Log.d("PackageUtils",account.toString());
				if (account!=null)isLogin=true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isLogin;
	}
	
}
