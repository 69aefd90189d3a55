/*
 * Reports the result of an ad request: an error code and status, or the response content.
 */
package com.cysarel;

/**
 * 广告请求结果
 */
public interface ResponseCallback {

    void onFailure(int code, String status);

    void onSuccess(String content);
}
