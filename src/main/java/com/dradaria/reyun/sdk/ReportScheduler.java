/*
 * Queues, batches and uploads analytics events according to a posting policy fetched from the
 * server. dispatch is the single entry point: fetchpolicy and fetchtime start HTTP requests, the
 * three batch names start uploads from the local database, and any other name is an event. An
 * event is either sent at once (direct report) or written to the database and then maybe flushed,
 * depending on the policy flags. The policy response rewrites the static data flags and post
 * policies in SdkConfig and then restarts the interval timer, which calls back into dispatch.
 * Batch uploads run on the post executor and delete rows only after a successful response, while
 * the "ds" preferences track rows whose upload failed and the "ry" preferences hold the last post
 * and audit flush times.
 */
package com.dradaria.reyun.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.dradaria.analytics.core.NubiaAnalytic;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONArrayInstrumentation;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.dradaria.reyun.utils.AppUtils;
import com.dradaria.reyun.utils.ReyunDatabase;
import com.dradaria.reyun.utils.crypto.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@Instrumented
public class ReportScheduler implements EventDispatcher {
	private static final String TAG = ReYunSDK.class.getSimpleName();
	private Timer timer;
	/**
	 * Number of events cached since the last restore; it is loaded from the saved count, and each
	 * cached event increments it and persists the new value.
	 */
	private AtomicInteger postCounter;
	private SdkConfig sdk;
	/**
	 * -1 means not yet queried; canUpload fills both once and reuses them for the life of this
	 * object.
	 */
	private int mobileState = -1;
	private int wifiState = -1;

	ReportScheduler(SdkConfig sdkconfig) {
		sdk = sdkconfig;

		// Starts at zero so dispatch has a counter before the background task below replaces it
		// with the saved count.
		postCounter = new AtomicInteger(0);

		// restore the saved event count and clear the pending marks off the calling thread
		sdk.getIoExecutor().execute(new Runnable() {
			@Override
			public void run() {
				postCounter.set(sdk.getEventCount());
				clearDedupPrefs();
			}
		});
	}

