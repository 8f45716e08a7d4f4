/*
 * Runs a local listener on the loopback interface and turns the request strings it receives into
 * app navigation. onCreate binds the socket on the configured port and starts a thread whose run
 * loop creates one ClientListener for it, then idles in one-second sleeps while running stays
 * true. handleRequest splits &-separated key=value pairs: a feed_id pair is posted to
 * messageHandler, which opens the feed or the login screen, and a tag_id pair sends a broadcast.
 * onDestroy clears running, closes the listener, joins the thread and closes the socket.
 */
package cn.dradaria.neoshare.service.webservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * 本地服务器
 */
public class WebServer extends Service implements Runnable {

    /**
     * running keeps run's loop alive, and onDestroy clears it to let the thread end. The listener
     * and the thread are kept so that onDestroy can stop them.
     */
    private boolean running = false;
    private Thread serverThread = null;
    private ServerSocket serverSocket = null;
    private ClientListener listener = null;

    /**
     * Binding with reuse-address on lets a restart take the port again right after an earlier
     * socket closed. A bind failure is only logged, and the thread is still started.
     */
    @Override
    public void onCreate() {
        DebugLog.info("zpy", "onCreate");
        super.onCreate();
        ServerConfig.init();
        running = true;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ServerConfig.getPort()));
        } catch (IOException e) {
            DebugLog.info("zpy", "IOException-->" + e.getMessage());
            e.printStackTrace();
        }
        // If a server thread is already recorded, waits in one-second steps, up to ten times, for
        // it to be cleared, then returns without starting a second one.
        int count = 10;
        while (serverThread != null) {
            Log.i("zpy", "Won't start, server thread exists");
            if (count > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count--;
            } else {
                Log.i("zpy", "Server thread already exists");
                return;
            }
        }
        Log.i("zpy", "Creating server thread");
        serverThread = new Thread(this);
        serverThread.start();
    }

    /**
     * Stops in order: it clears running so run's loop ends, closes the listener, interrupts the
     * thread to cut its sleep short, waits for the thread, then closes the socket. The thread
     * reference is dropped only when the join confirms that the thread ended.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (running) {
            running = false;
            if (listener != null) {
                listener.close();
            }
            Log.i("zpy", "onDestroy() Stopping server");
            if (serverThread == null) {
                Log.i("zpy", "Stopping with null serverThread");
                return;
            }
            serverThread.interrupt();
            try {
                serverThread.join(10000); // wait 10 sec for server thread to finish
            } catch (InterruptedException e) {
            }
            if (serverThread.isAlive()) {
                Log.i("zpy", "Server thread failed to exit");
            } else {
                Log.i("zpy", "serverThread joined ok");
                serverThread = null;
            }
            try {
                if (serverSocket != null) {
                    serverSocket.close(); // should cause any blocking accept() to throw
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i("zpy", "WebService.onDestroy() finished");
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The listener is created only while the field is null, so one listener serves the socket. The
     * one-second sleep keeps the loop from spinning, and an interrupt only ends the sleep early so
     * that running is checked again.
     */
    @Override
    public void run() {
        while (running) {
            if (listener == null) {
                DebugLog.info("zpy", "WebServer run");
                listener = new ClientListener(serverSocket, this);
                listener.start();
            }

            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                Log.i("zpy", "Thread interrupted");
            }
        }

    }

    /**
     * Acts on the first pair whose text contains feed_id or tag_id and ignores the rest. For
     * example, "a=1&feed_id=42" yields the pairs "a=1" and "feed_id=42"; the second splits into
     * "feed_id" and "42", and "42" is posted as message 10. A matching pair with no value or with
     * more than one '=' posts nothing, and the method still returns.
     */
    public final void handleRequest(String html) {

        if (TextUtils.isEmpty(html)) {
            return;
        }
        String[] proprities;
        DebugLog.info("zpy", "onWebserverListened");
        if (TextUtils.isEmpty(html)) {
            return;
        }
        DebugLog.info("zpy", "showActivity" + "-->" + html);
        proprities = html.split("&");
        if (proprities != null && proprities.length > 0) {
            for (int i = 0; i < proprities.length; i++) {
                // contains matches the key anywhere in the pair, including inside the value.
                if (proprities[i].contains("feed_id")) {
                    DebugLog.info("zpy", "startFeedDetailActivity 0-->" + proprities[i]);
                    String[] p = proprities[i].split("=");
                    if (p != null && p.length == 2) {
                        String id = p[1];
                        // Posting to messageHandler moves the activity start onto the thread whose
                        // looper the handler was created with, which is the thread that
                        // constructed the service.
                        messageHandler.obtainMessage(10, id).sendToTarget();
                    }
                    return;
                } else if (proprities[i].contains("tag_id")) {
                    String[] p = proprities[i].split("=");
                    if (p != null && p.length == 2) {
                        DebugLog.debugTagged("WebServer", "onProfileSettingSuccess,filed=" + p[0] + ";value=" + p[1]);
                        // For tag_id the value is only logged, and the broadcast carries no
                        // extras.
                        sendBroadcast(new Intent("cn.dradaria.neoshare.onProfileSettingSuccess"));
                    }
                    return;
                }
            }
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 10 carries the feed id as its obj. A user who is not logged in and still has
            // the default app uid gets the login screen instead, and the feed is not opened.
            // FLAG_ACTIVITY_NEW_TASK is required because these activities start from a Service
            // context, which has no task of its own.
            case 10:
                if (!LoginUtils.isLoggedIn(XApplication.getContext())) {
                    if (AccountPrefs.isAppUidDefault(XApplication.getContext())) {
                        DebugLog.info("zpy", "startFeedDetailActivity 2 showLogin");
                        Intent intent = new Intent(WebServer.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;

                    }
                }
                String id = (String) msg.obj;
                DebugLog.info("zpy", "startFeedDetailActivity 2-->" + id);
                Intent intent = new Intent(WebServer.this, FeedDetailActivity.class);
                intent.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
                intent.putExtra("feed_id", id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
            }
        }

    };

}
