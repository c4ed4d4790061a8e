package com.lorrabex.scan.greendao.entity;

/**
 * A panorama picture taken for the panorama earth map.
 */
public class PanoramaEarthPicture {
    /**
     * The database row id; null until first saved.
     */
    private Long id;
    /**
     * Absolute path of the local picture file.
     */
    private String path;
    private double altitude;
    private double latitude;
    private double longitude;
    /**
     * When the picture was taken, in milliseconds since the epoch.
     */
    private long shootingTime;
    /**
     * "Landscape" or "Skyscape".
     */
    private String sceneType;
    /**
     * Where the file was stored in object storage; null until the file upload succeeds.
     */
    private String ossPath;
    /**
     * True once the meta scene was committed to the server.
     */
    private boolean uploaded;

    /**
     * Upload progress in percent while uploading, -1 when the upload failed; not stored.
     */
    public transient int progress;
    /**
     * 1-based position in the local list, shown on the list and the map; not stored.
     */
    public transient int index;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getShootingTime() {
        return shootingTime;
    }

    public void setShootingTime(long shootingTime) {
        this.shootingTime = shootingTime;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public String getOssPath() {
        return ossPath;
    }

    public void setOssPath(String ossPath) {
        this.ossPath = ossPath;
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
