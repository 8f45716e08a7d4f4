/*
 * Exception for failed requests. It can carry a string state code and a network probe result,
 * which is attached after construction.
 */
package cn.dradaria.neoshare.service.http;

import cn.dradaria.neoshare.network.diagnostic.NetworkProbe;

public class RequestException extends Exception {
    private static final long serialVersionUID = 4137976297164755096L;
    /**
     * Null unless one of the constructors taking stateCode was used.
     */
    private String mStateCode;
    private NetworkProbe.ProbeResult mNetworkInfo;

    public RequestException() {
    }

    public RequestException(String Message, Throwable cause) {
        super(Message, cause);
    }

    public RequestException(String msg) {
        super(msg);
    }

    public RequestException(Throwable cause) {
        super(cause);
    }

    public RequestException(Throwable cause, String stateCode) {
        super(cause);
        mStateCode = stateCode;

    }

    public RequestException(String msg, String stateCode) {
        super(msg);
        mStateCode = stateCode;
    }


    public String getStateCode() {
        return mStateCode;
    }

    public NetworkProbe.ProbeResult getNetworkInfo() {
        return mNetworkInfo;
    }

    public void setNetworkInfo(NetworkProbe.ProbeResult info) {
        mNetworkInfo = info;
    }

    @Override
    public String toString() {
        // Prints the message and code joined by a colon, so a missing code shows as "null".
        return getMessage() + ":" + getStateCode();
    }
}
