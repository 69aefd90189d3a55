/*
 * Receives playable ad events keyed by ad unit id: load, load or show failure with code and
 * message, opening, video start and completion, reward, click and close.
 */
package com.cysarel;

/**
 * listener for load, video start, rewarded etc.
 */

public interface MultiPlayableAdListener {

    void onAdLoaded(String adUnitId);

    void onAdFailedToLoad(String adUnitId, int errorCode, String errorMessage);

    void onAdFailedToShow(String adUnitId, int errorCode, String errorMessage);

    void onAdOpened(String adUnitId);

    void onVideoStart(String adUnitId);

    void onVideoCompleted(String adUnitId);

    void onRewarded(String adUnitId);

    void onClicked(String adUnitId);

    void onAdClosed(String adUnitId);
}
