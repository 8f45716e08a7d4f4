package cn.dradaria.componentsdk.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to the pay server on a worker thread: posts the parameters, reads the answer
 * {"code":0,"data":...} and hands the code and the data (a String, or a JSONObject when asked)
 * once to its BaseRequest on the main thread.
 */
class PayTask2 implements Runnable {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final int taskId = NEXT_ID.getAndIncrement();
    final BaseRequest payListener;
    private final String url;
    private final Map<String, String> params;
    private final boolean jsonData;
    private final Context context;

    PayTask2(Context context, String url, Map<String, String> params, boolean jsonData,
             BaseRequest payListener) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.jsonData = jsonData;
        this.payListener = payListener;
    }

    void start() {
        new Thread(this, "PayTask2#" + taskId).start();
    }

    @Override
    public void run() {
        RequestCallback callback = new RequestCallback(taskId, new OrderErrorListener(this),
                new OrderHttpListener(this), new OrderStatusListener(this));
        ByteDataHolder output = new ByteDataHolder();
        NetworkManager manager = NetworkManager.getInstance();
        int result = manager.request(url, encode(params), output, null, callback, context);
        manager.notifyResult(result, callback);
        if (result != 0) {
            return;
        }
        try {
            JSONObject answer = new JSONObject(new String(output.getData(), "UTF-8"));
            int code = answer.optInt("code", 120);
            if (code != 0) {
                deliverResult(payListener, code, null);
            } else if (jsonData) {
                deliverResult(payListener, 0, answer.optJSONObject("data"));
            } else {
                deliverResult(payListener, 0, answer.optString("data"));
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            deliverResult(payListener, 120, null);
        }
    }

    /** Hands the result on the main thread, only the first time for a request. */
    @SuppressWarnings("unchecked")
    void deliverResult(final BaseRequest listener, final int code, final Object data) {
        synchronized (listener) {
            if (listener.isFinished()) {
                return;
            }
            listener.markFinished();
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code, data);
            }
        });
    }

    private static byte[] encode(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            return body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
