/*
 * Owns one SQLiteOpenHelper for a named database and routes delete, insert, query and update calls
 * through it. The nested helper builds every table on first creation. When the version rises it
 * either rebuilds everything (from version 43 or below) or replays one migration per version step
 * until the stored version reaches VERSION. A downgrade drops and rebuilds every table, so stored
 * rows are lost. Each data method checks the table name, asks the helper for a writable database,
 * and hands the call to SQLiteInstrumentation with the same arguments.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DatabaseManager {
    private String databaseName;
    private DatabaseOpenHelper helper;

    /**
     * Maps the schema version to table work: SQLiteOpenHelper compares the stored version with
     * VERSION when the database is first opened and calls onCreate, onUpgrade or onDowngrade
     * accordingly.
     */
    public static class DatabaseOpenHelper extends SQLiteOpenHelper {
        /** DataBase version, modified every time DB structure changed */
        private static final int VERSION = 55;

        DatabaseOpenHelper(Context context, String databaseName) {
            super(context, databaseName, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            NeoLog.info("DatabaseHelper", "Upgrading DB from version : " + oldVersion
                    + " to " + newVersion);
            upgradeTables(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            NeoLog.info("DatabaseHelper", "onDowngrade DB from version : " + oldVersion
                    + " to " + newVersion);
            dropAllTables(db);
            createAllTables(db);
        }

        /**
         * Drops each table that createAllTables builds, so running the pair leaves an empty,
         * current schema; a table added to one list has to be added to the other as well.
         */
        private void dropAllTables(SQLiteDatabase db) {
            UnsendFeedTable.dropTable(db);
            FeedTables.dropFeedsTable(db);
            UserDatabase.dropUsersTable(db);
            PhotoTable.dropPhotosTable(db);
            ConversationTable.dropTable(db);
            WorkingMessageTable.dropTable(db);
            InvitedCircleUserTable.dropInvitedTable(db);
            CircleTable.dropTable(db);
            CircleTopicTable.dropTable(db);
            DraftTable.dropDraftTable(db);
            AddressDbHelper.dropDistrictsTable(db);
        }

        /**
         * These builders must produce the newest layout directly, since a fresh install never
         * passes through the per-version migrations in upgradeTables.
         */
        private void createAllTables(SQLiteDatabase db) {
            UnsendFeedTable.createTable(db);
            FeedTables.createFeedsTableWithTopNoLog(db);
            UserDatabase.createUsersTableIfAbsent(db);
            PhotoTable.createPhotosTableLatest(db);
            ConversationTable.createTable(db);
            WorkingMessageTable.createTable(db);
            InvitedCircleUserTable.createInvitedTable(db);
            CircleTable.createTable(db);
            CircleTopicTable.createTable(db);
            DraftTable.createDraftTable(db);
            AddressDbHelper.createDistrictsTable(db);
        }

        /**
         * Upgrade tables
         *
         * @param db         sql database
         * @param oldVersion old version
         * @param newVersion new version
         */
        private void upgradeTables(SQLiteDatabase db, int oldVersion,
                                   int newVersion) {
            // An equal or lower oldVersion ends the recursion, so a call with oldVersion ==
            // newVersion does nothing.
            if (oldVersion < newVersion) {
                // A database at version 43 or older is discarded and rebuilt, and no per-step
                // migrations follow because this branch does not recurse.
                if (oldVersion <= 43) {
                    dropAllTables(db);
                    createAllTables(db);
                } else {
                    NeoLog.debug("wjd", "OpenHelper upgradeTables: oldVersion: " + oldVersion);
                    // Each case moves the schema from version oldVersion to oldVersion + 1; a
                    // version without a case falls to default and just advances.
                    switch (oldVersion) {
                        case 43:
                            DraftTable.createDraftTable(db);
                            break;
                        case 44:
                            PhotoTable.upgradeLegacySchema(db);
                            break;
                        case 45:
                            UserDatabase.migrateUsersTable(db);
                            break;
                        case 46:
                            FeedTables.migrateFeedsAddSendState(db);
                            break;
                        case 47:
                            AddressDbHelper.createDistrictsTable(db);
                            break;
                        case 48:
                            DraftTable.dropDraftTable(db);
                            DraftTable.createDraftTable(db);
                            break;
                        case 49:
                            PhotoTable.upgradeFromV49ToV50(db);
                            FeedTables.migrateFeedsAddCover(db);
                            break;
                        case 50:
                            NeoLog.debug("wjd", "OpenHelper upgradeTables: case 50");
                            FeedTables.migrateFeedsAddAtUsers(db);
                            break;
                        case 51:
                            NeoLog.debug("TAG", "update tables to case 51");
                            FeedTables.migrateFeedsAddIsTop(db);
                            break;
                        case 52:
                            AddressDbHelper.dropDistrictsTable(db);
                            AddressDbHelper.createDistrictsTable(db);
                            break;
                        case 53:
                            NeoLog.debug("DatabaseHelper", "update tables to case 53");
                            UnsendFeedTable.upgradeTable(db);
                            // Rebuilds the draft table with the two grant columns added, copying
                            // existing rows across with 0 in both.
                            DraftTable.migrateDraftTable(db);
                            break;
                        case 54:
                            NeoLog.debug("DatabaseHelper", "update tables to case 54");
                            AddressDbHelper.dropDistrictsTable(db);
                            AddressDbHelper.createDistrictsTable(db);
                            break;
                        default:
                            break;
                    }
                    // Recursing with oldVersion + 1 chains the steps: from 50 to 55 the cases 50,
                    // 51, 52, 53 and 54 run in order, then the call with 55 stops at the first
                    // check.
                    upgradeTables(db, oldVersion + 1, newVersion);
                }
            }
        }
    }

    /**
     * constructor
     *
     * @param context      context
     * @param databaseName database name
     */
    public DatabaseManager(Context context, String databaseName) {
        this.databaseName = databaseName;
        if (helper != null) {
            helper.close();
        }
        // Constructing the helper opens nothing; the file is opened, and created or upgraded, on
        // the first getWritableDatabase call in a data method, so write-ahead logging is set
        // before that first open.
        helper = new DatabaseOpenHelper(context, this.databaseName);
        // Enable write-ahead logging for this database.
        helper.setWriteAheadLoggingEnabled(true);
    }

    /**
     * Get Helper
     *
     * @return DatabaseHelper
     */
    public DatabaseOpenHelper getOpenHelper() {
        return helper;
    }

    /**
     * Get DatabaseName
     *
     * @return databaseName
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Returns the count of deleted rows; a null table throws IllegalArgumentException before any
     * database is opened, while a null selection deletes every row of the table.
     */
    public int delete(String table, String selection, String[] selectionArgs) {
        if (table == null) {
            throw new IllegalArgumentException("Unrecognized tableName:" + table);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // For any non-null db the instanceof test holds, so the delete goes through
        // SQLiteInstrumentation.delete.
        return (!(db instanceof SQLiteDatabase) ? db.delete(table, selection, selectionArgs) :
                SQLiteInstrumentation.delete(db, table, selection, selectionArgs));
    }

    /**
     * Returns -1 without opening the database when values is null or empty; otherwise returns the
     * new row id, and a result of 0 or less, such as the -1 SQLiteDatabase.insert reports on
     * failure, is turned into an SQLException.
     */
    public long insert(String table, ContentValues values) {
        long result = -1;
        if (null != values && values.size() != 0) {
            // The null-table check sits inside the non-empty branch, so insert(null, new
            // ContentValues()) returns -1 instead of throwing.
            if (table == null) {
                throw new IllegalArgumentException("Unrecognized tableName:" + table);
            }
            SQLiteDatabase sqDb = helper.getWritableDatabase();
            result = (!(sqDb instanceof SQLiteDatabase) ? sqDb.insert(table, null, values) :
                    SQLiteInstrumentation.insert(sqDb, table, null, values));
            if (result > 0) {
                return result;
            }
            throw new SQLException("Failed to insert row into " + table);
        }
        return result;
    }

    /**
     * Returns a Cursor that the caller must close; no grouping or having clause is applied, and a
     * null projection returns all columns.
     */
    public Cursor query(String table, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (table == null) {
            throw new IllegalArgumentException("Unrecognized tableName:" + table);
        }
        // The writable handle serves reads as well; on first use this opens the file and runs any
        // pending create or upgrade.
        SQLiteDatabase sqDb = helper.getWritableDatabase();
        return (!(sqDb instanceof SQLiteDatabase) ? sqDb.query(table, projection, selection, selectionArgs, null, null, sortOrder) :
                SQLiteInstrumentation.query(sqDb, table, projection, selection, selectionArgs, null, null, sortOrder));
    }

    /**
     * Returns the number of rows changed; a null selection updates every row of the table.
     */
    public int update(String table, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (table == null) {
            throw new IllegalArgumentException("Unrecognized tableName:" + table);
        }
        SQLiteDatabase sqDb = helper.getWritableDatabase();
        return (!(sqDb instanceof SQLiteDatabase) ? sqDb.update(table, values, selection, selectionArgs) :
                SQLiteInstrumentation.update(sqDb, table, values, selection, selectionArgs));
    }

}
