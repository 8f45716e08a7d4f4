/*
 * Runs a Callable on an AsyncTask worker thread and hands the outcome back on the UI thread,
 * either the result to a success callback or the caught exception to an error callback. runAsync
 * is runAsyncWithCallbacks with no error callback. runAsyncWithDialog also shows a ProgressDialog
 * before the work starts and dismisses it afterwards. When there is no error callback, a failure
 * is only logged.
 */
package cn.dradaria.neoshare.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Callable;

public class ActivityUtils {

	/**
	 * Carries no message; it is what the error callback receives when the task was cancelled.
	 */
	public static class CancelledException extends Exception {

		private static final long serialVersionUID = -78123211381435595L;

	}

	public static <T> void runAsync(Context context, final Callable<T> callable, final ResultCallback<T> successCallback) {
		runAsyncWithCallbacks(context, callable, successCallback, null, false);
	}

	public static <T> void runAsyncWithCallbacks(Context context, final Callable<T> callable, final ResultCallback<T> successCallback,
			final ResultCallback<Exception> errorCallback, final boolean cancelable) {
		new AsyncTask<Void, Void, T>() {
			private Exception mException = null;

			@Override
			protected T doInBackground(Void... params) {
				// The exception is kept in a field instead of thrown, so onPostExecute can choose
				// the callback; a callable that returns null without throwing still reaches
				// successCallback with null.
				T result = null;
				try {
					result = callable.call();
				} catch (Exception e) {
					mException = e;
				}
				return result;
			}

			@Override
			protected void onPostExecute(T result) {
				if (isCancelled()) {
					mException = new CancelledException();
				}
				if (mException == null) {
					// successCallback must not be null, since it is called without a check.
					successCallback.onResult(result);
				} else {
					if (errorCallback == null) {
						if (mException != null) {
							Log.e("Error", mException.toString());
						}
					} else {
						errorCallback.onResult(mException);
					}
				}

				super.onPostExecute(result);
			}

		}.execute((Void[]) null);
	}

	public static <T> void runAsyncWithDialog(Context context, final CharSequence title, final CharSequence message,
			final Callable<T> callable, final ResultCallback<T> successCallback, final ResultCallback<Exception> errorCallback, final boolean cancelable) {
		new AsyncTask<Void, Void, T>() {
			private Exception mException = null;
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				// Shown on the UI thread before the work starts; true makes it indeterminate, and
				// cancelable decides whether the user can dismiss it.
				progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
				if (cancelable && progressDialog != null) {
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel(true) may interrupt the worker thread; the error callback is
							// told here, when the user cancels, with a CancelledException.
							cancel(true);
							if (errorCallback != null) {
								errorCallback.onResult(new CancelledException());
							}
							dialog.dismiss();
						}
					});
				}
				super.onPreExecute();
			}

			@Override
			protected T doInBackground(Void... params) {
				T result = null;
				try {
					result = callable.call();
				} catch (Exception e) {
					mException = e;
				}
				return result;
			}

			@Override
			protected void onPostExecute(T result) {
				try {
					// Only logged on failure, so an exception from dismiss cannot stop the
					// callbacks below from running.
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("Error", e.toString());
				}
				if (isCancelled()) {
					mException = new CancelledException();
				}
				if (mException == null) {
					successCallback.onResult(result);
				} else {
					if (errorCallback == null) {
						if (mException != null) {
							Log.e("Error", mException.toString());
						}
					} else {
						errorCallback.onResult(mException);
					}
				}
				super.onPostExecute(result);
			}

		}.execute((Void[]) null);
	}

}
