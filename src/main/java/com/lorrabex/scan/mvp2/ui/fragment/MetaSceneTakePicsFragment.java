/*
 * Takes the picture of a new ground meta scene with the bound THETA camera from a dialog that
 * stays open while it works. take checks that a camera IP and the fine-location permission are
 * present, and re-runs itself once the permission is granted. takeAndDownload then runs on an IO
 * thread: it posts camera.takePicture, polls the command's status until it is done, and downloads
 * the file into the app's external MetaScene pictures folder. It also writes the phone's last
 * known position into the EXIF when the picture has no GPS latitude. On success a
 * NewLandscapeSceneEvent with the file path is posted and the dialog is dismissed, and on failure
 * the error is shown and the button is enabled again.
 */
package com.lorrabex.scan.mvp2.ui.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lorrabex.scan.event.NewLandscapeSceneEvent;
import com.lorrabex.scan.mvp.model.entity.DeviceInfo;
import com.lorrabex.scan.utils.DeviceUtils;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Takes the picture of a new ground (Landscape) meta scene with the bound THETA camera (Web API 2.1:
 * camera.takePicture, then the command's status until done), downloads it into the app's pictures
 * folder, writes the phone's last known position into its EXIF when the camera left it out, and posts
 * a NewLandscapeSceneEvent with the file's path.
 */
public class MetaSceneTakePicsFragment extends DialogFragment {

    private static final int REQUEST_LOCATION = 2;
    /**
     * Applied separately to connecting and reading, for every camera request and for the download.
     */
    private static final int TIMEOUT_MS = 5000;

    private AlertDialog dialog;
    private Disposable disposable;

    public static MetaSceneTakePicsFragment newInstance() {
        return new MetaSceneTakePicsFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button gets a null listener here; its real handler is set once the dialog
        // is shown.
        dialog = new AlertDialog.Builder(requireContext())
                .setTitle("拍摄地面元场景")
                .setMessage("请确认相机已连接，拍摄位置取自手机定位")
                .setPositiveButton("拍摄", null)
                .setNegativeButton("取消", null)
                .create();
        // The dialog stays open while the camera works
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> take()));
        // getButton returns the buttons only after the dialog is shown, which is why the handler
        // is set in the show listener.
        return dialog;
    }

    private void take() {
        DeviceInfo device = DeviceUtils.getInstance().getThetaDevice();
        // A missing device or a blank IP only changes the dialog's message.
        if (device == null || device.ip == null || device.ip.trim().isEmpty()) {
            dialog.setMessage("请先连接相机");
            return;
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls take again.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        // The background work gets the application context, not the Activity's.
        Context context = requireContext().getApplicationContext();
        // Disabled so a second tap cannot start another capture; the error path enables it again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.setMessage("拍摄中…");
        // The camera calls, the download and the EXIF work run on an IO thread; the result is
        // delivered on the main thread.
        disposable = Single.fromCallable(() -> takeAndDownload(context, "http://" + device.ip.trim()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> {
                    EventBus.getDefault().post(new NewLandscapeSceneEvent(path));
                    dismiss();
                }, e -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.setMessage("拍摄失败：" + e.getMessage());
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // Only the first result is checked, since a single permission was asked for.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                take();
            } else {
                dialog.setMessage("需要定位权限来记录拍摄位置");
            }
        }
    }

    private static String takeAndDownload(Context context, String camera) throws Exception {
        // The first answer either already holds the final state or is "inProgress" with a command
        // id to poll.
        JSONObject answer = post(camera + "/osc/commands/execute", new JSONObject().put("name", "camera.takePicture"));
        // Polls at most 60 times, 500 ms apart, which gives about 30 seconds plus request time,
        // and stops at any state other than "inProgress".
        for (int i = 0; i < 60 && "inProgress".equals(answer.optString("state")); i++) {
            SystemClock.sleep(500);
            answer = post(camera + "/osc/commands/status", new JSONObject().put("id", answer.getString("id")));
        }
        // "error", a missing state, or still "inProgress" after the last poll all end as an
        // IOException.
        if (!"done".equals(answer.optString("state"))) {
            throw new IOException("相机未完成拍摄");
        }
        String fileUrl = answer.getJSONObject("results").getString("fileUrl");
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MetaScene");
        // The local name is the last path segment of fileUrl, so ".../abc.jpg" is saved as
        // MetaScene/abc.jpg and overwrites any file with that name.
        File file = new File(dir, fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法保存到 " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Both streams are closed by try-with-resources, and the connection is closed in finally.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } finally {
            connection.disconnect();
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is preferred, and the network provider is the fallback; with neither,
        // location stays null and the EXIF is left as it is.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Position is written only when the camera left out latitude, so camera-recorded GPS data
        // is never overwritten.
        if (location != null && exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(location.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(location.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
            // Altitude is stored as an absolute value in hundredths with a separate sign
            // reference: -56.78 m becomes "5678/100" with ref "1" (below sea level).
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(location.getAltitude()) * 100) + "/100");
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, location.getAltitude() < 0 ? "1" : "0");
            // saveAttributes rewrites the downloaded file in place.
            exif.saveAttributes();
        }
        return file.getPath();
    }

    /** Degrees as EXIF's "d/1,m/1,s/10000". */
    private static String rational(double degrees) {
        // The sign is dropped here because the *_REF tags carry it. For example, 31.2304 gives
        // d=31, m=13 (0.2304×60=13.824) and s=round(0.824×60×10000)=494400, so
        // "31/1,13/1,494400/10000".
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        int m = (int) ((degrees - d) * 60);
        long s = Math.round(((degrees - d) * 60 - m) * 60 * 10000);
        return d + "/1," + m + "/1," + s + "/10000";
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sends body as UTF-8 JSON and parses the reply as JSON from the normal or error stream; a
        // status of 400 or more throws an IOException with the reply's "error" object.
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                copy(in, bytes);
                JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
                if (code >= 400) {
                    throw new IOException("相机返回 " + code + ": " + answer.optJSONObject("error"));
                }
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    @Override
    public void onDestroy() {
        // Disposing drops the pending result, so neither callback touches the dialog after the
        // fragment is gone.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
