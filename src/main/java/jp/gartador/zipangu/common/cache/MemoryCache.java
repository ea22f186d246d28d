/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by string; hasImage, getImage and
 * setImage all share it, and the lookup in hasImage also marks the entry as recently used.
 */
package jp.gartador.zipangu.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * プロセス内で共有する画像のメモリキャッシュ（使用可能メモリの 1/8 まで、古いものから捨てる）
 */
public class MemoryCache {

    /**
     * Capacity is counted in KB: a 256 MB heap limit gives 32768 KB, which holds four 8100 KB
     * bitmaps of 1080×1920 in ARGB_8888.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bmp) {
                    // KB 単位
                    return bmp.getByteCount() / 1024;
                }
            };

    public static boolean hasImage(String key) {
        return cache.get(key) != null;
    }

    public static Bitmap getImage(String key) {
        return cache.get(key);
    }

    public static void setImage(String key, Bitmap bmp) {
        cache.put(key, bmp);
    }
}
