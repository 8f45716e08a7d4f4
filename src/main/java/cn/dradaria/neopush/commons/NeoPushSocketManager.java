/*
 * Keeps one push socket connection for the process and routes traffic over it. A connect call runs
 * on a single-thread executor. It uses a cached server ticket while that ticket is still valid, or
 * else fetches a new one through a signed HTTP device report. It then opens the socket to a server
 * from the ticket's list. The instance shares its context, credentials, ticket, connected flag and
 * one pending command. The callback's onOpen sends that pending command, onClose decides whether
 * to drop the ticket and retry, and incoming packets are dispatched by type to handlers or turned
 * into service intents. Heartbeat handling is started through service intents and depends on
 * screen state.
 */
package cn.dradaria.neopush.commons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neopush.protocol.Connection;
import cn.dradaria.neopush.protocol.ConnectionConfig;
import cn.dradaria.neopush.protocol.ConnectionHandler;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.PushConnection;
import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.PushCommand;
import cn.dradaria.neopush.protocol.codec.ServerListResponse;
import cn.dradaria.neopush.protocol.message.ActiveRequest;
import cn.dradaria.neopush.protocol.message.ActiveResponse;
import cn.dradaria.neopush.protocol.message.ByteValue;
import cn.dradaria.neopush.protocol.message.ConnectRequest;
import cn.dradaria.neopush.protocol.message.ExtraMessages;
import cn.dradaria.neopush.protocol.message.Messages;
import cn.dradaria.neopush.protocol.message.RegistrationMessages;
import cn.dradaria.neopush.protocol.message.SubscriptionMessages;
import cn.dradaria.neopush.protocol.codec2.HmacSha1Utils;
import cn.dradaria.neopush.protocol.http.HttpClient;
import cn.dradaria.neopush.protocol.http.ResultCallback;
import cn.dradaria.neopush.sdk.PushStore;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.timers.PingTimer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single-constant enum, so every caller in the process shares the same connection, ticket and
 * counters.
 */
public enum NeoPushSocketManager {
    INSTANCE;

    private static final String TAG = "NeoPushSocketManager";

    /**
     * The one connection object, reused for every connect; each connect closes it first through
     * disConnect.
     */
    private Connection mNeoPushSocket = new PushConnection();
    private Context mContext;
    /**
     * Index into the ticket's server list; connect resets it to 0, so the first listed server is
     * the one dialled.
     */
    private int mUriIndex;
    private String mAppId;
    private String mPackageName;
    private String mAppkey;
    private ConnectionConfig mOptions;
    /**
     * Parsed ticket held in memory; null means the next connect must load it from the store or
     * fetch it over HTTP.
     */
    private ServerListResponse mTicket;
    /**
     * Set true by onOpen and false by onClose or disConnect; sendMessage uses it to choose between
     * sending now and connecting first.
     */
    private boolean bConnected = false;
    /**
     * Holds at most one command to send once the socket opens; a newer command overwrites an older
     * one before it is sent.
     */
    private PushCommand mUnsendMessage;
    /**
     * Time in milliseconds at which the current ticket was requested; validity is that time plus
     * expiresIn seconds.
     */
    private long mTicketTime;
    /**
     * Registration id from the last NotifyRequest; sendActive needs it to build the ActiveRequest
     * after a register ack.
     */
    private String mCurrentRegId;

    /**
     * Holds either "BEAT_HEART_BY_TIMER" or "BEAT_HEART_BY_ALARM"; the setter rejects other
     * values.
     */
    private String CurrentBeatHeartStyle = "BEAT_HEART_BY_TIMER";

    private int closeNum = 0;
    private int openNum = 0;
    
    boolean firstonopen = false;
    
    /**
     * Counts closes with codes 9 or 10; only the first two of them trigger an automatic reconnect.
     */
    int ticketInvaliadCount = 0;
    int CannotConnectCount = 0;

    /**
     * Counts active acks answered by re-registration; once it reaches 3, later error acks go
     * straight to the handler.
     */
    int activeFailCount = 0;
    
