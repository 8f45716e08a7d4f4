package cn.dradaria.componentsdk.pay;

/**
 * Progress hook; current and total are longs so large transfer sizes fit without overflow.
 */
public interface ProgressCallback {
    /**
     * Called when an operation progress
     * 
     * @param status progress status
     * @param current current progress
     * @param total total progress
     */
    public void onProgress(int status, long current, long total);
}
