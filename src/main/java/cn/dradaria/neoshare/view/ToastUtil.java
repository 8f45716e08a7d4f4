/*
 * Shows toasts with a custom layout from any thread by posting the work to the main looper. Every
 * public variant ends in showToast(message, duration), with resource ids resolved through the
 * application context and the short duration as the default. Only the newest request is kept:
 * pending posts are dropped, and the toast currently showing is cancelled before the next one
 * appears.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

public class ToastUtil {
    /**
     * Bound to the main looper, so toasts are created on the UI thread whichever thread calls in.
     */
    private static Handler handler  = new Handler(Looper.getMainLooper());
    private static Toast toast = null;
    /**
     * Guards the shared toast field while one toast is cancelled and the next is created.
     */
    private static Object lock = new Object();

    public static void showToast(final String message ){
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Removes every pending post on this handler before posting, so three quick calls made before
     * the main loop runs show only the third message.
     */
    public static void showToast(final String message, final int duration) {
        //异步消息，防止出现Can't toast on a thread that has not called Looper.prepare()
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if(toast != null) {
                        //长时间显示需要手动cancel掉
                        toast.cancel();
                    }
                    toast = createToast(message, duration);

                    toast.show();
                }
            }
        });
    }
    public static void showToast(int resId){
        String message = XApplication.getContext().getString(resId);
        showToast(message);
    }

    public static void show(String message) {
        showToast(message);
    }

    public static void show(int resId) {
        showToast(resId);
    }

    public static void showText(String message) {
        showToast(message);
    }

    public static void showTextToast(String message) {
        showToast(message);
    }

    public static void showMessage(String message) {
        showToast(message);
    }

    public static void showMessage(int resId) {
        showToast(resId);
    }

    public static void showTextRes(int resId) {
        showToast(resId);
    }

    public static void showToastShort(int resId) {
        showToast(resId);
    }

    public static void showMessageRes(int resId) {
        showToast(resId);
    }

    public static void showRes(int resId) {
        showToast(resId);
    }

    public static void showToastRes(int resId) {
        showToast(resId);
    }

    /**
     * Inflates layout_xtoast with the application context and sets the message into its message
     * view; a new Toast is built on every call.
     */
    private static Toast createToast(String message,int duration){
        Toast toast = new Toast(XApplication.getContext());
        View view = ((LayoutInflater) XApplication.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_xtoast, null);

        TextView txt = (TextView)view.findViewById(R.id.message) ;

        txt.setText(message);

        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
