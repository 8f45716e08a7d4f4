/*
 * Keeps tracking URLs in the trackers table until they are sent, and starts their uploads. New
 * URLs go to a TrackUploadTask whose request stores each one through addTracker before sending it.
 * Rows that get a status below 300 are removed by deleteTracker, and after the last URL of a batch
 * the task calls sendPending, which resends every stored row with a task that does not chain
 * again. The three database methods lock DatabaseManager.class and close the connection
 * afterwards.
 */
package com.zendalia.ssp.base.core.track;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;
import com.zendalia.ssp.base.core.database.DatabaseManager;
import com.zendalia.ssp.base.core.frame.callback.ReadyCallback;
import com.zendalia.ssp.base.core.host.model.MappingEntry;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 监播管理类.
 */
@Instrumented
public class TrackManager {


	/**
	 * 单例.
	 */
	private static TrackManager instance;

	private long lastTrackTime = 0;

	/**
	 * 数据库操作类.
	 */
	private DatabaseManager dbHelper = DatabaseManager.getInstance();
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	public static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/**
	 * Lazily creates the single manager, synchronized against concurrent first calls.
	 */
	public static synchronized TrackManager getInstance() {
		if (instance == null) {
			instance = new TrackManager();
		}
		return instance;
	}

	private TrackManager() {

	}

	/**
	 * 上报监播历史.
	 */
	public void reportHistory(Set<String> trackers, String from) {
		if (trackers.isEmpty()) {
			Logger.warn("没有错误监播历史");
			return;
		}
		Logger.error("reportTrack");
		// The last flag is true only when from equals the fixed source tag, and it makes the
		// request send the WebView user agent. Passing false for clearDbAfterSend means stored
		// rows are resent after the last URL.
		new TrackUploadTask(trackers,null,false,"adhub".equals(from)).execute();
	}

	/**
	 * 上报监播.
	 *
	 * @param callback  全部监播发送成功后的回调
	 * @param trackers  要上报的监播
	 * @param sendTimes 为0时带回调上报,否则按监播历史上报
	 */
	public void reportWithCallback(int sendTimes, final ReadyCallback callback,
								   Set<String> trackers,String from) {
		//次数为0时带回调上报
		if (sendTimes == 0) {
			// Same upload as reportHistory, but with the callback, which runs only if every URL in
			// the batch gets a status below 300.
			new TrackUploadTask(trackers, callback,false,"adhub".equals(from)).execute();
		} else {
			reportHistory(trackers,from);
		}
	}

