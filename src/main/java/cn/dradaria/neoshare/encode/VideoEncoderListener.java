package cn.dradaria.neoshare.encode;

/**
 * 视频转码的监听
 */
public interface VideoEncoderListener {
    /**
     * 转码出错
     * @param code 监听返回的code值
     */
    void onError(int code);

    /**
     * 转码开始
     */
    void onStart();

    /**
     * 转码状态
     * @param progress 进度
     */
    void onProgress(int progress);

    /**
     * 转码停止
     */
    void onStop();

    /**
     * 转码完成
     */
    void onComplete();
}
