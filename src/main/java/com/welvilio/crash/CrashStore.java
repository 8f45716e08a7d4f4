/*
 * Persists crash logs in private shared preferences and reads them back. One preferences file
 * holds saved logs keyed by record UUID, or by a supplied key for native crashes. Each value is
 * Base64 of the encoded JSON, then a separator, then a millisecond time. A second file maps a
 * hash-derived key to the last time that crash was saved, so a repeat within five minutes is
 * dropped. loadCrashes deletes entries older than the configured keep time and turns the rest into
 * records, and clearAll empties only the first file.
 */
package com.welvilio.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.StringUtils;
import com.welvilio.common.StorageUtils;
import com.welvilio.core.AgentConfig;
import com.welvilio.log.LogFactory;
import com.welvilio.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CrashStore {
	private static CrashStore instance;

	private String storeName = "WelvilioCrashStore";
	private String crashedStoreName = "WelvilioCrashedStore";
	private static String TAG = "BRSDK-CS";

	private Logger logger;

	private Context context;

	/**
	 * Holds the last log taken by savePendingCrash, kept even when that log was filtered or failed
	 * to save, until clearPendingLog runs.
	 */
	private CrashLogBean pendingLog;

	private int keepTimeSec;

	private CrashStore() {
		logger = LogFactory.getLogger();

		context = ContextHolder.getContext();

		// Keep time in seconds, read once when the singleton is created. loadCrashes removes
		// entries at least this old, and with 0 every entry counts as expired.
		keepTimeSec = StorageUtils.getInt(ContextHolder.getContext(), "CrashKeepTime", "crashKeepTime");
	}

	/**
	 * Created lazily on the first call. It captures the context and the keep time at that moment.
	 */
	public static CrashStore getInstance() {
		if (instance == null) {
			instance = new CrashStore();
		}
		return instance;
	}

	public final CrashLogBean getPendingLog() {
		return pendingLog;
	}

	public final void clearPendingLog() {
		pendingLog = null;
	}

	final boolean savePendingCrash(CrashRecord crash) {
		boolean result = false;
		synchronized (this) {
			// Taking the log clears it on the record, so saving the same record a second time
			// finds no log and returns false.
			pendingLog = crash.takePendingLog();
			try {
				// 保存
				boolean saveToStoreSuccess = false;
				// 如果crash为空，则不做
				if (pendingLog != null) {
					boolean filterBoolean = false;
					// 如果距离上次崩溃超过五分钟，则保存更新数据
					if (pendingLog != null) {
						// The dedupe key joins the non-zero hash codes of dump, name and version
						// as decimal text; for example, hashes 12, -5 and 7 give the key "12-57".
						// When the three hashes sum to zero, the crash is not saved.
						int hashString = pendingLog.mErrorDump == null ? 0
								: pendingLog.mErrorDump.hashCode();
						int ednString = pendingLog.mErrorName == null ? 0
								: pendingLog.mErrorName.hashCode();
						int versionString = pendingLog.mAppVersion == null ? 0
								: pendingLog.mAppVersion.hashCode();
						if (hashString + ednString + versionString != 0) {
							SharedPreferences sp = context.getSharedPreferences(
									crashedStoreName, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							StringBuffer buffer = new StringBuffer();
							if(hashString != 0)
								buffer.append(hashString);
							if(ednString != 0)
								buffer.append(ednString);
							if(versionString != 0)
								buffer.append(versionString);

							String key = buffer.toString();
							long timeinterval = sp.getLong(key, 0);

							// A crash is saved only if its key was last saved more than 300000 ms
							// (five minutes) ago, and an unseen key reads as 0. The new time is
							// committed before the log is written, so a later write failure still
							// suppresses repeats.
							if (System.currentTimeMillis() - timeinterval > 300000L) {
								editor.putLong(key,
										System.currentTimeMillis());
								editor.commit();
								filterBoolean = true;
							} else {
								if (AgentConfig.debugEnabled) {
									logger.debug("filter crash");
								}
							}
						} else {
							filterBoolean = false;
						}
					} else {
						filterBoolean = false;
					}

					if (filterBoolean) {
						SharedPreferences preferences = context
								.getSharedPreferences(storeName, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();

						// The value is Base64 of the encoded JSON, then the separator, then the
						// crash time; loadCrashes splits it back apart. The key is the record's
						// UUID.
						editor.putString(crash.getUuid().toString(),
								Base64.encodeToString(StorageUtils.encode(StringUtils.toJson(pendingLog)), Base64.DEFAULT)
										+ StringUtils.SEPARATOR + crash.crashTime);
						editor.commit();
						saveToStoreSuccess = true;

						// debug mode only
						if (AgentConfig.debugEnabled) {
							logger.debug("save crash key : " + crash.getUuid().toString()); //$NON-NLS-1$
							logger.debug("Save crash success.");
						}
					}
				}
				result = saveToStoreSuccess;
			} catch (Exception e) {
				logger.exception(TAG, e);
				return false;
			}
		}
		return result;
	}

	public final boolean saveNativeCrash(Map<String, Object> crash) {
		boolean result;
		try {
			// 保存
			boolean saveToStoreSuccess = false;
			boolean filterBoolean = false;
			// 如果距离上次崩溃超过五分钟，则保存更新数据
			SharedPreferences sp = context.getSharedPreferences(
					crashedStoreName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			StringBuffer buffer = new StringBuffer();
			// Unlike savePendingCrash, all three hash codes are appended even when zero. A missing
			// "ed", "en" or "av" entry throws inside the try, and the method returns false.
			buffer.append(((String)crash.get("ed")).hashCode())
					.append(((String)crash.get("en")).hashCode())
					.append(crash.get("av").hashCode());

			String key = buffer.toString();
			long timeinterval = sp.getLong(key, 0);

			if (System.currentTimeMillis() - timeinterval > 300000L) {
				editor.putLong(key,
						System.currentTimeMillis());
				editor.commit();
				filterBoolean = true;
			} else {
				if (AgentConfig.debugEnabled) {
					logger.debug("filter native crash");
				}
			}

			if (filterBoolean) {
				SharedPreferences preferences = context.getSharedPreferences(
						storeName, Context.MODE_PRIVATE);
				SharedPreferences.Editor storeEditor = preferences.edit();

				// The entry is stored under the "cg" value with the current time. loadCrashes
				// parses the key as a UUID, so a key that is not a UUID string is logged and
				// skipped there.
				storeEditor.putString((String) crash.get("cg"),
						Base64.encodeToString(StorageUtils.encode(StringUtils.toJson(crash)), Base64.DEFAULT)
								+ StringUtils.SEPARATOR + System.currentTimeMillis());
				storeEditor.commit();
				saveToStoreSuccess = true;

				if (AgentConfig.debugEnabled) {
					logger.debug("save crash key : " + (String) crash.get("cg"));
					logger.debug("Save crash success.");
				}
			}
			result = saveToStoreSuccess;
		} catch (Exception e) {
			logger.exception(TAG, e);
			result = false;
		}
		return result;
	}

	public final List<CrashRecord> loadCrashes() {
		SharedPreferences preferences = context.getSharedPreferences(
				storeName, Context.MODE_PRIVATE);
		final List<CrashRecord> records = new ArrayList<CrashRecord>();
		Map<String, ?> preferencesAll = preferences.getAll();
		for (String preferencesKey : preferencesAll.keySet()) {
			// 取得存储crash内容
			Object stored = preferencesAll.get(preferencesKey);
			try {
				if (stored != null) {
					if (stored instanceof String) {
						String[] apartsInfo = ((String) stored)
								.split(StringUtils.SEPARATOR);
						// Part 1 is the saved time in milliseconds, and age is counted in whole
						// seconds. For example, an entry saved 90500 ms ago is 90 s old, so it is
						// removed with a keep time of 60 and loaded with 120.
						long crashTime = Long.parseLong(apartsInfo[1]);
						byte[] parts = Base64.decode(apartsInfo[0],
								Base64.DEFAULT);

						long savedTime = Long.parseLong(apartsInfo[1]);
						boolean isOverTime = ((System.currentTimeMillis() - savedTime) / 1000) >= keepTimeSec;

						if (isOverTime) {
							synchronized (this) {
								SharedPreferences sp = context
										.getSharedPreferences(storeName, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.remove(preferencesKey);
								editor.commit();
							}
						} else {
							// Each surviving entry becomes a record with the stored log, the
							// stored time and the key as its UUID, so the record's UUID matches
							// its store key.
							CrashLogBean crashLogBean = (CrashLogBean) StringUtils.fromJson(StorageUtils.decode(parts), CrashLogBean.class);
							CrashRecord r = new CrashRecord();

							r.setPendingLog(crashLogBean);
							// 使用存储的时间作为crashTime
							r.crashTime = crashTime;
							// 以存储的key作为uuid
							r.setUuid(preferencesKey);
							records.add(r);
						}
					}
				}
			} catch (Exception e) {
				// A malformed entry is logged and skipped but not removed, so it is met again on
				// the next load.
				logger.exception("Exception encountered while deserializing crash", e);
			}

		}
		return records;
	}

	/**
	 * 清除所有数据
	 */
	public final void clearAll() {
		// Only the log file is cleared. The dedupe timestamps in the second file remain, so a
		// repeat within five minutes is still filtered.
		synchronized (this) {
			SharedPreferences preferences = context
					.getSharedPreferences(storeName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		}
	}
}