	/**
	 * 上报错误监播.
	 *
	 * @param url      监播URL
	 * @param code     监报状态码
	 * @param msg      监播提示信息
	 * @param extraMsg 其他数据信息
	 */
	public void reportImpError(String url, int code, String msg, String extraMsg) {
		Logger.debug("reportImpErrorTrack url:" + url + ",errCode:" + code + ",errorMsg:" + msg);
		if (!TextUtils.isEmpty(url)) {
			try {
				// url is reassigned only after the whole chain succeeds. If encoding or a
				// replacement throws, for example on a null msg or extraMsg, the original URL with
				// its placeholders is sent. Example: code 3 turns {ERROR_CODE} into 3.
				url = url.replace("{ERROR_CODE}", code + "")
						.replace("{ERROR_TIME}", System.currentTimeMillis() + "")
						.replace("{ERROR_MESSAGE}", URLEncoder.encode(msg, "UTF-8"))
						.replace("{EXTRA_JSON}", extraMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Set<String> err = new HashSet<String>(Arrays.asList(url));
			// Uses no custom user agent and false for clearDbAfterSend, so after this one URL the
			// stored rows are resent as well.
			TrackUploadTask task = new TrackUploadTask(err, (ReadyCallback) null,false);
			task.execute();
		}
	}

	/**
	 * 发送所有的监播.
	 */
	public synchronized void flush() {
		sendPending();
	}

	/**
	 * 发送所有的监播.
	 */
	synchronized void sendPending() {
		Set<MappingEntry> trackers = loadTrackers();
		// fromTrackerList false sends the loaded rows as they are. clearDbAfterSend true stops the
		// task from calling sendPending again when it finishes, which would otherwise repeat
		// without end.
		TrackUploadTask task = new TrackUploadTask(false, trackers, null,true);
		task.execute();
	}

	/**
	 * 从数据库中加载所有的监播.
	 */
	private Set<MappingEntry> loadTrackers() {
		Cursor cursor = null;
		Set<MappingEntry> trackers = new HashSet<MappingEntry>();
		synchronized (DatabaseManager.class) {
			try {
				SQLiteDatabase db = this.dbHelper.getDatabase();
				String[] columns = new String[]{"_id", "url"};
				// addTracker always stores last_request_time 0, so the filter >= 0 matches every
				// row it inserted.
				String lastRequestTime = 0l+"";
				String[] selectionArgs = {lastRequestTime + ""};
				if(!(db instanceof SQLiteDatabase)) {
					cursor = db.query("trackers", columns,
							"last_request_time >= ?", selectionArgs, null, null, "last_request_time");
				}else {
					cursor = SQLiteInstrumentation.query(db, "trackers", columns,
							"last_request_time >= ?", selectionArgs, null, null, "last_request_time");
				}
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						MappingEntry entry = new MappingEntry();
						// The row id is carried in time so that a successful send can delete
						// exactly this row.
						entry.time = id;
						entry.key = cursor.getString(cursor.getColumnIndex("url"));
						trackers.add(entry);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// A query failure returns whatever entries were read before it, possibly none.
				e.printStackTrace();
			} finally {
				IoUtils.closeQuietly(cursor);
				this.dbHelper.close();
			}
		}
		return trackers;
	}

	/**
	 * 从数据库中删除一条监播.
	 *
	 * @param trackId 需要删除的id
	 */
	void deleteTracker(long trackId) {
		SQLiteDatabase db = null;
		synchronized (DatabaseManager.class) {
			try {
				// addTracker returns -1 when nothing was stored, so negative ids are skipped.
				if (trackId < 0) {
					Logger.warn("监播为空");
					return;
				}
				db = this.dbHelper.getDatabase();
				String[] selectionArgs = new String[]{trackId + ""};
                if(!(db instanceof SQLiteDatabase)) {
                	db.delete("trackers", "_id =?", selectionArgs);
                }else {
                	SQLiteInstrumentation.delete(db, "trackers", "_id =?", selectionArgs);
                }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// close() is called only when a connection was obtained; the early return for a
				// negative id skips it.
				if (db != null) {
					this.dbHelper.close();
				}
			}
		}
	}

	/**
	 * 将监播URL加入到数据库中.
	 */
	long addTracker(String url) {
		// Returns -1 for an empty url or when insertion throws; otherwise returns the insert
		// result.
		long id = -1;
		SQLiteDatabase db = null;
		synchronized (DatabaseManager.class) {
			try {
				if (TextUtils.isEmpty(url)) {
					Logger.warn("监播为空");
					return id;
				}
				db = this.dbHelper.getDatabase();
				// The insert runs inside a transaction. If setTransactionSuccessful is not
				// reached, endTransaction in the finally block rolls it back.
				db.beginTransaction();
				Logger.info("addTracker track  : " + url);
				ContentValues values = new ContentValues();
				values.put("url", url);
				values.put("last_request_time", 0);
                if(!(db instanceof SQLiteDatabase)) {
                	id = db.insert("trackers", null, values);
                }else {
                	id = SQLiteInstrumentation.insert(db, "trackers", null, values);
                }
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					try {
						// Errors from ending the transaction are swallowed so that close() is
						// still reached.
						if (db.inTransaction()) {
							db.endTransaction();
						}
					} catch (Exception e) {
					}
					this.dbHelper.close();
				}
			}
		}
		return id;
	}
}
