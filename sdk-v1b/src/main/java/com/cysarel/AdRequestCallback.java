/*
 * Outcome of an ad request: error code and message, or raw response.
 */
package com.cysarel;

/**
 * 广告请求的结果
 */
public interface AdRequestCallback {

    void onRequestFailed(int errorCode, String errorMsg);

    void onRequestSucceeded(String response);
}
