/*
 * Computes MD5 digests of files as hex strings, either of the whole file or of one slice. Each
 * method returns null when the path is not an existing regular file or when hashing throws.
 */
package cn.dradaria.neoshare.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileMd5 {
    /**
     * Streams the file through the digest in 1024-byte chunks, so memory use stays fixed whatever
     * the file size.
     */
    public static String computeMd5(File file) {
        String md5 = null;
        if (!file.exists() || !file.isFile()) {
            return md5;
        }
        byte[] buffer = new byte[1024];
        int len;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return md5;
        }
        md5 = new String(HexUtil.toHexChars(digest.digest()));
        return md5;
    }
    
    public static String getFileMd5(File file) {
        return computeMd5(file);
    }

    /**
     * Hashes at most len bytes starting at offset start, using a single read. It may cover fewer
     * bytes if that read returns early or the file ends. If start is past the end, read returns -1
     * and the result is the digest of no bytes.
     */
    public static String computeMd5Range(File file, int start, int len) {
        String md5 = null;
        if (!file.exists() || !file.isFile()) {
            return md5;
        }
        byte[] buffer = new byte[len];
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            
            FileInputStream in = new FileInputStream(file);
            in.skip(start);
            int read = in.read(buffer);
            if(-1 != read){
                digest.update(buffer,0,read);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return md5;
        }
        
        md5 = new String(HexUtil.toHexChars(digest.digest()));
        return md5;
    }
}
