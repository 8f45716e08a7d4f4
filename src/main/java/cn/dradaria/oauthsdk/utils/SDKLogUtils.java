/*
 * Wraps android.util.Log under one fixed tag, with a global DEBUG switch. With DEBUG on, each
 * message is prefixed with the calling thread's name and id and the caller's file and line, found
 * by walking the current stack trace. With it off, only error calls log, and without that prefix.
 * Info, debug and warning calls then do nothing.
 */
package cn.dradaria.oauthsdk.utils;

import android.util.Log;

/**
 * SDK Log类
 *
 */
public class SDKLogUtils {
	
    /**
     * Public and mutable, so it can be changed directly as well as through setLogFlag. Its reads
     * and writes are not synchronized.
     */
    public static boolean DEBUG = false;
    
    private static final String TAG = "NBAccountSDK";
    

    public static void setLogFlag(boolean debug) {
        DEBUG = debug;
    }

	public static void e(String message) {
        if (DEBUG) {
            Log.e(TAG, createMessage(message));
        } else {
        	Log.e(TAG, message);
        }
	}

	public static void i(String message) {
        if (DEBUG) {
            Log.i(TAG, createMessage(message));
        }
    }

	public static void d(String message) {
        if (DEBUG) {
            Log.d(TAG, createMessage(message));
        }
    }

    public static void w(String message) {
        if (DEBUG) {
            Log.w(TAG, createMessage(message));
        }
    }
    
    
    public static void e(String tag, String message) {
        if (DEBUG) {
            Log.e(TAG, "[" + tag + "] " + createMessage(message));
        } else {
        	Log.e(TAG, "[" + tag + "] " + message);
        }
	}

	public static void i(String tag, String message) {
        if (DEBUG) {
            Log.i(TAG, "[" + tag + "] " + createMessage(message));
        }
    }

	public static void d(String tag, String message) {
        if (DEBUG) {
            Log.d(TAG, "[" + tag + "] " + createMessage(message));
        }
    }

    public static void w(String tag, String message) {
        if (DEBUG) {
            Log.w(TAG, "[" + tag + "] " + createMessage(message));
        }
    }
    
    public static void w(String tag, String message, Throwable e) {
    	if (DEBUG) {
    		Log.w(TAG, "[" + tag + "] " + createMessage(message), e);
    	}
    }

	/**
	 * Takes the first stack frame that is not native, not in Thread and not in this class. This
	 * skips the Thread frames and these logging wrappers, so the caller's position is reported. It
	 * returns null if no frame qualifies.
	 */
	private static String getFunctionName() {
		String str = null;
		final StackTraceElement[] t = Thread.currentThread().getStackTrace();
		
		if (t != null) {
			for (StackTraceElement s : t) {
				if (s.isNativeMethod())
					continue;
				if (s.getClassName().equals(Thread.class.getName()))
					continue;
				if (s.getClassName().equals(SDKLogUtils.class.getName()))
					continue;
		
				str = "[" + Thread.currentThread().getName() + "(" + 
						Thread.currentThread().getId() + "):" + s.getFileName()+ ":" +s.getLineNumber() + "]";
				
				return str;
			}		
		}
		
		return str;
	}
	
	private static String createMessage(String msg) {
		String functionName = getFunctionName();
		
		return (functionName == null ? msg : (functionName + " - " + msg));
	}
}
