package cn.dradaria.neoshare.service.callback;

import cn.dradaria.neoshare.service.http.RequestException;

/**
 * The failure that a {@link ServiceCallback} gets: the request machinery's
 * {@link RequestException} (message, and the HTTP or server state code when there was one).
 */
public class ServiceError extends RequestException {
    private static final long serialVersionUID = 2618204583019433712L;

    public ServiceError(String msg, String stateCode) {
        super(msg, stateCode);
    }

    /**
     * Takes over the message, state code and network probe of a failure that the request
     * machinery reported.
     */
    public ServiceError(RequestException e) {
        super(e.getMessage(), e.getStateCode());
        initCause(e.getCause());
        setNetworkInfo(e.getNetworkInfo());
    }
}
