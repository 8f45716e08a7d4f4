/*
 * Request error raised when a dispatcher is interrupted, with state code 25014.
 */
package cn.dradaria.neoshare.service.fileupload.exception;

import cn.dradaria.neoshare.service.http.RequestException;

public class DispatcherInterruptException extends RequestException {
    public DispatcherInterruptException() {
        super("Dispatcher interrupted", "25014");
    }
}
