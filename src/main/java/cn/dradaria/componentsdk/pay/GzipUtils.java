/*
 * Compresses and decompresses whole byte arrays in gzip format, entirely in memory. Both methods
 * print and swallow any exception and return null instead, so a null or malformed input gives null
 * rather than a throw.
 */
package cn.dradaria.componentsdk.pay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static byte[] gzipCompress(byte[] input) {
        byte[] compressed = null;
        GZIPOutputStream gos;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            gos = new GZIPOutputStream(bos);

            gos.write(input);

            // finish writes the gzip trailer, so the buffer must be read only after this point;
            // read earlier, it would be incomplete.
            gos.finish();

            gos.close();

            compressed = bos.toByteArray();

            bos.close();
        } catch (Exception e) {
            e.printStackTrace(); 
            }
        return compressed;
   }

    public static byte[] gzipDecompress(byte[] input) {
        byte[] buf = null;
        GZIPInputStream in;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(input);
            in = new GZIPInputStream(bis);

            byte[] buffer = new byte[1024];
            int offset = -1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads up to 1024 bytes per pass until end of stream, and copies only the count
            // actually read on each pass.
            while ((offset = in.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, offset);
            }
            buf = bos.toByteArray();
            bos.flush();
            bos.close();
            in.close();
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

}
