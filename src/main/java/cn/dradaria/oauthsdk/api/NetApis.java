/*
 * Runs the SDK's four server calls on background AsyncTasks and hands each parsed NetResponse to a
 * listener on the thread that started the call. Each public get method builds a private task
 * holding the listener and parameters, then calls execute(). The task's processRequest sends doGet
 * or doPost to a NetConfig path and parses the body. HttpAsyncTask then posts the result to the
 * Looper of the creating thread. The listener can receive null when parsing yields no object.
 */
package cn.dradaria.oauthsdk.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class NetApis {

	private static NetApis mInstance;

	/**
	 * Creates one shared instance lazily; the object holds no state, so tasks from different calls
	 * do not affect each other.
	 */
	public static NetApis getInstance() {
		if (mInstance == null) {
			synchronized (NetApis.class) {
				mInstance = new NetApis();
			}
		}
		return mInstance;
	}

	private class INIT extends HttpAsyncTask<NetResponse> {
		
		private Map<String, String> param = null;
		public INIT(NetResponseListener<NetResponse> result, Map<String, String> params) {
			super(result);
			param = params;
		}

		@Override
		public NetResponse processRequest() {
			// If the request or the parsing throws, the exception is logged and the listener
			// receives null.
			NetResponse response = null;
			try {
				response = NetResponse.parse(HttpPostGet.doGet(NetConfig.AUTHORIZE, param));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
	}

	/**
	 * The listener is called later through a posted Runnable, never before this method returns.
	 */
	public void getImplicit(NetResponseListener<NetResponse> result, final Map<String, String> param) {
		INIT init = new INIT(result, param);
		init.execute();
	}

	private class OPEN_INFO extends HttpAsyncTask<NetResponse> {
		private Map<String, String> param = null;
		public OPEN_INFO(NetResponseListener<NetResponse> result, Map<String, String> params) {
			super(result);
			param = params;
		}

		@Override
		public NetResponse processRequest() {
			NetResponse response = null;
			try {
				response = NetResponse.parse(HttpPostGet.doGet(NetConfig.OPEN_INFO, param));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
	}
	
	public void getOpenUserInfo(NetResponseListener<NetResponse> result, final Map<String, String> param) {
		OPEN_INFO info = new OPEN_INFO(result, param);
		info.execute();
	}
	
	private class USER_INFO extends HttpAsyncTask<NetResponse> {
		private Map<String, String> param = null;
		public USER_INFO(NetResponseListener<NetResponse> result, Map<String, String> params) {
			super(result);
			param = params;
		}

		@Override
		public NetResponse processRequest() {
			NetResponse response = null;
			try {
				response = NetResponse.parse(HttpPostGet.doGet(NetConfig.USER_INFO, param));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
	}
	
	public void getUserInfo(NetResponseListener<NetResponse> result, final Map<String, String> param) {
		USER_INFO info = new USER_INFO(result, param);
		info.execute();
	}
	
	private class OAUTH_CODE extends HttpAsyncTask<NetResponse> {
		private Map<String, String> param = null;
		public OAUTH_CODE(NetResponseListener<NetResponse> result, Map<String, String> params) {
			super(result);
			param = params;
		}

		@Override
		public NetResponse processRequest() {
			// Here parsing happens outside the try, so if the request throws, the null body is
			// parsed and becomes code -1 rather than a null result.
			String response = null;
			try {
				response = HttpPostGet.doPost(NetConfig.OAUTH_CODE, param);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return NetResponse.parse(response);
		}
	}
	
	public void getCode(NetResponseListener<NetResponse> result, final Map<String, String> param) {
		OAUTH_CODE code = new OAUTH_CODE(result, param);
		code.execute();
	}
	
	/**
	 * Delivers the result from doInBackground by posting to a Handler, not through onPostExecute,
	 * so the listener runs on whichever looper created the task.
	 */
	private abstract class HttpAsyncTask<T> extends AsyncTask<Void, Void, Void> {
		private Looper mCurLooper;
		private final NetResponseListener<T> mResultListener;

		public HttpAsyncTask(NetResponseListener<T> result) {
			super();
			mResultListener = result;
			// Looper.myLooper() is null on a thread without a looper; then handResult never posts
			// and the listener is never called.
			mCurLooper = Looper.myLooper();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Cancellation is checked before the request and again before delivery, so a task
			// cancelled during the request still finishes the request but does not notify.
			if (!isCancelled()) {
				handResult(processRequest());
			}
			return null;
		}

		// Delivers the result on the looper of the thread that created the task
		private void handResult(final T result) {
			if (!isCancelled() && hasLooper()) {
				Handler handler = new Handler(mCurLooper);
				Runnable runner = new Runnable() {
					public void run() {
						notifyListener(result);
					}
				};
				handler.post(runner);
			}
		}

		private boolean hasLooper() {
			return mCurLooper != null;
		}

		private void notifyListener(T result) {
			if (mResultListener != null) {
				mResultListener.onResult(result);
			}
		}

		/**
		 * Runs on the AsyncTask worker thread, so it must not touch the UI.
		 */
		public abstract T processRequest();
	}
}
