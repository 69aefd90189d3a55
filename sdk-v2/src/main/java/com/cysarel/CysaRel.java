/*
 * Process-wide entry point of the v2 SDK. init creates or updates one instance that holds the app
 * id and a weak context reference. A preload adds an AdRecord for the ad unit, queues a
 * PayloadRequest, and hands the outcome to CysaRelDispatcher as a status code; the dispatcher then
 * caches the pages and calls the host's listeners. Presenting launches PlayableADActivity only for
 * a record that AdRecordStore reports ready, so a preload must have finished first. destroy drops
 * the listeners of the ad units this instance requested.
 */
package com.cysarel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.network.DownloadHelper;
import com.cysarel.network.RequestQueueProvider;
import com.cysarel.network.request.PayloadRequest;
import com.cysarel.util.AdRequestBuilderFactory;
import com.cysarel.util.BackoffPolicy;
import com.cysarel.util.IdHelper;
import com.cysarel.util.LogUtil;
import com.cysarel.util.SdkUtils;
import com.cysarel.util.StorageManager;
import com.cysarel.constants.StatusCode;
import com.cysarel.http.ErrorResponse;
import com.cysarel.http.ResponseCallbacks;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.AdRecord;
import com.cysarel.entity.AdRecordStore;
import com.cysarel.entity.AdType;
import com.cysarel.entity.PayloadParser;
import com.cysarel.presenter.PlayableADActivity;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.json.JSONObject;

public class CysaRel {

    static final String TAG = "CysaRel";

    private String appId;
    private String channelId;

    /**
     * Weak so the SDK does not keep an activity alive; each entry point re-reads it and reports or
     * logs an error once it has been cleared.
     */
    @NonNull
    private WeakReference<Context> contextRef;
    private static CysaRel instance;

    /**
     * Ad unit ids passed to requestCysaRel(String, ...); destroy unregisters listeners under these
     * ids only.
     */
    private HashSet<String> requestedAdIds = new HashSet<>(3);

    public static CysaRel getInstance() {
        return instance;
    }

    /**
     * Later calls reuse the instance but always replace the context reference, and replace appId
     * only when the new one is non-empty; the constructor's setup runs once.
     */
    public static synchronized CysaRel init(Context context, String appId) {
        LogUtil.info(TAG, "version: 2.6.0");

        if (instance == null) {
            instance = new CysaRel(context, appId);
        }
        instance.contextRef = new WeakReference<>(context);

        if (!TextUtils.isEmpty(appId)) {
            instance.appId = appId;
        }

        return instance;
    }

    /**
     * Creates the context-bound storage, request queue and backoff singletons before any request;
     * handleRequestError later fetches BackoffPolicy with a null context.
     */
    private CysaRel(Context context, String appId) {
        contextRef = new WeakReference<>(context);
        this.appId = appId;
        StorageManager.getInstance(context.getFilesDir().getPath()).initialize();
        RequestQueueProvider.getInstance(context);
        BackoffPolicy.getInstance(context);
    }

    /**
     * @param channelId Channel ID need to be set when you use multiple ChannelIDs under same APP.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Call the function to download playable ad list when open the App/Game for first time.
     * If you want to show playable ad later, call pressPlayableAD directly without calling
     * requestCysaRel to download again.
     *
     * Each preload id only keep one payload
     *
     * @param adUnitId unique id for each ad
     * @param listener PlayPreloadingListener
     * @see PlayPreloadingListener
     * @see #presentPlayableAD
     */
    public void requestCysaRel(String adUnitId, @Nullable PlayPreloadingListener listener) {
        requestedAdIds.add(adUnitId);

        preloadAd(adUnitId, listener, "user", AdType.REWARD_VIDEO);
    }

