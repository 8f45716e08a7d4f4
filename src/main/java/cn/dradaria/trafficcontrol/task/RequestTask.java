/*
 * Base Runnable that runs one request against an IDataTransfer; setDataTransfer must be called
 * before run, otherwise the subclass receives null.
 */
package cn.dradaria.trafficcontrol.task;

import cn.dradaria.analytics.callback.ResultCallback;
import cn.dradaria.trafficcontrol.ipc.IDataTransfer;

public abstract class RequestTask implements Runnable {
    private IDataTransfer dataTransfer;
    /**
     * May be null, in which case both subclasses skip the request.
     */
    protected ResultCallback reporter;

    protected abstract void processRequest(IDataTransfer dataTransfer);

    public RequestTask(ResultCallback resultCallback) {
        this.reporter = resultCallback;
    }

    public void setDataTransfer(IDataTransfer dataTransfer) {
        this.dataTransfer = dataTransfer;
    }

    @Override
    public void run() {
        processRequest(this.dataTransfer);
    }
}
