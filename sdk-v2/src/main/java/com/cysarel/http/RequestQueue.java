/*
 * Runs each request's network work on TaskExecutor and posts delivery back to the main thread. A
 * synchronized set of pending requests links add and cancel. Delivery happens only if the request
 * is still in the set, so cancelling by tag suppresses the callback even after the work has run.
 */
package com.cysarel.http;

import android.os.Handler;
import android.os.Looper;

import com.cysarel.network.request.PayloadRequest;
import com.cysarel.util.TaskExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 请求在后台执行，结果回到主线程；被取消的请求不再回调
 */
public class RequestQueue {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Iteration over this wrapped set must hold its lock, as cancel does.
     */
    private final Set<PayloadRequest> pending = Collections.synchronizedSet(new HashSet<PayloadRequest>());

    public void add(final PayloadRequest request) {
        pending.add(request);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                request.perform();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove returns false if cancel already took the request out, so a
                        // cancelled request is never delivered.
                        if (pending.remove(request)) {
                            request.deliver();
                        }
                    }
                });
            }
        });
    }

    public void cancel(Object tag) {
        synchronized (pending) {
            Iterator<PayloadRequest> it = pending.iterator();
            while (it.hasNext()) {
                // Tags are compared by identity, so only the same object matches. A null tag
                // matches requests whose tag was never set.
                if (it.next().getTag() == tag) {
                    it.remove();
                }
            }
        }
    }
}
