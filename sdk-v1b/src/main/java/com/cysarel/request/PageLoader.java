/*
 * Only holds the callback type that PageRequest delivers its result through.
 */
package com.cysarel.request;

public final class PageLoader {

    /**
     * PageRequest 的结果：页面缓存的本地路径，失败为 null
     */
    public interface PageCallback {
        void onPageLoaded(String localHtmlPath);
    }
}
