package cn.dradaria.componentsdk.pay;

import java.io.Serializable;

/**
 * Serializable base for requests, so every field of a subclass must also be serializable.
 */
public abstract class BaseRequest<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message = null;

    /**
     * Starts false and markFinished never clears it, so a request only ever moves one way to
     * finished.
     */
    private boolean finished = false;

    /**
     * set message
     * 
     * @param message request message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * get message
     * 
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * One-way flag with no check against calling it twice, so repeated calls are harmless.
     */
    public void markFinished() {
        this.finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * call after request completed
     * 
     * @param code result code
     * @param t response data
     */
    public abstract void onResult(int code, T t);

}
