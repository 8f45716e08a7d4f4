/*
 * Stores and loads string values by key in shared preferences or a private properties file, and
 * reads them from a database cursor. Each method pairs keys[i] with values[i] and does nothing
 * unless both arrays are non-null and non-empty with equal lengths. Empty keys are skipped. Read
 * methods fill the values array in place, and most failures are swallowed.
 */
package com.zendalia.ssp.base.core.common.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class IdCache {

	/**
	 * When true, writes use the blocking commit, which reports failure; when false they use apply,
	 * which returns without a result.
	 */
	private boolean useCommit = true;
	/**
	 * Chooses MODE_MULTI_PROCESS over MODE_PRIVATE when opening preferences.
	 */
	private boolean useMultiProcess = false;
	private long timeoutMillis = 5000;

	void readPrefs(Context context, String name, String[] keys, String[] values) {
		if (context != null && !TextUtils.isEmpty(name) && keys != null
				&& keys.length > 0 && values != null
				&& keys.length == values.length) {
			SharedPreferences pref = context.getSharedPreferences(name,this.useMultiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
			if (pref != null) {
				for (int i = 0; i < keys.length; i++) {
					if (!TextUtils.isEmpty(keys[i])) {
						try {
							// A missing key writes null into the slot, overwriting what the caller
							// put there.
							values[i] = pref.getString(keys[i], null);
						} catch (Exception ex) {
						}
					}
				}
			}
		}
	}

	void writePrefs(Context context, String name, String[] keys, String[] values) {
		if (context != null && !TextUtils.isEmpty(name) && keys != null
				&& keys.length > 0 && values != null
				&& keys.length == values.length) {
			SharedPreferences pref = context.getSharedPreferences(name,
					this.useMultiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					for (int i = 0; i < keys.length; i++) {
						if (!TextUtils.isEmpty(keys[i])) {
							// A null value removes that key from the preferences.
							editor.putString(keys[i], values[i]);
						}
					}

					if (this.useCommit) {
						if (!editor.commit()) {
							Log.e("IdCache", "Failed to commit prefs");
						}
					} else {
						editor.apply();
					}
				}
			}
		}
	}

	void readProperties(Context context, String name, String[] keys, String[] values) {
		if (context != null && !TextUtils.isEmpty(name) && keys != null
				&& keys.length > 0 && values != null
				&& keys.length == values.length) {
			FileInputStream in = null;
			try {
				in = context.openFileInput(name);

				Properties properties = new Properties();
				// If the file is missing or fails to load, the loop is never reached and every
				// value stays as the caller left it.
				properties.load(in);

				for (int i = 0; i < keys.length; i++) {
					if (!TextUtils.isEmpty(keys[i])) {
						try {
							values[i] = properties.getProperty(keys[i]);
						} catch (Exception ex) {
						}
					}
				}

			} catch (Exception e) {
			} finally {
				closeQuietly(in);
			}
		}
	}

	void writeProperties(Context context, String name, String[] keys, String[] values) {
		if (context != null && !TextUtils.isEmpty(name) && keys != null
				&& keys.length > 0 && values != null
				&& keys.length == values.length) {
			Properties properties = new Properties();
			FileInputStream in = null;
			// Loads the current file first, so keys not listed here keep their values; a missing
			// file starts from an empty set.
			try {
				in = context.openFileInput(name);
				properties.load(in);
			} catch (Exception ex) {
			} finally {
				closeQuietly(in);
			}

			for (int i = 0; i < keys.length; i++) {
				if (!TextUtils.isEmpty(keys[i])) {
					try {
						if (values[i] != null) {
							properties.setProperty(keys[i], values[i]);
						} else {
							// A null value deletes the key from the file.
							properties.remove(keys[i]);
						}
					} catch (Exception ex) {
					}
				}
			}

			FileOutputStream out = null;
			try {
				// The merged set replaces the whole file.
				out = context.openFileOutput(name, Context.MODE_PRIVATE);
				properties.store(out, null);
			} catch (Exception e1) {
				Log.e("IdCache", "Failed to save to file " + e1);
			} finally {
				closeQuietly(out);
			}
		}
	}

	boolean readCursor(Cursor cursor, String[] keys, String[] values, boolean needClose) {
		boolean result = false;
		if (cursor != null && keys != null && keys.length > 0
				&& values != null && keys.length == values.length) {
			try {
				// Only the next row is read. With no row the result is false and the values are
				// untouched, and columns missing from the cursor leave their slots unchanged.
				result = cursor.moveToNext();
				if (result) {
					for (int i = 0; i < keys.length; i++) {
						if (!TextUtils.isEmpty(keys[i])) {
							int idx = cursor.getColumnIndex(keys[i]);
							if (idx >= 0) {
								try {
									values[i] = cursor.getString(idx);
								} catch (Exception ex) {
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}

		}

		// The cursor is closed when asked even if the arguments were rejected.
		if (needClose && cursor != null) {
			cursor.close();
		}

		return result;
	}

	private void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ex) {
			}
		}
	}
}
