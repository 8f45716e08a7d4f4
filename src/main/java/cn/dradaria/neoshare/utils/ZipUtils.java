/*
 * Extracts every entry of a ZIP archive into a directory, deleting any existing target first.
 * unzipFile opens the archive by path and only prints an IOException, while unzipAll propagates
 * it. Each file entry is written by copyStream, which copies in 16 KiB chunks and closes both
 * streams through closeAll.
 */
package cn.dradaria.neoshare.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * 解压Zip文件
     */
    public static void unzipFile(String srcZipFile, String destDir) {
        // srcZipFile must be non-null: toString is called on it before the try, so a null throws
        // NullPointerException.
        NeoLog.debug("unzip srcZipFile = " + srcZipFile.toString() + " to destDir= "
                + destDir);

        try {
            ZipFile zipFile = new ZipFile(srcZipFile);
            unzipAll(zipFile, destDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void unzipAll(ZipFile zipFile, String destDir) throws IOException {

        NeoLog.debug("unzip zipFile = " + zipFile.toString() + "  destDir= "
                + destDir);

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        // Canonical path plus a trailing separator: for destDir /data/out this is /data/out/, so a
        // sibling such as /data/outer fails the prefix check below.
        String destPath = new File(destDir).getCanonicalPath() + File.separator;

        while (entries.hasMoreElements()) {
            ZipEntry ze = entries.nextElement();
            String name = ze.getName();

            // For example, entry ../x.txt under /data/out builds /data/out/../x.txt, which
            // canonicalises to /data/x.txt and is skipped.
            File targetFile = new File(destDir + "/" + name);
            // 跳过解压到目标目录之外的条目
            if (!targetFile.getCanonicalPath().startsWith(destPath)) {
                continue;
            }
            if (targetFile.exists()) {
                targetFile.delete();
            }

            if (ze.isDirectory()) {
                targetFile.mkdirs();

            } else {
                // A file entry may come before or without its directory entry, so parent
                // directories are created before writing.
                File pf = targetFile.getParentFile();
                pf.mkdirs();

                InputStream is = zipFile.getInputStream(ze);
                copyStream(is, targetFile);

            }
        }
        NeoLog.debug("unzip done!!!");
    }

    public static void copyStream(InputStream in, File file)
            throws FileNotFoundException {
        // The loop below ends when read returns -1 at the end of the entry.
        final int BUFFER_SIZE = 16 * 1024;
        BufferedInputStream bis = new BufferedInputStream(in);
        // Opening the file happens outside the try, so FileNotFoundException reaches the caller
        // and stops unzipAll.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            int size = 0;
            while ((size = bis.read(buf, 0, buf.length)) > 0) {
                bos.write(buf, 0, size);
            }
        } catch (IOException e) {
            // Read and write errors are printed, not rethrown, and the method returns normally.
            e.printStackTrace();
        } finally {
            // bos is closed first, which flushes its buffer to the file before the input is
            // closed.
            closeAll(bos, bis);
        }
    }

    /**
     * Null entries are skipped. The try wraps the whole loop, so the first failing close ends it
     * and its error goes to System.err.
     */
    public static void closeAll(Closeable ...closeables) {
        try {
            for (Closeable c : closeables) {
                if (null != c) {
                    c.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

}