    /**
     * A single thread, so connect attempts and ticket parsing run one at a time, in submission
     * order.
     */
    ExecutorService singleExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Receives connection events; its methods update the shared state above and forward packets to
     * onReceiveNewMsg.
     */
    private ConnectionHandler callback = new ConnectionHandler() {

        @Override
        public void onOpen() {
            
            // Resets the persisted failure count, so the threshold in onClose counts only failures
            // since the last successful open.
            AppUtil.resetConnectFailCount(mContext);
            firstonopen = true;
            openNum++;
            // Time from the service's last reconnect until this open; it is computed here but is
            // not logged or used afterwards.
            long totaltime = System.currentTimeMillis() - NeoPushService.getReConnectTime();
            Log.i("NubiaPush","connect onOpen ");
            bConnected = true;
            long mCurrentTime = System.currentTimeMillis();
            SharedPreferences preferences = mContext.getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
            long LastTimeSetDevice = preferences.getLong("LastDeviceTime", 0);
            boolean hasSetDevice = preferences.getBoolean("HasSetDevice", false);
            // Sends SetDeviceRequest when more than 86,400,000 ms (24 h) have passed since the
            // stored time, when no device set is recorded, or when the service was recreated. A
            // last time of 0 therefore always qualifies.
            if (mCurrentTime - LastTimeSetDevice > 24 * 3600 * 1000 || !hasSetDevice || NeoPushService.getIsReCreate()) {
                setDevice();
                PushLog.infoTag("jdoe", "setDevice");
            }
            // The pending command is sent only after the device request, and it is cleared so a
            // later open does not send it again.
            if (mUnsendMessage != null) {
                PushLog.infoTag("jdoe", "send unSendMessage");
                sendMessage(mUnsendMessage);
                mUnsendMessage = null;
            }
            // The open counts as the first pong (is_on_open true), but only when online, on a
            // network type other than 2, and in timer heartbeat mode.
            boolean isOnline = DeviceInfo.isNetworkConnected(mContext);
            int currentNetworkType = DeviceInfo.getNetworkType(mContext);
            if (isOnline && (currentNetworkType != 2)
                    && ("BEAT_HEART_BY_TIMER".equals(getCurrentBeatHeartStyle()))) {
                notifyReceivePongMsg(true);
            }
        }

        @Override
        public void onClose(int code) {
            closeNum++;
            // Close codes 2, 3, 5, 6 and 8 add to the persisted connect failure count; other codes
            // leave it unchanged.
            switch (code) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
                AppUtil.addConnectFailCount(mContext);
                break;
            }

            // Once the failure count passes 4 (the fifth counted failure with no open in between)
            // while the network is up, the stored ticket is dropped, so the next connect fetches a
            // fresh one.
            if ((AppUtil.getConnectFailCount(mContext) > 4)&&DeviceInfo.isNetworkConnected(mContext)) {
                PushLog.infoTag("jdoe","clear ticket by connect error");
                PushStore.clearTicket(mContext);
            }

            // 10 and 9 mean the ticket is invalid
            if (code == 10
                    || code == 9) {
                PushStore.clearTicket(mContext);
            }

            Log.i("NubiaPush","SocketManager listenning onClose = " + code);
            bConnected = false;
            // The in-memory ticket is cleared as well, so the reconnect below cannot reuse it and
            // must go to the store or HTTP. A third invalid-ticket close gets no automatic retry.
            if (code == 10
                    || code == 9) {
                ticketInvaliadCount++;
                PushLog.info("onClose CLOSE_TICKET_INVAILD");
                mTicket = null;
                if ((ticketInvaliadCount <= 2)) {
                    PushLog.infoTag("jdoe","ticket invalid reconnect");
                    PushStore.clearTicket(mContext);
                    NeoPushSocketManager.this.reconnect(mContext);
                }
            }
        }

        @Override
        public void onMessage(BasePacket p) {
            PushLog.infoTag("jdoe","receve messagetime = " + (System.currentTimeMillis() - NeoPushService.getReConnectTime()));
            PushLog.infoTag("kbrown", "onMessage消息类型" + p.getType() + "   消息长度" + p.getLength());
            onReceiveNewMsg(p);
        }

        // Connection-level reconnect requests go to the push service, which acts on them only in
        // timer heartbeat mode.
        @Override
        public void onReconnect() {
            NeoPushSocketManager.this.SendReconnect();
        }

        // With the screen off, the socket is closed outright instead of being kept alive.
        @Override
        public void onScreenCheck() {
            if (!AppUtil.isScreenOn(mContext)) {
                PushLog.infoTag("jdoe", "disconnect in screenoff");
                NeoPushSocketManager.this.disConnect();
            }
        }

