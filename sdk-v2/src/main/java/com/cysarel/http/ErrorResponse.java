/*
 * Carries the StatusCode of a failed ad request from PayloadRequest to its error listener.
 */
package com.cysarel.http;

import com.cysarel.constants.StatusCode;

public class ErrorResponse {

    public final StatusCode statusCode;

    public ErrorResponse(StatusCode statusCode) {
        this.statusCode = statusCode;
    }
}
