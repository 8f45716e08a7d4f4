package cn.dradaria.componentsdk.pay;

/**
 * Single completion hook for SDK operations; the code and JSON payload meanings are set by the
 * caller that invokes it.
 */
public interface ResultCallback {
    /**
     * Called when an operation completes
     * 
     * @param code result code
     * @param json result data
     */
    public void onResult(int code, String json);
}
