/*
 * Holds one shared retry timing for the process. getInstance creates the object on its first call.
 * The delay can be set and starts at the 10 s base, while the no-ad wait stays fixed at 60 s.
 * reset puts the delay back to the base.
 */
package com.cysarel.util;

import android.content.Context;

/**
 * 重新请求的间隔(毫秒): 出错后等 base，无广告时等 noAd；横幅用 delay 作刷新间隔
 */
public class BackoffPolicy {

    private static final long BASE_DELAY = 10000L;
    private static final long NO_AD_DELAY = 60000L;
    private static BackoffPolicy instance;

    private long delay = BASE_DELAY;

    public static synchronized BackoffPolicy getInstance(Context context) {
        if (instance == null) {
            instance = new BackoffPolicy();
        }
        return instance;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getBaseDelay() {
        return BASE_DELAY;
    }

    public long getNoAdDelay() {
        return NO_AD_DELAY;
    }

    public void reset() {
        delay = BASE_DELAY;
    }
}
