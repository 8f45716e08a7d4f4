package cn.dradaria.upgrade.util.encode;

/** A request's parameters or a response could not be encrypted or decrypted. */
public class InterceptorClientException extends Exception {

    public InterceptorClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
