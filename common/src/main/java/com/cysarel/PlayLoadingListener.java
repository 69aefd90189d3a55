package com.cysarel;

public interface PlayLoadingListener {

    /**
     * 视频开始播放
     */
    void onVideoStart();

    void onVideoFinished();

    /**
     * 可以给奖励
     */
    void cysaRelIncentive();

    /**
     * 当发生错误时触发
     *
     * @param code 错误码
     * @param msg  错误提示
     */
    void onAdsError(int code, String msg);

}
