/*
 * Banner sizes, each carrying a width and a height. Only 320 by 50 is defined.
 */
package com.cysarel.entity;

public enum BannerSize {
    BANNER_320x50(320, 50);

    public final int width;
    public final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
