/*
 * Sends one form-encoded POST on the calling thread and reports the result to a ResponseHandler. A
 * 200 reply is parsed as JSON: a code field of 0 means success, and any other or missing code
 * becomes an error that carries the reply's message. Failures end in onError with a label from -2
 * to -7, except a socket timeout with retries left, which starts a fresh attempt. Each attempt can
 * block for up to 30 seconds to connect and 30 seconds to read.
 */
package com.dradaria.reyun.sdk;

import android.content.Context;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.reyun.utils.AppUtils;
import com.dradaria.reyun.utils.SdkTags;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热云Android SDK - Http请求
 * <p>
 * 功能描述
 *     以POST方式向服务器发送数据并回调结果
 */

@Instrumented
public class HttpRequester {

	/**
	 * 发送数据到后台，可能是批量，也可能是单个设备设置的参数
	 * 
	 * @param context
	 *            上下文
	 * @param url
	 *            目的地址
	 * @param requestData
	 *            要发送的数据
	 * @param handler
	 *            回调handler
	 * @param retriedTime
	 *            超时后剩余的重试次数
	 */
	public static void sendRequest(final Context context, final String url, final String requestData,
			final ResponseHandler handler, final int retriedTime) {
        // Set only by the timeout catch; the retry runs after finally so the old connection is
        // closed first.
        boolean retry = false;
		BufferedReader reader = null;
		HttpURLConnection connection = null;
		try {
			AppUtils.logInfo(SdkTags.TAG, "========== Request Begin ==========");
			AppUtils.logInfo(SdkTags.TAG, "Request url:" + url);
			URL u = new URL(url);
			connection = (HttpURLConnection) HttpInstrumentation.openConnection(u.openConnection());
			connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.addRequestProperty("Accept-Charset", "UTF-8");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000); 
			connection.setRequestMethod("POST");
			
			// Initialising with nulls makes the context use the platform's default key managers,
			// trust managers and random source.
			if (connection instanceof HttpsURLConnection) {  
			    SSLContext sslcontext = SSLContext.getInstance("TLS");  
			    // 使用系统默认的证书校验
			    sslcontext.init(null, null, null);  
			    ((HttpsURLConnection) connection).setSSLSocketFactory(sslcontext.getSocketFactory());  
			} 

			// With null data the POST carries no body. writeBytes keeps only the low eight bits of
			// each char, so the data goes out as one byte per char.
			if (null != requestData) {
				AppUtils.logInfo(SdkTags.TAG, "Request data:\n" + requestData);
				connection.setDoOutput(true);
				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
				dos.writeBytes(requestData);
				dos.flush();
				dos.close();
			}	
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			int responseCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) { // 服务返回正常，可能有两种结果：成功或失败
				String line;
				StringBuilder builder = new StringBuilder();
				// Lines are joined without separators, which leaves the JSON content intact.
				while ((line = reader.readLine()) != null) { // 读取服务器返回的数据，即json格式
					builder.append(line);
				}
				JSONObject jsonResult = new JSONObject(builder.toString());
				// A missing code field reads as -1 and is treated as an error.
				int responseResult = jsonResult.optInt("code", -1);
				if (responseResult == 0) {
					handler.onSuccess(responseCode, jsonResult);
				} else {
					handler.onError(new Exception("Request nubia server failed!"
							+ " response Code=" + responseResult),
							jsonResult.optString("message"));
				}
			} else { // 服务器返回错误
				handler.onError(new Exception("Request http server failed!"),
						"response Code=" + responseCode);
			}

		} catch (SocketTimeoutException ste) {
			if (SdkConfig.isEnabled(64)) {
				ste.printStackTrace();
			}
			// This catch sits before the IOException one, which would otherwise take timeouts.
			// With a retriedTime of 2, a request that keeps timing out is tried three times, and
			// only the third timeout calls onError.
			if (retriedTime == 0) {// 重试次数用完，不再重试，直接回调错误事件
				handler.onError(ste, "response Code=-2");
			}else{
				retry = true;
			}

		} catch (MalformedURLException murle) {
			if (SdkConfig.isEnabled(64)) {
				murle.printStackTrace();
			}
			// MalformedURLException is also an IOException, so it too is caught ahead of the
			// generic IOException catch.
			handler.onError(murle, "response Code=-2");

		} catch (IOException ioe) {
			if (SdkConfig.isEnabled(64)) {
				ioe.printStackTrace();
			}
			handler.onError(ioe, "response Code=-3");
			
		} catch (NoSuchAlgorithmException e) {
			if (SdkConfig.isEnabled(64)) {
				e.printStackTrace();
			}
			handler.onError(e, "response Code=-4");
			
		} catch (KeyManagementException e) {
			if (SdkConfig.isEnabled(64)) {
				e.printStackTrace();
			}
			handler.onError(e, "response Code=-5");
			
		} catch (JSONException e) {
			if (SdkConfig.isEnabled(64)) {
				e.printStackTrace();
			}
			handler.onError(e, "response Code=-6");
			
		
		} catch (Exception e) {
			//捕获了异常都应该回调错误
			if (SdkConfig.isEnabled(64)) {
				e.printStackTrace();
			}
			handler.onError(e, "response Code="+ -7);
			
		} finally {
			// Runs on every path, so the reader and connection are released before any retry or
			// return.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
        // Each retry is a recursive call with one fewer retry left, so the recursion depth equals
        // the starting count.
        if (retry) {
            sendRequest(context, url, requestData, handler, retriedTime - 1);
        }
		AppUtils.logInfo(SdkTags.TAG, "********** Request End **********");
	}
	
	
	/**
	 * onSuccess receives the HTTP status, which is always 200 on that path, and the parsed reply;
	 * onError receives the exception and a text label such as "response Code=-3".
	 */
	public static interface ResponseHandler {

		public void onSuccess(int responsecode, JSONObject result);

		public void onError(Throwable e, String errorLog);
	}
	
}
