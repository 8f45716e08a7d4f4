/*
 * Shares one writable database handle through a lazily created singleton and an open counter. Each
 * getDatabase call must be paired with one close call, because the handle is opened only by the
 * first of overlapping calls and closed only when the last caller releases it.
 */
package com.zendalia.ssp.base.core.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendalia.ssp.base.utils.SdkUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据库操作管理类
 *
 */
public class DatabaseManager {

    private static SQLiteOpenHelper helper;
    private static DatabaseManager instance;
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    private DatabaseManager() {
        // 默认存储在/data/data/app_package/databases/
        helper = new DatabaseHelper(SdkUtils.getAppContext());
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * 打开数据库（可写）
     */
    public synchronized SQLiteDatabase getDatabase() {
        // 如果计数器为1
        if (openCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * 关闭数据库
     */
    public synchronized void close() {
        // With a count of 2, the first close brings it to 1 and keeps the handle open; the second
        // brings it to 0 and closes it.
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }
}
