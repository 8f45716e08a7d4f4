/*
 * Resolves a video URL to a local file in IoUtils' cache directory, named by hashing the URL. A
 * cached file is accepted only when its MD5 matches the expected value, ignoring case.
 * getVideoPath reuses a matching file, deletes a mismatching one, and otherwise calls
 * downloadVideo, which streams the response to the same path and checks the MD5 again. Both return
 * the absolute path on success and "" otherwise, and both run synchronously on the caller's
 * thread.
 */
package com.zendalia.ssp.base.core.view.media;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2.ThreadPool;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 视频文件缓存，按md5校验本地文件
 *
 */
public class VideoCache {

    private static ThreadPool threadPool = TaskScheduler2.getPool("VIDEO_THREAD_POOL");

    public static String getVideoPath(final String url, final Context mContext, final String videoMD5) {
        // Returned for an empty URL or when an exception escapes the lookup.
        String retPath = "";
        try {

            Logger.log("getVideoUrl url: " + url);
            if (!TextUtils.isEmpty(url)) {
                String fileName = hashFileName(url);

                String path = IoUtils.getCachePath() + fileName;

                Logger.log("getVideoUrl path: " + path + ",imgmd5:" + videoMD5);
                File file = new File(path);
                if (file != null && file.exists()) {
                    String fileMd5 = IoUtils.getFileMd5(file);
                    Logger.log("getVideoUrl file imgmd5:" + videoMD5 + ", local file md5:" + fileMd5);
                    // An empty expected MD5 never matches, so in that case the cached file is
                    // deleted and downloaded again on every call.
                    if (!TextUtils.isEmpty(videoMD5) && !TextUtils.isEmpty(fileMd5) && videoMD5.toLowerCase().equals(fileMd5.toLowerCase())) {
                        Logger.log("getVideoUrl file.getAbsolutePath(): " + path);
                        return file.getAbsolutePath();
                    } else {
                        Logger.log("delete file.getAbsolutePath(): " + path);
                        file.delete();

                    }
                }
                // Also reached when no cached file exists.
                return downloadVideo(url, mContext, videoMD5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retPath;
    }

    // 从网络下载视频
    private static String downloadVideo(final String url, Context mContext, final String videoMD5) {
        long t = System.currentTimeMillis();
        Logger.log("start connect ");
        NetResponse2 netResponse = null;
        try {
            netResponse = new NetResponse2(new AbsNetTask(AbsNetTask.ReqType.Get) {
                @Override
                public ITask.LaunchMode getLaunchMode() {
                    return ITask.LaunchMode.ADD_NEW;
                }

                @Override
                public String getTaskName() {
                    return "ImageLoader";
                }

                @Override
                protected byte[] getPostData() {
                    return new byte[0];
                }

                @Override
                protected String getUrl() throws Exception {
                    return url;
                }

                @Override
                protected void setupConnection(HttpURLConnection urlConnection) {

                }
            }.connect(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("end connect cast " + (System.currentTimeMillis() - t));

        if (netResponse != null) {

            InputStream responseStream = netResponse.getInputStream();
            if (responseStream != null) {

                long s = System.currentTimeMillis();
                Logger.log("start loadImageDate ");

                // 保存到本地文件
                String fileName = hashFileName(url);
                String path = IoUtils.getCachePath() + fileName;
                File file = new File(path);
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // read returns -1 at the end of the stream, which ends the loop; the buffer is
                    // non-empty, so 0 is not returned.
                    while ((len = responseStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                    // The hash is taken after close, so every written byte is on disk.
                    String fileMd5 = IoUtils.getFileMd5(file);
                    Logger.log("end loadImageDate cast " + (System.currentTimeMillis() - s) + ",file imgmd5:" + videoMD5 + ", local file md5:" + fileMd5);
                    // On a mismatch the file stays on disk and "" is returned; the next
                    // getVideoPath call deletes it.
                    if (!TextUtils.isEmpty(videoMD5) && !TextUtils.isEmpty(fileMd5) && videoMD5.toLowerCase().equals(fileMd5.toLowerCase())) {
                        return file.getAbsolutePath();
                    }

                } catch (Exception e) {
                    // A failed read or write deletes the partial file, so no truncated video is
                    // left to verify later.
                    File delFile = new File(path);
                    if (delFile != null && delFile.exists()) {
                        delFile.delete();
                    }

                    e.printStackTrace();
                } finally {

                    // The response is closed whether or not writing succeeded.
                    if (netResponse != null) {
                        // 关闭链接
                        netResponse.close();
                    }
                }
            }
        }
        return "";
    }

    private static String hashFileName(String url) {
        // Both lookup and download name the file through this method, so they agree on the path.
        return UrlUtils.hash(url);
    }
}
