/*
 * Catches uncaught exceptions for the whole process and keeps only those whose stack trace
 * mentions the SDK package, storing each one as a JSON record in the exception_cache table. Every
 * path of uncaughtException then hands the exception to the handler that was the default before
 * install() ran. Stored records are read back by loadCrashLogs and removed by clearCrashLogs, and
 * the upload classes in this package call both. reportCrashes starts that upload through the
 * shared TaskScheduler. Each database method closes the DatabaseManager connection when it is
 * done.
 */
package com.zendalia.ssp.base.core.crash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;
import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.database.DatabaseManager;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 异常捕获上报类.
 */
@Instrumented
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	/**
	 * Handler that was the default before install(). When it is null, a crash is only logged and
	 * possibly stored.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * 上次异常信息.
	 */
	private String lastCrashLog = "";

	/**
	 * 数据库操作类.
	 */
	private DatabaseManager dbHelper = DatabaseManager.getInstance();

	/**
	 * 任务调度器.
	 */
	private volatile TaskScheduler taskScheduler = new TaskScheduler();

	private CrashHandler() {
	}

	/**
	 * Lazily creates the single handler. The method is synchronized so that concurrent first calls
	 * cannot create two.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理.
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		try{
			// The full trace text, with every cause, is used both for the package filter and for
			// spotting duplicates.
			String threadLog = formatStackTrace(ex);

			Logger.info("threadLog:" + threadLog);
			//判断是否在自己的包下报的错 只对自己包下的报错进行处理 ，其他直接交给原来
			if (!threadLog.contains(SdkUtils.getSdkPackageName())) {
				// A trace that never mentions the SDK package is not recorded and goes straight to
				// the previous handler.
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
				return;
			}
			// Only the last stored trace is remembered. An identical crash right after is skipped,
			// but a sequence A, B, A stores A twice.
			if (lastCrashLog.equals(threadLog)) {
				Logger.warn("重复捕获相同LOG,中断上报");
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
				return;
			}
			// The trace is remembered before saving, and saveCrashLog catches its own errors, so a
			// repeat of this trace is skipped either way.
			lastCrashLog = threadLog;

			saveCrashLog(buildErrorJson(lastCrashLog));
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
		}catch (Exception e){
			// Any failure while filtering or saving still passes the exception to the previous
			// handler.
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * 初始化SDK的时候进行调用.
	 */
	public void install() {
		// The current default is captured before it is replaced, so that it can be delegated to
		// later.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// This registers the static instance, which only getInstance() assigns, so install() is
		// meant to be called on the object getInstance() returned.
		Thread.setDefaultUncaughtExceptionHandler(instance);
	}

	/**
	 * 返回:在代码中输出的异常信息帖子异常信息.
	 */
	public String formatStackTrace(Throwable aThrowable) {
		// Prints the throwable and then each cause in turn into one string. Because
		// printStackTrace already prints the cause chain, a cause can appear more than once.
		StringBuilder result = new StringBuilder();
		StringWriter ex = new StringWriter();
		PrintWriter pw = new PrintWriter(ex);
		aThrowable.printStackTrace(pw);
		Throwable cause = aThrowable.getCause();
		//循环打印所有异常信息，上报的时候尽可能多的上报异常信息
		while (cause != null) {
		    cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		result.append(ex.toString());
		IoUtils.closeQuietly(pw);
		return result.toString();
	}

	/**
	 * 构建错误日志json.
	 */
	private String buildErrorJson(String errorLog) {
		// Builds one flat JSON object of SDK and device fields, with the trace as error_info and
		// the current time in milliseconds as current_time. A JSONException is only printed, and
		// whatever the stringer holds is returned.
		JSONStringer js = new JSONStringer();
		try {
			js.object()
					.key("svr")
					.value(Config.sdkVersion)
					.key("device")
					.value(Config.getScreenSize())
					.key("cuid")
					.value(Config.getUuid())
					.key("client_id")
					.value(Config.getAndroidId())
					.key("device_id")
					.value(Config.getDeviceId())
					.key("app_id")
					.value(Config.appId)
					.key("ovr")
					.value(Config.getManufacturer())
					.key("info_ms")
					.value(Config.getImei())
					.key("os_id")
					.value(Config.getOsId())
					.key("net_type")
					.value(NetworkUtils.getNetworkTypeName() + "")
					.key("sn").value(Config.sdkName)
					.key("os_level").value(Config.getOsVersion())
					.key("channel_id")
					.value(Config.channelId)
					.key("error_info").value(errorLog)
					.key("current_time")
					.value(System.currentTimeMillis())
					.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return js.toString();
	}

	/**
	 * 保存crash log到本地数据库.
	 */
	private synchronized void saveCrashLog(String log) {
		// Takes the instance monitor and then the DatabaseManager class lock, the same lock
		// TrackManager takes, so inserts from the two classes do not overlap.
		SQLiteDatabase db = this.dbHelper.getDatabase();
		synchronized (DatabaseManager.class) {
			try {
				ContentValues value = new ContentValues();
				value.put("exception_msg", log);
				if(!(db instanceof SQLiteDatabase)) {
					db.insert("exception_cache", null, value);
				}else {
					SQLiteInstrumentation.insert(db, "exception_cache", null, value);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection is closed after every insert, including one that failed.
				this.dbHelper.close();
			}
		}
	}

	/**
	 * 从数据库中将所有的数据加载进来.
	 */
	synchronized Map<String, String> loadCrashLogs() {
		Cursor cursor = null;
		// Maps each row's _id to its stored JSON. On any error, the entries read so far are
		// returned.
		Map<String, String> map = new HashMap<String, String>();
		try {
			SQLiteDatabase db = this.dbHelper.getDatabase();
			String[] columns = new String[] { "_id", "exception_msg" };
			if(!(db instanceof SQLiteDatabase)) {
				cursor = db.query("exception_cache", columns, null, null, null, null, null);
			}else {
				cursor = SQLiteInstrumentation.query(db, "exception_cache", columns, null, null, null, null, null);
			}
			// moveToFirst is false for an empty table, which leaves the map empty.
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(0), cursor.getString(1));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			return map;
		} finally {
			IoUtils.closeQuietly(cursor);
			this.dbHelper.close();
		}
		return map;
	}

	/**
	 * 清空数据库中的信息.
	 */
	synchronized void clearCrashLogs() {
		// Deletes every row, since no selection is given.
		try {
			SQLiteDatabase db = this.dbHelper.getDatabase();
			if(!(db instanceof SQLiteDatabase)) {
				db.delete("exception_cache", null, null);
			}else {
				SQLiteInstrumentation.delete(db, "exception_cache", null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.dbHelper.close();
		}
	}

	/**
	 * 异常上报.
	 */
	public void reportCrashes() {
		// A new upload task is created on each call. Its execute() checks the network switch and
		// the 24-hour interval before anything is sent.
		CrashUploadTask task = new CrashUploadTask();
		task.setScheduler(taskScheduler);
		task.execute();
	}
}
