package com.cysarel.nativead;

import android.content.Context;
import android.view.View;

/**
 * 宿主实现: 用广告内容 (NativeAd 的标题、描述) 生成宿主自己的视图
 */
public interface NativeAdRender {

  View createAdView(Context context, NativeAd ad);
}
