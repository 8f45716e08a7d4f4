/*
 * Uploads one local file to the Weibo multimedia upload endpoint on a background thread, either as
 * a single request or, when the file is larger than pieceSize, as a series of consecutive pieces.
 * The constructor fixes the mode; run then either calls uploadFile once through OkHttp or loops
 * uploadPiece over HttpURLConnection, each piece carrying its start offset and an MD5 of its own
 * bytes. Progress, success and failure go to the UploadListener. cancel sets a flag checked by
 * both loops and aborts the OkHttp call.
 */
package cn.dradaria.neoshare.feed.upload;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.profile.upload.FileRequestBody;
import cn.dradaria.neoshare.utils.FileMd5;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class UploadTask implements Runnable {
    private final String emptyString = "";
    
    private String fileToken;
    private String accessToken;
    private File file;
    private String filePath;
    private UploadListener listener;
    /**
     * File length narrowed to int, so the offset arithmetic below covers only int-sized files.
     */
    private int fileSize;
    private int pieceSize;
    
    private boolean resume = false;
    private Call call;
    /**
     * volatile because cancel is called from another thread while run and uploadPiece poll this
     * flag.
     */
    private volatile boolean cancelled = false;
    
    public UploadTask(String fileToken, int pieceSize, String filePath, UploadListener listener) {
        this.fileToken = fileToken;
        this.filePath = filePath;
        this.file = new File(this.filePath);
        this.fileSize = (int) file.length();
        this.pieceSize = pieceSize;
        this.accessToken = AccountPrefs.getWeiboAccessToken(XApplication.getContext());
        this.listener = listener;
        // A piece size equal to or above the file size means one request covers the whole file; a
        // 2500-byte file with pieces of 1000 is uploaded in pieces.
        if (this.pieceSize < this.fileSize) {
            this.resume = true;
        } else {
            this.resume = false;
        }
    }
    
    private boolean uploadFile(File file) {
        try {
            FileRequestBody body = new FileRequestBody(this.file, "", new FileRequestBody.ProgressListener() {
                @Override
                public void onProgress(long transferred, long totalSize) {
                    // Progress comes from the request body as bytes written; for example, 512 of
                    // 2048 gives 0.25.
                    float percentage = (float) transferred / totalSize;
                    NeoLog.d(emptyString, "transferred: " + transferred + " totalSize: " + totalSize + " percentage: " + percentage);
                    if (listener != null) {
                        listener.onProgress2(percentage);
                    }
                }
            });
	        RequestParams params = new RequestParams();
	        params.put("access_token", accessToken);
	        params.put("filetoken", fileToken);
	        // The whole-file request sends the MD5 of the entire file as the section check and
	        // starts at offset 0.
	        params.put("sectioncheck", FileMd5.computeMd5(file));
	        params.put("startloc", String.valueOf(0));
	        params.put("client", "android");
	        Request.Builder builder = new Request.Builder().url("https://multimedia.api.weibo.com/2/multimedia/open_upload.json?" +
	                params.toQueryString()).post(body);
	        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
	        Request request = builder.build();
	        // Kept in the field so cancel can abort execute; execute then throws, and the catch
	        // below turns that into false.
	        call = OkHttpInstrumentation.newCall3(client, request);
	        Response response = call.execute();
	        return checkResponse(response);
        } catch (Exception e) {
            NeoLog.i(emptyString, "Exception: " + e.toString());
            return false;
        }
    }
    
    private boolean checkResponse(Response response) throws IOException {
        boolean result = false;
        // The response URL carries the access token, so only the status code is logged
        NeoLog.d(emptyString, "respString: " + response.code());
        // Success needs HTTP 200, a body, and JSON whose optString lookup gives a non-empty
        // result; unparsable JSON leaves the result false.
        if (response == null || response.code() != HttpURLConnection.HTTP_OK || response.body() == null) {
            result = false;
        } else {
            String respString = response.body().string();
            try {
                JSONObject object = new JSONObject(respString);
                String ec = object.optString(emptyString);
                if (!TextUtils.isEmpty(ec)) {
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    private boolean uploadPiece(String sectionCheck, int startloc, int pieceSize) {
        boolean result = false;
        OutputStream os = null;
        HttpURLConnection httpUrlConnection = null;
        try {
            RequestParams params = new RequestParams();
	        params.put("access_token", accessToken);
	        params.put("filetoken", fileToken);
	        params.put("sectioncheck", sectionCheck);
	        params.put("startloc", String.valueOf(startloc));
	        params.put("client", "android");
	        httpUrlConnection = openUploadConnection(params, pieceSize);
	        os = httpUrlConnection.getOutputStream();
	        InputStream is = new FileInputStream(file);
	        // The file is reopened for every piece, and skip moves the stream to the piece's start
	        // offset.
	        is.skip(startloc);
	        int len = 0;
	        long current = 0;
	        // The buffer never exceeds the piece, so a piece smaller than 1024 bytes is read in
	        // one go.
	        byte bytes[] = new byte[Math.min(pieceSize, 1024)];
	        while ((len = is.read(bytes)) != -1) {
	            // Checked before writing: once the buffer has shrunk to zero length, read returns
	            // 0 rather than -1, and this check ends the loop at the piece boundary.
	            if (current >= pieceSize) {
	                break;
	            }
                if (cancelled) {
                    return false;
                }
	            os.write(bytes, 0, len);
	            current += len;
	            
	            // Shrinking the buffer to what is left keeps the write from going past the piece;
	            // with a 2500-byte piece the buffer stays 1024 until 2048 bytes are written, then
	            // becomes 452, then 0.
	            if ((long)pieceSize - current < 1024) {
                    bytes = new byte[(int) (pieceSize - current)];
                }
                NeoLog.i(emptyString, "update load current:" + current + " pieceSize: " + pieceSize);
                
                // Progress covers the whole file: 500 bytes into the piece starting at 1000 of a
                // 2500-byte file gives 1500 / 2500 = 0.6.
                float percentage1 = (float) (startloc + current) / this.fileSize;
                if (listener != null) {
                    listener.onProgress2(percentage1);
                }
	        }
	        is.close();
	        os.flush();
	        
	        // Reading the response code completes the request; only 200 counts as an uploaded
	        // piece.
	        int responseCode = httpUrlConnection.getResponseCode();
	        result = responseCode == 200;
        } catch (Exception e) {
            NeoLog.i(emptyString, "Exception: " + e.toString());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return result;
    }
    
    private HttpURLConnection openUploadConnection(RequestParams params, int contentLength) throws IOException {
        URL url = new URL("https://multimedia.api.weibo.com/2/multimedia/open_upload.json?" + params.toQueryString());
        HttpURLConnection httpUrlConnection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
        httpUrlConnection.setConnectTimeout(10 * 1000);
        httpUrlConnection.setReadTimeout(60 * 1000);
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setRequestProperty("Charset", "UTF-8");
        httpUrlConnection.setRequestProperty("connection", "Keep-Alive");
        // Fixed-length streaming sends the body without buffering it and requires exactly
        // contentLength bytes to be written, which matches the piece size the loop writes.
        httpUrlConnection.setFixedLengthStreamingMode(contentLength);
        return httpUrlConnection;
    }
    
    public void cancel(boolean isCancelled) {
        // The flag is read between buffers in uploadPiece and between pieces in run, so a piece
        // upload stops at its next buffer.
        this.cancelled = isCancelled;
        // The call only exists once a whole-file upload has started
        if (this.call != null) {
            this.call.cancel();
        }
    }
    
    @Override
    public void run() {
        // 由于任务有可能很耗时，因此设置后台优先级
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (this.resume) {
                int progress = 0;
                // Each pass uploads a piece of at most pieceSize bytes starting at progress; 2500
                // bytes with pieces of 1000 send offsets 0, 1000 and 2000 with sizes 1000, 1000
                // and 500.
                while (progress < fileSize && !cancelled) {
                    int currentSize = Math.min(fileSize - progress, pieceSize);
                    String sectionCheck = FileMd5.computeMd5Range(this.file, progress, currentSize);
                    if (uploadPiece(sectionCheck, progress, currentSize)) {
                        progress += currentSize;
                        // Success is reported once, after the final piece, and not if a cancel
                        // came in meanwhile.
                        if (progress == fileSize) {
                            if (listener != null && !cancelled) {
                                listener.onSuccess();
                            }
                        }
                    } else {
                        // A failure caused by cancelling is not reported; with a listener, a real
                        // failure is reported and ends the task without trying the remaining
                        // pieces.
                        if (!cancelled) {
                            if (listener != null) {
                                listener.onFailure();
                                return;
                            }
                        }
                    }
                }
            } else {
                // After a cancel, the aborted call yields false and the failure report is
                // suppressed.
                boolean result = uploadFile(this.file);
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        if (!cancelled) {
                            listener.onFailure();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
