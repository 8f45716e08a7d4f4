/*
 * Queues usage statistics and crash logs onto an Android Handler and posts them as HTTP forms.
 * reportAction, recordViewTime and sendPendingCrashes only enqueue messages 103, 104 and 102, and
 * handleMessage runs the matching upload. Each upload sends the app package name, app version and
 * SDK version with its payload. attachCrashHandler installs a CrashHandler whose saved files are
 * later picked up by sendPendingCrashes, and release detaches the handler, context and network
 * helper.
 */
package com.melsatra.insta360.sdk.statistic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.render.SdkVersion;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Instrumented
public
class StatisticReporter {
  /**
   * Package names for which the constructor clears the static enabled flag.
   */
  private static final String disabledPackages[] = {"com.melsatra.insta360.stereo",
      "com.insta360.explore", "com.melsatra.insta360nano"};
  private HashMap<Long, CrashHandler> crashHandlers = null;
  private Handler handler = null;
  private Context context = null;
  private WifiStatus wifiStatus = null;
  private String cachedVersionName = null;
  /**
   * Static, so once any instance is created for a listed package, reporting stays off for every
   * instance in the process; nothing here sets it back to true.
   */
  private static boolean enabled = true;

  public
  StatisticReporter(Context context) {
    // Any failure during setup is swallowed, leaving handler null so the public methods return
    // early instead of throwing.
    try {
      String packageName = context.getPackageName();
      if (Arrays.asList(disabledPackages)
              .contains(packageName)) {
        enabled = false;
      }

      this.context = context;
      this.wifiStatus = new WifiStatus(context);
      crashHandlers = new HashMap<Long, CrashHandler>();
      // new Handler() binds to the constructing thread's Looper, so uploads start on that thread;
      // without a Looper it throws, the catch absorbs it and handler stays null.
      handler = new Handler() {
        @Override
        public
        void handleMessage(Message msg) {

          super.handleMessage(msg);

          // Checked again because the flag is static and may have been cleared after the message
          // was queued.
          if (!enabled) {
            return;
          }
          switch (msg.what) {
            case 102: {
              // msg.obj carries the array from listCrashFiles; each file is uploaded separately,
              // and uploadCrashFile skips files already marked as in flight.
              File[] files = (File[]) msg.obj;
              if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                  uploadCrashFile(files[i]);
                }
              }
              break;
            }
            case 103: {
              uploadAction((String) msg.obj);
              break;
            }
            case 104: {
              uploadViewRecord((String) msg.obj, msg.arg1);
              break;
            }
          }
        }
      };
    } catch (Throwable ignored) {
    }
  }

  public
  void release() {
    try {
      if (crashHandlers != null) {
        crashHandlers.clear();
        crashHandlers = null;
      }
      if (handler != null) {
        // A null token removes every pending callback and message, so queued uploads are dropped
        // rather than run after release.
        handler.removeCallbacksAndMessages(null);
        handler = null;
      }

      context = null;
      if (wifiStatus != null) {
        wifiStatus.release();
        wifiStatus = null;
      }
    } catch (Throwable ignored) {
    }
  }

  public
  void reportAction(String action) {
    if (handler == null || !enabled) {
      Logger.info("", "statistic disabled!!!");
      return;
    }

    handler.sendMessage(Message.obtain(handler, 103, action));
    // Each action report also triggers a pass over stored crash files.
    sendPendingCrashes();
  }

  private
  void uploadAction(String action) {
    try {
      if (wifiStatus != null && wifiStatus.isNetworkAvailable()) {
        RequestBody formBody = new FormBody.Builder().add("app_name", getAppPackageName())
                .add("app_version", getAppVersion())
                .add("sdk_version", getSdkVersion())
                .add("action", action)
                .build();
        postForm("http://api.stats.example:8088/sdk/Home/Statistic/addAction",
            formBody, new Callback() {
              @Override
              public
              void onFailure(Call call, IOException e) {
              }

              @Override
              public
              void onResponse(Call call, Response response) {
                // The body is closed to free the connection; the response content is otherwise
                // ignored.
                if (response != null && response.body() != null) {
                  response.body()
                          .close();
                }
              }
            });
      }
    } catch (Throwable ignored) {
    }
  }

  public
  void recordViewTime(String url, long duration) {
    if (handler == null || !enabled) {
      return;
    }

    // The duration rides in arg1 as an int, so 1500 is delivered as 1500, while the url travels in
    // obj.
    handler.sendMessage(Message.obtain(handler, 104, (int) duration, 0, url));
  }

  private
  void uploadViewRecord(String url, final int duration) {
    try {
      if (wifiStatus != null && wifiStatus.isNetworkAvailable()) {
        RequestBody formBody = new FormBody.Builder().add("app_name", getAppPackageName())
                .add("app_version", getAppVersion())
                .add("sdk_version", getSdkVersion())
                .add("url", url)
                .add("duration", String.valueOf(duration))
                .build();
        postForm("http://api.stats.example:8088/sdk/Home/Statistic/addViewRecord",
            formBody, new Callback() {
              @Override
              public
              void onFailure(Call call, IOException e) {
              }

              @Override
              public
              void onResponse(Call call, Response response) {
                if (response != null && response.body() != null) {
                  response.body()
                          .close();
                }
              }
            });
      }
    } catch (Throwable ignored) {
    }
  }

  public
  void sendPendingCrashes() {
    if (handler == null || !enabled) {
      return;
    }
    // listCrashFiles returns null when the crash directory does not exist, so nothing is queued
    // then.
    File[] files = CrashHandler.listCrashFiles();
    if (files != null && files.length > 0) {
      handler.sendMessage(Message.obtain(handler, 102, files));
    }
  }

  /**
   * Synchronized so two calls on this instance cannot rename and post the same file at once.
   */
  private synchronized
  void uploadCrashFile(final File file) {
    try {
      if (file == null) {
        return;
      }

      if (!file.exists()) {
        return;
      }

      if (wifiStatus == null || !wifiStatus.isNetworkAvailable()) {
        return;
      }

      String path = file.getAbsolutePath();

      // files already being uploaded carry the ".ing" suffix
      if (path.toLowerCase()
              .endsWith(".ing")) {
        return;
      }

      // Renaming to name.ing marks the file as in flight; if the rename fails, the original file
      // is sent anyway without that mark.
      File ingFile = new File(file.getAbsolutePath() + ".ing");
      boolean succes = file.renameTo(ingFile);
      final File f = succes ? ingFile : file;

      String content = readFile(f);

      RequestBody formBody = new FormBody.Builder().add("app_name", getAppPackageName())
              .add("app_version", getAppVersion())
              .add("sdk_version", getSdkVersion())
              .add("error_content", content)
              .build();

      postForm("http://api.stats.example:8088/sdk/Home/Statistic/addError", formBody,
          new Callback() {
            @Override
            public
            void onFailure(Call call, IOException e) {
              // On failure the original name is restored so a later sendPendingCrashes retries it;
              // for example crash-x.log.ing goes back to crash-x.log.
              if (f.getAbsolutePath()
                      .toLowerCase()
                      .endsWith(".ing")) {
                File newFile = new File(file.getAbsolutePath()
                        .replace(".ing", ""));
                f.renameTo(newFile);
              }
            }

            @Override
            public
            void onResponse(Call call, Response response) {
              if (response != null && response.body() != null) {
                response.body()
                        .close();
              }

              // Any response, whatever its status code, counts as delivered, and the file is
              // deleted.
              if (f != null && f.exists()) {
                f.delete();
              }
            }
          });
    } catch (Throwable ignored) {
    }
  }

  private
  void postForm(String url, RequestBody formRequestBody, Callback onFinished) {
    // A new client is built for each post; the call is enqueued, so callbacks run on OkHttp's own
    // threads rather than the Handler thread.
    OkHttpClient client = new OkHttpClient();
    Request request = new Request.Builder().url(url)
            .post(formRequestBody)
            .build();

    Call call = (client instanceof OkHttpClient) ? OkHttpInstrumentation.newCall3(client, request)
            : client.newCall(request);
    call.enqueue(onFinished);
  }

  public
  void attachCrashHandler() {
    if (crashHandlers == null || !enabled) {
      return;
    }
    // Keyed by thread id, so each calling thread gets at most one CrashHandler, but every
    // construction replaces the process-wide default and chains to the previous one.
    if (crashHandlers.get(Thread.currentThread()
            .getId()) == null) {
      crashHandlers.put(Thread.currentThread()
              .getId(), new CrashHandler());
    }
  }

  private
  String readFile(File file) {
    if (file == null || !file.exists()) {
      return null;
    }
    String res = "";
    try {
      FileInputStream fin = new FileInputStream(file);
      // The buffer is sized from available() and filled with one read, then decoded as UTF-8; on
      // an exception the empty string is returned.
      int length = fin.available();
      byte[] buffer = new byte[length];
      fin.read(buffer);
      res = new String(buffer, "UTF-8");
      fin.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  private
  String getAppPackageName() {
    return context.getPackageName();
  }

  private
  String getAppVersion() {
    // Looked up once and cached; if the lookup fails it stays null and is tried again on the next
    // call.
    if (cachedVersionName == null) {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = null;
      try {
        pi = pm.getPackageInfo(context.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      if (pi != null) {
        cachedVersionName = pi.versionName;
      }
    }
    return cachedVersionName;
  }

  private
  String getSdkVersion() {
    return SdkVersion.getVersion();
  }
}
