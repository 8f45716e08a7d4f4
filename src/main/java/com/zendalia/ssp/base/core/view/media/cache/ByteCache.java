package com.zendalia.ssp.base.core.view.media.cache;

/**
 * 以 url 为键的字节缓存.
 */
public interface ByteCache {
    /**
     * @return 缓存的数据, 没有时为 null
     */
    byte[] get(String url);

    void put(String url, byte[] data);

    void clear();
}
