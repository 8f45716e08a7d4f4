/*
 * Request error for a read timeout, keeping the caller's message and code 25000.
 */
package cn.dradaria.neoshare.service.fileupload.exception;

import cn.dradaria.neoshare.service.http.RequestException;

public class ReadTimeOutException extends RequestException {
    public ReadTimeOutException(String msg) {
        super(msg, "25000");
    }
}
