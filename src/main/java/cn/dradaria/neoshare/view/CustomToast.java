package cn.dradaria.neoshare.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.R;

/** Toasts in the app's own look (layout_xtoast), made and shown by the caller. */
public class CustomToast {

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        Toast toast = new Toast(app);
        View view = LayoutInflater.from(app).inflate(R.layout.layout_xtoast, null);
        ((TextView) view.findViewById(R.id.message)).setText(text);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeToast(context, context.getString(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return makeToast(context, text, duration);
    }

    public static Toast create(Context context, CharSequence text, int duration) {
        return makeToast(context, text, duration);
    }

    public static Toast makeTextFromString(Context context, CharSequence text, int duration) {
        return makeToast(context, text, duration);
    }

    public static void showText(Context context, CharSequence text, int duration) {
        makeToast(context, text, duration).show();
    }
}
