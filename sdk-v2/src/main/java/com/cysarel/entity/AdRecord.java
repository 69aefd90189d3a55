/*
 * Holds one load for an ad unit: its id, ad type, a numeric state and the payload once received.
 * AdRecordStore keeps these records and looks them up by state and ad unit id.
 */
package com.cysarel.entity;

/**
 * 一个广告位的一次加载: 状态 0 无效, 16 加载中, 17 可展示, 18 展示中
 */
public class AdRecord {

    private final String id;
    private final AdType type;
    /**
     * Stays 0 until a caller sets it.
     */
    private int state;
    private AdPayload payload;

    public AdRecord(String id, AdType type) {
        this.id = id;
        this.type = type;
    }

    /**
     * 每个广告位只保留一条记录，记录 id 即广告位 id
     */
    public static String buildId(String adUnitId) {
        // Identity mapping, so a new load for the same ad unit replaces the old record in the
        // store.
        return adUnitId;
    }

    /**
     * Accepts null, so callers can pass a record that may already have been removed.
     */
    public static void notifyState(AdRecord record, int state) {
        if (record != null) {
            record.setState(state);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * 所属广告位: 宿主给的应答中可写明 ad_unit_id，否则为记录 id
     */
    public String getAdUnitId() {
        String adUnitId = payload == null ? null : payload.getAdUnitId();
        // The payload's ad_unit_id wins. Before a payload is set, the record id is used.
        return adUnitId == null ? id : adUnitId;
    }

    public AdType getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public AdPayload getPayload() {
        return payload;
    }

    public void setPayload(AdPayload payload) {
        this.payload = payload;
    }
}