	/**
	 * Catches everything because this runs on the Timer thread, and an exception escaping a
	 * TimerTask would cancel that Timer.
	 */
	Runnable batchTask = new Runnable() {
		@Override
		public void run() {
			try {
				dispatch("batch", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A cancelled Timer cannot be reused, so any old one is cancelled and a fresh one is made.
	 * Flag 16 is the one the policy handler sets for the "interval" key. The first run comes after
	 * 5000 ms and then repeats every getPostInterval() * 1000 ms, so an interval of 90 gives 90000
	 * ms.
	 */
	private void scheduleBatchTimer() {
		if (timer != null) {
			timer.cancel();
		}

		if (SdkConfig.hasPostPolicy(16)) {
			timer = new Timer();
			try {
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						batchTask.run();
					}
				}, 5000, sdk.getPostInterval() * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void dispatch(String eventName, JSONObject eventData) {
		if (eventName == "fetchpolicy") {
			fetchPolicy();
		} else if (eventName == "fetchtime") {
			fetchTime();
		} else if (eventName == "batch") {
			// Batch requests do nothing in direct-report mode.
			if (!sdk.isDirectReport())
				postBatches(false, false);
		} else if (eventName == "batchwithlimit") {
			if (!sdk.isDirectReport())
				postBatches(false, true);
		} else if (eventName == "batchwhenquit") {
			if (!sdk.isDirectReport())
				postBatches(true, false);
		} else {
			if (sdk.isDirectReport()) {
				saveAndSend(eventName, eventData);
			} else {
				cacheEvent(eventName, eventData);
				// Persisted right away so the count survives a restart.
				sdk.saveEventCount(postCounter.incrementAndGet());
			}
		}
	}

	@Override
	public void stop() {
		// Nulling the field lets scheduleBatchTimer skip the cancel when the next policy response
		// arrives.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void recordEvent(String type) {
		// Data flag 8 is added when the policy's "audit" field is true. Skipping the "audit" type
		// keeps those events out of the audit table. Session rows use the session time and all
		// other rows use the server time.
		if (SdkConfig.hasDataFlag(8) && !"audit".equals(type)) {
			ReyunDatabase db = ReyunDatabase.getInstance(sdk.getContext());
			db.open();
			if ("session".equals(type))
				db.recordAudit(type, sdk.getDeviceId(), sdk.sessionTime);
			else
				db.recordAudit(type, sdk.getDeviceId(), sdk.getServerTime());
			db.close();
		}
	}

	private void saveAndSend(String eventName, JSONObject eventData) {
		try {
			// Encryption happens only when canUpload reports an allowed channel and encryption is
			// enabled in the config.
			boolean bEncode = canUpload();
			if (!sdk.isEncryptEnabled()) {
				bEncode = false;
			}

			List<String> idList = new ArrayList<String>();
			if (bEncode) {
				String deviceKey = getEncryptionKey();
				byte[] contents = CryptoUtils
						.encryptPayload(eventData instanceof JSONObject ? JSONObjectInstrumentation
								.toString(eventData)
								: eventData.toString(), deviceKey);
				// ISO-8859-1 maps each byte 0–255 to exactly one char, so the ciphertext bytes
				// keep their values inside the String.
				idList.add(new String(contents, "iso-8859-1"));
			} else {
				idList.add(eventData instanceof JSONObject ? JSONObjectInstrumentation
						.toString(eventData) : eventData
						.toString());// add event
			}

			// take up to 100 cached events out of the database to send along
			EventBatch batchData = null;
			try {
				ReyunDatabase db = ReyunDatabase.getInstance(sdk.getContext());
				db.open();
				// Takes at most 100 cached rows and deletes them before anything is sent, so they
				// are not sent twice by a later batch.
				batchData = db.queryGame(100, true);
				if (batchData != null && batchData.events != null
						&& batchData.events.size() > 0) {
					int count = batchData.events.size();
					for (int i = 0; i < count; i++) {
						db.deleteGame(batchData.events.get(i));
					}
				}
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (batchData != null && batchData.eventIds != null
					&& batchData.eventIds.size() > 0) {
				idList.addAll(batchData.eventIds);
			}

			// The new event comes first, followed by the cached rows, and each payload goes out in
			// its own single-element list.
			int size = idList.size();
			for (int i = 0; i < size; i++) {
				List<String> dataToSend = new ArrayList<String>();
				dataToSend.add(idList.get(i));
				NubiaAnalytic.reportEvents(sdk.getContext(), dataToSend);

				if (i > 0) {
					try {
						// The pause runs only after the second and later sends.
						Thread.sleep(2);
					} catch (Exception e) {
					}
				}
			}

			if (!"audit".equals(eventName)) {
				recordEvent(eventName);
				flushAuditRecords();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when either check returned 1; any other result on both channels blocks
	 * encryption in saveAndSend.
	 */
	private boolean canUpload() {
		boolean bCanUpload = true;
		if (-1 == wifiState) {
			wifiState = AppUtils.canTransferToNeopush(sdk.getContext());
		}
		if (-1 == mobileState) {
			mobileState = AppUtils.canTransferToTrafficControl(sdk.getContext());
		}
		if (wifiState == 1 || mobileState == 1) {
			bCanUpload = true;
		} else {
			bCanUpload = false;
		}
		return bCanUpload;
	}

	/**
	 * The key is generated once and stored on the config singleton, so every later payload uses
	 * the same key.
	 */
	private String getEncryptionKey() {
		String key = SdkConfig.getInstance().encryptKey;
		if (TextUtils.isEmpty(key)) {
			key = CryptoUtils.generateRandomKey();
			SdkConfig.getInstance().encryptKey = key;
		}
		return key;
	}

	private void cacheEvent(String eventName, JSONObject eventData) {
		try {
			String data = eventData instanceof JSONObject ? JSONObjectInstrumentation
					.toString(eventData) : eventData.toString();
			// Stored as UTF-8 bytes; if the encoding is unavailable nothing is inserted, but the
			// policy checks below still run.
			byte[] dataInBytes = data.getBytes("utf-8");

			AppUtils.insertRecord(sdk.getContext(), eventName, dataInBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		recordEvent(eventName);
		// With the wifi-only policy (1) and no Wi-Fi, the event stays cached until a later flush.
		if (SdkConfig.hasPostPolicy(1)
				&& !AppUtils.isWifiConnected(sdk.getContext())) {
			return;
		}

		// Realtime (2) flushes after every event except "install"; batch (8) flushes only when the
		// limit check in postBatch passes. For quit (32) or interval (16) nothing is sent here,
		// and with 16 the timer does the flushing. Otherwise only a "startup" event under policy 4
		// triggers a flush.
		if (SdkConfig.hasPostPolicy(2)) {
			if (eventName != "install") {
				dispatch("batch", null);
			}
		} else if (SdkConfig.hasPostPolicy(8)) {
			dispatch("batchwithlimit", null);
		} else if (SdkConfig.hasPostPolicy(32)
				|| SdkConfig.hasPostPolicy(16)) {
		} else

		{

			if (eventName == "startup"
					&& SdkConfig.hasPostPolicy(4)) {
				dispatch("batch", null);
			}
		}
	}

	@Instrumented
	private class PolicyResponseHandler implements HttpRequester.ResponseHandler {
		@Override
		public void onError(Throwable error, String responseBody) {
			AppUtils.logError(TAG, "mPolicyResponseHandler.onFailure\nexception=["
					+ error.getMessage() + "]" + "\nresponseBody="
					+ responseBody);

			// On failure the timer is still started, using whatever policies are already set.
			scheduleBatchTimer();
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
		    
			AppUtils.logInfo(TAG,
					"@[^_^]@ mPolicyResponseHandler.onSuccess" + "\n[" + (response instanceof JSONObject ? JSONObjectInstrumentation
			        .toString(response) : response.toString()) + "]");
		    
			// If "data" is missing, jArr is null and the resulting exception lands in the catch
			// below; the timer is still scheduled afterwards.
			JSONArray jArr = response.optJSONArray("data");

			try {
				int deployCount = jArr.length();
				for (int index = 0; index < deployCount; index++) {
					JSONObject deploy = jArr.getJSONObject(index);

					// Only the first entry whose app_key matches is applied; the break at the end
					// stops the loop there.
					if (!deploy.optString("app_key").equals(sdk.getAppKey()))
						continue;

					// The value is multiplied by 86400, so the default 3 gives 259200.
					int hours = deploy.optInt("cache", 3);
					sdk.setCacheTime(hours * 24 * 3600);

					// Both sets are cleared first so that flags the server no longer sends do not
					// carry over.
					SdkConfig.clearDataFlags();
					SdkConfig.clearPostPolicies();
					if (deploy.optBoolean("whitelist", false)) {
						SdkConfig.addDataFlag(1);
					}
					if (deploy.optBoolean("sdk_upload", true)) {
						SdkConfig.addDataFlag(2);
					}
					if (deploy.optBoolean("cc_upload", true)) {
						SdkConfig.addDataFlag(4);
					}
					if (deploy.optBoolean("audit", true)) {
						SdkConfig.addDataFlag(8);
					}

					// Must run after the data flags are rebuilt, since it derives the upload
					// switch from the config's enabled states.
					updateUploadFlags();

					JSONArray disableEvents = deploy
							.optJSONArray("disable_events");
					// The disabled list is replaced only when the array is present, and empty
					// names are dropped.
					if (disableEvents != null) {
						List<String> disableNames = new ArrayList<String>();
						for (int i = 0; i < disableEvents.length(); i++) {
							JSONObject dObj = disableEvents.getJSONObject(i);
							String name = dObj.optString("name");
							if (!TextUtils.isEmpty(name)) {
								disableNames.add(name);
							}
						}
						sdk.setDisabledEvents(disableNames);
					}

					JSONArray jArrPolicy = deploy.optJSONArray("policys");
					if (jArrPolicy != null) {
						int postCount = jArrPolicy.length();
						for (int i = 0; i < postCount; i++) {
							JSONObject policy = jArrPolicy.getJSONObject(i);
							String key = policy.optString("key");
							if (key.equals("wifi")) {
								SdkConfig.addPostPolicy(1);
							} else if (key.equals("realtime")) {
								SdkConfig.addPostPolicy(2);
							} else if (key.equals("batch")) {
								SdkConfig.addPostPolicy(8);
								// Batch size defaults to 50 when "count" is absent.
								sdk.setPostBatchCount(policy.optInt("count", 50));
							} else if (key.equals("startup")) {
								SdkConfig.addPostPolicy(4);
							} else if (key.equals("develop")) {
								SdkConfig.addPostPolicy(64);
							} else if (key.equals("interval")) {
								SdkConfig.addPostPolicy(16);
								// The value is stored as given; scheduleBatchTimer multiplies it
								// by 1000.
								sdk.setPostInterval(policy.optInt("time", 90000));
							} else if (key.equals("quit")) {
								SdkConfig.addPostPolicy(32);
							}
						}
					}

					// fall back to realtime posting when no sending policy was given
					if (!SdkConfig.hasPostPolicy(62)) {
						SdkConfig.addPostPolicy(2);
					}

					// Persisted after every flag change so the policy survives a restart.
					SdkConfig.savePolicies(sdk.getContext());

					int version = deploy.optInt("version");
					if (version != 0) {
						byte[] keyInBytes = CryptoUtils.createEmptyBytes(version);
						// The version and pub_key are stored only when createEmptyBytes returns a
						// non-empty array whose first byte is zero.
						if (keyInBytes != null && keyInBytes.length > 0
								&& keyInBytes[0] == 0) {
							CryptoUtils.setPubVer(version);

							String publicKey = deploy
									.optString("pub_key");
							CryptoUtils.setCachedString(publicKey);
						}
					}

					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// In direct-report mode no timer is needed, because events are sent as they arrive.
			if (!sdk.isDirectReport()) {
				scheduleBatchTimer();
			}

		}
	}

	private PolicyResponseHandler policyResponseHandler = new PolicyResponseHandler();

	private void fetchPolicy() {
		if (!SdkConfig.getInstance().isNetworkAllowed()) {
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		try {
			JSONArray jArr = new JSONArray();
			JSONObject jObjApp = new JSONObject();
			jObjApp.put("app_key", sdk.getAppKey());
			AppUtils.logError(TAG, "fetch policy app_key=" + jObjApp.optString("app_key"));
			jArr.put(jObjApp);

			// The body field app_info is a JSON array holding one object with this app's key.
			params.put("app_info", jArr instanceof JSONArray ? JSONArrayInstrumentation
			        .toString(jArr) : jArr.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequester.sendRequest(sdk.getContext(), sdk.getUrl("fetchpolicy"),
				sdk.buildRequestParams(params, null), policyResponseHandler, 0);

		AppUtils.hasPermission(sdk.getContext(), sdk.getPermission());

	}

	@Instrumented
	private class TimeResponseHandler implements HttpRequester.ResponseHandler {
		@Override
		public void onError(Throwable error, String responseBody) {
			AppUtils.logError(TAG, "mTimeResponseHandler.onFailure\nexception=["
					+ error.getMessage() + "]" + "\nresponseBody="
					+ responseBody);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
		    
			AppUtils.logInfo(TAG, "@[^_^]@ mTimeResponseHandler.onSuccess"
					+ "\nresponseBody=[" + (response instanceof JSONObject ? JSONObjectInstrumentation
			        .toString(response) : response.toString()) + "]");
		    

			// A server sysTime in seconds is converted to milliseconds; a missing data object or a
			// zero value falls back to the device clock.
			JSONObject jObj = response.optJSONObject("data");
			long currentTime = System.currentTimeMillis();
			long sysTime = currentTime;
			if (jObj != null) {
				sysTime = jObj.optLong("sysTime");
				sysTime = sysTime == 0 ? currentTime : sysTime * 1000;
			}

			// Stored together with the elapsedRealtime reading taken right after, which records
			// when this server time was received.
			sdk.setServerTime(sysTime);
			sdk.setElapsedTime(SystemClock.elapsedRealtime());
		}
	}

	private TimeResponseHandler timeResponseHandler = new TimeResponseHandler();

	private void fetchTime() {
		if (!SdkConfig.getInstance().isNetworkAllowed()) {
			return;
		}
		HttpRequester.sendRequest(sdk.getContext(), sdk.getUrl("fetchtime"),
				sdk.buildRequestParams((HashMap<String, String>) null, null),
				timeResponseHandler, 0);
	}

	/**
	 * All the work runs on the post executor. postBatches may queue several of these, and each one
	 * reads from the database independently.
	 */
	private void postBatch(final boolean notifyDone, final boolean useLimit) {
	    
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					if (!sdk.isInitialized())
						return;

					EventBatch data = null;

					ReyunDatabase db = ReyunDatabase.getInstance(sdk
							.getContext());
					db.open();
					int batchCount = sdk.getPostBatchCount();
					// -1 is passed when no limit applies; otherwise the policy's batch count is
					// used.
					data = db.queryGame(useLimit ? batchCount : -1, false);

					db.close();

					if (null != data && null != data.events
					        && 0 != data.events.size()) {
						// whether to send more data
						if ((useLimit && data.events.size() < sdk
								.getPostBatchCount())
								|| (useLimit
										&& (data.events.size() >= sdk
												.getPostBatchCount()) && (((System
										.currentTimeMillis() - getLastPostTime(sdk.getContext())) < 60000)))) {
							AppUtils.logInfo(TAG,
							        "data.events.size()="
							                + data.events
							                        .size()
							                + "   mSdk.getPostBatchCount()="
							                + sdk.getPostBatchCount());
							return;
						}

						// In direct-report mode, rows are sent through sendPendingData and deleted
						// at once, without waiting for a server response.
						if (sdk.isDirectReport()) {
							sendPendingData(data);
							deleteRecords(data);
							flushAuditRecords();
							if (notifyDone) {
								sdk.notifyBatchDone();
							}
							return;
						}

						if (SdkConfig.hasPostPolicy(1)
								&& !AppUtils.isWifiConnected(sdk
										.getContext())) {
							return;
						}

						if (!AppUtils.isNetworkConnected(sdk.getContext())) {
						    return;
						}

						// When there is no limit and the batch count exceeds 500, a successful
						// response triggers another round of postBatches.
						boolean resend = !useLimit
								&& (batchCount > 500);

						// Under the batch policy, the whole table is re-read for sending, and the
						// post time is recorded for the 60-second check above.
						if (SdkConfig.hasPostPolicy(8)) {
							db.open();
							data = db.queryGame(-1, false);
							db.close();
							saveLastPostTime(sdk.getContext());
						}
						postBatchToServer(data, notifyDone, resend);
					} else {
						AppUtils.logInfo(TAG,
								"there is no more data need to send in batch runnable");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		sdk.getPostExecutor().execute(runnable);
	}

	private void postBatches(boolean notifyDone, boolean usePolicyCount) {
		ReyunDatabase db = ReyunDatabase.getInstance(sdk.getContext());
		db.open();
		int count = db.countGame();
		db.close();
		// One postBatch is queued per started block of 500 rows; for example, 1201 rows give 2
		// full blocks plus 1 for the remainder, so 3 posts.
		int postCount = count / 500;
		if ((count % 500) > 0) {
			++postCount;
		}
		for (int i = 0; i < postCount; ++i) {
			postBatch(notifyDone, usePolicyCount);
		}
	}

	/**
	 * Upload is turned off when custom is disabled, when sdk and cc are both off in direct-report
	 * mode, or when audit and sdk are both off. In every other case it is on.
	 */
	private void updateUploadFlags() {
		boolean bCustom = sdk.isCustomEnabled();
		boolean bCC = sdk.isCcEnabled();
		boolean bSdk = sdk.isSdkEnabled();
		boolean bAudit = sdk.isAuditEnabled();
		boolean bOnlyWifiConn = sdk.isDirectReport();
		if (!bCustom) {
			sdk.setUploadEnabled(false);
		} else if (!bSdk && !bCC && bOnlyWifiConn) {
			sdk.setUploadEnabled(false);
		} else if (!bAudit && !bSdk) {
			sdk.setUploadEnabled(false);
		} else {
			sdk.setUploadEnabled(true);
		}
	}

	/**
	 * The cached array is re-parsed and each object is turned back into its own string, and all of
	 * them go out in one call.
	 */
	private void sendPendingData(EventBatch data) throws JSONException {
		List<String> eventDataList = new ArrayList<String>();

		JSONArray jArr = new JSONArray(data.jsonEvents instanceof JSONArray ? JSONArrayInstrumentation
		        .toString(data.jsonEvents) : data.jsonEvents.toString());

		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jObj = jArr.getJSONObject(i);
			eventDataList.add(jObj instanceof JSONObject ? JSONObjectInstrumentation
			        .toString(jObj) : jObj.toString());
		}

		NubiaAnalytic.reportEvents(sdk.getContext(), eventDataList);
	}

	private void postBatchToServer(EventBatch data, boolean notifyDone, boolean resend) throws JSONException {
		if (data.events.size() == 0) {
			AppUtils.logDebug(TAG, "data size equals zero, so stop post");
		} else if (AppUtils.isNetworkConnected(sdk.getContext()) && SdkConfig.getInstance().isNetworkAllowed()) {
			AppUtils.logDebug(TAG, "postBatchToReYun, count = " + data.events.size());
			AppUtils.logDebug(TAG, "postBatchToReYun, count = " + data.jsonEvents);
			BatchResponseHandler handler = new BatchResponseHandler(data, notifyDone,
					sdk.getPostLimit(), resend);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("src", "sdk");
			HttpRequester.sendRequest(sdk.getContext(), sdk.getUrl("batch"),
					sdk.buildRequestParams(params, data.jsonEvents instanceof JSONArray ? JSONArrayInstrumentation
							.toString(data.jsonEvents) : data.jsonEvents.toString()),
					handler, 2);
			// Runs once the request has been handed off, not after the response arrives.
			flushAuditRecords();
		}
	}

	@Instrumented
	private class BatchResponseHandler implements HttpRequester.ResponseHandler {
		public BatchResponseHandler(EventBatch data, boolean notifyDone,
				int limit, boolean resend) {
			this.batch = data;
			this.notifyDone = notifyDone;
			this.resend = resend;
		}

		@Override
		public void onError(Throwable error, String responseBody) {
			AppUtils.logError(TAG,
					"BatchJsonHttpResponseHandler.onFailure\nexception=["
							+ error.getMessage() + "]" + "\n responseBody="
							+ responseBody);
			// On failure the rows stay in the database and are marked in "ds".
			markPending(this.batch);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			try {
				AppUtils.logInfo(TAG,
				        "@[^_^]@ BatchJsonHttpResponseHandler.onSuccess"
				                + "\nresponseBody="
				                + (response instanceof JSONObject ? JSONObjectInstrumentation
				        .toString(response) : response
				        .toString()));

				// Rows are deleted only after a success response, even if logging the response
				// throws.
				deleteRecords(this.batch);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (resend) {
				postBatches(notifyDone, false);
			} else if (notifyDone) {
				sdk.notifyBatchDone();
			}
			// The marks are cleared after a success, including after a resend round has started.
			unmarkPending(this.batch);
		}

		EventBatch batch;
		boolean notifyDone;
		private boolean resend;
	}

	private void deleteRecords(EventBatch data) {
		try {
			ReyunDatabase db = ReyunDatabase.getInstance(sdk.getContext());
			db.open();
			int length = data.events.size();
			for (int i = 0; i < length; ++i) {
				db.deleteGame(data.events.get(i));
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the constructor, so marks left over from an earlier run are wiped.
	 */
	void clearDedupPrefs() {
		try {
			SharedPreferences sp = sdk.getContext().getSharedPreferences("ds", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each event key of the failed batch is stored with value 0 and written synchronously with
	 * commit.
	 */
	public void markPending(EventBatch data) {
		SharedPreferences sp = sdk.getContext().getSharedPreferences("ds", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String event : data.events) {
			editor.putInt(event, 0);
		}
		editor.commit();
	}

	private void unmarkPending(EventBatch data) {
		SharedPreferences sp = sdk.getContext().getSharedPreferences("ds", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String event : data.events) {
			editor.remove(event);
		}
		editor.commit();
	}

	/**
	 * Replays stored audit rows as "audit" events at most once every 3 hours (3*60*60*1000 =
	 * 10800000 ms), and only while data flag 8 is set.
	 */
	private void flushAuditRecords() {
		try {
			if (!SdkConfig.hasDataFlag(8))
				return;

			long lastSaveTime = getAuditTime(sdk.getContext());
			if ((System.currentTimeMillis() - lastSaveTime) < (3 * 60 * 60 * 1000))
				return;

			// The time is saved before the query, so a failure below still waits a full 3 hours
			// before the next attempt.
			saveAuditTime(sdk.getContext());

			ReyunDatabase db = ReyunDatabase.getInstance(sdk.getContext());
			db.open();

			// The server time is used as the cutoff for both the query and the delete.
			long startTime = sdk.getServerTime();

			List<AuditRecord> auditList = db
					.queryAudits(startTime);

			int size = auditList.size();
			for (int i = 0; i < size; ++i) {
				AuditRecord audit = auditList.get(i);
				sdk.trackEvent("audit", "audit", "1", audit.eventName,
						audit.params);
			}

			db.deleteAuditsBefore(startTime);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both keys live in the "ry" preferences file.
	 */
	private static final String REYUN_AUDIT_TIMESAVE = "audit_time";
	private static final String REYUN_POST_TIMESAVE = "post_batch_time";
            
	private void saveLastPostTime(Context context) {
		if (context == null) {
			return;
		}

		SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		long lReYunGuid = System.currentTimeMillis();
		editor.putLong(REYUN_POST_TIMESAVE, lReYunGuid);
		editor.commit();
	}

	/**
	 * Returns 0 without a context or a saved value, so the 60-second check in postBatch passes.
	 */
	private long getLastPostTime(Context context) {
		if (context == null) {
			return 0;
		}

		SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
		return sp.getLong(REYUN_POST_TIMESAVE, 0);
	}

	private void saveAuditTime(Context context) {
		if (context == null) {
			return;
		}

		SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		long lReYunGuid = System.currentTimeMillis();
		editor.putLong(REYUN_AUDIT_TIMESAVE, lReYunGuid);
		editor.commit();
	}

	/**
	 * Returns 0 when nothing is saved, so the first call to flushAuditRecords always gets past the
	 * 3-hour check.
	 */
	private long getAuditTime(Context context) {
		long lAuditTime = 0;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("ry", Context.MODE_PRIVATE);
			lAuditTime = sp.getLong(REYUN_AUDIT_TIMESAVE, 0);
		}
		return lAuditTime;
	}

}
