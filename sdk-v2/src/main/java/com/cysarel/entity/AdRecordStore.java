/*
 * Process-wide registry of ad records keyed by record id, kept in insertion order. Lookups scan
 * all records, either for a matching state and ad unit id or for a payload whose download URL
 * matches. Every access locks the store instance.
 */
package com.cysarel.entity;

import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * 所有广告记录，按记录 id 保存 (同一 id 只留最新一条)
 */
public class AdRecordStore {

    private static final AdRecordStore instance = new AdRecordStore();
    private final LinkedHashMap<String, AdRecord> records = new LinkedHashMap<>();

    public static AdRecordStore getInstance() {
        return instance;
    }

    public synchronized void add(AdRecord record) {
        // Putting an existing key replaces the value but keeps that key's original insertion
        // position.
        records.put(record.getId(), record);
    }

    public synchronized AdRecord findById(String id) {
        return records.get(id);
    }

    public synchronized void remove(String id) {
        records.remove(id);
    }

    /**
     * Returns the first record, in insertion order, that is in state 17 for this ad unit.
     */
    public AdRecord findLoaded(String adUnitId) {
        return find(adUnitId, 17);
    }

    public AdRecord findLoading(String adUnitId) {
        return find(adUnitId, 16);
    }

    public AdRecord findReady(String adUnitId) {
        return find(adUnitId, 17);
    }

    private synchronized AdRecord find(String adUnitId, int state) {
        for (AdRecord record : records.values()) {
            // Compares against getAdUnitId, which may come from the payload rather than the record
            // id. TextUtils.equals lets a null adUnitId match only records whose ad unit id is
            // also null.
            if (record.getState() == state && TextUtils.equals(adUnitId, record.getAdUnitId())) {
                return record;
            }
        }
        return null;
    }

    /**
     * 直接下载的广告: 下载地址为 url 的那条
     */
    public synchronized AdPayload findByDownloadUrl(String url) {
        for (AdRecord record : records.values()) {
            AdPayload payload = record.getPayload();
            // Only payloads flagged download_directly are considered. The first match in insertion
            // order wins.
            if (payload != null && payload.isDownloadDirectly()
                    && TextUtils.equals(url, payload.getDownloadUrl())) {
                return payload;
            }
        }
        return null;
    }
}
