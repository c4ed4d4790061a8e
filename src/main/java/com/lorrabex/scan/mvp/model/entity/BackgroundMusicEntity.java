package com.lorrabex.scan.mvp.model.entity;

/**
 * A background-music track of the server's library, as getBgms lists it.
 */
public class BackgroundMusicEntity {

    public long uid;
    public String bgmSongName;
    public String bgmFileName;
    public String bgmResourceUrl;
    public String bgmMd5;
}
