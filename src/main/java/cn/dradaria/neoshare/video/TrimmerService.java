/*
 * A bound service that exposes one remote trimVideo call. Each call runs the native trimmer within
 * the call and reports start, then success or failure, through the client's callback. After a
 * client unbinds, the service kills its own process.
 */
package cn.dradaria.neoshare.video;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dradaria.neoshare.LogUtil2;

import net.video.trimmer.natives.VideoTrimmer;

public class TrimmerService extends Service{
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil2.logErrorTag("vidtrim","onBind");
		return new ITrimmerVideoServiceImpl();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil2.logErrorTag("vidtrim","onCreate ---myPid" + android.os.Process.myPid());
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil2.logErrorTag("vidtrim","onUnbind" + android.os.Process.myPid());
		// Kills the whole process hosting this service one second after a client unbinds, so
		// anything else running in that process ends too.
		try {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		},1000);
		} catch (Exception e) {
			LogUtil2.logErrorTag("vidtrim","killProcess " + android.os.Process.myPid());
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil2.logErrorTag("vidtrim","onDestroy TrimmerService");
	}
	/**
	 * Returns false only when the native trim returns 0; any other return value or an exception
	 * yields true, and trimVideo treats false as success.
	 */
	private boolean ffmpegTrim(String inputFile,String outFile,int start,int end){
		VideoTrimmer trimmer = new VideoTrimmer();
		try
		{
			int ret = trimmer.trim_(inputFile,outFile,start,end);
			if (ret == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex)
		{
			return true;
		}
	}
	public class ITrimmerVideoServiceImpl extends ITrimmerVideoService.Stub{
		@Override
		public void trimVideo(String inputFile, String outFile, int start, int end,
				ITrimmerVideoCallback callback) throws RemoteException {
			LogUtil2.logErrorTag("vidtrim","ITrimmerVideoServiceImpl trimVideo ");
			// trimStart is sent before trimming begins, followed by trimSuccess or trimFail for
			// the same output path.
			callback.trimStart(outFile);
			if(!ffmpegTrim(inputFile,outFile,start,end)){
				callback.trimSuccess(outFile);
			}else{
				callback.trimFail(outFile);
			}
		}
	}

}
