package cn.dradaria.neoshare.service.callback;

/**
 * Told whether the service can be used for the next request: a visitor's keys were fetched, or
 * an expired token was renewed.
 */
public interface ContestServiceListener {
    void onSuccess();

    void onError();
}
