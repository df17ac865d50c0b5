/*
 * Clears Glide's memory cache on the calling thread and its disk cache on a new thread, because
 * Glide allows clearMemory only on the main thread and clearDiskCache only off it.
 */
package com.cyvero.pinpai.utils;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Glide 图片缓存清理
 */
public class GlideCacheUtil {
    /**
     * A single eager instance; the class holds no state of its own.
     */
    private static GlideCacheUtil instance = new GlideCacheUtil();

    public static GlideCacheUtil getInstance() {
        return instance;
    }

    /**
     * 清内存缓存（主线程）和磁盘缓存（后台线程）
     */
    public void clearImageAllCache(final Context context) {
        Glide.get(context).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }
}
