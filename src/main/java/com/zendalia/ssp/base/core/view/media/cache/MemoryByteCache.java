package com.zendalia.ssp.base.core.view.media.cache;

import android.util.LruCache;

/**
 * 内存字节缓存, 最多保存 8 MB (最近最少使用的先移除).
 */
public class MemoryByteCache implements ByteCache {
    private final LruCache<String, byte[]> cache = new LruCache<String, byte[]>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    @Override
    public byte[] get(String url) {
        return url == null ? null : cache.get(url);
    }

    @Override
    public void put(String url, byte[] data) {
        if (url != null && data != null) {
            cache.put(url, data);
        }
    }

    @Override
    public void clear() {
        cache.evictAll();
    }
}
