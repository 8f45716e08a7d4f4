/*
 * Mutable holder for one shared item: its text fields, url, thumbnail path, md5, dimensions, a
 * numeric status, a progress value and a finished flag. No setter checks its input, and every
 * field except finished starts at its Java default.
 */
package cn.dradaria.neoshare.share.model;

/**
 *
 * 分享具体实体
 *
 */
public class ShareInfo {

    private String title;
    private String content;
    private String location;
    /**
     * Stored as given; the meaning of each status value is not defined here.
     */
    private int status;

    /**
     * Starts as false and changes only through setFinished.
     */
    private boolean finished = false;
    
    private String url;
    
    /**
     * A whole number, stored without any range check.
     */
    private int progress;
    
    /**
     * Path of the thumbnail, stored separately from url.
     */
    private String thumbPath;
    /**
     * Stored as given; this class never computes the hash itself.
     */
    private String md5;
    
    /**
     * Pixel sizes, 0 until setWidth and setHeight are called.
     */
    private int width;
    private int height;
    /**
     * 设置标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 设置内容
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 设置地址
     */
    public void setLocation(String loc) {
        this.location = loc;
    }

    /**
     * 设置URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 设置状态
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 进度设置
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * 设置缩略图
     */
    public void setThumbPath(String path) {
        this.thumbPath = path;
    }

    /**
     * 设置md5值
     */
    public void setMd5(String md5){
        this.md5 = md5;
    }

    /**
     * 设置宽度
     */
    public void setWidth(int w){
        this.width = w;
    }

    /**
     * 设置高度
     */
    public void setHeight(int h){
        this.height = h;
    }

    /**
     * 获取md5
     */
    public String getMd5(){
        return md5;
    }

    /**
     * 获取宽度
     */
    public int getWidth(){
        return width;
    }

    /**
     * 获取高度
     */
    public int getHeight(){
        return height;
    }

    /**
     * 获取标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 获取内容
     */
    public String getContent() {
        return content;
    }

    /**
     * 获取地址
     */
    public String getLocation() {
        return location;
    }

    /**
     * 获取URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * 获取状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 获取进度
     */
    public int getProgress() {
        return progress;
    }

    /**
     * 获取缩略图路径
     */
    public String getThumbPath() {
        return thumbPath;
    }
    /**
     * 标记结束
     */
    public void setFinished(boolean finished) {
        // Does not change status or progress; callers must keep these in line themselves.
        this.finished = finished;
    }
    /**
     * 判断是否结束
     */
    public boolean isFinished() {
        return this.finished;
    }
}
