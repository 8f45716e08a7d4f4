/*
 * Request error for a server processing timeout, with state code 25013.
 */
package cn.dradaria.neoshare.service.fileupload.exception;

import cn.dradaria.neoshare.service.http.RequestException;

public class ServerProcessTimeOutException extends RequestException {
    public ServerProcessTimeOutException() {
        super("Server process timeout", "25013");
    }
}
