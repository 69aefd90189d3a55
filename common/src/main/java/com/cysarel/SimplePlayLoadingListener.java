/*
 * Implements every PlayLoadingListener callback as a no-op, so subclasses override only the events
 * they need.
 */
package com.cysarel;

public class SimplePlayLoadingListener implements PlayLoadingListener {

    public void onVideoStart() {
    }

    public void onVideoFinished() {
    }

    public void cysaRelIncentive() {
    }

    /**
     * Errors are silently dropped unless a subclass overrides this.
     */
    public void onAdsError(int code, String msg) {
    }
}
