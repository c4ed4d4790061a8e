/*
 * Robolectric tests that drive TakeSettingActivity, CameraConnectActivity and CameraBindActivity
 * against a ThetaCameraServer on the loopback address, or against a port where nothing listens.
 * Network replies arrive asynchronously, so each check first calls waitFor. It keeps idling the
 * main looper until a condition holds or the time runs out. click likewise idles after each tap so
 * posted work completes. The server started by startCamera is held in one field and stopped after
 * every test.
 */
package com.lorrabex.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static theta.ThetaCameraServer.MODEL_V;
import static theta.ThetaCameraServer.MODEL_Z1;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.mvp.ui.activity.TakeSettingActivity;
import com.lorrabex.scan.mvp.model.entity.DeviceInfo;
import com.lorrabex.scan.mvp2.ui.activity.CameraBindActivity;
import com.lorrabex.scan.mvp2.ui.activity.CameraConnectActivity;
import com.lorrabex.scan.mvp2.ui.activity.CameraConnectSuccessActivity;
import com.lorrabex.scan.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import theta.ThetaCameraServer;

/** TakeSettingActivity and CameraConnectActivity against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {

    /**
     * Holds only the most recently started server; stopCamera stops that one.
     */
    private ThetaCameraServer camera;

    @After
    public void stopCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    private String startCamera(int port, String model) throws Exception {
        camera = new ThetaCameraServer(port, model);
        camera.start();
        return "127.0.0.1:" + camera.getPort();
    }

    /** An address where nothing answers. */
    private static String deadAddress() throws Exception {
        // The socket closes on leaving the try, so the returned port was free a moment ago and
        // nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        // waitFor never fails by itself; the assertions that follow it report a timeout.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TakeSettingActivity startSetting(String model, String ip, String version) {
        // The extras give the model, the address, the API version and the request header that the
        // activity reads.
        Intent intent = new Intent().putExtra("thetaModel", model).putExtra("thetaIp", ip)
                .putExtra("thetaVersion", version).putExtra("thetaHeader", "X-XSRF-Protected: 1");
        return Robolectric.buildActivity(TakeSettingActivity.class, intent).setup().get();
    }

    private static int batteryIcon(Activity activity) {
        // Identifies the drawable by the resource it was created from, read through its shadow.
        return shadowOf(((ImageView) activity.findViewById(R.id.battery_power_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void takeSettingShowsAndSetsTheCameraFormat() throws Exception {
        String ip = startCamera(0, MODEL_Z1);
        TakeSettingActivity activity = startSetting(MODEL_Z1, ip, "2.1");
        // Both texts fill in once the camera's answers have reached the screen.
        waitFor(() -> !text(activity, R.id.media_size_text).isEmpty() && !text(activity, R.id.level).isEmpty(), 5000);
        assertEquals("jpeg", text(activity, R.id.media_type_text));
        assertEquals("6720 x 3360", text(activity, R.id.media_size_text));
        assertEquals("80%", text(activity, R.id.level));
        assertEquals(R.drawable.ic_battery_charging_full_black_24dp, batteryIcon(activity));
        int jpegShots = Integer.parseInt(text(activity, R.id.residual_num_text));

        click(activity.findViewById(R.id.media_type_layout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> Integer.parseInt(text(activity, R.id.residual_num_text)) != jpegShots, 5000);
        assertEquals("raw+", camera.getFileFormat().getString("type"));
        assertTrue(Integer.parseInt(text(activity, R.id.residual_num_text)) < jpegShots);
        assertEquals("raw+jpeg", text(activity, R.id.media_type_text));
        // After the change the activity's result is code 100 with a filter extra of "off".
        assertEquals(100, shadowOf(activity).getResultCode());
        assertEquals("off", shadowOf(activity).getResultIntent().getStringExtra("filter"));

        boolean live = DeviceUtils.getInstance().isShowLive();
        // Each click on the preview switch flips the stored live-view setting.
        click(activity.findViewById(R.id.switch_camera_preview));
        assertEquals(!live, DeviceUtils.getInstance().isShowLive());
    }

    @Test
    public void takeSettingBatteryUnlistedFormatAndSilentCamera() throws Exception {
        // A Z1 answers for a launcher that says V (API 2.0, with sessions): its size is not in V's list.
        TakeSettingActivity activity = startSetting(MODEL_V,
                startCamera(0, MODEL_Z1), "2.0");
        // The format type is still shown, but the size text stays empty and a toast reports an
        // unknown media size.
        waitFor(() -> !text(activity, R.id.media_type_text).isEmpty(), 5000);
        assertEquals("jpeg", text(activity, R.id.media_type_text));
        assertEquals("", text(activity, R.id.media_size_text));
        assertEquals("未知的媒体大小", ShadowToast.getTextOfLatestToast());

        // getState with ELECTRITY takes a "state#fraction" string: "disconnect" at 0.5 gives the
        // full icon and 50%, and "charged" gives the unknown icon.
        activity.getState("disconnect#0.5", TakeSettingActivity.ELECTRITY);
        assertEquals(R.drawable.ic_battery_full_black_24dp, batteryIcon(activity));
        assertEquals("50%", text(activity, R.id.level));
        activity.getState("charged#1.0", TakeSettingActivity.ELECTRITY);
        assertEquals(R.drawable.ic_battery_unknown_black_24dp, batteryIcon(activity));
        // A null state must not throw, and the level then reads 100%.
        activity.getState(null, TakeSettingActivity.ELECTRITY);
        assertEquals("100%", text(activity, R.id.level));

        // With nothing listening, the format request fails, a toast says so, and the shot count
        // and level stay empty.
        TakeSettingActivity silent = startSetting(MODEL_Z1, deadAddress(), "2.1");
        waitFor(() -> "文件格式信息获取失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("文件格式信息获取失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(silent, R.id.residual_num_text));
        assertEquals("", text(silent, R.id.level));

        // A model without lists: no format shown, and the items do not open
        ShadowToast.reset();
        // The toast reset above matters, because the same text from the previous activity would
        // otherwise satisfy the next wait at once. This model has no format lists, so tapping the
        // format item opens no dialog.
        TakeSettingActivity unlisted = startSetting("RICOH THETA X", "127.0.0.1:" + camera.getPort(), "2.0");
        waitFor(() -> "文件格式信息获取失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        click(unlisted.findViewById(R.id.media_type_layout));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void connectBindsTypesTheIpAndOpensSuccess() throws Exception {
        String ip = startCamera(0, MODEL_Z1);
        CameraConnectActivity activity = Robolectric.buildActivity(CameraConnectActivity.class).setup().get();
        // With no saved device, tapping connect only shows a toast saying there is none.
        click(activity.findViewById(R.id.tv_connect));
        assertEquals(activity.getString(R.string.none_device_info), ShadowToast.getTextOfLatestToast());

        click(activity.findViewById(R.id.tv_bind));
        Intent bindIntent = shadowOf(activity).getNextStartedActivity();
        CameraBindActivity bind = Robolectric.buildActivity(CameraBindActivity.class, bindIntent).setup().get();
        ((EditText) bind.findViewById(R.id.et_camera_id)).setText("THETAYP00112233");
        ((EditText) bind.findViewById(R.id.et_camera_mac)).setText("58:38:79:00:11:22");
        click(bind.findViewById(R.id.tv_confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // The bind result is delivered by hand with no data, and the connect screen then shows the
        // typed camera id.
        shadowOf(activity).receiveResult(bindIntent, Activity.RESULT_OK, null);
        assertEquals("THETAYP00112233", text(activity, R.id.tv_camera_id));

        // After the result arrives, the latest dialog is the address-input one.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(ip);
        click(input.getButton(DialogInterface.BUTTON_POSITIVE));
        // The success screen opens once the typed address answers. The connect screen then
        // finishes, and the saved device keeps that address.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        assertEquals(CameraConnectSuccessActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(ip, DeviceUtils.getInstance().getThetaDevice().ip);
    }

    @Test
    public void connectHotspotSettingsCancelAndTimeout() throws Exception {
        DeviceInfo info = new DeviceInfo();
        info.username = "THETAYP00112233";
        // A saved device makes connect ask first, and the dialog's negative button opens the
        // system's hotspot settings.
        DeviceUtils.getInstance().saveThetaDevice(info);
        CameraConnectActivity activity = Robolectric.buildActivity(CameraConnectActivity.class).setup().get();

        click(activity.findViewById(R.id.tv_connect));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("TetherSettingsActivity"));

        // Cancelled polling: a camera that comes up afterwards is not connected to, and the
        // interrupted wait raises nothing.
        List<Throwable> undelivered = new ArrayList<>();
        // Errors RxJava can't deliver to a disposed stream land in this list, so a failure after
        // the cancel would show up here.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        String later = deadAddress();
        connect(activity, later);
        // Cancelling the progress dialog stops the polling before a camera comes up on the same
        // port.
        ShadowDialog.getLatestDialog().cancel();
        startCamera(Integer.parseInt(later.substring(later.indexOf(':') + 1)), MODEL_V);
        // A condition that never holds makes this a plain 2.5-second wait with the looper idled.
        waitFor(() -> false, 2500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(undelivered.toString(), undelivered.isEmpty());

        connect(activity, deadAddress());
        String timeout = activity.getString(R.string.device_scan_timeout);
        // With nothing answering, polling gives up with the timeout toast within 15 s, and the
        // dialog is dismissed.
        waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals(timeout, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens the address dialog, types ip and confirms.
     */
    private static void connect(CameraConnectActivity activity, String ip) {
        click(activity.findViewById(R.id.tv_connect));
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(ip);
        click(input.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
