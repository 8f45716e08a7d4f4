/*
 * Sends GET and POST requests to the configured server address plus a relative path, and returns
 * the whole response body as one string. Both methods build the full URL from
 * NetConfig.getURLDOMAIN(), encode the parameter map with NetUtils, and open the connection
 * through the instrumentation wrapper. They read the body line by line with line breaks dropped.
 * Network errors are logged, not thrown, so the result may be empty or partial, and
 * NetResponse.parse treats an empty string as a network failure.
 */
package cn.dradaria.oauthsdk.api;

import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.oauthsdk.utils.NetUtils;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

@Instrumented
public class HttpPostGet {
	public final static String TAG = HttpPostGet.class.getSimpleName();
	/**
	 * Connect timeout in milliseconds; both methods set the read timeout 5000 ms longer, so 15000
	 * ms.
	 */
	public static final int timeout = 10000;

	/**
	 * Returns the whole response body with line breaks dropped, or an empty string on any I/O or
	 * URL failure; it never throws for network errors. Throws if params is null, because
	 * params.size() is called.
	 */
	public static String doGet(String url, Map<String, String> params) {
		InputStream is = null;
		StringBuffer sb = new StringBuffer();
		sb.append(NetConfig.getURLDOMAIN());
		sb.append(url);
		StringBuilder response = new StringBuilder();
		BufferedReader bufferedreader = null;
		try {
			// The encoded parameter string is appended after '?' only when it is non-empty, so a
			// call that produces no parameter string sends the bare URL.
			String parms = NetUtils.genParmsString(false, params);
			if (!TextUtils.isEmpty(parms)) {
				if (parms.length() > 0) {
					sb.append("?");
					sb.append(parms);
				}
			}
			// Only the relative path and the number of parameters are logged, never the parameter
			// values.
			Log.d(TAG, "url=" + url);
			Log.d(TAG, "params=" + params.size());
			URL url1 = new URL(sb.toString());
			// setFollowRedirects is static, so it changes the default for every HttpURLConnection
			// created later in the process, not just this one.
			HttpURLConnection.setFollowRedirects(true);
			HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation
					.openConnection(url1.openConnection());
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout + 5000);
			conn.connect();
			// On an error status getInputStream throws, and the error stream supplies the body
			// instead, so the server's error JSON still reaches the caller.
			try {
				is = conn.getInputStream();
			} catch (IOException E) {
				is = conn.getErrorStream();
			}
			if (is != null) {
				InputStreamReader inputstreamreader = new InputStreamReader(is);
				bufferedreader = new BufferedReader(inputstreamreader);
				String inputLine;

				while ((inputLine = bufferedreader.readLine()) != null) {
					response.append(inputLine);
				}
			} else {
				// A missing stream is turned into an IOException so it goes through the same
				// catch, and the method returns the empty response.
				throw new IOException();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block runs on success and on failure, and a failure to close is only
			// logged.
			try {
				if (is != null) {
					is.close();
				}
				if (bufferedreader != null) {
					bufferedreader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Text read before an IOException is kept, because response is never cleared on error.
		return response.toString();
	}

	/**
	 * 发送http post请求
	 * 
	 * @param strUrl
	 *            请求地址
	 * @param params
	 *            请求参数
	 * @return 返回结果
	 */
	public static String doPost(String strUrl, Map<String, String> params) {
		HttpURLConnection connection = null;
		OutputStream ous = null;
		InputStream isr = null;
		BufferedReader reader = null;

		StringBuffer sb = new StringBuffer();
		sb.append(NetConfig.getURLDOMAIN());
		sb.append(strUrl);
		StringBuilder response = new StringBuilder();
		Log.d(TAG, "url=" + sb.toString());
		try {
			URL url = new URL(sb.toString());
			// The body is the same encoded parameter string that doGet puts in its query.
			String content = NetUtils.genParmsString(false, params);
			connection = (HttpURLConnection) HttpInstrumentation
					.openConnection(url.openConnection());
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout + 5000);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			// Android's connection takes a POST body without it; other hosts' connections refuse one
			connection.setDoOutput(true);
			// getOutputStream opens the connection, so every setter above must run before this
			// line.
			ous = connection.getOutputStream();
			OutputStreamWriter osr = new OutputStreamWriter(ous);
			// The writer uses the platform default charset, and no Content-Type header is set
			// here.
			osr.write(content);
			osr.flush();

			// A 4xx or 5xx makes getInputStream throw, so the error stream is read instead and
			// the server's error body is still returned.
			if (connection.getResponseCode() >= 400) {
				isr = connection.getErrorStream();
				if (isr == null) {
					throw new IOException();
				}
			} else {
				isr = connection.getInputStream();
			}
			// Line breaks are dropped, so a multi-line JSON body is joined into one line before
			// parsing.
			reader = new BufferedReader(new InputStreamReader(isr));
			String inputLine;
			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ous != null) {
					ous.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (reader != null) {
					reader.close();
				}
				connection.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// An empty string here means nothing was read, which NetResponse.parse reports as code -1.
		return response.toString();
	}

}
