package com.lorrabex.scan.mvp.model.entity;

/**
 * One meta scene as committed to the server: the stored picture's URL and where and when it was taken.
 */
public class MetaSceneBean {

    /** Altitude in metres. */
    public double height;
    public double latitude;
    public double longitude;
    /** The picture's URL in object storage. */
    public String originalUrl;
    /** Milliseconds since the epoch. */
    public long shootingTime;
    /** "Landscape" or "Skyscape". */
    public String sceneType;
}
