/*
 * Lists the status codes the SDK reports, each pairing a numeric code for callbacks with a short
 * English message. Callers compare against the public code field and read the text through
 * getMessage.
 */
package com.cysarel.constants;

/**
 * 状态码：code 供回调使用，message 为提示文字
 */
public enum StatusCode {

    UNKNOWN(-1, "unknown error"),
    MEDIA_PAGE_CLOSE(0, "ad page closed"),
    GOTO_APP_STORE(2, "go to app store"),
    MEDIA_START(3, "media start"),
    DOWNLOAD_ERROR(4, "download error"),
    NETWORK_ERROR(6, "network error"),
    MEDIA_END(49, "media end"),
    DOWNLOAD_APP(100, "downloading "),
    REQUEST_PARAM_IS_NULL(101, "request param is null"),
    CACHE_PLAY_PAGE_FAILED(102, "cache play page failed"),
    CACHE_LANDING_PAGE_FAILED(103, "cache landing page failed"),
    NO_AD(204, "no ad"),

    /**
     * From here on, the leading digit groups the codes: 1xxx for setup and request errors, 2xxx
     * for preloading and 3xxx for presenting.
     */
    CONTEXT_UNINITIALIZED(1001, "context is not initialized"),
    REQUEST_ERROR(1002, "request error"),
    REQUEST_PARAMS_ERROR(1003, "request parameters error"),
    KEY_ERROR(1004, "app id or ad unit id error"),
    PRELOAD_PAYLOAD_SUCCESS(2001, "payload loaded"),
    PRELOAD_FINISHED(2002, "preload finished"),
    PRELOAD_BATE_TEST(2003, "payload given by the host"),
    PRELOAD_NO_AD(2004, "no ad"),
    PRESENT_ERROR_NOT_PRELOADED(3001, "ad is not preloaded"),
    PRESENT_VIDEO_START(3002, "video start"),
    PRESENT_VIDEO_FINISHED(3003, "video finished"),
    PRESENT_SUCCESSFUL(3004, "ad presented"),
    PRESENT_AD_CLOSED(3005, "ad closed"),
    PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED(3006, "install button clicked");

    /**
     * code is public and final, so callers compare against it directly, as in
     * StatusCode.NETWORK_ERROR.code, while message is only reachable through getMessage.
     */
    public final int code;
    private final String message;

    StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
