/*
 * Kinds of ad a record or request can be for. Native ad requests use NATIVE.
 */
package com.cysarel.entity;

public enum AdType {
    REWARD_VIDEO, INTERSTITIAL, BANNER, NATIVE, CUSTOM
}
