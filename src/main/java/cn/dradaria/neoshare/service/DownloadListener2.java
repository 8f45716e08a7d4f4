package cn.dradaria.neoshare.service;

/**
 * Callbacks that report each download by its url and save path.
 */
public interface DownloadListener2 {
    /**
     * 下载已开始
     * 
     * @param url 下载地址
     * @param location 下载保存的文件路径
     */
    public void onStart(String url, String location);

    /**
     * 下载进度
     * 
     * @param url 下载地址
     * @param location 下载保存的文件路径
     * @param progress 下载进度 取值范围：0到1
     */
    public void onProgress(String url, String location, float progress);

    /**
     * 下载已完成
     * 
     * @param url 下载地址
     * @param location 下载保存的文件路径
     */
    public void onComplete(String url, String location);

    /**
     * 下载错误
     * 
     * @param url 下载地址
     * @param location 下载保存的文件路径
     */
    public void onError(String url, String location);

}
