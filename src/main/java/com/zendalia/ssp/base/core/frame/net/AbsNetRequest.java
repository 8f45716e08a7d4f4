/*
 * Base class for requests that build a network task and hand it to a scheduler. The request
 * registers itself as the task's NetCallback, so the subclass receives the response, status,
 * failure and finish events. execute calls createTask again on every call. A scheduler set through
 * setScheduler beforehand takes priority; otherwise the scheduler is chosen by the request's
 * runtime type.
 */
package com.zendalia.ssp.base.core.frame.net;

import com.zendalia.ssp.base.core.ad.request.AdLoadCallback;
import com.zendalia.ssp.base.core.download.DownloadTask;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.utils.Logger;

/**
 * 抽象网络请求
 *
 */
public abstract class AbsNetRequest implements NetCallback {
	private TaskScheduler scheduler = null;

	protected abstract AbsNetTask createTask();

	public void setScheduler(TaskScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public void execute() {
		AbsNetTask task = createTask();
		Logger.debug(task.getTaskName() + "  start process");
		task.setCallback(this);
		if (scheduler != null) {
			scheduler.execute(task);
		} else {
			// DownloadTask is checked before AdLoadCallback, so a request that is both goes to the
			// download scheduler.
			if (this instanceof DownloadTask) {
				Logger.debug("当前任务是下载任务");
				TaskScheduler2.getDownloadScheduler().execute(task);
			} else if(this instanceof AdLoadCallback){
				Logger.debug("当前任务是请求广告");
				TaskScheduler2.getAdScheduler().execute(task);
			}else{
				TaskScheduler2.getDefaultScheduler().execute(task);
			}
		}
	}
}
