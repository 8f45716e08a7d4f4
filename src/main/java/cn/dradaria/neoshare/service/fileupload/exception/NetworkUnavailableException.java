/*
 * Request error signalling that no network is available, with state code 25015.
 */
package cn.dradaria.neoshare.service.fileupload.exception;

import cn.dradaria.neoshare.service.http.RequestException;

public class NetworkUnavailableException extends RequestException {
    public NetworkUnavailableException() {
        super("Network is unavailable", "25015");

    }
}
