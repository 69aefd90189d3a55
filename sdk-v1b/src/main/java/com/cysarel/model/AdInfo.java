/*
 * Holds one playable ad as plain fields with getters and setters, and carries it between
 * components as a Parcelable. AdInfoParser fills the remote URLs, the click flag and the app name
 * from the server JSON, but not the two local paths or the rewarded flag. PlayableADActivity
 * receives the object as an intent extra and reads from it every field it uses. writeToParcel and
 * the private Parcel constructor must handle the fields in exactly the same order, because a
 * Parcel has no field names.
 */
package com.cysarel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条试玩广告：页面地址、本地缓存路径、点击地址与各事件的上报地址
 */
public class AdInfo implements Parcelable {

    private String videoPageUrl;
    private String landingPageUrl;
    private String localVideoPagePath;
    private String localLandingPagePath;
    // 预览接口给出的 target_url 即点击地址
    private String clickUrl;
    // 奖励已发放的广告不能再展示
    private boolean rewarded;
    /**
     * When true, PlayableADActivity opens clickUrl in its own WebView; otherwise it starts an
     * ACTION_VIEW intent.
     */
    private boolean openInWebView;
    /**
     * Used as the download file name and in the download toast.
     */
    private String appName;
    /**
     * Event report URLs that are passed to EventReporter.report; an empty value sends no request.
     */
    private String mediationStartUrl;
    private String mediationEndUrl;
    private String landingPageReportUrl;
    private String pageCloseReportUrl;
    private String downloadReportUrl;
    private String downloadCompleteReportUrl;
    private String packageAddedReportUrl;

    public AdInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes. Each boolean travels as one byte, and any
     * nonzero byte means true.
     */
    private AdInfo(Parcel in) {
        videoPageUrl = in.readString();
        landingPageUrl = in.readString();
        localVideoPagePath = in.readString();
        localLandingPagePath = in.readString();
        clickUrl = in.readString();
        rewarded = in.readByte() != 0;
        openInWebView = in.readByte() != 0;
        appName = in.readString();
        mediationStartUrl = in.readString();
        mediationEndUrl = in.readString();
        landingPageReportUrl = in.readString();
        pageCloseReportUrl = in.readString();
        downloadReportUrl = in.readString();
        downloadCompleteReportUrl = in.readString();
        packageAddedReportUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoPageUrl);
        dest.writeString(landingPageUrl);
        dest.writeString(localVideoPagePath);
        dest.writeString(localLandingPagePath);
        dest.writeString(clickUrl);
        dest.writeByte((byte) (rewarded ? 1 : 0));
        dest.writeByte((byte) (openInWebView ? 1 : 0));
        dest.writeString(appName);
        dest.writeString(mediationStartUrl);
        dest.writeString(mediationEndUrl);
        dest.writeString(landingPageReportUrl);
        dest.writeString(pageCloseReportUrl);
        dest.writeString(downloadReportUrl);
        dest.writeString(downloadCompleteReportUrl);
        dest.writeString(packageAddedReportUrl);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel source) {
            return new AdInfo(source);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    public String getVideoPageUrl() {
        return videoPageUrl;
    }

    public void setVideoPageUrl(String videoPageUrl) {
        this.videoPageUrl = videoPageUrl;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    public String getLocalVideoPagePath() {
        return localVideoPagePath;
    }

    public void setLocalVideoPagePath(String localVideoPagePath) {
        this.localVideoPagePath = localVideoPagePath;
    }

    public String getLocalLandingPagePath() {
        return localLandingPagePath;
    }

    public void setLocalLandingPagePath(String localLandingPagePath) {
        this.localLandingPagePath = localLandingPagePath;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * Sets the field that getClickUrl returns; the name follows the target_url key in the JSON.
     */
    public void setTargetUrl(String targetUrl) {
        this.clickUrl = targetUrl;
    }

    /**
     * Returns the flag set by setRewarded; nothing else feeds it.
     */
    public boolean isExpired() {
        return rewarded;
    }

    public void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    public boolean opensInWebView() {
        return openInWebView;
    }

    public void setOpenInWebView(boolean openInWebView) {
        this.openInWebView = openInWebView;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMediationStartUrl() {
        return mediationStartUrl;
    }

    public void setMediationStartUrl(String mediationStartUrl) {
        this.mediationStartUrl = mediationStartUrl;
    }

    public String getMediationEndUrl() {
        return mediationEndUrl;
    }

    public void setMediationEndUrl(String mediationEndUrl) {
        this.mediationEndUrl = mediationEndUrl;
    }

    public String getLandingPageReportUrl() {
        return landingPageReportUrl;
    }

    public void setLandingPageReportUrl(String landingPageReportUrl) {
        this.landingPageReportUrl = landingPageReportUrl;
    }

    public String getPageCloseReportUrl() {
        return pageCloseReportUrl;
    }

    public void setPageCloseReportUrl(String pageCloseReportUrl) {
        this.pageCloseReportUrl = pageCloseReportUrl;
    }

    public String getDownloadReportUrl() {
        return downloadReportUrl;
    }

    public void setDownloadReportUrl(String downloadReportUrl) {
        this.downloadReportUrl = downloadReportUrl;
    }

    public String getDownloadCompleteReportUrl() {
        return downloadCompleteReportUrl;
    }

    public void setDownloadCompleteReportUrl(String downloadCompleteReportUrl) {
        this.downloadCompleteReportUrl = downloadCompleteReportUrl;
    }

    public String getPackageAddedReportUrl() {
        return packageAddedReportUrl;
    }

    public void setPackageAddedReportUrl(String packageAddedReportUrl) {
        this.packageAddedReportUrl = packageAddedReportUrl;
    }
}
