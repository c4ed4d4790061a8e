package com.lorrabex.scan.utils;

import com.lorrabex.scan.mvp.model.entity.DeviceInfo;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The connection state of the bound camera.
 */
public class DeviceStateManager {

    private static final int TIMEOUT_MS = 800;
    private static final DeviceStateManager INSTANCE = new DeviceStateManager();

    private DeviceStateManager() {
    }

    public static DeviceStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the camera at the saved address ("host" or "host:port") answers its info request
     * (/osc/info). Blocks for up to a second, so it is called off the main thread.
     */
    public boolean isThetaConnected() {
        DeviceInfo info = DeviceUtils.getInstance().getThetaDevice();
        if (info == null || info.ip == null || info.ip.trim().isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + info.ip.trim() + "/osc/info").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
