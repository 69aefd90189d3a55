/*
 * Holds the context used to create native ad views and forwards their attach and detach events to
 * one listener.
 */
package com.cysarel.nativead;

import android.content.Context;
import android.view.View;

/**
 * 监视广告视图: 上屏为事件 2，离屏为事件 3
 */
public class NativeAdBinder {

  public interface ViewEventListener {
    void onViewEvent(View view, int eventType);
  }

  /**
   * Package-private so NativeAd can create its views with this context.
   */
  final Context context;
  private ViewEventListener listener;

  public NativeAdBinder(Context context) {
    this.context = context;
  }

  public void setViewEventListener(ViewEventListener listener) {
    this.listener = listener;
  }

  void bind(View view) {
    // The listener is read when each event fires, so a listener set after bind still receives
    // events.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        if (listener != null) {
          listener.onViewEvent(v, 2);
        }
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        if (listener != null) {
          listener.onViewEvent(v, 3);
        }
      }
    });
  }
}
