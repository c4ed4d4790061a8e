package com.lorrabex.scan.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lorrabex.scan.mvp.model.entity.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The phone's Wi-Fi and the clients of its hotspot.
 */
public class WiFiUtil {

    private static final String ARP_TABLE = "/proc/net/arp";
    private static final String NO_MAC = "00:00:00:00:00:00";
    private static WiFiUtil sInstance;
    private final WifiManager mWifiManager;

    private WiFiUtil(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WiFiUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WiFiUtil(context);
        }
        return sInstance;
    }

    public boolean isWifiEnabled() {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    public void closeWifi() {
        if (mWifiManager != null) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    /**
     * The devices connected to the phone's hotspot, each with its ip and mac, read from the ARP
     * table (incomplete entries left out). Empty when there are none or the table can't be read.
     */
    public static ArrayList<DeviceInfo> getHotspotInfoList() {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
            // Columns: IP address, HW type, Flags, HW address, Mask, Device; the first line is the header.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length < 4 || NO_MAC.equals(columns[3])) {
                    continue;
                }
                DeviceInfo info = new DeviceInfo();
                info.ip = columns[0];
                info.mac = columns[3];
                list.add(info);
            }
        } catch (IOException e) {
            // No readable table: no clients known.
        }
        return list;
    }
}
