/*
 * Runs one push socket session. connect() starts a SocketConnector thread that opens a
 * SocketChannel and, in TLS mode, wraps it in an SslHandler. That thread also creates a writer on
 * its own HandlerThread and a reader on a single-thread executor, then sends the login request 800
 * ms later. Decoded packets and close frames arrive on a Handler bound to masterThread, which
 * answers connect acks (checked by HMAC), publish batches and timestamp requests. Close codes 2, 3
 * and 5 may queue up to three delayed reconnects as message 1. Fields are shared by the connector
 * thread, the master thread and callers, but only createWriter and the connector's run body hold
 * the instance lock.
 */
package cn.dradaria.neopush.protocol;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.PushCommand;
import cn.dradaria.neopush.protocol.codec.ServerAddress;
import cn.dradaria.neopush.protocol.message.ConnectRequest;
import cn.dradaria.neopush.protocol.message.FrameHeader;
import cn.dradaria.neopush.protocol.message.MessageContent;
import cn.dradaria.neopush.protocol.message.Messages;
import cn.dradaria.neopush.protocol.message.ResultResponse;
import cn.dradaria.neopush.protocol.codec2.HmacSha1Utils;
import cn.dradaria.neopush.protocol.handshake.HandshakeListener;
import cn.dradaria.neopush.protocol.handshake.SslHandler;


import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

