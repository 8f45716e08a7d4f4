/*
 * Posts a task to the main looper with zero delay; it runs later, even when called from the main
 * thread.
 */
package cn.dradaria.neoshare.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtils {

	public  static  void postToMainThread(Runnable task){
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(task, 0);
	
		
	}
}
