package com.lorrabex.scan.retrofit.response;

import java.io.Serializable;

/**
 * A background-music track of the library: its id, name and the URL of its audio. Returned to the
 * screen that opened the library as the extra "bgm" when the user uses it.
 */
public class TopBgmBean implements Serializable {

    private long uid;
    private String bgmSongName;
    private String bgmResourceUrl;

    public long getUid() {
        return uid;
    }

    public String getBgmSongName() {
        return bgmSongName;
    }

    public String getBgmResourceUrl() {
        return bgmResourceUrl;
    }
}
