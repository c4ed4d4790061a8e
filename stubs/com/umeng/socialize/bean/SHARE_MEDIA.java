// Stand-in for the UMeng share SDK's SHARE_MEDIA (com.umeng.socialize.bean), which can't be had here:
// the share targets, each naming the app that Android's share intent is aimed at.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm", "微信"),
    WEIXIN_CIRCLE("com.tencent.mm", "微信");

    private final String appPackage;
    private final String appName;

    SHARE_MEDIA(String appPackage, String appName) {
        this.appPackage = appPackage;
        this.appName = appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppName() {
        return appName;
    }
}
