package com.cysarel;

public interface PlayPreloadingListener {

    /**
     * 广告已加载，可以展示
     */
    void onLoadFinished();

    /**
     * 广告加载失败
     *
     * @param code 错误码
     * @param msg  错误提示
     */
    void onLoadFailed(int code, String msg);
}
