/*
 * Holds a single process-wide ad session id. start() replaces it with a new random UUID and
 * clear() sets it to null, so getSessionId() returns null whenever no session is active.
 */
package com.cysarel.request;

import java.util.UUID;

/**
 * 广告会话：收到广告时开始，发放奖励后或 onDestroy 时结束；下载只在会话中进行
 */
public class SessionManager {

    private static SessionManager instance;
    private volatile String sessionId;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void start() {
        sessionId = UUID.randomUUID().toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void clear() {
        sessionId = null;
    }
}
