/*
 * Runs upgrade commands as scheduled jobs, passing each accepted job's extras to an UpgradeWork
 * instance that lives as long as the service. onStartJob accepts at most one running job per cmd
 * value, and it rejects a job whose recorded pid differs from the value delegate.getState returns.
 * Accepted jobs wait in runningJobs. When the delegate calls onUpdate, every recorded job is
 * finished at once.
 */
package cn.dradaria.upgrade.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.upgrade.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class UpgradeJobService extends JobService implements UpgradeWork.UpgradeCallback {

  private UpgradeWork delegate = new UpgradeWork();
  /**
   * Jobs accepted by onStartJob and not yet finished or stopped; onUpdate empties it and onStopJob
   * removes single entries.
   */
  private List<JobParameters> runningJobs = new ArrayList<>();

  public UpgradeJobService() {
  }

  @Override public void onCreate() {
    super.onCreate();
    delegate.setListener(this);
    delegate.start(this, "UpgradeJobService");
  }

  @Override public void onDestroy() {
    super.onDestroy();
    delegate.destroy();
  }

  /**
   * Passing false asks the scheduler not to reschedule. Jobs already removed by onStopJob are no
   * longer in the list, so jobFinished is not called for them.
   */
  @Override public void onUpdate() {
    Logger.info("UpgradeJobService", "onWorkTerminated:"+runningJobs.size());
    for (JobParameters params : runningJobs) {
      Logger.debug("UpgradeJobService", "jobFinished:"+ describeJob(params));
      jobFinished(params, false);
    }
    runningJobs.clear();
  }

  @Override public boolean onStartJob(JobParameters params) {
    Logger.info("UpgradeJobService", "onStartJob:"+ describeJob(params));

    Bundle bundle = params.getTransientExtras();
    int cmd = getCmd(bundle);

    // 是否已经在运行的job有相同cmd, 有则拒绝，这样同一cmd只会有一个job运行
    for (JobParameters job : runningJobs) {
      Bundle lastBundle = job.getTransientExtras();
      if (getCmd(lastBundle) == cmd) {
        Logger.warn("UpgradeJobService", "FORBIDDEN: has contain sample cmd");
        return false;
      }
    }

    // 拒绝系统自动启动的job，具体为当app首次启动时，job调度会恢复上次app存活时的job
    // 这里通过比较发送和接收 job进程pid，如果不同说明发送方已经死了，job是被系统保存的，
    // 此时拒绝它的执行
    int newPid = delegate.getState(bundle);
    // -1 is the default when the extra is absent, so a job without a recorded pid skips this
    // check. For example, oldPid 4120 with newPid 4120 passes, while oldPid 4120 with newPid 5033
    // is rejected.
    int oldPid = bundle.getInt(UpgradeLauncher.JOB_PID, -1);
    Logger.debug("UpgradeJobService", "oldPid:"+oldPid +" newPid:"+newPid);

    if (oldPid != -1 && oldPid != newPid) {
      Logger.warn("UpgradeJobService", "FORBIDDEN: this job from system cache");
      return false;
    }

    // 记录运行中的job，工作结束后在onUpdate中回调jobFinished
    runningJobs.add(params);

    Intent intent = new Intent();
    intent.putExtras(bundle);
    // The extras are copied into an Intent so the delegate gets the same kind of input that
    // UpgradeService forwards from its start intent.
    delegate.handleIntent(intent);

    return true;
  }

  /**
   * Dropping the entry keeps onUpdate from calling jobFinished on a job that was already stopped.
   * The break matters, because continuing a for-each after remove would throw
   * ConcurrentModificationException. Returning false asks for no reschedule.
   */
  @Override public boolean onStopJob(JobParameters params) {
    Logger.info("UpgradeJobService", "onStopJob:"+ describeJob(params));
    for (JobParameters job : runningJobs) {
      if (job.getJobId() == params.getJobId()) {
        Logger.warn("UpgradeJobService", "onStopJob find in running job");
        runningJobs.remove(job);
        break;
      }
    }
    return false;
  }

  private static String describeJob(JobParameters params) {
    return params.getJobId() + "-" + describeExtras(params);
  }

  /**
   * A missing cmd reads as 0, so two jobs without one count as the same command.
   */
  private static int getCmd(Bundle bundle) {
    return bundle.getInt(UpgradeLauncher.CMD);
  }

  private static int getJobPid(Bundle bundle) {
    return bundle.getInt(UpgradeLauncher.JOB_PID);
  }

  private static String describeExtras(JobParameters params) {
    Bundle bundle = params.getTransientExtras();
    return "CMD:"+getCmd(bundle)+ " JOB_PID:"+getJobPid(bundle);
  }
}
