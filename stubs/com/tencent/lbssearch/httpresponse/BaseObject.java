package com.tencent.lbssearch.httpresponse;

/**
 * Stand-in for the Tencent place search SDK (not served): the base of every search answer.
 */
public class BaseObject {
    public int status;
    public String message;
}
