/*
 * Runs delivered push messages off the main thread. A receiver enqueues a ReceivedMessage and then
 * starts this service, and each start posts handleIntent to a single-thread executor. handleIntent
 * polls one message from the shared static queue and dispatches on its message_type. Pass-through
 * and click messages bind to the push service over AIDL, fetch the full payload and call the app's
 * PushMessageReceiver; clicks also launch the target and report the click back. Command results
 * become a CommandMessage. Every path that finishes its work calls scheduleStop, so the service
 * stops itself 4 s after the last message unless a new start cancels that.
 */
package cn.dradaria.neopush.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neopush.UpdateHelper;
import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.service.aidl.INBPushService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MessageHandleService extends Service{

	/**
	 * Posts the delayed stop. It is created in onCreate, so it is null before that, and every use
	 * checks for null.
	 */
	StopHandler stopHandler;

	/**
	 * One worker thread runs handleIntent and the AIDL calls in start order, so messages are
	 * handled one at a time. It is shut down in onDestroy; after that, execute throws and the
	 * callers only log.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Static so that enqueue works before the service exists. Each start consumes at most one
	 * entry, so an enqueue without a matching start leaves its message waiting for the next start.
	 */
	private static ConcurrentLinkedQueue<ReceivedMessage> pendingMessages = new ConcurrentLinkedQueue<ReceivedMessage>();


	/**
	 * Null messages are dropped silently rather than queued.
	 */
	public static void enqueue(ReceivedMessage message){
		if(message!=null){
			pendingMessages.add(message);
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}



	/**
	 * The intent only has to be non-null; the message handled is the head of pendingMessages, not
	 * anything this intent carries. Type 7 with subtype 1 goes to handlePassThroughMessage and
	 * subtypes 2-6 go to handleClickMessage, whose bound callbacks call scheduleStop later. All
	 * other types build a CommandMessage and schedule the stop here. A type 7 with an unknown
	 * subtype, or a message with no extras, schedules no stop.
	 */
	void handleIntent(Intent intent) {
		PushLog.info("MessageHandleService onHandleIntent");
		if(intent == null ){
			return;
		}

		ReceivedMessage receivedMessage = pendingMessages.poll();
		if(receivedMessage == null){
			return;
		}
		Bundle bundle = receivedMessage.getIntent().getExtras();
		if(bundle== null){
			return;
		}
		// getInt returns 0 when the key is absent, so such a message falls into the command branch
		// and matches no case.
		int message_type = bundle.getInt("message_type");
		PushLog.info("MessageHandleService onHandleIntent messageType="+message_type);
		/**处理各种消息**/
		if(message_type == 7){
			int subMessageType = bundle.getInt("message_sub_type");
			PushLog.info("MessageHandleService onHandleIntent subMessageType="+subMessageType);
			switch (subMessageType) {
				case 1: {
					handlePassThroughMessage(receivedMessage);
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					handleClickMessage(receivedMessage);
					break;
				default:
					break;
			}

		}else{
			/**处理接口操作**/
			int resultCode = bundle.getInt("result_code", -1);
			CommandMessage commandMessage = new CommandMessage();

			PushLog.info("MessageHandleService command resultCode = " + resultCode);
			if (resultCode == 0) {
				commandMessage.setResult(true);
			} else {
				commandMessage.setResult(false);
				commandMessage.setReason(bundle.getString("reason"));
			}

			switch (message_type){
				/**获取主题结果**/
				case 13:{
					String topics= bundle.getString("topics");
					// Code -1000 is reported as a getTopics command error. Any other code,
					// including other failures, still parses the topics string and reports it
					// through onTopics.
					if(resultCode == -1000){
						commandMessage.setCommand("getTopics");
						receivedMessage.getReceiver().onCommandError(commandMessage);
					}else{
						List<String> topicList = PushUtils.parseJsonArray(topics);
						receivedMessage.getReceiver().onTopics(topicList);
					}
					break;
				}
				case 21:{
					// On a successful registration the stored ids are copied into the SaveReg
					// preferences, but only when a non-empty regId is present. commit writes
					// synchronously on this worker thread.
					if (commandMessage.getResult()) {
						String regId = PushStore.getRegId(getApplicationContext());
						String appId = PushStore.getAppId(getApplicationContext());
						String appKey = PushStore.getAppKey(
								getApplicationContext());
						if(regId!=null&&!regId.equals("")){
							SharedPreferences mTempSharedPreferences = getSharedPreferences("SaveReg", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = mTempSharedPreferences.edit();
							edit.putString("RegID", regId);
							edit.putString("appID", appId);
							edit.putString("appKey", appKey);
							edit.commit();
							PushLog.infoTag("luzhi","registe success save regid success");
						}

					}
					commandMessage.setCommand("register_app");
					receivedMessage.getReceiver().onCommandResult(commandMessage);
					break;
				}
				// Types 15, 17, 19, 23 and 25 are all delivered through onCommandError whether or
				// not resultCode was 0, carrying the result flag and reason set above.
				case 15:{
					commandMessage.setCommand("set_topic");
					receivedMessage.getReceiver().onCommandError(commandMessage);
					break;
				}
				case 17:{
					commandMessage.setCommand("unset_topic");
					receivedMessage.getReceiver().onCommandError(commandMessage);
					break;
				}
				case 19:{
					commandMessage.setCommand("set_alias");
					receivedMessage.getReceiver().onCommandError(commandMessage);
					break;
				}

				case 23:{
					commandMessage.setCommand("unregister_app");
					receivedMessage.getReceiver().onCommandError(commandMessage);
					break;
				}
				case 25:{
					commandMessage.setCommand("active");
					receivedMessage.getReceiver().onCommandError(commandMessage);
					break;
				}
			}
			// Types without a case still reach here, so every command message restarts the 4 s
			// stop timer.
			scheduleStop();
		}

	}





	private int clickCount = 0;

	/**
	 * Binds to the push service. On connection it runs an executor task that fetches the stored
	 * message by message_id for this package, hands it to onMessage, opens its target and reports
	 * the click. The task unbinds and schedules the stop in finally; if the bind never connects,
	 * neither happens and no stop is scheduled from here.
	 */
	private void handleClickMessage(final ReceivedMessage receivedMessage){
		clickCount++;

		try {
			PushLog.info("MessageHandleService handleClickMessage");
			Bundle bundle = receivedMessage.getIntent().getExtras();
			// getLong gives 0 when message_id is absent, and 0 is then used as the id to look up.
			final long messageId = bundle.getLong("message_id");
			PushLog.info("MessageHandleService handleClickMessage messageId="+messageId);
			String pn = "";
			// When the system push is in use, the service lives in the shared push package;
			// otherwise it is bundled in this app. Both cases use the same service class name.
			if(AppUtil.useSystemPush(getApplicationContext())){
				pn = "cn.dradaria.neopush";
			}else{
				pn = getPackageName();
			}

			Intent bindIntent = new Intent();
			PushLog.info("MessageHandleService handleClickMessage packageName = " + pn);
			bindIntent.setComponent(new ComponentName(pn, "cn.dradaria.neopush.service.NeoPushService"));
			ServiceConnection ServiceConnection = new ServiceConnection() {
				// Captured so the executor task can later unbind this same connection.
				final ServiceConnection self = this;

				@Override
				public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
					try {
						// The binder call runs on the executor, not in this main-thread callback.
						// execute throws once the executor is shut down, and in that case nothing
						// unbinds.
						executor.execute(new Runnable() {
							@Override
							public void run() {
								PushLog.infoTag("zpy", "MessageHandleService handleClickMessage onServiceConnected");
								try{
									INBPushService service = INBPushService.INBPushServiceStub.asInterface(iBinder);
									Bundle result = service.getBundleAt(messageId,getPackageName());
									if(result!=null){
										PushLog.info("MessageHandleService handleClickMessage result != null");
										receivedMessage.getReceiver().onMessage(PushMessage.fromBundle(result));
										handleNotificationClick(result);
										sendClickMessage(result);
									}
								}catch (Exception e){
									PushLog.infoTag("zpy","MessageHandleService handleClickMessage execption="+e.getMessage());
									e.printStackTrace();
								}finally {
									unbindService(self);
									scheduleStop();
								}
							}
						});
					}catch (Exception e){
						PushLog.infoTag("luzhi","excutor reject 3");
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					PushLog.infoTag("zpy", "MessageHandleService handleClickMessage onServiceDisconnected");
				}
			};
			PushLog.infoTag("luzhi","bing NeoPushService"+bindIntent.getComponent().getClassName()+"        "+bindIntent.getComponent().getPackageName());
			PushLog.infoTag("luzhi","bind "+bindService(bindIntent, ServiceConnection, Context.BIND_AUTO_CREATE));
		}catch (Exception e){
			PushLog.infoTag("zpy","MessageHandleService handleClickMessage execption="+e.getMessage());
			e.printStackTrace();
		}


	}

	private void handleNotificationClick(Bundle bundle) {
		// The parsed map serves types 6, 4 and 3; type 5 parses the same extra string as JSON
		// itself.
		Map<String, String> mapEx = AppUtil.parseExtra(bundle.getString("extra"));
		String packageName;
		int message_type = bundle.getInt("message_type");
		PushLog.info("onMessageClick messageType="+message_type);
		switch (message_type){
			case 5:{
				packageName = bundle.getString("package_name");
				PushLog.info("NOTIFICATION_LAUNCH_APP package="+packageName);
				// Opening the push package itself is skipped for both launch types.
				if(!"cn.dradaria.neopush".equals(packageName)){
					
					String jsonStr = bundle.getString("extra");
					int pVersionCode = 0;
					int TargetVersion= 0;
					boolean isOpen = false;
					JSONObject json = null;
					// The deep-link path is used only when the extra JSON has isOpen equal to
					// "true" and the installed version code is at least targetVersion. For
					// example, installed 120 with targetVersion 118 opens the link, while 110 does
					// not. A missing key or a non-numeric version falls back to the plain launcher
					// intent.
					pVersionCode = AppUtil.getAppVersionCode(this.getApplicationContext(), packageName);
					try{
						json = new JSONObject(jsonStr);
						String version = json.getString("targetVersion");
						isOpen = "true".equals(json.getString("isOpen"));
						TargetVersion= Integer.valueOf(version);
						if(pVersionCode >= TargetVersion && isOpen)
							isOpen = true;
						else
							isOpen = false;
					}catch(Exception e){
						isOpen = false;
					}
					
					if(isOpen){
						Bundle bd = null;
						try{
							
							String mUri = "";       
							String mType = "";      
							String mAction = "";    
							String mClass = "";     
							String mExtra = "";     
							mAction= json.getString("action");
							mUri = json.getString("uri");
							mClass = json.getString("className");
							mType = json.getString("type");
							String[] mExtraList = null;
							try{
								mExtra = json.getString("extra");
								// Extra pairs are separated by $$ and split into key and value at
								// $=, so "a$=1$$b$=2" yields a=1 and b=2. Entries that do not
								// split into exactly two parts are dropped.
								mExtraList= mExtra.split("\\$\\$");
							}catch (Exception e){
								PushLog.infoTag("luzhi","json错误"+e.getMessage());
							}
							
							if(mExtraList!=null&&mExtraList.length>0){
								bd = new Bundle();
								int len = mExtraList.length;
								for(int j = 0;j<len;j++){
									String mex =  mExtraList[j];
									String[] mexList = null;
									if(mex!=null){
										mexList = mex.split("\\$=");
									}
									if(mexList!=null&&mexList.length == 2){
										bd.putString(mexList[0],mexList[1]);
									}
								}
							}
							// Any exception, such as a missing action, uri, className or type key,
							// or a failed launch, is only printed, with no fallback to the
							// launcher intent.
							launchTarget(getApplicationContext(),packageName,mType,mAction,mUri,mClass, bd);
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						Intent launch = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
						if(launch!=null){
							launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(launch);
						}
					}
				}
				break;
			}
			case 6:{
				packageName =   bundle.getString("package_name");
				if(!"cn.dradaria.neopush".equals(packageName)){
					PushLog.info("NOTIFICATION_LAUNCH_ACTIVITY package="+bundle.getString("extra"));
					// intent_uri is used as the intent action, and the activity starts only if
					// something in that package resolves it.
					if (mapEx != null
							&& false == TextUtils.isEmpty(mapEx
							.get("intent_uri"))) {

						Intent intent = new Intent();
						intent.setPackage(bundle.getString("package_name"));
						intent.setAction(mapEx.get("intent_uri"));
						PackageManager pm= getPackageManager();
						if (pm.resolveActivity(intent, 0) != null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							String msg = bundle.getString("content");
							if (false == TextUtils.isEmpty(msg)) {
								intent.putExtra("content", msg);
							}
							startActivity(intent);
						}
					}
				}
				break;
			}
			// Type 4 opens download_uri and type 3 opens web_uri with a plain VIEW intent; other
			// types do nothing.
			case 4:{
				if (mapEx != null
						&& false == TextUtils.isEmpty(mapEx
						.get("download_uri"))) {
					Intent intent1 = new Intent();
					intent1.setAction("android.intent.action.VIEW");
					intent1.setData(Uri
							.parse(mapEx
									.get("download_uri")));
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent1);
				}
				break;
			}
			case 3: {

				if (mapEx != null
						&& false == TextUtils.isEmpty(mapEx
						.get("web_uri"))) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri
							.parse(mapEx.get("web_uri")));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			}
		}

	}


	/**
	 * Binds like handleClickMessage, but fetches every pending message for this package with
	 * getBundle. Messages whose JSON content has the listed source value go to UpdateHelper and
	 * are removed from the list. The rest go to onMessages, but only if any remain.
	 */
	private void handlePassThroughMessage(final ReceivedMessage receivedMessage){
		try {
			PushLog.info("MessageHandleService handlePassThroughMessage");
			String pn = "";
			if(AppUtil.useSystemPush(getApplicationContext())){
				pn = "cn.dradaria.neopush";
			}else{
				pn = getPackageName();
			}

			Intent bindIntent = new Intent();
			bindIntent.setComponent(new ComponentName(pn, "cn.dradaria.neopush.service.NeoPushService"));
			ServiceConnection ServiceConnection = new ServiceConnection() {
				final ServiceConnection self = this;

				@Override
				public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
					PushLog.infoTag("zpy", "MessageHandleService handlePassThroughMessage onServiceConnected");
					try{
						executor.execute(new Runnable() {
							@Override
							public void run() {
								try{
									INBPushService service = INBPushService.INBPushServiceStub.asInterface(iBinder);
									Bundle result = service.getBundle(getPackageName());
									if(result!=null){
										PushLog.infoTag("zpy","MessageHandleService handlePassThroughMessage="+result.toString());
										List<PushMessage> list = PushMessage.fromBundles(result);
										if(list!=null&&list.size()>0){

											// 遍历副本，以便在循环中移除已处理的消息
											for (PushMessage pushMessage : new ArrayList<PushMessage>(list)) {
												PushLog.infoTag("zpy", "MessageHandleService handlePassThroughMessage =" + pushMessage.toString());

												// The filter applies only in apps other than the
												// push package itself. Content that is not JSON or
												// lacks source throws, and that message is kept for
												// the receiver.
												if (null != getPackageName() && !getPackageName().equals("cn.dradaria.neopush")) {
													try {
														String json = new JSONObject(pushMessage.getContent()).getString("source");
														if (json != null && json.equals("NubiaPush")) {
															UpdateHelper.handlePassthroughMessage(pushMessage.getContent(), getApplicationContext());
															list.remove(pushMessage);
														}
													} catch (Exception e) {
													}
												}
											}
											if(list!=null&&list.size()>0){
												receivedMessage.getReceiver().onMessages(list);
											}
										}
									}
								}catch (Exception e){
									PushLog.infoTag("zpy","MessageHandleService handlePassThroughMessage execption="+e.getMessage());
									e.printStackTrace();
								}finally {
									unbindService(self);
									scheduleStop();
								}
							}
						});
					}catch (Exception e){
						PushLog.infoTag("luzhi","excutor reject 2");
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					PushLog.infoTag("zpy", "MessageHandleService handlePassThroughMessage onServiceDisconnected");
				}
			};
			bindService(bindIntent, ServiceConnection, Context.BIND_AUTO_CREATE);
		}catch (Exception e){
			PushLog.infoTag("zpy","MessageHandleService handlePassThroughMessage execption="+e.getMessage());
			e.printStackTrace();
		}


	}


	/**
	 * Forwards the whole fetched bundle, plus command=send_click, to the push service component as
	 * a start intent.
	 */
	private void sendClickMessage(Bundle result) {
		PushLog.info("MessageHandleService sendClickMessage messageid="+result.getLong("message_id"));
		Intent startIntent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
		startIntent.setComponent(AppUtil.getPushServiceComponent(
				getApplicationContext()));
		Bundle ncBundle = new Bundle();
		ncBundle.putString("command", "send_click");
		ncBundle.putAll(result);
		startIntent.putExtras(ncBundle);
		startService(startIntent);
	}


    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread here, so the delayed stop runs on the main looper.
        stopHandler = new StopHandler(this);
    }

    @Override
    public void onDestroy() {
        PushLog.infoTag("luzhi","intentservice  ondestroy");
		try{
			if(stopHandler!=null){
				// Drops a pending stop so it cannot fire after destruction; exceptions from the
				// shutdown are ignored.
				stopHandler.removeCallbacksAndMessages(null) ;
			}
			executor.shutdown();
		}catch (Exception e){
		}

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        PushLog.infoTag("luzhi","intentservice  onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A new start cancels any pending stop before queuing its work, which keeps the service
        // alive while messages keep arriving.
        if(stopHandler!=null){
            stopHandler.removeCallbacksAndMessages(null) ;
        }
		try{
			executor.execute(new Runnable() {
				@Override
				public void run() {
					handleIntent(intent);
				}
			});
		}catch (Exception e){
			PushLog.infoTag("luzhi","excutor reject 1");
		}

        // super supplies the default return value. The stop itself uses stopSelf() without a start
        // id.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PushLog.infoTag("luzhi","onLowMemory");
        // Only cancels the pending stop; nothing reschedules it until another message finishes.
        if(stopHandler!=null){
            stopHandler.removeCallbacksAndMessages(null) ;
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        PushLog.infoTag("luzhi","onTaskRemoved");
        if(stopHandler!=null){
            stopHandler.removeCallbacksAndMessages(null) ;
        }
    }

	/**
	 * 延时4s关闭
	 */
	private void scheduleStop(){
		// Replaces any earlier pending stop, so the service stops 4 s after the most recent
		// finished message. For example, messages finishing at 0 s and 3 s stop it at 7 s.
		if(stopHandler!=null){
			stopHandler.removeCallbacksAndMessages(null) ;
			Message msg = stopHandler.obtainMessage();
			msg.what = stopHandler.stopWhat;
			stopHandler.sendMessageDelayed(msg,4*1000);
		}
	}

    /**
     * Holds the service weakly so a queued stop message does not keep a destroyed service
     * reachable. If the service has been collected, the message does nothing.
     */
    private static class StopHandler extends Handler{
        WeakReference<MessageHandleService> serviceRef;
        public final int stopWhat = 1;

        public StopHandler(MessageHandleService ser){
            super();
            serviceRef = new WeakReference<>(ser);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == stopWhat){
                MessageHandleService ser = serviceRef.get();
                if(ser != null){
                    PushLog.infoTag("luzhi","MessageHandleService stop");
                    ser.stopSelf();
                }
            }

        }
    }


	//按类型启动服务、Activity或发送广播
	private void launchTarget(Context context,String pkgName,String type,String action,String uri,String className,Bundle bundle ){
		// type chooses the delivery: startService, startActivity or sendBroadcast; any other type
		// sends nothing. For the first two, an action with a uri gives an action-plus-data intent,
		// and className and pkgName then pin the target. A broadcast carries only the action, the
		// data uri and the extras, and with an empty action it sends nothing.
		Intent intent= null;
		if((!TextUtils.isEmpty(uri)&&!TextUtils.isEmpty(action))&&!"sendBroadcast".equals(type)){//URI存在，action存在

			Uri mUri = Uri.parse(uri);
			intent = new Intent(action,mUri);

		}else {
			if((!TextUtils.isEmpty(action))){//URI不存在就只判断action
				if(intent==null){
					intent = new Intent();
				}
				if("startService".equals(type)){
					intent = new Intent(action);
				}else{
					intent.setAction(action);
				}
			}
		}


		if(!TextUtils.isEmpty(className)&&!"sendBroadcast".equals(type)){//类名存在就加上类名
			if(intent==null){
				intent = new Intent();
			}
			intent.setClassName(pkgName, className);
		}

		if(!TextUtils.isEmpty(pkgName)&&!"sendBroadcast".equals(type)){//防止乱发
			if(intent==null){
				intent = new Intent();
			}
			intent.setPackage(pkgName);
		}

		if(intent!=null&&bundle!=null){//加上bund数据
			intent.putExtras(bundle);
		}
		if("startService".equals(type)&&intent!=null){
			context.startService(intent);

		}else if("startActivity".equals(type)&&intent!=null){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}else if("sendBroadcast".equals(type)&&intent!=null){
			if(!TextUtils.isEmpty(uri)){
				intent.setData(Uri.parse(uri));
			}
			context.sendBroadcast(intent);
		}
	}



	/**
	 * Pairs the receiver that got the broadcast with its intent. The intent's extras drive
	 * handleIntent, and the receiver gets the callbacks.
	 */
	public static class ReceivedMessage{
		private PushMessageReceiver receiver;
		private Intent intent;

		public ReceivedMessage(PushMessageReceiver receiver,Intent intent){
			this.receiver = receiver;
			this.intent = intent;
		}

		public PushMessageReceiver getReceiver() {
			return receiver;
		}

		public Intent getIntent() {
			return intent;
		}
	}

}
