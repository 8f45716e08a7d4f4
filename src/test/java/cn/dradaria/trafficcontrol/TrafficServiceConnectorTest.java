package cn.dradaria.trafficcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.dradaria.analytics.callback.ResultCallback;
import cn.dradaria.trafficcontrol.client.TrafficServiceConnector;
import cn.dradaria.trafficcontrol.ipc.IDataTransfer;
import cn.dradaria.trafficcontrol.task.TransferTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The traffic control IPC: requests sent before the service is bound wait, then go through it in order. */
@RunWith(RobolectricTestRunner.class)
public class TrafficServiceConnectorTest {

    @Test
    public void requestsWaitForTheBindingThenRunInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> served = new CopyOnWriteArrayList<>();
        IDataTransfer.Stub service = new IDataTransfer.Stub() {
            @Override
            public void transfer(Bundle request, Bundle result) {
                served.add(request.getString("type"));
                result.putString("served", request.getString("type"));
            }

            @Override
            public void transferAsync(Bundle request) {
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        };
        Intent bind = new Intent("cn.dradaria.trafficcontrol.service.TrafficControlService")
                .setPackage("cn.dradaria.trafficcontrol");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("cn.dradaria.trafficcontrol", "cn.dradaria.trafficcontrol.service.TrafficControlService"),
                service);

        final CountDownLatch done = new CountDownLatch(2);
        final List<String> answers = new CopyOnWriteArrayList<>();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                answers.add(bundle.getString("served"));
                done.countDown();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(int responseCode) {
                answers.add("error " + responseCode);
                done.countDown();
            }
        };
        TrafficServiceConnector connector = new TrafficServiceConnector(app);
        Bundle first = new Bundle();
        first.putString("type", "fetchWhiteSheet");
        Bundle second = new Bundle();
        second.putString("type", "reyunbatchData");
        connector.sendRequest(new TransferTask(first, callback));
        connector.sendRequest(new TransferTask(second, callback));
        assertTrue("nothing is served before the binding", served.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[fetchWhiteSheet, reyunbatchData]", served.toString());
        assertEquals("[fetchWhiteSheet, reyunbatchData]", answers.toString());
    }
}
