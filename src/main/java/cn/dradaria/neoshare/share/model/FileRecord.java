/*
 * Mutable pair of a storage path and a file size with no checks; the path stays null and the size
 * 0 until set.
 */
package cn.dradaria.neoshare.share.model;

/**
 * 对文件逻辑管理
 */
public class FileRecord {
    private String path;
    /**
     * Stored as given, so a negative or stale value is returned unchanged.
     */
    private long size;
    
    /**
     * 设置储存路径
     */
    public void setPath(String path) {
        this.path = path;
    }
    
    /**
     * 设置文件大小
     */
    public void setSize(long size) {
        this.size = size;
    }
    
    /**
     * 获取文件存储路径
     * @return 文件路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 获取文件大小
     * @return 文件大小
     */
    public long getSize() {
        return size;
    }

}
