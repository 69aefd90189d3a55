package com.cysarel.utils;

public class CacheCallbacks {

    public interface Listener {
        /**
         * @param url 本地缓存页面的路径，缓存失败为 null
         */
        void onCached(String url);
    }
}
