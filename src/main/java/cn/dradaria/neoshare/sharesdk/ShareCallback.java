package cn.dradaria.neoshare.sharesdk;

/**
 * 分享回调
 */
public interface ShareCallback {

    /**
     * 分享成功
     */
    public void onSuccess();

    /**
     * 分享失败
     */
    public void onFailure();
}
