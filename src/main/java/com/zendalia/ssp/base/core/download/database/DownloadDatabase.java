/*
 * Persists download records and install-failure counts in SQLite through a single shared instance
 * obtained from getInstance. Each public method opens the shared database handle, runs its
 * statement and closes the handle again. A reference count means only the first open obtains the
 * writable database and only the last close releases it, so overlapping callers share one
 * connection. Download rows are matched by down_url in updates and deletes, and loadDownloadInfos
 * purges expired rows before reading the rest back into DownloadItem objects. Writes other than
 * the two REPLACE statements run inside a transaction that is rolled back when an exception is
 * caught.
 */
package com.zendalia.ssp.base.core.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载的信息写到数据库里面
 */
@Instrumented
public class DownloadDatabase {
    /**
     * Created lazily by getInstance and never reset once set; the constructor is private, so this
     * is the only instance.
     */
    private static DownloadDatabase instance;
    /**
     * Number of callers currently between openDatabase and closeDatabase; zero means the handle is
     * closed or not yet opened.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Handle shared by all methods while openCount is above zero; it is fetched again from the
     * helper each time the count rises from zero to one.
     */
    private SQLiteDatabase database;

    private SQLiteOpenHelper helper;

    private DownloadDatabase(Context context) {
        // 初始化
        helper = new DownloadDbHelper(context);
    }

