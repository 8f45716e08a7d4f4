/*
 * Installs an APK through a PackageInstaller session and waits for the outcome synchronously.
 * installApk creates a session and streams the file into it as "base.apk". It then commits with a
 * broadcast PendingIntent and blocks on the shared queue until InstallResultReceiver hands over
 * the result intent, or until 180 seconds pass. A result arrives only if that receiver is
 * registered for the action string. The queue has no capacity, so the handoff succeeds only while
 * commitSession is waiting on it. installApk can block for minutes, so it belongs on a worker
 * thread.
 */
package cn.dradaria.upgrade.util;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.Session;
import android.content.pm.PackageInstaller.SessionParams;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class InstallUtil {
	private static String TAG = "InstallUtil";
	/**
	 * Hands result intents from the receiver to commitSession. It has no capacity, so an offer
	 * succeeds only when a taker is waiting.
	 */
	private static SynchronousQueue<Intent> resultQueue = new SynchronousQueue<Intent>();

	public static class InstallResultReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Logger.debug(TAG, "InstallResultReceiver.onReceive " + intent.toString());
			 if ("cn.dradaria.upgrade.action.InstallResultReceiver".equals(intent.getAction())) {
				 try {
					 // Waits up to 5 seconds for commitSession to take the intent. After that the
					 // result is dropped.
					 resultQueue.offer(intent, 5, TimeUnit.SECONDS);
				 }
				 catch (InterruptedException e) {
					 e.printStackTrace();
				 }
			 }
		 }
	}

	/*
	 * return 1-success, 2-fail
	 */
	@TargetApi(Build.VERSION_CODES.P)
	 public static int installApk(Context context, String srcapk) {
		 // Returns 2 in these cases: an empty or missing file, a session-creation error, a copy
		 // error, or a commit that fails or times out. The && chain stops at the first step that
		 // fails, so a failed copy is never committed.
		 Logger.debug(TAG, "installAPI28 " + srcapk);
		 int iRet = 2;
		 try {
			 //1)create PackageInstaller object.
			 File fSrc = new File(srcapk);
			 PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
			 SessionParams sessionParams = new SessionParams(SessionParams.MODE_FULL_INSTALL);

			 //2)create user version install session
			 long apksize = fSrc.length();
			 // File.length is 0 for a missing file, so a bad path is rejected here before any
			 // session exists.
			 if (apksize <= 0) {
				 Logger.warn(TAG, "silent installation failed, because apk file size <= 0.");
				 return iRet;
			 }
			 sessionParams.setSize(apksize); //set the size of the new APK.
			 int sessionId = createSession(packageInstaller, sessionParams);

			 if(sessionId != -1 && copyApkToSession(packageInstaller, sessionId, srcapk)
			 	&& commitSession(context, packageInstaller, sessionId)){
			 	iRet = 1;
			 	Logger.info(TAG, "silent installation succeeded.");
			 }
		 }
		 catch (Exception e) {
		 	e.printStackTrace();
		 }
		 return iRet;
	 }
	 
	/**
	 * Returns -1 when createSession throws IOException. installApk treats -1 as failure.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	private static int createSession(PackageInstaller packageInstaller, SessionParams sessionParams) {
		int sessionId = -1;
		try {
			sessionId = packageInstaller.createSession(sessionParams);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sessionId;
	}

	/**
	 * Streams the file in 64 KB chunks into the session entry "base.apk", declared with the file's
	 * length. fsync flushes the data before success is reported. The session is closed, not
	 * abandoned, on every path, so commitSession can reopen it by id.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	private static boolean copyApkToSession(PackageInstaller packageInstaller, int sessionId, String apkPath) {		
		InputStream in = null;
		OutputStream out = null;
		Session session = null;
		try {
			session = packageInstaller.openSession(sessionId);
			File fSrc = new File(apkPath);
			out = session.openWrite("base.apk", 0, fSrc.length());
			in = new FileInputStream(fSrc);
			int total = 0;
			byte[] buffer = new byte[65536];
			int c;
			while ((c = in.read(buffer)) != -1) {
				total += c;
				out.write(buffer, 0, c);
			}
			session.fsync(out);
			Logger.debug(TAG, "copyInstallFile streamed " + total + " bytes");
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {		
			closeQuietly(in);
			closeQuietly(out);
			if (session != null) {
				session.close();
			}
		}		
		return false;
	}
	
	/**
	 * Reopens the session by id and commits it. The PendingIntent uses request code 1 and
	 * FLAG_UPDATE_CURRENT, so repeated installs reuse the same broadcast. Only STATUS_SUCCESS
	 * returns true. A missing status extra counts as STATUS_FAILURE. STATUS_PENDING_USER_ACTION,
	 * meaning the system asks for user confirmation, is also treated as failure.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	private static boolean commitSession(Context context, PackageInstaller packageInstaller, int sessionId) {
		try{
			Session session = packageInstaller.openSession(sessionId);
			Intent resultIntent = new Intent();
			resultIntent.setAction("cn.dradaria.upgrade.action.InstallResultReceiver");
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        session.commit(pendingIntent.getIntentSender());
			Logger.debug(TAG, "execInstallCommand... blocked until received result");
	        // Blocks for up to 180 seconds for the receiver's handoff. A null result means no
	        // broadcast arrived in time.
	        Intent receiveIntent = resultQueue.poll(180, TimeUnit.SECONDS);
			if (receiveIntent != null) {
				int iResult = receiveIntent.getIntExtra(PackageInstaller.EXTRA_STATUS,
									PackageInstaller.STATUS_FAILURE);
				Logger.info(TAG, "status of silent install: " + iResult);
				if(iResult == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					Logger.warn(TAG, "silent install fail, may be app not having enough permissions.");
				}
				if(iResult == PackageInstaller.STATUS_SUCCESS) {
					Logger.debug(TAG, "execInstallCommand success");
					return true;
				}
				else {
					String sMsg =
					receiveIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
					Logger.debug(TAG, "execInstallCommand Failure ["+sMsg+"]");
				}
			}
			else{
				Logger.debug(TAG, "execInstallCommand wait timeout.");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Ignores close errors, since the copy's result is already decided by this point.
	 */
	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			}
			catch (IOException e) {}
		}
	}

	private static void closeQuietly(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			}
			catch (IOException e) {}
		}
	}
 
}
