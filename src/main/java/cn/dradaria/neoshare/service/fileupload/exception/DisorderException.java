/*
 * Request error for pieces arriving out of order, carrying state code 100003.
 */
package cn.dradaria.neoshare.service.fileupload.exception;

import cn.dradaria.neoshare.service.http.RequestException;

public class DisorderException extends RequestException {
    public DisorderException() {
        super("Pieces disorder error", "100003");
    }
}
