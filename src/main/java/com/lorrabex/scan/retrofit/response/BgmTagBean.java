package com.lorrabex.scan.retrofit.response;

/**
 * A background-music tag (a style such as 轻快); the library shows one row of top tracks per tag.
 */
public class BgmTagBean {

    private String bgmTagName;

    public BgmTagBean(String bgmTagName) {
        this.bgmTagName = bgmTagName;
    }

    public String getBgmTagName() {
        return bgmTagName;
    }
}
