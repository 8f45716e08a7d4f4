package cn.dradaria.neoshare.profile.callbacks;

/**
 * 步骤回调接口
 */
public interface ProfileStepListener {
    /**
     * 步骤信息改变时回调
     * @param step 回调的步骤
     */
    void onStep(int step);

    /**
     * 失败时回调
     * @param errnor 错误信息
     */
    void onFailed(String errnor);

    /**
     * 成功时回调
     */
    void onDone();

    /**
     * 需要显示到上级页面时回调
     */
    void onShow();
}
