/*
 * Callback interfaces that PayloadRequest.deliver calls on the main thread, one for a result and
 * one for an error.
 */
package com.cysarel.http;

public class ResponseCallbacks {

    public interface ResponseListener<T> {
        void onResponse(T object);
    }

    public interface ErrorListener {
        void onErrorResponse(ErrorResponse error);
    }
}
