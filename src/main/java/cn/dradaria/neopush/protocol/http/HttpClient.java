/*
 * Sends form-encoded POST requests over HTTPS and hands the outcome to a ResultCallback.
 * reportDevice and reportStartup pack their arguments into NameValuePair arrays and start an
 * AsyncTask on the thread pool; the task's background step calls post with the strategy or ticket
 * URL, and its main-thread completion step turns post's string into onError or onSuccess. post
 * does not throw for network failures; it encodes them in the returned text as "errorcode:" plus a
 * status, which handleResult parses back.
 */
package cn.dradaria.neopush.protocol.http;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.PushLog;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

@Instrumented
public class HttpClient {
	/**
	 * Returns either the response body, each line followed by "\n", or "errorcode:" and a status:
	 * the HTTP status for any reply other than 200, and 404 for a malformed URL, an I/O error or
	 * any other exception. For example a 503 reply gives "errorcode:503".
	 */
	public static String post(String rawUrl, ArrayList<NameValuePair> param) {
		StringBuilder builder = new StringBuilder();
		String query = null;
		try {
			// If encoding fails, query stays null, the later query.getBytes call throws, and the
			// catch-all below turns that into "errorcode:404".
			query = buildQuery(param);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			URL url = new URL(rawUrl);

			HttpsURLConnection urlConnection = (HttpsURLConnection) HttpInstrumentation.openConnection(url
					.openConnection());

			// 连接超时
			urlConnection.setConnectTimeout(20000);
			// 读取超时
			urlConnection.setReadTimeout(20000);

			// 提交数据到服务器需要设置输出流为true
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// 设置请求的方式，这里为POST
			urlConnection.setRequestMethod("POST");
			// 设置到传数据的大小
			urlConnection.setRequestProperty("Content-Length",
					String.valueOf(query.getBytes().length));
			urlConnection.setUseCaches(false);

			urlConnection.getOutputStream().write(query.getBytes("UTF-8"));
			// 执行刷出操作，发送请求
			urlConnection.getOutputStream().flush();
			// The body must be written and closed before getResponseCode, which completes the
			// request and waits for the reply.
			urlConnection.getOutputStream().close();

			// 判断是否响应成功
			int statusCode = urlConnection.getResponseCode();
			// Only exactly 200 counts as success; other 2xx codes such as 204 are reported through
			// the error branch.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// 获得服务器响应的数据
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				// 数据
				String retData = null;
				// readLine strips line endings, so each line gets "\n" back, including a trailing
				// one after the last line.
				while ((retData = in.readLine()) != null) {
					builder.append(retData).append("\n");
				}
				in.close();
			} else {
				// 服务器响应失败
				builder.append("errorcode:").append(statusCode);
			}
		} catch (MalformedURLException e) {
			PushLog.errorTag("llxie", "MalformedURLException " + e.getMessage());
			builder.append("errorcode:").append(HttpURLConnection.HTTP_NOT_FOUND);
			e.printStackTrace();
		} catch (IOException e) {
			PushLog.errorTag("llxie", "IOException " + e.getMessage());
			builder.append("errorcode:").append(HttpURLConnection.HTTP_NOT_FOUND);
			e.printStackTrace();
		} catch (Exception e) {
			PushLog.errorTag("llxie", "Exception " + e.getMessage());
			builder.append("errorcode:").append(HttpURLConnection.HTTP_NOT_FOUND);
			e.printStackTrace();
		}
		PushLog.errorTag("llxie", "respones " + builder.toString() + "大小"
				+ builder.toString().getBytes().length);
		return builder.toString();
	}

	/**
	 * 组建字符
	 * @param params 键值列表
	 * @return 键值字符串
	 * @throws UnsupportedEncodingException 编码异常
	 */
	private static String buildQuery(ArrayList<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		if (params == null || params.size() == 0) {
			return "";
		}

		// Example: pairs (a, "x y") and (b, "1") give "a=x+y&b=1"; only values are URL-encoded,
		// names are appended unchanged.
		int size = params.size();
		for (int i = 0; i < size; i++) {
			query.append(params.get(i).name).append("=")
					.append(URLEncoder.encode(params.get(i).value, "utf-8"));
			if (i < size - 1) {
				query.append("&");
			}
		}

		return query.toString();
	}

    @SuppressLint("NewApi")
    public static void reportDevice(long time,
                                    String sign,
                                    String pkgName,
                                    String deviceId,
                                    String brand,
                                    String model,
                                    String imei,
                                    String manuid,
                                    String software,
                                    String neopush,
                                    ResultCallback callback) {
        // Ten pairs in a fixed order are posted by an HttpsPostTask to the strategy URL; any
        // exception while building or starting the task is swallowed, so such a failure reaches no
        // callback.
        try {
            HttpsPostTask httpsPostTask = new HttpsPostTask(callback);
            NameValuePair[] httpNameValues = new NameValuePair[10];
            httpNameValues[0] = new NameValuePair("time", String.valueOf(time));
            httpNameValues[1] = new NameValuePair("sign", sign);
            httpNameValues[2] = new NameValuePair("package", pkgName);
            httpNameValues[3] = new NameValuePair("device_id", deviceId);
            httpNameValues[4] = new NameValuePair("brand", brand);
            httpNameValues[5] = new NameValuePair("model", model);
            httpNameValues[6] = new NameValuePair("imei", imei);
            httpNameValues[7] = new NameValuePair("manuid", manuid);
            httpNameValues[8] = new NameValuePair("software", software);
            httpNameValues[9] = new NameValuePair("neopush", neopush);
            // Passing the array as the whole varargs argument keeps its runtime type
            // NameValuePair[], which is why doInBackground can cast params back to that type.
            httpsPostTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpNameValues);
        } catch (Exception e) {
        }
    }

	public static void reportStartup(String type,
	                                 String version,
	                                 String deviceId,
	                                 String brand,
	                                 String model,
	                                 String imei,
	                                 String manuid,
	                                 String software,
	                                 String neopush,
	                                 ResultCallback callback) {
        try {
            // Nine pairs, without time, sign or package but with type and version, go through an
            // HttpPostTask, which posts to the ticket URL; failures to start are swallowed here as
            // well.
            HttpPostTask httpsPostTask = new HttpPostTask(callback);
            NameValuePair[] httpNameValues = new NameValuePair[9];
            httpNameValues[0] = new NameValuePair("type", type);
            httpNameValues[1] = new NameValuePair("version", version);
            httpNameValues[2] = new NameValuePair("device_id", deviceId);
            httpNameValues[3] = new NameValuePair("brand", brand);
            httpNameValues[4] = new NameValuePair("model", model);
            httpNameValues[5] = new NameValuePair("imei", imei);
            httpNameValues[6] = new NameValuePair("manuid", manuid);
            httpNameValues[7] = new NameValuePair("software", software);
            httpNameValues[8] = new NameValuePair("neopush", neopush);
            httpsPostTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpNameValues);
        } catch (Exception e) {
        }
	}

	/**
	 * 异步执行HTTPS请求
	 */
	public static class HttpsPostTask extends AsyncTask {
		/**
		 * Must be non-null: onPreExecute calls onStart on it before the request starts.
		 */
		private ResultCallback listener = null;

		public HttpsPostTask(ResultCallback listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onStart fires before the background request begins.
			listener.onStart();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Runs on a pool thread, so the blocking HTTPS call in post stays off the main thread.
			return sendRequest((NameValuePair[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			String resultData = (String) result;
			// Runs on the main thread after doInBackground returns.
			handleResult(resultData);
		}

		protected void handleResult(String resultData) {
			super.onPostExecute(resultData);

			PushLog.errorTag("llxie", "https resultData " + resultData);
			if (resultData == null) {
				listener.onError(0);
			} else if (resultData.contains("errorcode:")) {
                // "errorcode:" is ten characters, so substring(10) leaves the status;
                // "errorcode:404" gives onError(404).
                listener.onError(Integer.parseInt(resultData.substring(10)));
            } else {
                listener.onSuccess(resultData);
            }
		}

		protected String sendRequest(NameValuePair... params) {
            int paramNum = params.length;
            ArrayList<NameValuePair> param = new ArrayList<NameValuePair>(paramNum);
            for (int i = 0; i < paramNum; i++) {
                param.add(params[i]);
            }
            // The two task classes differ only in this target URL and the log tag; this one posts
            // to BuildConfig.strategyUrl.
            return post(BuildConfig.strategyUrl, param);
        }
	}

    /**
     * 异步执行HTTPS请求
     */
    public static class HttpPostTask extends AsyncTask {
        /**
         * Same contract as HttpsPostTask's listener: non-null, called with onStart first and then
         * one of onError or onSuccess.
         */
        private ResultCallback listener = null;

        public HttpPostTask(ResultCallback listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onStart();
        }

        @Override
        protected String doInBackground(Object... params) {
            return sendRequest((NameValuePair[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            String resultData = (String) result;
            handleResult(resultData);
        }

        protected void handleResult(String resultData) {
            super.onPostExecute(resultData);

            PushLog.errorTag("zpyzpy", "https resultData " + resultData);
            if (resultData == null) {
                listener.onError(0);
            } else if (resultData.contains("errorcode:")) {
                listener.onError(Integer.parseInt(resultData.substring(10)));
            } else {
                listener.onSuccess(resultData);
            }
        }

        protected String sendRequest(NameValuePair... params) {
            int paramNum = params.length;
            ArrayList<NameValuePair> param = new ArrayList<NameValuePair>(paramNum);
            for (int i = 0; i < paramNum; i++) {
                param.add(params[i]);
            }
            // The ticket URL, used by reportStartup.
            return post(BuildConfig.ticketUrl, param);
        }
    }
}
