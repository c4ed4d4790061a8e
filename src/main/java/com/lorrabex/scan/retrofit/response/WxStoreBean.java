/*
 * Passes a mini-program link between Android components as a Parcelable. writeToParcel writes
 * appId, originId and path, the Parcel constructor reads them back in the same order, and CREATOR
 * exposes that constructor to the framework.
 */
package com.lorrabex.scan.retrofit.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A project's WeChat mini-program link: the mini program's app id, its original id and the page path.
 */
public class WxStoreBean implements Parcelable {

    private String appId;
    private String originId;
    private String path;

    /**
     * The no-argument constructor leaves all three fields null until the setters fill them.
     */
    public WxStoreBean() {
    }

    protected WxStoreBean(Parcel in) {
        appId = in.readString();
        originId = in.readString();
        path = in.readString();
    }

    public static final Creator<WxStoreBean> CREATOR = new Creator<WxStoreBean>() {
        @Override
        public WxStoreBean createFromParcel(Parcel in) {
            return new WxStoreBean(in);
        }

        @Override
        public WxStoreBean[] newArray(int size) {
            return new WxStoreBean[size];
        }
    };

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. All three fields are strings, so swapping
        // two writes would swap the fields on the other side with no error.
        dest.writeString(appId);
        dest.writeString(originId);
        dest.writeString(path);
    }
}
