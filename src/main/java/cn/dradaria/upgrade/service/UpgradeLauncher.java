/*
 * Sends an upgrade request Intent to one of two service components, chosen by platform version and
 * by the listener configured for its cmd. Before Android O the intent goes straight to
 * UpgradeService. From O on, cmd 1 selects the check listener and cmd 2 the install listener. A
 * CodeMessage listener starts UpgradeService in the foreground, with its code and message as
 * notification icon and title. Any other value, null included, schedules an immediate job on
 * UpgradeJobService stamped with the caller's pid.
 */
package cn.dradaria.upgrade.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.api.UpgradeMessage;
import cn.dradaria.upgrade.util.Logger;

/**
 * 启动升级服务
 */

public class UpgradeLauncher {

  /**
   * 用来在调度升级服务里的job进行判定，
   * 是否为当前进程调度的job，避免其他进程调度的作业
   */
  static final String JOB_PID = "job_pid";

  /**
   * Extra key for the command number; UpgradeJobService reads the same key from the job's extras.
   */
  static final String CMD = "cmd";

  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static void dispatch(Context context, Intent request, NubiaUpdateConfiguration cfg) {
    if (!isOreoOrLater()) {
      request.setClass(context, UpgradeService.class);
      context.startService(request);
    } else {

      int cmd = request.getIntExtra(UpgradeLauncher.CMD, 0);

      UpgradeMessage uic = null;
      switch (cmd) {
        case 1: {
          uic = cfg.getCheckListener();
          break;
        }
        case 2: {
          uic = cfg.getInstallListener();
          break;
        }
        default: {
          // Any other cmd, including a missing extra read as 0, is logged and dropped without
          // starting anything.
          Logger.warn("UpgradeScheduler", "unsupport cmd:"+cmd);
          return;
        }
      }

      Logger.debug("UpgradeScheduler", "cmd:"+cmd+" runMode:"+uic);
      if (uic instanceof UpgradeMessage.CodeMessage) {
        request.setClass(context, UpgradeService.class);
        UpgradeMessage.CodeMessage cm = (UpgradeMessage.CodeMessage) uic;
        request.putExtra(UpgradeService.NOTIFICATION_ICON, cm.getCode());
        request.putExtra(UpgradeService.NOTIFICATION_TITLE, cm.getMessage());
        context.startForegroundService(request);
      } else {
        // This pid lets UpgradeJobService reject a job that was restored after this process died.
        request.putExtra(JOB_PID, Process.myPid());
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The current time truncated to 32 bits serves as the id, so dispatches made at different
        // milliseconds get different ids and do not replace each other's pending job.
        int jobId = (int) System.currentTimeMillis();
        // A zero override deadline makes the job due at once, and the request extras travel as
        // transient extras, where UpgradeJobService reads cmd and pid.
        scheduler.schedule(new JobInfo.Builder(jobId,
            new ComponentName(context, UpgradeJobService.class))
            .setOverrideDeadline(0)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setTransientExtras(request.getExtras())
            .build());
      }
    }
  }
}
