package cn.dradaria.neoshare.view;

import cn.dradaria.neoshare.XApplication;

/** The toasts of {@link ToastUtil} under the name some screens use, with a duration. */
public class ToastUtils extends ToastUtil {

    public static void show(int resId, int duration) {
        showToast(XApplication.getContext().getString(resId), duration);
    }

    public static void showToast(int resId, int duration) {
        show(resId, duration);
    }

    public static void showText(String message, int duration) {
        showToast(message, duration);
    }

    public static void showResource(int resId) {
        showToast(resId);
    }
}
