package com.acme.timebox.ab.cache;

import java.util.Collections;
import java.util.Map;

/**
 * 磁盘缓存接口
 */
public interface AbDiskCache {

    /**
     * Metadata for the cache entry.
     */
    public static class Entry {
        /**
         * The data returned from cache.
         */
        public byte[] data;

        /**
         * ETag for cache coherence.
         */
        public String etag;

        /**
         * Date of this response as reported by the server.
         */
        public long serverTimeMillis;

        /**
         * TTL for this record.
         */
        public long expiredTimeMillis;

        /**
         * Immutable response headers as received from server; must be non-null.
         */
        public Map<String, String> responseHeaders = Collections.emptyMap();

        /**
         * True if the entry is expired.
         */
        public boolean isExpired() {
            // Compared against wall-clock time, so this must be an absolute epoch-millisecond
            // instant, not a duration. An entry whose instant equals the current time still counts
            // as valid, because the comparison is strict.
            return this.expiredTimeMillis < System.currentTimeMillis();
        }
    }

    /**
     * 缓存实始化方法
     */
    public void initialize();

    /**
     * 获取缓存对象缓存数据
     * 
     * @param key
     * @return
     */
    public Entry get(String key);

    /**
     * 存放缓存数据
     * 
     * @param key
     * @param entry
     */
    public void put(String key, Entry entry);

    /**
     * 删除制定key的缓存数据
     * 
     * @param key
     */
    public void remove(String key);

    /**
     * 清空缓存
     */
    public void clear();
}
