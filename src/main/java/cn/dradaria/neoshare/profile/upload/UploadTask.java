/*
 * Uploads one item of an UploadRequest as a multipart POST and reports the outcome.
 * UploadDispatcher runs it through call and waits for the Boolean result; along the way sendStatus
 * posts SUCCESS or ERROR messages carrying the request id, uuid and auth to UploadManager's
 * main-thread handler, which notifies listeners.
 */
package cn.dradaria.neoshare.profile.upload;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class UploadTask implements Callable {

    private static final String TAG = UploadTask.class.getSimpleName();

    private final File file;
    private final HashMap<String, String> params;
    private final String requestId;
    private final String uuid;
    /**
     * Built once in the constructor and attached to every status message; the progress callback
     * also writes a percentage into it.
     */
    private final Bundle bundle = new Bundle();
    private volatile boolean success;

    /**
     * Used as Message.what codes that UploadManager's handler switches on.
     */
    public static final int SUCCESS = 0X0001;
    public static final int UPDATING = 0X0002;
    public static final int ERROR = 0X0003;

    /**
     * The index must be valid for the request's item list, or get throws here on the dispatcher
     * thread.
     */
    public UploadTask(UploadRequest req, int index) {
        UploadItem u = req.getImagePathList().get(index);
        String localPath = u.getLocalPath();
        String uuid = u.getUuid();
        params = req.buildParams(uuid);
        file = new File(localPath);
        requestId = req.getRequestId();
        this.uuid = uuid;
        bundle.putString("requestId", requestId);
        bundle.putString("uuid", this.uuid);
        bundle.putString("auth", req.getAuth());
    }

    @Override
    public Object call() throws Exception {
        return upload();
    }

    /**
     * Succeeds only when the HTTP status is 200, a body is present and the JSON field code reads
     * "200"; optString also turns a numeric 200 into that text. Every other path reports ERROR and
     * returns false.
     */
    private boolean parseResponse(Response response) throws IOException {
        if (response != null &&
                response.code() == 200 && response.body() != null) {
            String respString = response.body().string();
            NeoLog.debug(TAG, "respString: " + respString);
            try {
                JSONObject json = new JSONObject(respString);
                if ("200".equals(json.optString("code"))) {
                    sendStatus(SUCCESS);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendStatus(ERROR);
            }
            sendStatus(ERROR);
        } else {
            sendStatus(ERROR);
        }
        return false;
    }

    /**
     * A new Message is created per status, but every one carries the same bundle instance.
     */
    private void sendStatus(int status) {
        Message msg = new Message();
        msg.what = status;
        msg.setData(bundle);
        UploadManager.handler.sendMessage(msg);
    }

    public Boolean upload() throws Exception {
        this.success = false;
        try {
            // A thread that is already interrupted returns false before any network work, which
            // makes the dispatcher skip the rest of the request.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            FileRequestBody fileRequestBody = new FileRequestBody(file, "image/*", new FileRequestBody.ProgressListener() {
                @Override
                public void onProgress(long transferred, long totalSize) {
                    NeoLog.debug(TAG, "transferred: " + transferred + " totalSize: " + totalSize + " percentage: " + (float) transferred / totalSize);
                    bundle.putFloat("percentage", (float) transferred / totalSize);
                }
            });
            String extension = FileUtil.getFileExtension(file.getName());
            // The server-side name is the uuid plus the local extension: uuid "a1" with
            // "photo.jpg" gives "a1.jpg", and a file without an extension gives "a1." with a
            // trailing dot.
            String wholeFileName = this.uuid + "." + (TextUtils.isEmpty(extension) ? "" : extension);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("file_name", wholeFileName);
            builder.addFormDataPart("file_data", "blob", fileRequestBody);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(ApiUrls.uploadUrl())
                    .post(builder.build())
                    .headers(Headers.of(params))
                    .header("crc32", CommonUtils.getFileCrc32(file.getPath()));

            // A new client is built for every upload, with 10-second connect, read and write
            // timeouts.
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = requestBuilder.build();
            Call call = OkHttpInstrumentation.newCall3(mOkHttpClient, request);
            // execute is synchronous, so this pool thread blocks until the response arrives or a
            // timeout throws.
            Response response = call.execute();
            success = parseResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            sendStatus(ERROR);
        }
        NeoLog.debug(TAG, "return isSuccess: " + success);
        return success;
    }

}