public class PushConnection implements Connection {
    private static final String TAG = PushConnection.class.getName();
    protected SocketChannel channel;
    private SocketReader reader;
    private SocketWriter writer;
    protected HandlerThread writerThread;
    private boolean active;
    private boolean connectSent;
    private ServerAddress connectParams;
    private ConnectionConfig config;
    private ConnectRequest loginInfo;
    private ConnectionHandler connectionHandler;
    private String appId;
    private String secretKey;
    private Executor executor;
    private SSLEngine sslEngine;
    private TrustManager[] trustManagers;
    private SslHandler sslHandler;
    /**
     * Counts delayed reconnect attempts. scheduleReconnect stops at 3 and scales the delay by it;
     * a successful connect ack or close() resets it to 0.
     */
    private int reconnectCount = 0;
    private Handler handler;
    /**
     * Nothing in this class reassigns it, so the connector takes the TLS path and the reader is
     * started by the handshake listener.
     */
    private boolean useSsl = true;
    /**
     * A close with code 2, 3 or 5 that comes within config.getCloseInterval() of the previous one
     * schedules no reconnect.
     */
    private long lastCloseTime = 0;
    /**
     * closeCount and connectAttempts only grow here; onCloseNotify uses them to call onReconnect
     * only on the first failure-type close after the very first attempt.
     */
    private long closeCount = 0;
    private long connectAttempts = 0;
    HandlerThread masterThread = null;
    /**
     * In TLS mode the connector does not start the reader. It starts here once the engine reports
     * NOT_HANDSHAKING, so a handshake that never finishes leaves no reader running.
     */
    HandshakeListener handshakeListener = new HandshakeListener() {

        @Override
        public void onHandshakeStatus(SSLEngineResult.HandshakeStatus handshakeStatus) {
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                PushLog.errorTag("dev_alpha", "onHandShakeStatus " + handshakeStatus);
                startReader(true);
            }

        }
    };

    /**
     * The master handler thread is created here so that handler exists before any connect. The
     * single-thread executor runs the reader tasks one at a time.
     */
    public PushConnection() {
        PushLog.debugTag(TAG, "created");
        initHandler();
        this.active = false;
        this.connectSent = false;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns at once and leaves the blocking connect to the SocketConnector thread. A null config
     * is replaced with defaults so later reads of config.getReconnectDelay() and the timeouts have
     * values.
     */
    @Override
    public void connect(String appId, String secretKey, ServerAddress address, ConnectRequest request,
            ConnectionHandler connectionHandler, ConnectionConfig config) throws NeoPushException {
        PushLog.infoTag("dev_beta", "NeoPushSocketConnection connect");
        connectParams = address;
        if (config != null) {
            this.config = config;
        } else {
            this.config = new ConnectionConfig();
        }

        loginInfo = request;
        this.connectionHandler = connectionHandler;
        this.appId = appId;
        this.secretKey = secretKey;
        new SocketConnector().start();

    }

    /**
     * Notifies code 1 first. Clearing active and connectSent makes scheduleReconnect return false
     * and makes a pending message 1 skip its reconnect. Emptying the queue also drops the delayed
     * login and process-lock posts.
     */
    @Override
    public void close() {
        PushLog.infoTag("dev_beta", "close normal");
        onClose(1);
        active = false;
        connectSent = false;
        reconnectCount = 0;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        try {
            releaseResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fails if no connector run has created a writer yet, or after releaseResources has nulled it.
     */
    @Override
    public void send(PushCommand command) throws NeoPushException {
        if (writer == null) {
            throw new NeoPushException("socket writer init error ");
        }
        System.out.println("开始发送消息！");

        try {
            writer.send(command);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only fires after the login was sent (connectSent), while active, with a positive delay and
     * fewer than 3 prior attempts. The delay grows linearly: a 5000 ms setting gives 5000, 10000
     * and 15000 ms for counts 0, 1 and 2. removeMessages keeps at most one reconnect queued.
     */
    protected boolean scheduleReconnect() {
        PushLog.infoTag("dev_gamma", "scheduleReconnect mReconnectTime=" + reconnectCount);
        int delay = config.getReconnectDelay();
        final boolean reconnecting = (active && connectSent && delay > 0 && reconnectCount < 3);
        if (reconnecting && handler != null) {
            handler.removeMessages(1);
            PushLog.infoTag("dev_gamma", "scheduleReconnect MSG_RECONNECT");
            handler.sendEmptyMessageDelayed(1, delay * (reconnectCount + 1));
        }
        return reconnecting;
    }

    /**
     * A null host or port -1 starts nothing. Otherwise a fresh connector releases the old reader,
     * writer and channel before reopening.
     */
    private boolean reconnect() {
        PushLog.debugTag("dev_gamma", "NeoPushSocketConnection reconnect");
        boolean success = false;
        if (connectParams.getHost() != null && connectParams.getPort() != -1) {
            new SocketConnector().start();
            success = true;
        }
        return success;
    }

    /**
     * Each call starts a new writer thread; the previous one is quit in releaseResources.
     * getLooper() waits until the new thread has prepared its looper. If no looper is available
     * the connection is closed with code 2.
     */
    private synchronized void createWriter(boolean useSsl) {
        writerThread = new HandlerThread("PushSocketWriter");
        writerThread.start();
        if (writerThread != null && writerThread.getLooper() != null) {
            if (useSsl) {
                writer = new SocketWriter(writerThread.getLooper(), handler, channel, sslHandler, config);
            } else {
                writer = new SocketWriter(writerThread.getLooper(), handler, channel, config);
            }
        } else {
            onClose(2);
        }
        PushLog.debugTag(TAG, "writer created and started");
    }

    /**
     * The reader gets the shared handler so its results are handled on the master thread.
     */
    private void startReader(boolean useSsl) {
        if (useSsl) {
            reader = new SocketReader(handler, channel, sslHandler, config, "NeoSocketReader");
        } else {
            reader = new SocketReader(handler, channel, config, "NeoSocketReader");
        }
        executor.execute(reader);
    }

    /**
     * Quits any earlier master thread before creating a new one, so at most one handler thread
     * created here stays live.
     */
    protected void initHandler() {
        try {
            try {
                if (masterThread != null) {
                    masterThread.quit();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            masterThread = new HandlerThread("mMasterHandlerThread");
            masterThread.start();
            handler = new Handler(masterThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj instanceof BasePacket) {
                        BasePacket ServerMessage = (BasePacket) msg.obj;
                        PushLog.errorTag("dev_alpha",
                                "get ServerMessage " + ServerMessage.getType() + "message size" + ServerMessage.getLength());
                        // type 2: connect ack, 7: publish, 10: message needing an id/time reply
                        int type = ServerMessage.getType();
                        // The connect ack is handled even when connectionHandler is null. All
                        // other packets are dropped in that case.
                        if (type == 2) {
                            processConnAck(ServerMessage);
                        } else if (connectionHandler != null) {
                            connectionHandler.onMessage(ServerMessage);
                            // The listener sees the packet before the protocol reply for types 7
                            // and 10 is sent.
                            if (type == 7) {
                                processPublish(ServerMessage);
                            } else if (type == 10) {
                                processAck(ServerMessage);
                            }
                        } else {
                            PushLog.debugTag(TAG, "could not call onMessage() .. handler already NULL");
                        }
                    } else if (msg.obj instanceof FrameHeader) {
                        FrameHeader frameHeader = (FrameHeader) msg.obj;
                        handleClose(frameHeader.getCommand());

                    } else if (msg.what == 1) {
                        // delayed reconnect posted by scheduleReconnect()
                        reconnectCount++;
                        final boolean screenOn = NeoPushSocketManager.INSTANCE.isScreenOn();
                        PushLog.infoTag("dev_gamma", "NeoPushSocketConnection reconnect time " + reconnectCount + ";screenOn="
                                + screenOn);
                        if (active && screenOn) {
                            reconnect();
                        }
                    }
                }

            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理接收到的PUBLISH命令 负责解析收到的报文，并客户端返回回执
     */
    private void processPublish(BasePacket msg) {
        // QoS 2 messages are each acknowledged at once with a MessageAck, flag 1 for a negative
        // id. QoS 1 messages are gathered into one ClickBatch sent after the loop, and other QoS
        // values get no reply. For qos 1, 2, 1 with ids a, b, c: one MessageAck for b, then a
        // ClickBatch with count 2 and ids [a, c, 0]. The arrays are sized to the whole batch, so
        // trailing slots stay 0 or null.
        PushLog.info("processPublish =" + System.currentTimeMillis());
        ArrayList<MessageContent> messages = ((Messages.Publish) msg).getMessages();
        if (messages == null || messages.size() <= 0) {

            return;

        }
        int msgSize = messages.size();
        PushLog.info("processPublish msgSize" + msgSize);
        int qos1num = 0;
        long[] messageIds = new long[msgSize];
        String[] packageNames = new String[msgSize];
        int numMessageIds = 0;
        int numpackageNames = 0;
        for (int i = 0; i < msgSize; i++) {
            PushLog.info("processPublish size index = " + i);
            MessageContent msgData = messages.get(i);
            int qos = msgData.flag.qos;
            // 根据payload标记指令做相应操作
            long msgId = msgData.messageId;
            String packageName = msgData.packageName;
            if (qos == 1) {
                messageIds[numMessageIds++] = msgId;
                packageNames[numpackageNames++] = packageName;
                qos1num++;
                PushLog.info("processPublish qos1num = " + qos1num);
            } else if (qos == 2) {

                final Messages.MessageAck ack = new Messages.MessageAck(msgId < 0 ? 1 : 0, msgId, packageName);
                try {
                    sendMessage(ack);
                } catch (NeoPushException e) {

                    e.printStackTrace();
                }
            }
        }

        if (qos1num > 0) {
            final Messages.ClickBatch clickBatch = new Messages.ClickBatch(0, qos1num, messageIds, packageNames);
            try {
                sendMessage(clickBatch);
            } catch (NeoPushException e) {

                e.printStackTrace();
            }
        }
    }

    private void processAck(BasePacket msg) {
        // The reply echoes the received timestamp and uses return code 0 when it is non-negative,
        // else 1.
        Messages.TimestampResponse mr = (Messages.TimestampResponse) msg;
        int returnCode = mr.getTimestamp() >= 0 ? 0 : 1;
        Messages.IdTimeMessage idTime = new Messages.IdTimeMessage(returnCode, mr.getTimestamp());
        try {
            sendMessage(idTime);
        } catch (NeoPushException e) {

            e.printStackTrace();
        }
    }

    // 处理CONN_ACK
    private void processConnAck(BasePacket msg) {
        // Status 0 is accepted only if the returned text matches the locally computed HMAC; a
        // mismatch closes with 9. On success the counter resets and any queued reconnect is
        // cancelled. Status 12 closes with 10 and any other status closes with 8.
        ResultResponse ack = (ResultResponse) msg;
        int code = ack.getStatus();
        if (code == 0) {
            boolean verified = verifyTicket(ack.getText());
            if (!verified) {
                onClose(9);
            } else if (connectionHandler != null) {
                connectionHandler.onOpen();
                reconnectCount = 0;
                if (handler != null) {
                    handler.removeMessages(1);
                }
                PushLog.errorTag("dev_alpha", "connect Success");
            } else {
                PushLog.debugTag(TAG, "could not call onMessage() .. handler already NULL");
            }

        } else if (code == 12) {
            PushLog.errorTag("dev_alpha", "returncode REJECTED_TICKET_INVAILD");
            onClose(10);
        } else {
            onClose(8);
        }
    }

    /**
     * Close frames from the socket go through the reconnect-aware path, not onCloseNotify.
     */
    private void handleClose(int statusCode) {
        onClose(statusCode);
    }

    private void onClose(int statusCode) {
        Log.i("SocketLog", "NeoPushSocketConnection onClose " + statusCode);
        boolean reconnect = false;
        // lastCloseTime is updated for every 2, 3 or 5 close, even when no reconnect was
        // scheduled. With a 3000 ms interval, closes at 0 and 2000 ms after a long quiet period
        // schedule only at 0. When a reconnect is queued, the listener gets 7 instead of the
        // original code.
        if (statusCode == 2 || statusCode == 3 || statusCode == 5) {
            long current = System.currentTimeMillis();
            if (current - lastCloseTime > config.getCloseInterval()) {
                PushLog.infoTag("dev_beta", "begin reconnect");
                reconnect = scheduleReconnect();

            }
            lastCloseTime = current;
            PushLog.infoTag("dev_gamma", "onClose code=" + statusCode + ";scheduleReconnect reconnecting=" + reconnect);
        }
        if (connectionHandler != null) {
            try {
                if (reconnect) {
                    connectionHandler.onClose(7);
                } else {
                    connectionHandler.onClose(statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PushLog.debugTag(TAG, "mConnectionHandler already NULL");
        }
    }

    /**
     * Used for connect-phase failures and never schedules a reconnect itself. Every status is
     * forwarded unchanged to the listener.
     */
    private void onCloseNotify(int statusCode) {
        PushLog.infoTag("dev_gamma", "NeoPushSocketConnection onClose " + statusCode);
        if (statusCode == 2 || statusCode == 3 || statusCode == 5) {
            closeCount++;
            if (closeCount == 1 && connectAttempts == 1) {
                connectionHandler.onReconnect();
            }
        }
        if (connectionHandler != null) {
            try {
                connectionHandler.onClose(statusCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PushLog.debugTag(TAG, "mConnectionHandler already NULL");
        }
    }

    /**
     * Called by close() and at the start of every connector run. It closes the reader, drops
     * queued sends before quitting the writer's looper, and closes the socket and channel. Nulling
     * writer and channel lets send() and the login check detect that nothing is open.
     */
    private void releaseResources() {
        Log.i("SocketLog", "quit------");
        if (reader != null) {
            PushLog.errorTag("dev_alpha", "reader quit------");
            try {
                reader.close();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
        if (writer != null) {
            PushLog.debugTag("dev_alpha", "mWriter already Not NULL");
            try {
                writer.removeCallbacksAndMessages(null);
                writer.quit();
            } catch (NullPointerException e) {

                e.printStackTrace();
            }
            writer = null;

        } else {
            PushLog.debugTag(TAG, "mWriter already NULL");
        }
        if (channel != null) {

            try {
                channel.socket().close();
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {

                e.printStackTrace();
            }
            if (channel != null) {
                try {
                    PushLog.info("mTransportChannel.isOpen()=" + channel.isOpen());
                    PushLog.info("mTransportChannel.isConnected()=" + channel.isConnected());
                } catch (NullPointerException e) {

                    e.printStackTrace();
                }
            }

            channel = null;
        } else {
            PushLog.debugTag(TAG, "mTransportChannel already NULL");
        }

    }

    /**
     * Recomputes HMAC-SHA1 over appid, package and ticket, keyed with secretKey, and compares it
     * with the text from the connect ack. If computing the HMAC throws, the comparison is against
     * null and returns false.
     */
    private boolean verifyTicket(String ticket) {
        String head = "appid=" + appId + "&package=" + loginInfo.getPackageName() + "&ticket=" + loginInfo.getTicket();
        String compairStr = null;

        try {
            compairStr = HmacSha1Utils.hmacSha1(head, secretKey);

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        } catch (InvalidKeyException e) {

            e.printStackTrace();
        }

        return ticket.equals(compairStr);
    }

    /**
     * Returns without touching sslHandler when TLS is off. The engine is created in client mode
     * for the configured host and port. On Android 7.0 and above, the HTTPS endpoint
     * identification algorithm makes the handshake check the certificate against the host name.
     * The handler is bound to the channel opened just before this call.
     */
    public void setupSsl(final boolean ssl) throws Exception {
        if (!ssl) {
            return;
        }

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            if (sslContext != null) {
                sslContext.init(null, trustManagers, new SecureRandom());
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyManagementException ex) {
            ex.printStackTrace();
        }

        if (sslContext != null) {
            sslEngine = sslContext.createSSLEngine(connectParams.getHost(), connectParams.getPort());
            sslEngine.setUseClientMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SSLParameters sslParameters = sslEngine.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslEngine.setSSLParameters(sslParameters);
            }
            sslHandler = new SslHandler(sslEngine, channel, handshakeListener);
        }

    }

    private class SocketConnector extends Thread {

        @Override
        public void run() {
            // Holding the instance lock for the whole run makes overlapping connector threads run
            // one after another instead of sharing the channel fields.
            synchronized (PushConnection.this) {
                active = true;
                Thread.currentThread().setName("SocketConnector");
                PushLog.errorTag(TAG, "NeoSocketConnector run");
                try {
                    releaseResources();
                } catch (Exception e) {

                    e.printStackTrace();
                }
                Log.i("SocketLog", "begin connect to server");
                try {
                    // This count includes reconnects, so onCloseNotify's first-attempt check is
                    // true only while this is 1.
                    connectAttempts++;
                    PushLog.infoTag("dev_beta", "连接次数" + connectAttempts);
                    channel = SocketChannel.open();
                    channel.socket().connect(new InetSocketAddress(connectParams.getHost(), connectParams.getPort()),
                            PushConnection.this.config.getConnectTimeout());
                    channel.socket().setSoTimeout(PushConnection.this.config.getSoTimeout());
                    channel.socket().setTcpNoDelay(PushConnection.this.config.isTcpNoDelay());
                    channel.socket().setKeepAlive(true);
                    // Non-blocking mode is set only after the blocking connect has finished within
                    // the connect timeout, and only on API 24 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PushLog.infoTag("dev_beta", "android 7.0 configureBlocking false");
                        try {
                            channel.configureBlocking(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    setupSsl(useSsl);
                } catch (IOException e) {
                    onCloseNotify(2);
                    Log.i("SocketLog", "connect to server fail          reason:" + e.getMessage());
                } catch (Exception e) {
                    onCloseNotify(2);
                    Log.i("SocketLog", "connect to server error          reason:" + e.getMessage());
                    e.printStackTrace();
                } catch (AssertionError e) {
                    Log.i("SocketLog", "channel connect AssertionError " + e.getMessage());
                }

                // The writer is created even after a failed connect. The delayed check below then
                // finds no connected channel and reports code 2.
                createWriter(useSsl);

                if (!useSsl) {
                    startReader(useSsl);
                }
                if (handler != null) {
                    // Clears earlier posts and any queued reconnect message, since this run
                    // supersedes them.
                    handler.removeCallbacksAndMessages(null);
                }
                if (handler != null) {
                    // After 800 ms the login is sent only if the channel is connected and the
                    // connection is still active. Setting connectSent is what later allows
                    // scheduleReconnect to fire. A failed send closes with 5, which may in turn
                    // schedule a reconnect.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (channel != null && channel.isConnected() && active) {
                                try {
                                    Log.i("SocketLog", "have connect to server, begin send connect");
                                    writer.send(loginInfo);
                                    connectSent = true;
                                } catch (Exception e) {
                                    onClose(5);
                                }
                            } else {
                                onCloseNotify(2);
                            }
                        }
                    }, 800);
                }
                if (AppUtil.hasProcessLock()) {
                    PushLog.infoTag("dev_beta", "current process has lock");
                    if (handler != null) {
                        // If the process lock is still held 8 seconds later, the listener runs its
                        // screen check and the lock is released.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (AppUtil.hasProcessLock()) {
                                        connectionHandler.onScreenCheck();
                                        AppUtil.releaseProcessLock();
                                    }
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 8000);
                    }
                }
            }

        }

    }

    /**
     * With a null context nothing is reported.
     */
    private void sendAck(Context context, Bundle bundle) {
        if (context != null) {
            AppUtil.reportEvent(context, "push_message_ack", "count", "1", bundle);

        }

    }

    /**
     * When the listener's context belongs to the cn.dradaria.neopush package, an analytics event
     * describing the reply is recorded first: type 8 for a batch, 9 for a single ack and 11 for an
     * id/time reply. Any other command reports an empty bundle. Reporting errors are swallowed so
     * they never stop the send, which then follows the same rules as send().
     */
    public void sendMessage(PushCommand msg) throws NeoPushException {

        try {
            if (connectionHandler != null
                    && connectionHandler.getContext() != null && "cn.dradaria.neopush".equals(connectionHandler.getContext().getPackageName())) {
                Bundle bundle = new Bundle();
                if (msg instanceof Messages.ClickBatch) {
                    Messages.ClickBatch clickBatch = (Messages.ClickBatch) msg;
                    bundle.putInt("message_type", 8);
                    bundle.putLongArray("MESSAGE_ID_ARRAY", clickBatch.getIds());
                    bundle.putInt("message_return_code", clickBatch.getFlag());
                    bundle.putInt("message_num", clickBatch.getCount());
                    bundle.putInt("push_message_qos", 1);
                    bundle.putStringArray("MESSAGE_PACKAGENAME_ARRAY", clickBatch.getPayloads());
                } else if (msg instanceof Messages.MessageAck) {
                    Messages.MessageAck ack = (Messages.MessageAck) msg;
                    bundle.putInt("message_type", 9);
                    bundle.putLong("message_id", ack.getMessageId());
                    bundle.putInt("message_return_code", ack.getReturnCode());
                    bundle.putInt("push_message_qos", 2);
                    bundle.putString("package_name", ack.getPackageName());
                } else if (msg instanceof Messages.IdTimeMessage) {
                    Messages.IdTimeMessage idTime = (Messages.IdTimeMessage) msg;
                    bundle.putInt("message_type", 11);
                    bundle.putLong("message_id", idTime.getTimestamp());
                    bundle.putInt("message_return_code", idTime.getCode());
                    bundle.putInt("push_message_qos", 2);
                }
                sendAck(connectionHandler.getContext(), bundle);
            }
        } catch (Exception e) {
        }

        if (writer == null) {
            throw new NeoPushException("socket writer init error ");
        }

        System.out.println("开始发送消息！");

        try {
            writer.send(msg);
        } catch (NullPointerException e) {
        }

    }
}
