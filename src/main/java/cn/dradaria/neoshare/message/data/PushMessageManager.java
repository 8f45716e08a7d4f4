/*
 * Delivers push messages to the UI from a single background thread: callers hand messages to the
 * singleton, which appends them to an unbounded blocking queue that the dispatch thread drains.
 * For each message with content, the thread waits a second and checks whether the foreground
 * task's top activity is the tabbed main page. If so, it opens MessageSkipActivity with the
 * content; otherwise it puts the message back at the queue's tail to retry later. The thread
 * starts in the constructor and stops only after stopDispatching sets its flag.
 */
package cn.dradaria.neoshare.message.data;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import cn.dradaria.neopush.sdk.PushMessage;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.message.view.MessageSkipActivity;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @ClassName: PushMessageManager
 * @Description: Take care of push messages.
 * 
 */
public class PushMessageManager {
  private MessageQueue messageQueue;

  /**
   * The holder class is initialised on the first getInstance call, so the queue and thread are
   * created then, under the JVM's class-initialisation locking.
   */
  private static class SingletonHolder {
    private static PushMessageManager instance = new PushMessageManager();
  }

  private PushMessageManager() {
    messageQueue = new MessageQueue();
    messageQueue.startDispatching();
  }

  public static PushMessageManager getInstance() {
    return SingletonHolder.instance;
  }

  public void addPushMessage(PushMessage msg) {
    if (messageQueue != null) {
      messageQueue.enqueue(msg);
    }
  };

  public class MessageQueue {
    private MessageDispatchThread messageDispatchThread;
    private final LinkedBlockingQueue<PushMessage> queue;

    public MessageQueue() {
      queue = new LinkedBlockingQueue<PushMessage>();
    }

    public void startDispatching() {
      // Stopping first keeps at most one dispatch thread per MessageQueue when this is called
      // again.
      stopDispatching();
      messageDispatchThread = new MessageDispatchThread(queue);
      messageDispatchThread.start();
    }

    public void stopDispatching() {
      if (messageDispatchThread != null) {
        messageDispatchThread.stopDispatching();
      }
    }

    public void enqueue(PushMessage msg) {
      queue.add(msg);
    }
  }

  public class MessageDispatchThread extends Thread {
    private volatile boolean stopped;
    private final LinkedBlockingQueue<PushMessage> queue;
    private Context context;

    public MessageDispatchThread(LinkedBlockingQueue<PushMessage> queue) {
      this.stopped = false;
      this.queue = queue;
      this.context = XApplication.getContext();
    }

    public void stopDispatching() {
      stopped = true;
      // The interrupt breaks a blocking take or sleep, raising InterruptedException so the catch
      // block can check stopped and return.
      interrupt();
    }

    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      while (true) {
        try {
          // Blocks until a message arrives; a null message or one with null content is taken and
          // dropped.
          PushMessage msg = queue.take();
          if (msg != null && msg.getContent() != null) {
            Thread.sleep(1000);
            String topActivity = getTopActivityName(context);
            if (topActivity != null && topActivity.contains("FragmentTabsActivity")) {
              Intent intent = new Intent(XApplication.getContext(), MessageSkipActivity.class);
              intent.putExtra("msgcontent", msg.getContent());
              // Required because the activity is started from the application context rather than
              // from an activity.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              XApplication.getContext().startActivity(intent);
            } else {
              // if main page is not active, add back to queue.
              queue.add(msg);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Any other exception is logged and the loop keeps going; only a stop request ends the
          // thread.
          if (stopped) {
            return;
          }

        }
      }
    }

    private String getTopActivityName(Context context) {
      String topActivityClassName = null;
      ActivityManager activityManager =
          (ActivityManager) (context.getSystemService(android.content.Context.ACTIVITY_SERVICE));
      // Asks for only the top task. An empty list yields null, so run puts the message back on the
      // queue.
      List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
      if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
        ComponentName topComponent = runningTaskInfos.get(0).topActivity;
        topActivityClassName = topComponent.getClassName();
      }
      return topActivityClassName;
    }

  }
}