        @Override
        public Context getContext() {
            return mContext;
        }
    };

    /**
     * Closes the socket and clears the flag at once, without waiting for onClose, so sendMessage
     * connects again on its next call.
     */
    public void disConnect() {
        if (mNeoPushSocket != null) {
            mNeoPushSocket.close();
        }
        bConnected = false;
    }

	/**
	 * The push app uses its build-time credentials. Other apps reuse the credentials held in
	 * fields, and reload all three from saved values if any of them is null.
	 */
	public void reconnect(Context Context){
		PushLog.info("reconnect");
		 this.mContext = Context;
	     if (AppUtil.isNeoPushApp(Context)) {
	            connect(Context, BuildConfig.appId,
	                    BuildConfig.appKey, "cn.dradaria.neopush");
	        } else {
	            if (mAppId == null || mAppkey == null || mPackageName == null) {
	            	mAppId = AppUtil.getSavedAppId(Context);
		        	mAppkey = AppUtil.getSavedAppKey(Context);
		        	mPackageName = AppUtil.getSavedPackageName(Context);
					PushLog.infoTag("jdoe","get appinfo " + mAppId + " *** " + mPackageName);
				}
	            connect(Context, mAppId, mAppkey, mPackageName);
	        }
	}

    /**
     * Does nothing unless running inside the push app itself.
     */
    public void connectControlToServer(Context Context) {
    	if(AppUtil.isNeoPushApp(Context)){
    		  this.mContext = Context;
            connect(Context, BuildConfig.appId,
                        BuildConfig.appKey, "cn.dradaria.neopush");
    	}
    }

    /**
     * Posts the attempt to the single-thread executor and returns at once. The attempt quietly
     * stops when offline, on network type 2, or when any credential is empty.
     */
    private void connect(Context context, String appid, String appkey,
            String packname) {
        this.mContext = context;

        try {
            singleExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // 判断网络
                    boolean network = DeviceInfo.isNetworkConnected(context);

                    int currentNetworkType = DeviceInfo
                            .getNetworkType(context);
                    if (!network
                            || currentNetworkType
                                    == 2) {
                        return;
                    }
                    
                    if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appkey)
                            || TextUtils.isEmpty(packname)) {
                        return;
                    }

                    PushLog.infoTag("jdoe","begin connect " + appid + "  ***  " + packname);

                    connect(context, appid, appkey, packname, null);
                   
                }
            });

           
        } catch (Exception e) {
            PushLog.infoTag("jdoe","error occur");
        }
        
    }

    /**
     * Runs on the executor thread. It closes any open socket, records the credentials and picks a
     * ticket source. An unexpired in-memory ticket connects directly. Otherwise the stored ticket
     * is parsed and used if still valid. An expired stored ticket, or no stored ticket, leads to
     * an HTTP fetch with a new request time.
     */
    private void connect(Context context, String appid, String appkey,
            String packname, ConnectionConfig option) {

        PushLog.infoTag("jdoe","NeoPushSocketManager connect appId=" + appid);
        PushLog.infoTag("jdoe","NeoPushSocketManager connect appkey=***");
        PushLog.infoTag("jdoe","NeoPushSocketManager connect packName=" + packname);
        
        // Apps other than the push app persist their credentials here, so later reconnects can
        // reload them.
        if(!AppUtil.isNeoPushApp(context)){
        	saveAppInfo(context,appid,appkey,packname);
        }

        // The re-ping check alarm is stopped before the old socket closes; sending a type 3
        // message starts it again.
        PingTimer.INSTACE.stopRepingCheckAlarm(context);
        PushLog.infoTag("jdoe","disconnect before connect");
        this.mContext = context;
        disConnect();
        this.mOptions = option;
        this.mAppId = appid;
        this.mPackageName = packname;
        this.mAppkey = appkey;
        this.mUriIndex = 0;
        mTicketTime = PushStore.getTicketTime(mContext);
        // Example: expiresIn 600 and mTicketTime 1,000,000 keep the ticket usable while the
        // current time is at most 1,600,000 ms.
        if (mTicket != null
                && (mTicket.getExpiresIn() * 1000 + mTicketTime >= (System
                        .currentTimeMillis()))) {
            connectToPushSocketServer();
        } else {
            if (mTicket != null
                    && (mTicket.getExpiresIn() * 1000 + mTicketTime < (System
                            .currentTimeMillis()))) {
                PushStore.clearTicket(mContext);
            }

            String ticket = PushStore.getTicketContent(mContext);
            if (ticket != null && !ticket.equals("")) {
                PushLog.infoTag("jdoe","ticket is not null");
                try {
                    mTicket = new ServerListResponse(ticket);
                    if (mTicket.getExpiresIn() * 1000 + mTicketTime < System
                            .currentTimeMillis()) {
                        mTicketTime = System.currentTimeMillis();
                        PushStore.saveTicketTime(mContext, mTicketTime);
                        getTicket(mAppId, mAppkey, mTicketTime, mPackageName);
                    } else {
                        connectToPushSocketServer();
                    }
                } catch (NeoPushException e) {
                    PushStore.clearTicket(mContext);
                    e.printStackTrace();
                }

            } else {
                PushLog.infoTag("jdoe","ticket is null");
                // The request time is saved before the fetch, so it matches the time signed in
                // getTicket and is the base for the new ticket's expiry.
                mTicketTime = System.currentTimeMillis();
                PushStore.saveTicketTime(mContext, mTicketTime);
                getTicket(mAppId, mAppkey, mTicketTime, mPackageName);
            }
        }

    }

    /**
     * Needs mTicket to be non-null, since it sends the ticket string. Package name, IP and network
     * type are read fresh on each call.
     */
    private ConnectRequest createConnect() {
        ConnectRequest.Builder builder = new ConnectRequest.Builder();
        Map<String, Double> latandlngMap = AppUtil.getLocation(mContext);

        builder.setProtocolVersion(20)
                .setPackageName(
                        (AppUtil.isNeoPushApp(mContext)) ? "cn.dradaria.neopush"
                                : mContext.getPackageName())
                .setTicket(mTicket.getTicket())
                .setIp(AppUtil.getIpAddress(mContext))
                .setNetwork(DeviceInfo.getNetworkType(mContext));
        // Without a stored device id, a local id is sent and HasSetDevice is reset to false, so
        // the next onOpen sends SetDeviceRequest.
        if(!AppUtil.hasDeviceId(mContext)){
        	PushLog.infoTag("jdoe","not have deviceid ,should setdevices");
        	builder.setDeviceId(AppUtil.getLocalDeviceId(mContext));
        	 SharedPreferences preferences = mContext.getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
        	 Editor edit = preferences.edit();
        	 edit.putBoolean("HasSetDevice", false);
        	 edit.commit();

        }else{
        	 PushLog.infoTag("jdoe","have deviceid ");
        	builder.setDeviceId(AppUtil.getDeviceId(mContext));
        }
       
        // Coordinates are sent as integers scaled by 100 and truncated; for example latitude
        // 31.2345 becomes 3123.
        if (latandlngMap != null) {
            builder.setLatitude((int) (latandlngMap.get("latitude") * 100)).setLongitude(
                    (int) (latandlngMap.get("longitude") * 100));
        }

        PushLog.error("createConnect =" + builder.toString());

        return builder.build();
    }

    /**
     * Null context or message is ignored. A NotifyRequest always starts a fresh connect with the
     * credentials it carries. It becomes the pending command, and its content becomes the
     * registration id.
     */
    public void sendMessage(Context context, PushCommand message) {

        if (context == null || message == null) {
            return;
        }
        if (message instanceof ExtraMessages.NotifyRequest) {
            mCurrentRegId = ((ExtraMessages.NotifyRequest) message).getContent();
            this.mContext = context;
            mUnsendMessage = message;
            if (AppUtil.isNeoPushApp(context)) {
                connect(context, BuildConfig.appId,
                        BuildConfig.appKey, "cn.dradaria.neopush");
            } else {
                PushLog.infoTag("jdoe","registe");
                ExtraMessages.NotifyRequest regMsg = (ExtraMessages.NotifyRequest) message;
                connect(context, regMsg.getExtra(), regMsg.getApiKey(),
                        regMsg.getPackageName());
            }
        } else {
            this.mContext = context;
            // When not connected, the message waits as the pending command and a connect is
            // started. The credentials come from the build for the push app, from the message for
            // registration or active requests, and otherwise from fields or saved values.
            if (!bConnected) {
                PushLog.info("jdoe connect before sendMessage");
                mUnsendMessage = message;
                if (AppUtil.isNeoPushApp(context)) {
                    connect(context, BuildConfig.appId,
                            BuildConfig.appKey, "cn.dradaria.neopush");
                } else {
                    if (message instanceof ExtraMessages.NotifyRequest) {
                        ExtraMessages.NotifyRequest regMsg = (ExtraMessages.NotifyRequest) message;
                        connect(context, regMsg.getExtra(),
                                regMsg.getApiKey(), regMsg.getPackageName());
                    } else if (message instanceof ActiveRequest) {
                        ActiveRequest activemsg = (ActiveRequest) message;
                        PushLog.infoTag("jdoe","active " + activemsg.getTicket() + "   ***");
                        connect(context, activemsg.getTicket(),activemsg.getDeviceId(),activemsg.getPackageName());
                    } else if( (context.getPackageName() != null) && context.getPackageName().equals("cn.dradaria.neopush") ){
                        PushLog.infoTag("jdoe","connect to neopush");
                        connect(context, BuildConfig.appId,BuildConfig.appKey, "cn.dradaria.neopush");
                    }else{
                    	
                    	// The lock keeps the three saved values together while they are read, if
                    	// another thread is changing them.
                    	if(mAppId == null||mAppkey == null||mPackageName == null){
                    		AppUtil.lockAppInfo();
                        	mAppId = AppUtil.getSavedAppId(context);
                        	mAppkey = AppUtil.getSavedAppKey(context);
                        	mPackageName = AppUtil.getSavedPackageName(context);
                        	AppUtil.unlockAppInfo();
        					PushLog.infoTag("jdoe","get appinfo " + mAppId + " *** " + mPackageName);
        				}
                        connect(context, mAppId, mAppkey, mPackageName);
                    }
                }
            } else {
                // When connected, the message is sent at once; a header type of 3 also starts the
                // re-ping check alarm on the application context.
                sendMessage(message);
                if (message.getHeader().getType() == 3) {
                    PingTimer.INSTACE.startRepingCheckAlarm(context
                            .getApplicationContext());
                }
            }
        }
    }

    /**
     * Works like sendMessage, but when disconnected the message is not kept as pending; only the
     * reconnect is started.
     */
    public void sendPingMakePushActive(Context context, PushCommand message) {
        if (context == null || message == null) {
            return;
        }
        this.mContext = context;
        if (!bConnected) {
            Log.i("NubiaPush","send ping by sdk ,but push is not connected, reconnect ");
            if (AppUtil.isNeoPushApp(context)) {
                connect(context, BuildConfig.appId,
                        BuildConfig.appKey, "cn.dradaria.neopush");
            }else if( (context.getPackageName() != null) && context.getPackageName().equals("cn.dradaria.neopush") ){
                PushLog.infoTag("jdoe","connect to neopush");
                connect(context, BuildConfig.appId,BuildConfig.appKey, "cn.dradaria.neopush");
            }else{
            	if(mAppId == null||mAppkey == null||mPackageName == null){
            		AppUtil.lockAppInfo();
                	mAppId = AppUtil.getSavedAppId(context);
                	mAppkey = AppUtil.getSavedAppKey(context);
                	mPackageName = AppUtil.getSavedPackageName(context);
                	AppUtil.unlockAppInfo();
					PushLog.infoTag("jdoe","get appinfo " + mAppId + " *** " + mPackageName);
				}
                connect(context, mAppId, mAppkey, mPackageName);
            }
        } else {
            sendMessage(message);
            if (message.getHeader().getType() == 3) {
                PingTimer.INSTACE.startRepingCheckAlarm(context
                        .getApplicationContext());
            }
        }
    }

    /**
     * Send failures are logged and the message is lost; no retry or pending storage happens here.
     */
    private void sendMessage(PushCommand message) {
        try {
            PushLog.infoTag("jdoe"," sendMessage type=" + message.getHeader().getType());
            mNeoPushSocket.send(message);
            PushLog.infoTag("jdoe"," sendMessage end");
        } catch (NeoPushException e) {
            PushLog.infoTag("jdoe"," sendMessage exeption");
            e.printStackTrace();
        }
    }
    
    /**
     * Catches every Exception, so a failing ping is only logged.
     */
    public void sendPing(ByteValue message) {
        try {
            PushLog.info("NeoPushSocketManager sendMessage type="
                    + message.getHeader().getType());
            mNeoPushSocket.send(message);
            PushLog.info("NeoPushSocketManager sendMessage end");
        } catch (Exception e) {
            PushLog.info("NeoPushSocketManager sendMessage exeption");
            e.printStackTrace();
        }
    }

    /**
     * Builds "appid=<id>&package=<pkg>&time=<ms>" and signs it with HMAC-SHA1 keyed by the app
     * key. For example, a1, com.x and 1000 give "appid=a1&package=com.x&time=1000". If signing
     * throws, sign stays null and the report is still sent.
     */
    private void getTicket(String appid, String appkey, long mTicketTime,
            String package1) {
        String str = "appid" + "=" + appid + "&"
                + "package" + "=" + package1 + "&"
                + "time" + "=" + mTicketTime;
        String sign = null;
        try {
            sign = HmacSha1Utils.hmacSha1(str, appkey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PushLog.infoTag("jdoe","getTicket  " + str + "        sign=" + sign);
        
        String deviceid = "";
        
        // Uses the same device-id choice as createConnect, so the report and the later connect
        // request carry the same id.
        if(!AppUtil.hasDeviceId(mContext)){
        	deviceid = AppUtil.getLocalDeviceId(mContext);
        }else{
        	deviceid = AppUtil.getDeviceId(mContext);
        }
        
        String BoradInfo = AppUtil.getBoardInfo();
        String modle = AppUtil.getModel();
        String imei1 = AppUtil.getImei(mContext);
        String  channelcode = AppUtil.getChannelCode();
        String  appversion = "";
        // Only the push app reports its own version name; for other apps appversion stays empty.
        try {
			if((AppUtil.isNeoPushApp(mContext))){
				PackageInfo nubiapush = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				appversion = nubiapush.versionName;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        String softwareVer = AppUtil.getSoftwareVersion();
        
        PushLog.infoTag("jdoe","软件版本号  " + softwareVer);
        
        // The reply arrives through requestListener, which parses the ticket and connects.
        HttpClient.reportDevice(mTicketTime, sign, package1, deviceid, BoradInfo, modle, imei1, channelcode, softwareVer, appversion, requestListener);
        
    }

    /**
     * A ticket with a non-zero code, no server list or an index beyond the list is removed from
     * the store, and no connection is attempted.
     */
    private void connectToPushSocketServer() {
        PushLog.infoTag("jdoe"," socketManager  connectToPushSocketServer");
        if (mTicket.getCode() != 0 || mTicket.getServers() == null
                || (mUriIndex >= mTicket.getServers().size())) {
            PushLog.infoTag("jdoe","ticket get fail  return " + mTicket.getCode()
                    + " " + mUriIndex);
            PushStore.clearTicket(mContext);
            return;
        }
        // Connect errors are only logged; the failure does not reach the callback here, so
        // bConnected stays false.
        try {
        	PushLog.infoTag("jdoe","begin socketconnection connect");
            mNeoPushSocket.connect(mAppId, mAppkey,
                    mTicket.getServers().get(mUriIndex), createConnect(),
                    callback, mOptions);
        } catch (NeoPushException e) {
            PushLog.errorTag("rgreen", "NeoPushException e " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public boolean isConnect() {
        return bConnected;
    }

    /**
     * Returns true whenever the screen check is disabled, and false before any context has been
     * set.
     */
    public boolean isScreenOn() {
        if (mContext != null) {
            boolean flag = AppUtil
                    .isScreenCheckEnabled(mContext);
            return flag ? AppUtil.isScreenOn(mContext) : true;
        }
        return false;
    }

    // Tells the push service that data arrived on the connection
    private void notifyReceivePongMsg(boolean isOnOpen) {
        if ("BEAT_HEART_BY_TIMER"
                .equals(CurrentBeatHeartStyle)) {
            Intent intent = new Intent("BEAT_HEART_NORMAL");
            intent.setComponent(AppUtil.getServiceComponent(
                    mContext.getApplicationContext()));
            intent.putExtra("is_on_open", isOnOpen);
            mContext.startService(intent);
        }
    }

    /**
     * Recomputes the style from screen state on each call, overwriting any value set by the
     * setter.
     */
    public String getCurrentBeatHeartStyle() {

        if (AppUtil.isScreenOn(mContext)) {
            CurrentBeatHeartStyle = "BEAT_HEART_BY_TIMER";
        } else {
            CurrentBeatHeartStyle = "BEAT_HEART_BY_ALARM";
        }

        return CurrentBeatHeartStyle;
    }

    /**
     * Any other string is ignored. The value lasts until the next getCurrentBeatHeartStyle call.
     */
    public void setCurrentBeatHeartStyle(String newBeatHeartStyle) {
        if ("BEAT_HEART_BY_ALARM".equals(newBeatHeartStyle)
                || "BEAT_HEART_BY_TIMER"
                        .equals(newBeatHeartStyle)) {
            CurrentBeatHeartStyle = newBeatHeartStyle;
        }
    }

    /**
     * Replaces only the in-memory ticket; the stored copy and the ticket time stay as they are.
     */
    public void changeTicket(ServerListResponse ticket) {
        mTicket = ticket;
    }

    /**
     * Acts only in timer mode, reading the field directly instead of calling the getter.
     */
    public void SendReconnect() {

        if ("BEAT_HEART_BY_TIMER"
                .equals(CurrentBeatHeartStyle)) {
            Intent intent = new Intent("BEAT_HEART_RECONNECT");
            intent.setComponent(AppUtil.getServiceComponent(
                    mContext.getApplicationContext()));
            mContext.startService(intent);
        }
    }

    /**
     * Clears both copies, so the next connect must fetch a new ticket over HTTP.
     */
    public void clearTicket(Context context) {
        mTicket = null;
        PushStore.clearTicket(context);
    }

   

    /**
     * If the IMEI list is empty, the single IMEI is added so the request always carries at least
     * one id.
     */
    private void setDevice() {
        PushLog.info("NeoPushSocketManager setDevice");
        List<String> deviceid = AppUtil.getImeiList(mContext);
        if(deviceid.size() == 0){
        	deviceid.add(AppUtil.getImei(mContext));
        }
        sendMessage(new RegistrationMessages.SetDeviceRequest(AppUtil.getChannelCode(),
                AppUtil.getDeviceName(mContext), AppUtil.getBoardInfo(),
                AppUtil.getModel(), deviceid, AppUtil.getDeviceExtras(mContext),
                AppUtil.getSoftwareVersion()));
    }

    /**
     * Sends nothing unless both the package and the registration id from the last NotifyRequest
     * are non-empty.
     */
    private void sendActive(String packname) {
        PushLog.info("NeoPushSocketManager sendActive");
        PushLog.info("NeoPushSocketManager packageName="+packname);
        PushLog.info("NeoPushSocketManager mCurrentRegId="+mCurrentRegId);
        if (!TextUtils.isEmpty(packname) && !TextUtils.isEmpty(mCurrentRegId)) {
            sendMessage(new ActiveRequest(packname, mCurrentRegId));
        }
    }
    
    /**
     * Each case casts the packet to the type that goes with its number. Unlisted types are
     * dropped.
     */
    private void onReceiveNewMsg(BasePacket p) {
        if(p == null) return ;
        PushLog.info("NeoPushSocketManager onReceiveNewMsg=" + p.getType());
        switch (p.getType()) {
        case 4: // ping response
            Log.i("NubiaPush","receive ping response");
            boolean isOnline = DeviceInfo.isNetworkConnected(mContext);
            int currentNetworkType = DeviceInfo.getNetworkType(mContext);
            if (isOnline
                    && (currentNetworkType != 2)
                    && ("BEAT_HEART_BY_TIMER"
                            .equals(getCurrentBeatHeartStyle()))) {
                notifyReceivePongMsg(false);
            }
            break;
        case 7: // publish
            try {
                PushLog.infoTag("jdoe","receive publish");
                // Any failure while casting or dispatching a publish is swallowed, so one bad
                // message does not stop later packets.
                Messages.Publish publishMsg = (Messages.Publish) p;
                PushNotifier.dispatchMessages(mContext, publishMsg);
            } catch (Exception e) {
               
            }
            break;
        case 6: // set device ack
            PushLog.infoTag("jdoe","receive SETDEVICEACK return_code="
                    + ((RegistrationMessages.SetDeviceResponse) p).getStatus());
            CommandMessageHandler.handleSetDeviceResult(mContext,
                    (RegistrationMessages.SetDeviceResponse) p);
            break;
        case 25: // active ack
            try {
                ActiveResponse activeResponse = (ActiveResponse) p;
                int errorCode = activeResponse.getCode();
                String packageName = activeResponse.getMessage();
                HashMap<String, Object> appcontent = NeoPushService.sRegisteredPackages;
                // A missing map or version key counts as version 0, so the ack is passed on.
                Object sdkValue = appcontent == null ? null : appcontent.get(packageName+"_SDK_Version");
                int sdkVersion = sdkValue instanceof Integer ? (Integer) sdkValue : 0;
                PushLog.infoTag("jdoe","get sdk version=" + sdkVersion);
                // Codes 8, 9 and 10 trigger re-registration only while fewer than three have been
                // retried and the app's SDK version is at least 157. For example, the fourth such
                // ack, with activeFailCount at 3, goes to handleActiveResult instead.
                if ((errorCode == 8 || errorCode == 9 || errorCode == 10)
                        && activeFailCount<3 && sdkVersion>=157) {
                    PushLog.infoTag("jdoe","receive active error");
                    activeFailCount++;
                    // With no registered-package data, or with a missing reg id, app id or app key
                    // below, the ack is neither re-registered nor handled.
                    if (appcontent == null || appcontent.isEmpty()){
                    	break;
                    }
                    	
                    
                    String regid = (String) appcontent.get(packageName);
                    String alias = (String) appcontent.get(packageName+"_alias");
                    String topics = (String) appcontent.get(packageName+"_topics");
                    String appid = (String) appcontent.get(packageName+"_appid");
                    String appkey = (String) appcontent.get(packageName+"_appkey");
                    if (regid == null || regid.equals("")
                            || appid == null || appid.equals("")
                            || appkey == null || appkey.equals("")){
                        break;
                    }
                    PushLog.infoTag("jdoe","active fail rereg regid= " + regid + "   " + appid + "   ***");
                    // Re-registration is requested from the service through an intent that carries
                    // the package's stored registration details.
                    Intent register = new Intent("cn.dradaria.neopush.SEND_COMMAND"); 
                    register.setComponent(AppUtil.getServiceComponent(mContext.getApplicationContext()));
                    Bundle extras = new Bundle();
                    extras.putString("command", "register_app");
                    extras.putString("appId", appid);
                    extras.putString("appKey", appkey);
                    extras.putString("package_name", packageName);
                    extras.putString("reg_id", regid);
                    extras.putString("alias", alias);
                    extras.putInt(packageName, sdkVersion);
                    extras.putString("topics", topics);
                    register.putExtras(extras);
                    mContext.startService(register);
                } else {
                    PushLog.infoTag("jdoe","receive ACTIVEACK return_code=" + activeResponse.getCode());
                    CommandMessageHandler.handleActiveResult(mContext,activeResponse);
                }
                
            } catch (Exception e) {
            }
            break;
        case 19: // set alias ack
            PushLog.infoTag("jdoe","receive SetAliasAck return_code="
                    + ((RegistrationMessages.RegisterResponse) p).getStatus());
            CommandMessageHandler.handleSetAliasResult(mContext,
                    (RegistrationMessages.RegisterResponse) p);
            break;
        case 15: // subscribe ack
            PushLog.infoTag("jdoe","receive SubScribeMsg return_code="
                    + ((SubscriptionMessages.AckResponse) p).getStatus());
            CommandMessageHandler.dispatchCommandAck(mContext,
                    (SubscriptionMessages.AckResponse) p);
            break;
        case 17: // unsubscribe ack
            PushLog.infoTag("jdoe","receive UNSUBACK");
            CommandMessageHandler.dispatchTopicAck(mContext,
                    (SubscriptionMessages.SubscribeResponse) p);
            break;
        case 13: // get subscriptions ack
            PushLog.infoTag("jdoe","receive GETSUBACK");
            CommandMessageHandler.dispatchTopicsResult(mContext,
                    (SubscriptionMessages.ServiceResponse) p);
            break;
        case 21: // register ack
            ExtraMessages.TextResponse regAck = (ExtraMessages.TextResponse) p;
            PushLog.infoTag("jdoe","receive REGACK return_code="
                    + regAck.getCode());
            CommandMessageHandler.dispatchRegisterAck(mContext, regAck);
            // After the register ack is dispatched, activation is sent for the package named in
            // the ack text.
            sendActive(regAck.getText());
            break;
        case 23: // unregister ack
            PushLog.infoTag("jdoe","receive unREGACK");
            CommandMessageHandler.handleUnregisterAck(mContext, (ExtraMessages.UnsubAckPacket)p);
            break;
        default:
            break;

        }

    }
    
    /**
     * Receives the HTTP ticket report results.
     */
    ResultCallback requestListener = new ResultCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(final String response) {
            // Parsing and connecting are moved onto the executor, so they stay in order with other
            // connect attempts. The raw response is stored only after it parses.
            singleExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTicket = new ServerListResponse(response);
                        PushStore.saveTicketContent(mContext, response);
                        connectToPushSocketServer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Errors are only logged; nothing retries the fetch, and the next connect call starts
        // over.
        @Override
        public void onError(int statusCode) {
        	PushLog.infoTag("kbrown", "getTicket error=" + statusCode); 
        }
    };
    
    /**
     * Writes the credentials with commit, so they are on disk when this returns; nothing in this
     * class reads this file back.
     */
    private static void saveAppInfo(Context context, String clientappid,
            String clientappkey, String clientpackname) {
        SharedPreferences savepref = context.getSharedPreferences(
                "save_ticket_info",
                Context.MODE_MULTI_PROCESS);
        Editor edit = savepref.edit();

        edit.putString("client_appid", clientappid);
        edit.putString("client_appkey", clientappkey);
        edit.putString("client_packname", clientpackname);
        edit.commit();
    }

}
