package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK (not served by a registry): the callback of a QQ request.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
