package com.cysarel.entity;

/**
 * 用户对 GDPR 数据使用的同意状态，随广告请求上报
 */
public enum GDPRStatus {
    UNKNOWN, CONSENT, NON_CONSENT
}
