/*
 * Turns a parsed response object into an AdPayload. It returns null when the JSON is null or has
 * no "ad" object, and PayloadRequest reports that as no ad.
 */
package com.cysarel.entity;

import org.json.JSONObject;

/**
 * 广告应答: {"ad": {...}}，没有 "ad" 即无广告
 */
public class PayloadParser {

    private final JSONObject json;

    public PayloadParser(JSONObject json) {
        this.json = json;
    }

    public AdPayload parse() {
        JSONObject ad = json == null ? null : json.optJSONObject("ad");
        return ad == null ? null : new AdPayload(ad);
    }
}
