package cn.dradaria.accountsdk.common;

/**
 * Thrown when real-name certification is asked for and the account app that does it is missing.
 */
public class CetificationLackingException extends Exception {

    public CetificationLackingException() {
        super("the account app that certifies real names is not installed");
    }
}
