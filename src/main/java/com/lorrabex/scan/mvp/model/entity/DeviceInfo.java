package com.lorrabex.scan.mvp.model.entity;

/**
 * A camera: its id (username), its IP on the phone's hotspot and its MAC; ip and mac may be null.
 */
public class DeviceInfo {
    public String username;
    public String ip;
    public String mac;
}
