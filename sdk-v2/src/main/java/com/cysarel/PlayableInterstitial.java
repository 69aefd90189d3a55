/*
 * Exposes interstitial playable ads as a singleton that forwards its calls to a static CysaRel
 * instance. init must run before any other method, because cysaRel stays null until then and every
 * instance method dereferences it. Ad units requested by id are remembered so that destroy can
 * turn autoload off and unregister them from CysaRelDispatcher together.
 */
package com.cysarel;

import android.content.Context;

import com.cysarel.entity.AdType;

import java.util.HashSet;

import org.json.JSONObject;

public class PlayableInterstitial {

    private static CysaRel cysaRel;
    private static PlayableInterstitial instance = new PlayableInterstitial();

    public static PlayableInterstitial init(Context context, String appId) {
        cysaRel = CysaRel.init(context, appId);
        return instance;
    }

    /**
     * Only the id-based requestCysaRel adds entries, and the set ignores duplicates; ad units
     * loaded through the JSON variant are not passed to unregisterAll by destroy.
     */
    static HashSet<String> autoloadIds = new HashSet<>(2);


    public static PlayableInterstitial getInstance() {
        return instance;
    }


    private PlayableInterstitial() {

    }

    public void setAutoload(boolean autoload) {
        cysaRel.setInterstitialAutoLoad(autoload);
    }

    public boolean canPresentAd(String adUnitId) {
        return cysaRel.canPresentAd(adUnitId);
    }

    public void requestCysaRel(String adUnitId, PlayPreloadingListener listener) {
        autoloadIds.add(adUnitId);
        cysaRel.preloadAd(adUnitId, listener, "user", AdType.INTERSTITIAL);
    }

    public void requestCysaRel(JSONObject responseJson, PlayPreloadingListener listener) {
        cysaRel.requestCysaRel(responseJson, listener);
    }

    public void presentPlayableAd(String adUnitId, PlayLoadingListener listener) {
        cysaRel.presentPlayableAD(adUnitId, listener);
    }

    public void setChannelId(String channelId) {
        cysaRel.setChannelId(channelId);
    }

    /**
     * Destroy Playable-ads resources, will unregister all listeners and do some cleanups.
     */
    public void destroy() {
        setAutoload(false);
        CysaRelDispatcher.getInstance().unregisterAll(autoloadIds);
    }
}
