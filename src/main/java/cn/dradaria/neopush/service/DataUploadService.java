/*
 * Background service that turns statistics intents into flat key/value maps and hands each map to
 * reportEvent. onStartCommand picks a branch by intent action: message ack, click, app register,
 * start, unregister, device info or active. Each branch copies named extras into a map and reports
 * it with type "count" and statistic "1". Acks branch further by message_type. reportEvent queues
 * its work on a single-thread executor, so reporting runs off the thread that calls
 * onStartCommand.
 */
package cn.dradaria.neopush.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.dradaria.neopush.commons.AppUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataUploadService extends Service {
	/**
	 * One worker thread, so queued reports run one at a time in the order they were submitted.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		// No binder is offered; work arrives only through onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, and it is ignored here.
		if (intent != null) {
			String action = intent.getAction(); // 根据intent的action区分数据内容
			Bundle bundle = intent.getExtras(); // 获取intent中的各项数据
			if ("push_message_ack".equals(action)) { // ACK
				if (bundle != null) {
					// A missing type gives 0, which falls to the default branch and reports
					// nothing.
					int messageType = bundle.getInt("message_type", 0);
					switch (messageType) {
					case 8: // 多条消息的ACK
						// Batch ack: ids and package names are parallel arrays, so id i is
						// reported with package i, one event per id. For ids {11, 12} and packages
						// {"a", "b"}, two events go out: "11" with "a", and "12" with "b".
						long[] push_message_id_array = bundle
								.getLongArray("MESSAGE_ID_ARRAY");
						String[] push_app_package_array = bundle
								.getStringArray("MESSAGE_PACKAGENAME_ARRAY");
						// Fetched once, outside the loop, and shared by every event in the batch.
						String relate_id = AppUtil
								.getRelateId(this.getApplicationContext());
						if (push_message_id_array != null
								&& push_message_id_array.length > 0) {
							for (int i = 0; i < push_message_id_array.length; i++) {
								Map<String, Object> params = new HashMap<String, Object>();
								// 关联ID
								try {
									// If filling the map throws, the exception is printed and the
									// event is still reported with the keys put before it.
									params.put("relate_id", relate_id);
									// 消息ID
									params.put("push_message_id", ""
											+ push_message_id_array[i]);
									// 应用的包名
									params.put("app_package",
											push_app_package_array[i]);
									// 消息的qos
									params.put(
											"push_message_qos",
											bundle.getInt(
													"push_message_qos",
													0));
									// ack 返回码
									params.put(
											"push_message_retcode",
											bundle.getInt(
													"message_return_code",
													0));

								} catch (Exception e) {
									e.printStackTrace();
								}
								reportEvent(action, "count", "1", params);
							}
						}
						break;
					case 9:
						// Single ack: the same keys as the batch case, with id and package taken
						// from scalar extras. A missing id becomes "0".
						Map<String, Object> params = new HashMap<String, Object>();
						// 关联ID
						params.put("relate_id", AppUtil.getRelateId(this
								.getApplicationContext()));
						// 消息ID
						params.put("push_message_id", ""
								+ bundle.getLong("message_id", 0));
						// 应用的包名
						params.put("app_package",
								bundle.getString("package_name",
										""));
						// 消息的qos
						params.put(
								"push_message_qos",
								bundle.getInt("push_message_qos",
										0));
						// ack 返回码
						params.put("push_message_retcode",
								bundle.getInt(
										"message_return_code", 0));
						reportEvent(action, "count", "1", params);
						break;
					case 11:
						// Same as case 9, but without app_package in the map.
						Map<String, Object> params1 = new HashMap<String, Object>();
						// 关联ID
						params1.put("relate_id", AppUtil.getRelateId(this
								.getApplicationContext()));
						// 消息ID
						params1.put("push_message_id", ""
								+ bundle.getLong("message_id", 0));
						// 消息的qos
						params1.put(
								"push_message_qos",
								bundle.getInt("push_message_qos",
										0));
						// ack 返回码
						params1.put("push_message_retcode",
								bundle.getInt(
										"message_return_code", 0));
						reportEvent(action, "count", "1", params1);
						break;
					default:
						break;
					}
				}
			} else if ("push_message_click".equals(action)) { // 点击
				if (bundle != null) {
					Map<String, Object> params = new HashMap<String, Object>();
					// Click events copy relate_id and the message id as strings straight from the
					// extras. Acks instead look up relate_id and convert a long id.
					params.put("relate_id",
							bundle.getString("relate_id"));
					params.put("app_package",
							bundle.getString("app_package"));
					params.put("push_message_id",
							bundle.getString("push_message_id"));
					params.put(
							"push_message_retcode",
							bundle.getInt("push_message_retcode",
									0));
					reportEvent(action, "count", "1", params);
				}
			} else if ("push_app_register".equals(action)) { // 应用注册
				if (bundle != null) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("relate_id", bundle.getString("relate_id"));
					params.put("app_package",
							bundle.getString("app_package"));
					params.put("app_version",
							bundle.getString("app_version"));
					params.put("push_app_regid",
							bundle.getString("push_app_regid"));
					params.put("push_app_alias",
							bundle.getString("push_app_alias"));
					params.put("push_app_topic",
							bundle.getString("push_app_topic"));
					reportEvent(action, "count", "1", params);
				}
			} else if ("push_app_start".equals(action)) { // 应用启动
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("relate_id", bundle.getString("relate_id"));
				params.put("app_package",
						bundle.getString("app_package"));
				// app_version is read with getInt here, so a String extra under that key yields 0.
				// The register and unregister branches read it as a String.
				params.put("app_version",
						bundle.getInt("app_version"));
				reportEvent(action, "count", "1", params);
			} else if ("push_app_unregister".equals(action)) { // 应用注销注册
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("relate_id", bundle.getString("relate_id"));
				map.put("app_package",
						bundle.getString("app_package"));
				map.put("app_version",
						bundle.getString("app_version"));
				map.put("push_app_regid",
						bundle.getString("push_app_regid"));
				// The reason is an int extra, 0 when absent.
				map.put("push_unregister_reason",
						bundle.getInt("push_unregister_reason"));
				reportEvent(action, "count", "1", map);
			} else if ("push_device_info".equals(action)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("relate_id", bundle.getString("relate_id"));
				params.put("device_info_device_brand", bundle.getString("device_info_device_brand"));
				params.put("device_info_imei",bundle.getString("device_info_imei"));
				params.put("device_info_model",bundle.getString("device_info_model"));
				params.put("device_info_os_version", bundle.getString("device_info_os_version"));
				params.put("device_info_software", bundle.getString("device_info_software"));
				params.put("device_info_ui_version", bundle.getString("device_info_ui_version"));
				reportEvent(action, "count", "1", params);
			} else if ("push_app_active".equals(action)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("relate_id", bundle.getString("relate_id"));
				params.put("app_package", bundle.getString("app_package"));
				params.put("push_app_regid", bundle.getString("push_app_regid"));
				reportEvent(action, "count", "1", params);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed and to call
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}

	private void reportEvent(final String action, final String type,
			final String statistic, final Map<String, Object> params) {
		// Exceptions from submitting, such as a rejected task, are caught and printed, so a failed
		// report does not propagate into onStartCommand.
		try {
			if (executor != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
