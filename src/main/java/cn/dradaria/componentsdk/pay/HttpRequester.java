package cn.dradaria.componentsdk.pay;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a request body to the pay server and reads the answer, telling the request's listeners
 * the HTTP status and any failure. Result codes: 0 done, 122 no network, 110 connect or read
 * failure, 120 a bad HTTP status.
 */
class HttpRequester {

    private URL url;

    HttpURLConnection openConnection(int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(PayConstants.readTimeout);
            return connection;
        } catch (IOException e) {
            return null;
        }
    }

    int request(String destURL, byte[] data, ByteDataHolder outputData,
                HashMap<String, Object> requestParams, RequestCallback callback, Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.errorListener.onError(callback.taskId, 122, null);
            return 122;
        }
        HttpURLConnection connection = null;
        try {
            url = new URL(destURL);
            connection = openConnection(PayConstants.connectTimeout);
            if (connection == null) {
                throw new IOException("cannot open " + destURL);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (requestParams != null) {
                for (Map.Entry<String, Object> header : requestParams.entrySet()) {
                    connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(data == null ? new byte[0] : data);
            out.close();
            int status = connection.getResponseCode();
            callback.httpStatusListener.onHttpStatus(callback.taskId, status);
            if (status < 200 || status >= 400) {
                return 120;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            outputData.setData(body.toByteArray());
            return 0;
        } catch (IOException e) {
            callback.errorListener.onError(callback.taskId, 110, e);
            return 110;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void notifyResult(int result, RequestCallback callback) {
        callback.statusListener.onStatusChanged(callback.taskId, result);
    }
}
