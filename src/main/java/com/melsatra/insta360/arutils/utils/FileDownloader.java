/*
 * Downloads a URL over HTTP GET into the app's external cache directory and returns the local
 * file, or null when writing failed. download names the file after the URL's hash, opens the
 * connection with openStream and copies the bytes with writeStream. The input stream is owned and
 * closed by download, while writeStream closes only the output.
 */
package com.melsatra.insta360.arutils.utils;

import android.content.Context;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@Instrumented
public class FileDownloader {

    /**
     * A millisecond timestamp is appended to the hashed name, so each call writes to a new file
     * rather than reusing an earlier download.
     */
    public File download(Context context, String url) {
        Md5Hasher hasher = new Md5Hasher();
        String fileName = hasher.hash(url);
        File basePath = context.getExternalCacheDir();
        if (!basePath.exists()) {
            basePath.mkdirs();
        }
        File destFile = new File(basePath, fileName + "_" + System.currentTimeMillis());
        if (!destFile.exists()) {
            Logger.info("xym", "download file url:" + url + " local path:" + destFile.getAbsolutePath());
            InputStream in = null;
            try {
                in = openStream(url);
                // When openStream returns null, in.read throws inside writeStream, which reports
                // failure; the partial or empty file is then deleted and null returned.
                if (!writeStream(destFile, in)) {
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    destFile = null;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            destFile.lastModified();
        }
        return destFile;
    }

    /**
     * The URL is percent-encoded first unless UrlUtils thinks it already is. Only 2xx responses
     * return a stream; other codes and any exception give null.
     */
    private InputStream openStream(String url) {
        InputStream in = null;
        try {
            String newUrl = UrlUtils.encodeUrl(url);
            Logger.info("xym", "URLEncoder:" + newUrl);
            URL _url = new URL(newUrl);
            URLConnection urlConnection = HttpInstrumentation.openConnection(_url.openConnection());
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            httpURLConnection.setRequestMethod("GET");
            int statusCode = httpURLConnection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                in = httpURLConnection.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Copies in 10 KB chunks until read returns zero or less. Any exception, including a null
     * input stream, makes the result false; the output file is closed in either case.
     */
    private boolean writeStream(File destFile, InputStream in) {
        OutputStream out = null;
        boolean isSuccess = true;
        try {
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[10 * 1024];
            int bytesRead = 0;
            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }
}
