/*
 * Turns status codes reported for ad records into calls on the host's listeners, and decides what
 * follows: page caching once a payload is stored, removal of closed or failed records, and
 * reloading of ad units. notifyStatus re-posts itself to the main looper when called from another
 * thread, so status handling and listener calls run on the main thread. Records are in state 16
 * while requesting and 17 once pages are cached. Only records in state 18 are closed or get
 * present errors.
 */
package com.cysarel;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.AdRecord;
import com.cysarel.entity.AdRecordStore;
import com.cysarel.entity.AdType;
import com.cysarel.util.PageDownloadTask;
import com.cysarel.util.PageLoader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 把广告记录的状态转成宿主监听器的回调。监听器按 id 登记: 广告位 id 即其记录 id
 * (AdRecord.buildId)，宿主给应答的记录用自己的 id，也可经应答中的 ad_unit_id 找到。
 */
public class CysaRelDispatcher {

    private static CysaRelDispatcher instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, PlayPreloadingListener> preloadListeners = new HashMap<>();
    private final HashMap<String, PlayLoadingListener> presentListeners = new HashMap<>();
    // 加载失败待重试的广告位
    private final HashMap<String, AdType> retryIds = new HashMap<>();
    private boolean autoLoad;
    private boolean autoLoadInterstitial;

    /**
     * A failure reported synchronously during a reload adds to retryIds. Iterating a copy keeps
     * the map from changing under the loop, and that unit waits for the next scheduleRetry.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            HashMap<String, AdType> ids = new HashMap<>(retryIds);
            retryIds.clear();
            for (Map.Entry<String, AdType> entry : ids.entrySet()) {
                reload(entry.getKey(), entry.getValue());
            }
        }
    };

    public static synchronized CysaRelDispatcher getInstance() {
        if (instance == null) {
            instance = new CysaRelDispatcher();
        }
        return instance;
    }

    public void addPreloadListener(String id, PlayPreloadingListener listener) {
        preloadListeners.put(id, listener);
    }

    public void addPresentListener(String id, PlayLoadingListener listener) {
        presentListeners.put(id, listener);
    }

    public void notifyStatus(final String id, final StatusCode code) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyStatus(id, code);
                }
            });
            return;
        }
        AdRecord record = AdRecordStore.getInstance().findById(id);
        PlayPreloadingListener preload = find(preloadListeners, id, record);
        PlayLoadingListener present = find(presentListeners, id, record);
        switch (code) {
            case PRELOAD_PAYLOAD_SUCCESS:
            // A fetched payload and a host-supplied payload both start page caching; listeners
            // hear only the later PRELOAD_FINISHED.
            case PRELOAD_BATE_TEST:
                cachePages(record);
                break;
            case PRELOAD_FINISHED:
                if (preload != null) {
                    preload.onLoadFinished();
                }
                break;
            case PRESENT_VIDEO_START:
                if (present != null) {
                    present.onVideoStart();
                }
                break;
            case PRESENT_VIDEO_FINISHED:
                if (present != null) {
                    present.onVideoFinished();
                }
                break;
            case PRESENT_SUCCESSFUL:
                if (present != null) {
                    present.cysaRelIncentive();
                }
                break;
            case PRESENT_AD_CLOSED:
                // A close counts only for a record in state 18: it is removed and, if auto-load is
                // on for its type, its ad unit is requested again. For example, a reward video
                // reloads when autoLoad is true, an interstitial needs autoLoadInterstitial, and
                // other types never reload.
                if (record != null && record.getState() == 18) {
                    AdRecordStore.getInstance().remove(id);
                    if (record.getType() == AdType.REWARD_VIDEO ? autoLoad
                            : record.getType() == AdType.INTERSTITIAL && autoLoadInterstitial) {
                        reload(record.getAdUnitId(), record.getType());
                    }
                }
                break;
            case PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED:
                break;
            default:
                // Any other code for a record in state 18 is a present error for the present
                // listener.
                if (record != null && record.getState() == 18) {
                    notifyPresentError(id, code);
                    break;
                }
                // 加载失败
                if (record != null && record.getState() == 16) {
                    // Removing the loading record lets the next preloadAd send a fresh request
                    // instead of waiting on it.
                    AdRecordStore.getInstance().remove(id);
                    if (record.getType() == AdType.REWARD_VIDEO || record.getType() == AdType.INTERSTITIAL) {
                        retryIds.put(record.getAdUnitId(), record.getType());
                    }
                }
                // Any failure not handled above, including one for an id with no record, reaches
                // the preload listener.
                if (preload != null) {
                    preload.onLoadFailed(code.code, code.toString());
                }
        }
    }

    /**
     * Uses the same listener lookup as notifyStatus but runs on the calling thread.
     */
    public void notifyPresentError(String id, StatusCode code) {
        PlayLoadingListener present = find(presentListeners, id, AdRecordStore.getInstance().findById(id));
        if (present != null) {
            present.onAdsError(code.code, code.toString());
        }
    }

