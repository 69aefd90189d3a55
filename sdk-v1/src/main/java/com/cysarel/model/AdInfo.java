/*
 * Holds one ad: the ad and landing page URLs with optional local cache paths, the click URL and
 * how to open it, a download file name, and the tracking URLs fired at each stage. It is
 * Parcelable so that PlayableADActivity.launch can pass it through an intent. Its Parcel
 * constructor and writeToParcel must list the fields in the same order. AdInfoParser fills the
 * URL, flag and name fields from JSON, but it sets neither the cache paths nor shown.
 */
package com.cysarel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条广告：页面地址及本地缓存路径、点击地址、下载文件名、各监测地址
 */
public class AdInfo implements Parcelable {
    private String videoPageUrl;
    private String landingPageUrl;
    private String videoPageCachePath;
    /**
     * Cached landing page path, used both for loading the page and for recognising it in the
     * back-key check.
     */
    private String landingPageCachePath;
    // 目标地址即点击地址
    private String clickUrl;
    /**
     * Parsed ads start with false, because AdInfoParser never sets this; it still survives the
     * parcel round trip.
     */
    private boolean shown;
    /**
     * When true, a page click loads clickUrl in the ad WebView; when false, the click goes out as
     * an ACTION_VIEW intent.
     */
    private boolean openInWebView;
    /**
     * Name given to downloaded files in the public Downloads directory; it is also appended to the
     * download toast text.
     */
    private String downloadFileName;
    private String installTrackUrl;
    private String downloadStartTrackUrl;
    private String downloadCompleteTrackUrl;
    private String closeTrackUrl;
    private String videoStartTrackUrl;
    private String videoEndTrackUrl;
    private String landingPageTrackUrl;

    public AdInfo() {
    }

    /**
     * A Parcel carries no field names, so values come back purely by position. Moving one line
     * here or in writeToParcel shifts every later field.
     */
    private AdInfo(Parcel in) {
        videoPageUrl = in.readString();
        landingPageUrl = in.readString();
        videoPageCachePath = in.readString();
        landingPageCachePath = in.readString();
        clickUrl = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads back as true.
        shown = in.readByte() != 0;
        openInWebView = in.readByte() != 0;
        downloadFileName = in.readString();
        installTrackUrl = in.readString();
        downloadStartTrackUrl = in.readString();
        downloadCompleteTrackUrl = in.readString();
        closeTrackUrl = in.readString();
        videoStartTrackUrl = in.readString();
        videoEndTrackUrl = in.readString();
        landingPageTrackUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoPageUrl);
        dest.writeString(landingPageUrl);
        dest.writeString(videoPageCachePath);
        dest.writeString(landingPageCachePath);
        dest.writeString(clickUrl);
        dest.writeByte((byte) (shown ? 1 : 0));
        dest.writeByte((byte) (openInWebView ? 1 : 0));
        dest.writeString(downloadFileName);
        dest.writeString(installTrackUrl);
        dest.writeString(downloadStartTrackUrl);
        dest.writeString(downloadCompleteTrackUrl);
        dest.writeString(closeTrackUrl);
        dest.writeString(videoStartTrackUrl);
        dest.writeString(videoEndTrackUrl);
        dest.writeString(landingPageTrackUrl);
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so there are no special content flags.
        return 0;
    }

    /**
     * Parcelable requires this constant; getParcelableExtra uses it to rebuild the AdInfo inside
     * PlayableADActivity.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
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

    public String getVideoPageCachePath() {
        return videoPageCachePath;
    }

    public void setVideoPageCachePath(String videoPageCachePath) {
        this.videoPageCachePath = videoPageCachePath;
    }

    public String getLandingPageCachePath() {
        return landingPageCachePath;
    }

    public void setLandingPageCachePath(String landingPageCachePath) {
        this.landingPageCachePath = landingPageCachePath;
    }

    /**
     * Writes clickUrl; there is no separate target field, so getClickUrl returns whatever is set
     * here.
     */
    public void setTargetUrl(String targetUrl) {
        this.clickUrl = targetUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isOpenInWebView() {
        return openInWebView;
    }

    public void setOpenInWebView(boolean openInWebView) {
        this.openInWebView = openInWebView;
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    public String getInstallTrackUrl() {
        return installTrackUrl;
    }

    public void setInstallTrackUrl(String installTrackUrl) {
        this.installTrackUrl = installTrackUrl;
    }

    public String getDownloadStartTrackUrl() {
        return downloadStartTrackUrl;
    }

    public void setDownloadStartTrackUrl(String downloadStartTrackUrl) {
        this.downloadStartTrackUrl = downloadStartTrackUrl;
    }

    public String getDownloadCompleteTrackUrl() {
        return downloadCompleteTrackUrl;
    }

    public void setDownloadCompleteTrackUrl(String downloadCompleteTrackUrl) {
        this.downloadCompleteTrackUrl = downloadCompleteTrackUrl;
    }

    public String getCloseTrackUrl() {
        return closeTrackUrl;
    }

    public void setCloseTrackUrl(String closeTrackUrl) {
        this.closeTrackUrl = closeTrackUrl;
    }

    public String getVideoStartTrackUrl() {
        return videoStartTrackUrl;
    }

    public void setVideoStartTrackUrl(String videoStartTrackUrl) {
        this.videoStartTrackUrl = videoStartTrackUrl;
    }

    public String getVideoEndTrackUrl() {
        return videoEndTrackUrl;
    }

    public void setVideoEndTrackUrl(String videoEndTrackUrl) {
        this.videoEndTrackUrl = videoEndTrackUrl;
    }

    public String getLandingPageTrackUrl() {
        return landingPageTrackUrl;
    }

    public void setLandingPageTrackUrl(String landingPageTrackUrl) {
        this.landingPageTrackUrl = landingPageTrackUrl;
    }
}
