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
    private static Handler handler  = new Handler(Looper.getMainLooper());
    private static Toast toast = null;
    private static Object lock = new Object();

    /**
     * Posting to the main looper lets any thread call this. Pending posts are removed first, so
     * only the latest message from a burst is shown.
     */
    public static void showToast(final String message ){
        //异步消息，防止出现Can't toast on a thread that has not called Looper.prepare()
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The previous toast is cancelled so the new message replaces it right away
                    // instead of queueing behind it.
                    if(toast != null) {
                        //长时间显示需要手动cancel掉
                        toast.cancel();
                    }
                    toast = createToast(message, Toast.LENGTH_SHORT);

                    toast.show();
                }
            }
        });
    }
    public static void showToast(int resId){
        String message = XApplication.getContext().getString(resId);
        showToast(message);
    }

    /**
     * Uses the application context so a toast can outlive the screen that asked for it.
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