    /**
     * ms 后重新加载失败的广告位
     */
    public void scheduleRetry(long ms) {
        // Only one retry is pending at a time; a new call replaces the earlier delay rather than
        // adding a second run.
        handler.removeCallbacks(retry);
        handler.postDelayed(retry, ms);
    }

    /**
     * 激励视频展示后自动加载
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * 插屏展示后自动加载
     */
    public void setInterstitialAutoLoad(boolean autoLoad) {
        this.autoLoadInterstitial = autoLoad;
    }

    /**
     * Removes exact keys only, so listeners registered under other ids, such as host-supplied
     * record ids, stay.
     */
    public void unregisterAll(Collection<String> ids) {
        for (String id : ids) {
            preloadListeners.remove(id);
            presentListeners.remove(id);
        }
    }

    /**
     * An exact id entry wins even when it maps to null; otherwise a known record falls back to its
     * ad unit id, so a listener registered per ad unit still hears about that unit's record.
     */
    private static <T> T find(Map<String, T> listeners, String id, AdRecord record) {
        if (listeners.containsKey(id) || record == null) {
            return listeners.get(id);
        }
        return listeners.get(record.getAdUnitId());
    }

    /**
     * Does nothing when no CysaRel instance exists; no listener is passed, so results reach only
     * listeners already registered.
     */
    private void reload(String adUnitId, AdType type) {
        CysaRel cysaRel = CysaRel.getInstance();
        if (cysaRel != null) {
            cysaRel.preloadAd(adUnitId, null, "auto", type);
        }
    }

    /**
     * 缓存广告页和结束页，之后广告可展示；缓存失败时使用线上地址
     */
    private void cachePages(final AdRecord record) {
        // Caches the ad page and then the end card, storing each result (a local path or null) on
        // the payload. Only after both does the record move to state 17 and PRELOAD_FINISHED go
        // out.
        if (record == null) {
            return;
        }
        final AdPayload payload = record.getPayload();
        cachePage(payload.getAdUrl(), new PageDownloadTask.PageLoadCallback() {
            @Override
            public void onResult(String localAdPath) {
                payload.setLocalAdPath(localAdPath);
                cachePage(payload.getEndCardUrl(), new PageDownloadTask.PageLoadCallback() {
                    @Override
                    public void onResult(String localEndCardPath) {
                        payload.setLocalEndCardPath(localEndCardPath);
                        record.setState(17);
                        notifyStatus(record.getId(), StatusCode.PRELOAD_FINISHED);
                    }
                });
            }
        });
    }

    private static void cachePage(String url, PageDownloadTask.PageLoadCallback callback) {
        // An empty URL completes at once with null, so a payload without an end card still
        // finishes loading.
        if (TextUtils.isEmpty(url)) {
            callback.onResult(null);
        } else {
            new PageLoader(url).load(callback);
        }
    }
}