    /**
     * Synchronized on the class so two threads cannot both see null and build two instances; the
     * context only matters on the first call and is ignored afterwards.
     */
    public synchronized static DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context);
        }
        return instance;
    }

    /**
     * 插入或者更新数据
     *
     * @param downloadItem 下载包的实体类
     */
    public synchronized void saveDownloadInfo(DownloadItem downloadItem) throws Exception {
        // The handle is released only by the closeDatabase call at the end of this method, so each
        // completed save leaves openCount where it started.
        SQLiteDatabase database = openDatabase();
        // Order must match the column list in sqlStr one for one: the app icon goes into
        // deep_link_tracker, the download path into deep_link_path and the save path into
        // down_path, the same mapping loadDownloadInfos reads back.
        Object[] bindArgs = new Object[]{downloadItem.getName(),  // 名称
                downloadItem.getCurrentFileSize(),  //文件大小
                downloadItem.getDescription(),  //描述
                downloadItem.getDownLoadUrl(),  // 下载地址
                downloadItem.getDownloadedTracker(),  // 已下载上报
                downloadItem.getInstalledTracker(),   // 安装上报
                downloadItem.getOpenTracker(),  // 打开上报
                downloadItem.getClickTracker(),  // 点击上报
                downloadItem.getAppIcon(),   // 深度链接
                downloadItem.getDownloadPath(),   // 深度链接路径
                downloadItem.getSavePath(),   // 本地保存路径
                downloadItem.getCurrentState(),  // 下载状态
                downloadItem.getExpirationTime(),   // 过期时间
                System.currentTimeMillis(), //开始时间
                downloadItem.getNetType(), // 网络类型
                downloadItem.getETag()  // ETag记录当前下载文件的版本号
        };

        // REPLACE makes SQLite delete any existing row that would break a uniqueness constraint
        // before inserting, so saving an item again overwrites it, and start_time is reset to the
        // current time on every save.
        String sqlStr = "REPLACE INTO download_info(name , size , desc , down_url , downloaded_tracker , installed_tracker , open_tracker , click_tracker , deep_link_tracker , deep_link_path , down_path , file_state , download_expiration_time , start_time , net_type , e_tag) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, sqlStr, bindArgs);
        } else {

            database.execSQL(sqlStr, bindArgs);
        }

        closeDatabase();
    }

    /**
     * 删除过期记录后读取所有的下载信息
     *
     * @return 下载的任务集合
     */
    public synchronized ArrayList<DownloadItem> loadDownloadInfos() {
        Cursor cursor = null;


        SQLiteDatabase database = null;
        try {
            // 删除数据库里面所有的过期下载文件
            database = openDatabase();
            database.beginTransaction();
            // Current time in milliseconds, bound to the single placeholder of the clause below.
            String[] whereArgs = new String[]{"" + System.currentTimeMillis()};
            // A row counts as expired once the time since its start exceeds its stored duration:
            // with start_time 1000 and download_expiration_time 500, a load at 1600 gives 600 >
            // 500 and deletes the row, while a load at 1400 keeps it.
            String whereClause = "" + " ? - start_time > download_expiration_time";

            if (database instanceof SQLiteDatabase) {
                SQLiteInstrumentation.delete(database, "download_info", whereClause, whereArgs);
            } else {
                database.delete("download_info", whereClause, whereArgs);
            }

            // Without this mark, endTransaction in the finally block rolls the delete back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                // Checked because beginTransaction may not have run if opening failed, and
                // endTransaction outside a transaction throws.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                closeDatabase();
            }
        }
        // Built before the read so that an exception while querying still returns an empty or
        // partly filled list rather than null.
        ArrayList<DownloadItem> downLoadItems = new ArrayList<DownloadItem>();
        try {
            // Opened again because the purge above already closed the handle if it was the only
            // holder.
            database = openDatabase();

            //读取数据
            if (database instanceof SQLiteDatabase) {
                cursor = SQLiteInstrumentation.query(database, "download_info",
                        new String[]{"desc", "size", "down_path", "down_url",
                                "e_tag", "file_state", "download_expiration_time", "name", "downloaded_tracker", "open_tracker",
                                "installed_tracker", "click_tracker", "deep_link_tracker", "deep_link_path", "net_type"},
                        null, null, null, null, null);
            } else {
                cursor = database.query("download_info",
                        new String[]{"desc", "size", "down_path", "down_url",
                                "e_tag", "file_state", "download_expiration_time", "name", "downloaded_tracker", "open_tracker",
                                "installed_tracker", "click_tracker", "deep_link_tracker", "deep_link_path", "net_type"},
                        null, null, null, null, null);
            }

            // An empty table makes moveToFirst return false and leaves the list empty; columns are
            // looked up by name, so their order in the projection does not matter.
            if (cursor.moveToFirst()) {
                do {
                    DownloadItem downLoadItem = new DownloadItem();
                    downLoadItem.setDescription(cursor.getString(cursor.getColumnIndex("desc")));
                    downLoadItem.setCurrentFileSize(cursor.getInt(cursor.getColumnIndex("size")));
                    downLoadItem.setSavePath(cursor.getString(cursor.getColumnIndex("down_path")));
                    downLoadItem.setDownLoadUrl(cursor.getString(cursor.getColumnIndex("down_url")));
                    downLoadItem.setETag(cursor.getString(cursor.getColumnIndex("e_tag")));
                    downLoadItem.setCurrentState(cursor.getInt(cursor.getColumnIndex("file_state")));
                    downLoadItem.setExpirationTime((long) cursor.getInt(cursor.getColumnIndex("download_expiration_time")));
                    downLoadItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                    downLoadItem.setDownloadedTracker(cursor.getString(cursor.getColumnIndex("downloaded_tracker")));
                    downLoadItem.setOpenTracker(cursor.getString(cursor.getColumnIndex("open_tracker")));
                    downLoadItem.setAppIcon(cursor.getString(cursor.getColumnIndex("deep_link_tracker")));
                    downLoadItem.setDownloadPath(cursor.getString(cursor.getColumnIndex("deep_link_path")));
                    downLoadItem.setInstalledTracker(cursor.getString(cursor.getColumnIndex("installed_tracker")));
                    downLoadItem.setClickTracker(cursor.getString(cursor.getColumnIndex("click_tracker")));
                    downLoadItem.setNetType(cursor.getInt(cursor.getColumnIndex("net_type")));
                    downLoadItems.add(downLoadItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the database handle is released.
            IoUtils.closeQuietly(cursor);
            closeDatabase();
        }
        return downLoadItems;
    }

    /**
     * 删除下载信息
     */
    public synchronized void deleteDownloadInfo(DownloadItem item) {
        // A null item is ignored, and nothing is deleted from the table or the disk.
        if (item != null) {
            SQLiteDatabase database = null;
            try {
                database = openDatabase();
                database.beginTransaction();
                // Every row carrying the item's download URL is removed.
                String whereClause = "down_url = ? ";
                String[] whereArgs = new String[]{item.getDownLoadUrl()};

                if (database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.delete(database, "download_info", whereClause, whereArgs);
                } else {
                    database.delete("download_info", whereClause, whereArgs);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    closeDatabase();
                }
            }
            // 最后把本地的安装包删除
            File f = new File(item.getSavePath());
            if (f.exists()) {
                if (f.delete()) {
                    Logger.log("安装包成功删除");
                } else {
                    Logger.log("安装包删除失败");
                }
            }
        }
    }

    /**
     * 更新下载信息
     *
     * @param item 要更新的item
     */
    public synchronized void updateDownloadInfo(DownloadItem item) {
        if (item != null) {
            SQLiteDatabase database = null;
            try {
                database = openDatabase();
                database.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("downloaded_tracker", item.getDownloadedTracker());
                values.put("installed_tracker", item.getInstalledTracker());
                values.put("open_tracker", item.getOpenTracker());
                values.put("deep_link_tracker", item.getAppIcon());
                values.put("deep_link_path", item.getDownloadPath());
                values.put("click_tracker", item.getClickTracker());
                // The stored state is overwritten only for states 6 and 5; for any other value the
                // column keeps what was saved earlier, while the other listed columns are always
                // rewritten.
                if (item.getCurrentState() == 6 || item.getCurrentState() == 5) {
                    //更新状态
                    values.put("file_state", item.getCurrentState());
                }
                values.put("e_tag", item.getETag());
                values.put("size", item.getCurrentFileSize());
                values.put("net_type", item.getNetType());

                String whereClause = "down_url = ? ";
                // If no row has this URL, the update changes nothing and raises no error.
                String[] whereArgs = new String[]{item.getDownLoadUrl()};
                if (database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.update(database, "download_info", values, whereClause, whereArgs);
                } else {
                    database.update("download_info", values, whereClause, whereArgs);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    closeDatabase();
                }
            }
        }
    }

    /**
     * 清除不同的tracker
     *
     * @param item        实体类
     * @param trackerName 要清除的tarcker的key
     */
    public void clearTracker(DownloadItem item, String trackerName) {

        if (item != null) {
            // Clears the in-memory copy only for the five known column names; any other name
            // leaves the item untouched but is still used as the column to blank below.
            switch (trackerName) {
                case "downloaded_tracker":
                    item.setDownloadedTracker("");
                    break;
                case "installed_tracker":
                    item.setInstalledTracker("");
                    break;
                case "open_tracker":
                    item.setOpenTracker("");
                    break;
                case "click_tracker":
                    item.setClickTracker("");
                    break;
                case "deep_link_tracker":
                    item.setAppIcon("");
                    break;
                default:
                    break;
            }
            SQLiteDatabase database = null;
            try {
                database = openDatabase();
                database.beginTransaction();
                ContentValues values = new ContentValues();
                // The caller's name becomes the column key directly, so it must be an existing
                // column of download_info, or the update fails and is only printed.
                values.put(trackerName, "");
                String whereClause = "down_url = ? ";
                String[] whereArgs = new String[]{item.getDownLoadUrl()};

                if (database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.update(database, "download_info", values, whereClause, whereArgs);
                } else {
                    database.update("download_info", values, whereClause, whereArgs);
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    closeDatabase();
                }
            }
        }
    }

    public void saveInstallFailed(String name, String pkName) throws Exception {
        SQLiteDatabase database = openDatabase();
        // Name and package appear twice: the first pair fills the inserted row and the second pair
        // fills the subquery that looks up the old count, so a stored count of 2 becomes 3.
        Object[] bindArgs = new Object[]{name,  // 应用名
                pkName,
                name,
                pkName
        };
        // The count is read from the existing row for this name and package and incremented. A
        // pair with no stored row starts at one.
        String sql = "REPLACE INTO install_failed_table_name(app_name , app_package_name , count ) VALUES (?,?,COALESCE((SELECT count FROM install_failed_table_name WHERE app_name = ? AND app_package_name = ?),0)+1)";
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, sql, bindArgs);
        } else {
            database.execSQL(sql, bindArgs);
        }
        closeDatabase();
    }

    // Open database if necessary
    private synchronized SQLiteDatabase openDatabase() {
        // Only the move from zero to one opens the database; with two overlapping callers, the
        // second reuses the first caller's handle.
        if (openCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    // Close database once no caller holds it open any more
    private synchronized void closeDatabase() {
        // Closing happens only when the count falls back to zero: after open, open, close, the
        // handle stays open for the remaining holder.
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }
}
