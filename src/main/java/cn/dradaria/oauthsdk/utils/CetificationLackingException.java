package cn.dradaria.oauthsdk.utils;

/**
 * Thrown when the account app's certification screen cannot be opened.
 */
public class CetificationLackingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CetificationLackingException() {
        super("certification activity not found");
    }
}