    /**
     * Used both by user requests and by dispatcher reloads, which pass no listener and the "auto"
     * source. The listener is registered before the context check so it still receives the
     * CONTEXT_UNINITIALIZED failure. A loaded record reports PRELOAD_FINISHED at once, and a
     * record still loading sends no new request.
     */
    void preloadAd(final String adUnitId, @Nullable final PlayPreloadingListener listener, String source, AdType adType) {
        final Context context = contextRef.get();

        if (CysaRelSettings.isCheckPermission) {
            SdkUtils.requestPermissions(context);
        }

        if (listener != null) {
            CysaRelDispatcher.getInstance().addPreloadListener(adUnitId, listener);
        }

        if (context == null) {
            CysaRelDispatcher.getInstance().notifyStatus(AdRecord.buildId(adUnitId),
                    StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        AdRecord adRecord = AdRecordStore.getInstance().findLoaded(adUnitId);

        if (adRecord != null) {
            CysaRelDispatcher.getInstance().notifyStatus(adRecord.getId(), StatusCode.PRELOAD_FINISHED);
            return;
        }

        adRecord = AdRecordStore.getInstance().findLoading(adUnitId);

        if (adRecord != null) {
            Log.i(TAG, "ad is loading, wait some seconds please.");
            return;
        }

        requestPayload(context, adUnitId, source, adType);

        if (DownloadHelper.enabled) {
            BackoffPolicy.getInstance(context).reset();
        }
    }

    private void requestPayload(final Context context, final String adUnitId, String source, AdType adType) {
        final AdRecord record = new AdRecord(
                AdRecord.buildId(adUnitId), adType
        );

        // Stored before the URL is built so any status sent below can be matched to the record by
        // the dispatcher.
        AdRecordStore.getInstance().add(record);

        String requestUrl = RequestQueueProvider.buildUrl(new AdRequestBuilderFactory.Builder(
                context, appId, adUnitId
        ).type(adType)
                .source(source)
                .channelId(channelId)
                .build());

        if (TextUtils.isEmpty(requestUrl)) {
            CysaRelDispatcher.getInstance().notifyStatus(record.getId(),
                    StatusCode.REQUEST_ERROR);
        } else {
            // Marks the record as requesting. The dispatcher removes a failed record in state 16
            // and retries it, and moves the record to 17 after its pages are cached.
            record.setState(16);
            PayloadRequest request = new PayloadRequest(requestUrl,
                    new ResponseCallbacks.ResponseListener<AdPayload>() {
                        @Override
                        public void onResponse(AdPayload object) {
                            // The payload is attached before notifying, so the dispatcher's page
                            // caching can read its URLs.
                            record.setPayload(object);
                            CysaRelDispatcher.getInstance().notifyStatus(
                                    record.getId(), StatusCode.PRELOAD_PAYLOAD_SUCCESS);
                        }
                    },
                    new ResponseCallbacks.ErrorListener() {
                        @Override
                        public void onErrorResponse(ErrorResponse error) {
                            handleRequestError(error, record.getId());
                        }
                    });

            RequestQueueProvider.getInstance(context).add(request);
        }
    }

    /**
     * @deprecated use `CysaRelSettings.enableAutoRequestPermissions(false)` instead.
     */
    @Deprecated
    public void enableAutoRequestPermissions(boolean checkPermission) {
        CysaRelSettings.enableAutoRequestPermissions(checkPermission);
    }

    /**
     * Every error schedules a retry, using the no-ad delay for PRELOAD_NO_AD and the base delay
     * otherwise, and a new schedule replaces any pending one. The status then goes to the
     * dispatcher, which removes a record still in state 16 and queues a reward-video or
     * interstitial unit for that retry.
     */
    private void handleRequestError(ErrorResponse error, String playableId) {
        if (error.statusCode == StatusCode.PRELOAD_NO_AD) {
            CysaRelDispatcher.getInstance().scheduleRetry(BackoffPolicy.getInstance(null)
                    .getNoAdDelay());
            CysaRelDispatcher.getInstance().notifyStatus(playableId, StatusCode.PRELOAD_NO_AD);
            Log.d(TAG, "no AtmosplayAds's ad");
        } else {
            CysaRelDispatcher.getInstance().scheduleRetry(BackoffPolicy.getInstance(null)
                    .getBaseDelay());

            if (error.statusCode == StatusCode.REQUEST_PARAMS_ERROR) {
                Log.d(TAG, "request parameters error.");
                CysaRelDispatcher.getInstance().notifyStatus(playableId,
                        StatusCode.REQUEST_PARAMS_ERROR);
            } else {
                LogUtil.warn(TAG, "request payload has unknown error.");
                CysaRelDispatcher.getInstance().notifyStatus(playableId, error.statusCode);
            }
        }
    }


    /**
     * Display Playable Ad, the Ad list should have been downloaded with {@link #requestCysaRel}.
     * If no ad or ad list in the specified positon is empty, the playLoadingListener
     * will be callbacked for error.
     *
     * Each preload id only keep one payload
     *
     * @param adUnitId identify unique Playable-ADs
     * @param listener PlayLoadingListener for displaying
     */
    public void presentPlayableAD(String adUnitId, PlayLoadingListener listener) {

        Context context = contextRef.get();

        if (context == null) {
            Log.e(TAG, "presentPlayableAD: ", new IllegalArgumentException("context is null"));
            return;
        }

        // Registered before the checks below so the not-preloaded error can reach it through the
        // dispatcher.
        if (listener != null) {
            CysaRelDispatcher.getInstance().addPresentListener(adUnitId, listener);
        }

        // When offline, NETWORK_ERROR goes straight to this listener rather than through the
        // dispatcher.
        if (!SdkUtils.isNetworkAvailable(context)) {
            // network is not reachable
            if (listener != null) {
                listener.onAdsError(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
            } else {
                Log.i(TAG, "presentPlayableAD: network error");
            }
            return;
        }

        AdRecord record = AdRecordStore.getInstance().findReady(adUnitId);

        if (record == null) {
            CysaRelDispatcher.getInstance().notifyPresentError(
                    AdRecord.buildId(adUnitId), StatusCode.PRESENT_ERROR_NOT_PRELOADED);

        } else {
            PlayableADActivity.launch(context, record.getId());
        }
    }

    public boolean canPresentAd(String adUnitId) {
        return AdRecordStore.getInstance().findReady(adUnitId) != null;
    }

    /**
     * @param autoLoad if true, will auto load ad after ad showed via {@link #presentPlayableAD}
     */
    public void setAutoLoadAd(boolean autoLoad) {
        CysaRelDispatcher.getInstance().setAutoLoad(autoLoad);

    }

    void setInterstitialAutoLoad(boolean autoLoad) {
        CysaRelDispatcher.getInstance().setInterstitialAutoLoad(autoLoad);
    }

    /**
     * @deprecated use {@link #destroy} instead.
     */
    @Deprecated
    public void onDestroy(){
        destroy();
    }

    /**
     * Destroy Playable-ads resources, will unregister all listeners and do some cleanups.
     */
    public void destroy() {
        // Only reward-video auto-reload is switched off, so a closing reward ad starts no new
        // request. Ids in PlayableInterstitial.autoloadIds are removed from requestedAdIds for
        // good, and their listeners stay registered. The instance and its records are kept.
        setAutoLoadAd(false);
        requestedAdIds.removeAll(PlayableInterstitial.autoloadIds);
        CysaRelDispatcher.getInstance().unregisterAll(requestedAdIds);
    }

    /**
     * Uses a response JSON the host already holds instead of requesting one. The record id is
     * encoded from the listener's hashCode, or from a fixed string when there is no listener, so
     * repeat calls with one listener reuse one id. PRELOAD_BATE_TEST makes the dispatcher cache
     * the pages and report PRELOAD_FINISHED to that listener.
     */
    public void requestCysaRel(JSONObject responseJson, PlayPreloadingListener listener) {
        PayloadParser parser = new PayloadParser(responseJson);
        AdPayload payload = parser.parse();

        if (payload == null) {
            // no ad
            if (listener != null) {
                listener.onLoadFailed(StatusCode.PRELOAD_NO_AD.code, StatusCode.PRELOAD_NO_AD.name());
            }
        } else {
            String id;
            if (listener == null) {
                id = IdHelper.encodeId("middle-transfer");
            } else {
                id = IdHelper.encodeId(String.valueOf(listener.hashCode()));
            }

            AdRecord record = new AdRecord(id, AdType.CUSTOM);
            record.setPayload(payload);

            AdRecordStore.getInstance().add(record);
            CysaRelDispatcher.getInstance().addPreloadListener(id, listener);
            CysaRelDispatcher.getInstance().notifyStatus(record.getId(),
                    StatusCode.PRELOAD_BATE_TEST);
        }
    }

    // for native ad
    void cachePayload(String id, AdPayload payload) {
        // one payload for one id, and one id for one AdRecord
        AdRecord adRecord = new AdRecord(AdRecord.buildId(id), AdType.NATIVE);
        // Stored as a NATIVE record under the built id; its pages are then cached like a
        // host-supplied payload, ending in PRELOAD_FINISHED.
        adRecord.setPayload(payload);
        AdRecordStore.getInstance().add(adRecord);
        CysaRelDispatcher.getInstance().notifyStatus(adRecord.getId(),
                StatusCode.PRELOAD_BATE_TEST);
    }
}
