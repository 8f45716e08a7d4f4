/*
 * Base for platform logins: startLogin records the caller's listener and hands a shared Handler to
 * the subclass's authorize step. The subclass reports progress by sending message codes to that
 * Handler, which turns each into a listener call.
 */
package cn.dradaria.neoshare.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.login.model.AccessInfo;

/**
 * 微博、QQ登录基类
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public abstract class ThirdPartyLogin {

    // 各平台登录通过此Handler回传消息码
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 7 calls onStart, 6 calls onCancel, and 1 calls onAccessInfo when obj is an
            // AccessInfo. Both 8 and a 1 without an AccessInfo report error 404, and other codes
            // are ignored.
            switch (msg.what) {
                case 7: {
                    if (listener != null) {
                        listener.onStart();
                    }
                    break;
                }
                case 6: {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    break;
                }
                case 1: {
                    if (listener != null) {
                        if (msg.obj != null && msg.obj instanceof AccessInfo) {
                            AccessInfo acessInfo = (AccessInfo) msg.obj;
                            listener.onAccessInfo(acessInfo);
                        } else {
                            listener.onError("404");
                        }
                    }
                    break;
                }
                case 8: {
                    if (listener != null) {
                        listener.onError("404");
                    }
                    break;
                }
            }
        }
    };

    private ThirdPartyListener listener;

    /**
     * Final, so every subclass has the listener set before authorize runs.
     */
    public final void startLogin(Activity context, ThirdPartyListener listener) {
        this.listener = listener;
        authorize(context, handler);
    }

    protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void authorize(Activity context, Handler handler);

    /**
     * After this, later handler messages are dropped because each case checks the listener first.
     */
    public void detachListener() {
        this.listener = null;
    }
}
