/*
 * Sends log lines to the shared Logger and, when debugEnabled is set, also appends them to a
 * per-day file under logDir on external storage. writeToFile builds the day's path, makes sure its
 * folder exists and, once the folder's contents reach 1 MiB, clears the whole folder before
 * appending. The path, size and delete helpers are public and work on any path.
 */
package com.melsatra.insta360.sdk.render.util;

import android.os.Environment;

import com.melsatra.insta360.arutils.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SdkLogger {

    /**
     * Off by default, so the log methods write only to Logger until this is set to true.
     */
    public static boolean debugEnabled = false;
    /**
     * Ends with a separator, so getTodayLogPath can append the file name directly.
     */
    public static String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + ".Insta360SDKLog" + File.separator;

    public static void logError(String tag, String msg) {
        Logger.error(tag, msg);
        if (debugEnabled) {
            writeToFile(formatLine("error", tag, msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        Logger.info(tag, msg);
        if (debugEnabled) {
            writeToFile(formatLine("info", tag, msg));
        }
    }

    public static void logDebug(String tag, String msg) {
        Logger.debug(tag, msg);
        if (debugEnabled) {
            writeToFile(formatLine("debug", tag, msg));
        }
    }

    /**
     * Builds date and time, level, tag and message, separated by two spaces and ending in CRLF. A
     * new SimpleDateFormat is made on each call, so no formatter is shared between threads.
     */
    private static String formatLine(String level, String tag, String msg) {
        StringBuilder builder = new StringBuilder();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        builder.append(format.format(new Date(System.currentTimeMillis()))).append("  ");
        builder.append(level).append("  ");
        builder.append(tag).append("  ");
        builder.append(msg).append("\r\n");
        return builder.toString();
    }

    /**
     * The file is named only by the day (yyyy-MM-dd, with no extension), so all lines from one day
     * go into the same file.
     */
    private static String getTodayLogPath() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String log_name = dateFormat.format(new Date(System.currentTimeMillis()));
        Logger.error("msg", log_name);
        return logDir + log_name;
    }

    public static void writeToFile(String msg) {
        String fileName = getTodayLogPath();
        if (ensureDirectory(fileName)) {

            // This runs before every write, so a full folder is emptied before the new line is
            // appended.
            trimCacheIfFull();

            BufferedWriter out = null;
            try {
                // Append mode adds to the day's file instead of overwriting it, and the finally
                // block closes the writer whether or not write threw.
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
                out.write(msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            String err = "save crash info: create crash file dir error !";
            Logger.error("SDKLog", err);
        }
    }

    /**
     * Returns true when a parent path exists and no SecurityException was thrown; a failed mkdirs
     * is only logged and still returns true.
     */
    public static final boolean ensureDirectory(String path) {
        boolean ok = false;
        String dirs = SdkLogger.getParentPath(path);
        if (dirs != null) {
            File dir = new File(dirs);
            try {
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        Logger.debug("SDKLog", "create folder " + dirs + " failed");
                    }
                }
                ok = true;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        return ok;
    }

    /**
     * Cuts at the last '/': 'a/b/c' gives 'a/b', 'dir/' gives 'dir', and null or a path with no
     * slash gives null.
     */
    public static final String getParentPath(String path) {
        String parent = null;
        if (path != null) {
            try {
                int end = path.lastIndexOf("/");
                if (end > -1) {
                    parent = path.substring(0, end);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return parent;
    }

    private static void trimCacheIfFull() {
        String path = logDir;
        // 1024 * 1024 = 1048576 bytes; at or above this the whole log folder is deleted, not just
        // the oldest files.
        long cacheSize = 1024 * 1024;

        if (path != null) {
            long size = SdkLogger.getSize(path);
            if (size >= cacheSize) {
                boolean ok = SdkLogger.deletePath(path);
                Logger.debug("SDKLog", "the cache size is rearch max size, we will clear it, clear: " + ok);
            }

        }
    }

    /**
     * Sums file lengths recursively for a directory, and a folder that cannot be listed adds 0. A
     * plain path returns its own length, which File.length reports as 0 for a missing file.
     */
    public static final long getSize(String path) {
        long retval = 0;
        if (path != null) {
            File file = new File(path);
            if (file.isDirectory()) {
                File flist[] = file.listFiles();
                if (flist != null) {
                    for (int i = 0; i < flist.length; i++) {
                        if (flist[i].isDirectory()) {
                            retval += getSize(flist[i].getAbsolutePath());
                        } else {
                            retval += flist[i].length();
                        }
                    }
                }
            } else {
                retval = file.length();
            }
        }
        return retval;
    }

    public static final boolean deletePath(String path) {
        boolean retval = false;

        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                retval = file.isFile() ? deleteFile(path) : deleteDirectory(path);
            }
        }

        return retval;
    }

    /**
     * Returns false for a directory or a missing file, so directories must go through
     * deleteDirectory.
     */
    public static final boolean deleteFile(String path) {
        boolean retval = false;

        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                if (file.isFile()) {
                    try {
                        retval = file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Deletes depth-first, children before the folder itself, and returns true only if every entry
     * and the folder were deleted.
     */
    public static final boolean deleteDirectory(String path) {
        boolean retval = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                boolean allDeleted = true;
                File flist[] = file.listFiles();
                for (int i = 0; i < flist.length; i++) {
                    if (flist[i].isDirectory()) {
                        // The &= operator does not short-circuit, so every remaining entry is
                        // still tried after one fails.
                        allDeleted &= deleteDirectory(flist[i].getAbsolutePath());
                    } else {
                        allDeleted &= deleteFile(flist[i].getAbsolutePath());
                    }
                }
                try {
                    allDeleted &= file.delete();
                    retval = allDeleted;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return retval;
    }
}
