/*
 * Holds one playable ad's addresses, local cache paths, type, app name, flag and seven lists of
 * tracking URLs, and passes them between Android components as a Parcelable. Callers fill it
 * through the setters and add methods, then read it through the getters. The list getters return
 * the stored lists themselves, so changes made to a returned list show in this object. Parcelling
 * writes the fields in a fixed order, and the private constructor reads them back in that same
 * order.
 */
package com.cysarel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 描述：保存试玩广告数据的对象
 */

public class AdInfo implements Parcelable {

  /**
   * 创建AdInfo
   */
  public AdInfo() {
    // Each list starts empty, so the add methods never meet a null list on an object built here.
    this.startTrackUrls = new ArrayList<>();
    this.endTrackUrls = new ArrayList<>();
    this.loadEndTrackUrls = new ArrayList<>();
    this.closeTrackUrls = new ArrayList<>();
    this.installTrackUrls = new ArrayList<>();
    this.playTrackUrls = new ArrayList<>();
    this.clickTrackUrls = new ArrayList<>();
  }

  private AdInfo(Parcel in) {
    // Reads must follow the exact order of writeToParcel because a Parcel stores no field names;
    // swapping two lines would put one value into another field, for example endUrl into
    // startLocalPath.
    this.url = in.readString();
    // createStringArrayList returns null when a null list was written, so lists restored here are
    // not guaranteed to be non-null.
    this.startTrackUrls = in.createStringArrayList();
    this.endTrackUrls = in.createStringArrayList();
    this.startLocalPath = in.readString();
    this.endUrl = in.readString();
    this.loadEndTrackUrls = in.createStringArrayList();
    this.closeTrackUrls = in.createStringArrayList();
    this.installTrackUrls = in.createStringArrayList();
    this.playTrackUrls = in.createStringArrayList();
    this.clickTrackUrls = in.createStringArrayList();
    this.endLocalPath = in.readString();
    this.type = in.readString();
    this.clickUrl = in.readString();
    this.appName = in.readString();
    // flag is carried as its raw string, so hasFlag gives the same answer after the object crosses
    // to another component.
    this.flag = in.readString();
  }

  /**
   * A field added to the class must be written here and read in the constructor at the same
   * position.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.url);
    dest.writeStringList(this.startTrackUrls);
    dest.writeStringList(this.endTrackUrls);
    dest.writeString(this.startLocalPath);
    dest.writeString(this.endUrl);
    dest.writeStringList(this.loadEndTrackUrls);
    dest.writeStringList(this.closeTrackUrls);
    dest.writeStringList(this.installTrackUrls);
    dest.writeStringList(this.playTrackUrls);
    dest.writeStringList(this.clickTrackUrls);
    dest.writeString(this.endLocalPath);
    dest.writeString(this.type);
    dest.writeString(this.clickUrl);
    dest.writeString(this.appName);
    dest.writeString(this.flag);
  }

  @Override public int describeContents() {
    // Returns 0 because no file descriptors are written.
    return 0;
  }

  /**
   * Android looks up this static CREATOR field to rebuild an AdInfo from a Parcel.
   */
  public static final Parcelable.Creator<AdInfo> CREATOR = new Parcelable.Creator<AdInfo>() {
    @Override public AdInfo createFromParcel(Parcel source) {
      return new AdInfo(source);
    }

    @Override public AdInfo[] newArray(int size) {
      return new AdInfo[size];
    }
  };

  public void setUrl(String url) {
    this.url = url;
  }

  public void addStartTrackUrl(String trackUrl) {
    this.startTrackUrls.add(trackUrl);
  }

  public void addEndTrackUrl(String trackUrl) {
    this.endTrackUrls.add(trackUrl);
  }

  public void setStartLocalPath(String startLocalPath) {
    this.startLocalPath = startLocalPath;
  }

  public void setEndUrl(String endUrl) {
    this.endUrl = endUrl;
  }

  public void addLoadEndTrackUrl(String url) {
    this.loadEndTrackUrls.add(url);
  }

  public void addCloseTrackUrl(String url) {
    this.closeTrackUrls.add(url);
  }

  public void addInstallTrackUrl(String url) {
    this.installTrackUrls.add(url);
  }

  public ArrayList<String> getClickTrackUrls() {
    return this.clickTrackUrls;
  }

  public void addClickTrackUrl(String url) {
    this.clickTrackUrls.add(url);
  }

  public void addPlayTrackUrl(String url) {
    this.playTrackUrls.add(url);
  }

  public void setEndLocalPath(String endLocalPath) {
    this.endLocalPath = endLocalPath;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setClickUrl(String clickUrl) {
    this.clickUrl = clickUrl;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public String getUrl() {
    return this.url;
  }

  public ArrayList<String> getStartTrackUrls() {
    return this.startTrackUrls;
  }

  public ArrayList<String> getEndTrackUrls() {
    return this.endTrackUrls;
  }

  public String getStartLocalPath() {
    return this.startLocalPath;
  }

  public String getEndUrl() {
    return this.endUrl;
  }

  public ArrayList<String> getLoadEndTrackUrls() {
    return this.loadEndTrackUrls;
  }

  public ArrayList<String> getCloseTrackUrls() {
    return this.closeTrackUrls;
  }

  public ArrayList<String> getInstallTrackUrls() {
    return this.installTrackUrls;
  }

  public ArrayList<String> getPlayTrackUrls() {
    return this.playTrackUrls;
  }

  public String getEndLocalPath() {
    return this.endLocalPath;
  }

  public String getClickUrl() {
    return this.clickUrl;
  }

  public String getAppName() {
    return this.appName;
  }

  /**
   * TextUtils.equals handles null, so an unset type gives false instead of throwing.
   */
  public boolean isBuiltinSystem() {
    return TextUtils.equals(this.type, "builtin_system");
  }

  // url
  private String url;
  // start回调地址列表
  private ArrayList<String> startTrackUrls;
  // end回调地址列表
  private ArrayList<String> endTrackUrls;
  // 缓存在本地的start文件路径
  private String startLocalPath;
  // 素材加载完成地址
  private String endUrl;
  // 素材加载完成回调列表
  private ArrayList<String> loadEndTrackUrls;
  // 用户主动关闭试玩回调列表
  private ArrayList<String> closeTrackUrls;
  // 点击下载地址
  private String clickUrl;
  // 点击下载地址回调列表
  private ArrayList<String> clickTrackUrls;
  // 安装回调列表
  private ArrayList<String> installTrackUrls;
  // 播放监播地址列表
  private ArrayList<String> playTrackUrls;
  // 缓存在本地的end文件路径
  private String endLocalPath;
  // 广告类型，"builtin_system" 时点击地址在WebView内打开
  private String type;
  // app名称
  private String appName;
  // 标记位
  private String flag;

  /**
   * Stores the marker "yes" when true and null when false; later checks only test whether it is
   * empty.
   */
  public void setFlag(boolean hasFlag) {
    this.flag = hasFlag ? "yes" : null;
  }

  /**
   * True for any non-empty flag string, so a value read from a Parcel counts even if it is not
   * "yes".
   */
  public boolean hasFlag() {
    return !TextUtils.isEmpty(this.flag);
  }
}
