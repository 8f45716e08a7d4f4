package cn.dradaria.componentsdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import cn.dradaria.componentsdk.PayComponentSdk;
import cn.dradaria.componentsdk.constant.CallbackListener;
import cn.dradaria.neoshare.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The pay component from PayComponentSdk: orders from the billing stand-in, pay app results, checks and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PayComponentTest {

    private final List<String> results = new ArrayList<>();
    private ActivityController<PayActivity> controller;

    @Before
    public void startServer() throws Exception {
        PayServerStandIn.start();
    }

    @After
    public void stopServer() {
        PayServerStandIn.stop();
    }

    private PayActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> payInfo = new HashMap<>();
        payInfo.put("app_id", "app-7");
        payInfo.put("cp_order_id", "order-1");
        payInfo.put("product_name", "Prints");
        payInfo.put("amount", "12.5");
        PayComponentSdk.openPayComponent(caller, payInfo, new CallbackListener<String>() {
            @Override
            public void callback(int code, String message) {
                results.add(code + ":" + message);
            }
        });
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(PayActivity.class, started).setup();
        return controller.get();
    }

    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; toast " + ShadowToast.getTextOfLatestToast());
    }

    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void choose(PayActivity activity, int position) {
        ListView list = (ListView) root(activity).getChildAt(2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps pay; a tap within a second of the last accepted one (ClickThrottle) would be dropped. */
    private static void pay(PayActivity activity) throws InterruptedException {
        Thread.sleep(1001);
        ViewGroup root = root(activity);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    private static void payAppReports(String resultCode) {
        Intent result = new Intent("pay_result_component").putExtra("ResultCode", resultCode);
        RuntimeEnvironment.getApplication().sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weChatOrderThenCheckedUnpaidUntilTheServerSaysPaid() throws Exception {
        final PayActivity activity = open();
        choose(activity, 1);
        assertEquals(1, activity.selectedPosition);
        pay(activity);
        await("the order", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return "未安装微信".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Map<String, String> order = PayServerStandIn.orders().get("app-7/order-1");
        assertEquals("wxpay", order.get("channel"));
        assertEquals("Prints", order.get("product_name"));

        payAppReports("0");
        assertTrue(activity.countDownTimer != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("an unpaid order keeps the screen", activity.isFinishing());
        assertTrue(results.isEmpty());

        PayServerStandIn.setPaid("app-7", "order-1");
        payAppReports("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await("the check", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        controller.destroy();
        assertEquals("[0:支付成功]", results.toString());
    }

    @Test
    public void weChatsPayResultReachesThePayScreen() {
        PayActivity activity = open();
        cn.dradaria.neoshare.wxapi.WXPayEntryActivity entry =
                Robolectric.buildActivity(cn.dradaria.neoshare.wxapi.WXPayEntryActivity.class).create().get();
        assertTrue("an intent that is not WeChat's is dropped", entry.isFinishing());
        entry = Robolectric.buildActivity(cn.dradaria.neoshare.wxapi.WXPayEntryActivity.class).get();
        com.tencent.mm.opensdk.modelpay.PayResp cancelled = new com.tencent.mm.opensdk.modelpay.PayResp();
        cancelled.errCode = -2;
        entry.onResp(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您取消了本次支付", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payAppFailureAndCancelOnlyToast() {
        PayActivity activity = open();
        payAppReports("-1");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        payAppReports("-2");
        assertEquals("您取消了本次支付", ShadowToast.getTextOfLatestToast());
        payAppReports("7");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alipayResultStatuses() {
        PayActivity activity = open();
        alipayAnswers("resultStatus={6001};memo={};result={}");
        assertEquals("您取消了本次支付", ShadowToast.getTextOfLatestToast());
        alipayAnswers("resultStatus={4000};memo={};result={}");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        alipayAnswers("resultStatus={8000};memo={};result={}");
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals("only the first result is told", "[106:支付结果确认中]", results.toString());
    }

    private static void alipayAnswers(String raw) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = raw;
        PayActivity.handler.sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingThroughTheConfirmDialogTellsUnpaid() {
        PayActivity activity = open();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        View stay = activity.getWindow().getDecorView().findViewById(R.id.confirm_right);
        stay.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Button leave = findLast(activity, R.id.confirm_left);
        leave.performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals("[10005:支付未完成]", results.toString());
    }

    private static Button findLast(Activity activity, int id) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        collect(decor, id, found);
        return (Button) found.get(found.size() - 1);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void theProviderSharesThePayComponentsFiles() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        java.io.File dir = new java.io.File(context.getFilesDir(), "pay");
        dir.mkdirs();
        java.io.File order = new java.io.File(dir, "order.txt");
        java.nio.file.Files.write(order.toPath(), "paid=0".getBytes("UTF-8"));
        android.net.Uri uri = android.support.v4.content.FileProvider.getUriForFile(context,
                "cn.dradaria.neoshare.paycomponent.fileprovider", order);
        assertEquals("content://cn.dradaria.neoshare.paycomponent.fileprovider/pay/order.txt", uri.toString());
        android.database.Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("order.txt", cursor.getString(cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
        assertEquals(6, cursor.getLong(cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        cursor.close();
    }

    @Test
    public void anUnreachableServerShowsTheNetworkMessage() throws Exception {
        PayServerStandIn.stop();
        System.setProperty("neoshare.pay.base", "http://127.0.0.1:9/");
        try {
            PayActivity activity = open();
            choose(activity, 2);
            pay(activity);
            await("the failure", new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return "网络不给力，请查看网络设置".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertFalse(activity.isFinishing());
        } finally {
            System.clearProperty("neoshare.pay.base");
        }
    }
}
