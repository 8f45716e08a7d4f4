package cn.dradaria.componentsdk.constant;

/**
 * Result of the pay component: code 0 is paid, 106 is being confirmed, 10005 is closed unpaid;
 * any other code is a failure, with its message.
 */
public interface CallbackListener<T> {

    void callback(int resultCode, T obj);
}
