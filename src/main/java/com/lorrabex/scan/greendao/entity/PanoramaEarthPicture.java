package com.lorrabex.scan.greendao.entity;

/**
 * A panorama picture taken for the panorama earth map.
 */
public class PanoramaEarthPicture {
    /**
     * Absolute path of the local picture file.
     */
    private String path;
    private double altitude;
    /**
     * "Landscape" or "Skyscape".
     */
    private String sceneType;

    public String getPath() {
        return path;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getSceneType() {
        return sceneType;
    }
}
