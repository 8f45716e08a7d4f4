package cn.dradaria.neopush.protocol;

/** A push protocol failure: a packet that can't be built or read, or a connection that can't be set up. */
public class NeoPushException extends Exception {

    public NeoPushException(String message) {
        super(message);
    }
}
