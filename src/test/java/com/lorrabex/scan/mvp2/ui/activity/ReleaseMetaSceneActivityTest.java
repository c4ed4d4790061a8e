/*
 * Drives the meta-scene release screen through import, upload, commit, preview, camera capture and
 * deletion against two local servers. AlpcerServer records committed scenes. OssServer stores
 * uploaded files, accepting the key and secret that the screen reads from system properties.
 * Pictures are JPEGs written with chosen EXIF tags, or rows saved straight into
 * PanoramaEarthPictureDb, which the screen lists on start. Upload passes are started and stopped
 * with the same button, whose text returns to its idle label when a pass ends. Tests wait for that
 * label and read each row's progress text. Raw sockets send request headers and hold back the body
 * to keep the storage busy, so that stop and teardown can be timed.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import static android.media.ExifInterface.TAG_DATETIME_ORIGINAL;
import static android.media.ExifInterface.TAG_GPS_ALTITUDE;
import static android.media.ExifInterface.TAG_GPS_LATITUDE;
import static android.media.ExifInterface.TAG_GPS_LATITUDE_REF;
import static android.media.ExifInterface.TAG_GPS_LONGITUDE;
import static android.media.ExifInterface.TAG_GPS_LONGITUDE_REF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.base.BaseUrl;
import com.lorrabex.scan.greendao.PanoramaEarthPictureDb;
import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;
import com.lorrabex.scan.mvp.model.entity.DeviceInfo;
import com.lorrabex.scan.retrofit.response.PersonalInfoBean;
import com.lorrabex.scan.stub.AlpcerServer;
import com.lorrabex.scan.stub.MapStandInView;
import com.lorrabex.scan.stub.OssServer;
import com.lorrabex.scan.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import theta.ThetaCameraServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleaseMetaSceneActivityTest {

    private AlpcerServer server;
    private OssServer oss;
    private int ossPort;
    /**
     * Kept so the third test can end the screen's lifecycle in the middle of an upload.
     */
    private ActivityController<ReleaseMetaSceneActivity> screen;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new AlpcerServer();
        BaseUrl.setAlpcerUrl("http://127.0.0.1:" + server.start(0) + "/");
        login("tok-1");
        // The storage accepts requests signed with this key and secret; a different secret in the
        // properties makes its uploads fail.
        oss = new OssServer("key-1", "secret-1");
        ossPort = oss.start(0);
        // The tests change these properties later to make uploads fail and succeed again, so the
        // screen's storage client follows them.
        System.setProperty("oss.endpoint", "http://127.0.0.1:" + ossPort);
        System.setProperty("oss.accessKeyId", "key-1");
        System.setProperty("oss.accessKeySecret", "secret-1");
    }

    @After
    public void tearDown() {
        server.stop();
        oss.stop();
    }

    @Test
    public void importsUploadsCommitsPreviewsTakesAndDeletes() throws Exception {
        // Latitude 39°54'31.32" N is 39 + 54/60 + 31.32/3600 = 39.9087, and altitude 4321/100 is
        // 43.21 m; both values are checked after the commit.
        File north = jpeg(TAG_GPS_LATITUDE, "39/1,54/1,3132/100", TAG_GPS_LATITUDE_REF, "N", TAG_GPS_LONGITUDE, "116/1,23/1,5100/100",
                TAG_GPS_LONGITUDE_REF, "E", TAG_GPS_ALTITUDE, "4321/100", TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09");
        // 33°52'0" S gives -(33 + 52/60) = -33.8666667, and the W reference makes the longitude
        // negative too.
        File south = jpeg(TAG_GPS_LATITUDE, "33/1,52/1,0/1", TAG_GPS_LATITUDE_REF, "S", TAG_GPS_LONGITUDE, "151/1,12/1,3600/100", TAG_GPS_LONGITUDE_REF, "W");
        // A JPEG without GPS tags, which the import leaves out and counts as one in its toast.
        File none = jpeg();
        start();
        click(R.id.tv_import);
        // Item 1 of the import dialog opens the picker; item 0, used later, is the camera.
        dialog().getListView().performItemClick(null, 1, 1);
        // The media-location grant is delivered directly, so the picker opens without a system
        // prompt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(List.of(north.getPath(), south.getPath(), none.getPath()))));
        // Import runs in the background; two rows means the picture without location was left out.
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals("1张图片没有定位信息，未添加", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((MapStandInView) activity.findViewById(R.id.map_view)).getMarkers().size());

        click(R.id.tv_upload);
        // The pass has ended once both scenes are committed and the button shows its idle label
        // again.
        waitFor(() -> server.metaScenes().size() == 2 && "开始上传".equals(text(R.id.tv_upload)));
        Map<String, Object> first = server.metaScenes().get(0);
        assertEquals(39.9087, (Double) first.get("latitude"), 1e-9);
        assertEquals(43.21, (Double) first.get("height"), 1e-9);
        // The EXIF capture time is committed as epoch milliseconds, so it is compared with the
        // same local time parsed in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09").getTime(), ((Double) first.get("shootingTime")).longValue());
        // Turning the returned URL's host prefix into "bucket/key" finds the object in OssServer,
        // so its bytes can be compared with the source file.
        String key = ((String) first.get("originalUrl")).replace("https://media-bucket.example/", "media-bucket/");
        assertArrayEquals(Files.readAllBytes(north.toPath()), oss.object(key));
        assertEquals(-33.8666667, (Double) server.metaScenes().get(1).get("latitude"), 1e-6);
        assertEquals("已上传", itemText(1, R.id.tv_progress));

        // Preview hands the row's file path to the viewer under "FILE_PATH".
        item(0, R.id.tv_preview);
        assertEquals(north.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("FILE_PATH"));

        // A picture taken with the camera comes in as Landscape at the phone's position
        ThetaCameraServer camera = new ThetaCameraServer(0, ThetaCameraServer.MODEL_Z1);
        // Port 0 lets the camera server take a free port, which is saved with the device so the
        // screen connects to it.
        camera.start();
        DeviceInfo device = new DeviceInfo();
        device.username = "THETA-1";
        device.ip = "127.0.0.1:" + camera.getPort();
        DeviceUtils.getInstance().saveThetaDevice(device);
        // The location permission and a last known GPS fix supply the phone position that the
        // camera picture receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(R.id.tv_import);
        dialog().getListView().performItemClick(null, 0, 0);
        // Idling lets the second dialog appear before its confirm button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list().getAdapter().getItemCount() == 3);
        camera.stop();
        // The new picture is the third stored row, after north and south.
        PanoramaEarthPicture taken = new PanoramaEarthPictureDb().getTempImages().get(2);
        assertEquals("Landscape", taken.getSceneType());
        assertEquals(31.2304, taken.getLatitude(), 1e-6);
        assertTrue(taken.getPath().endsWith("R0010001.JPG"));

        // Deleting row 0 and confirming removes north from both the list and the database, leaving
        // south first.
        item(0, R.id.iv_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals(south.getPath(), new PanoramaEarthPictureDb().getTempImages().get(0).getPath());
    }

    @Test
    public void stopResumeFailuresMarkedAndRetried() throws Exception {
        // Two Skyscape rows are stored before start, so the screen lists them without an import.
        for (int i = 0; i < 2; i++) {
            saveSkyscape();
        }
        start();
        waitFor(() -> list().getAdapter().getItemCount() == 2);

        // Stopped while the file is sent (a half-sent request holds the storage's one thread): the file
        // is stored, not committed, and the state comes back to stopped
        Socket blocker = new Socket("127.0.0.1", ossPort);
        // The headers promise one body byte that is held back, so the storage stays busy until
        // that byte is written.
        blocker.getOutputStream().write("PUT /b/k HTTP/1.1\r\nHost: h\r\nContent-Length: 1\r\n\r\n".getBytes());
        click(R.id.tv_upload);
        waitFor(() -> itemText(0, R.id.tv_progress).startsWith("上传中"));
        click(R.id.tv_upload);
        // The button shows the stopping label until the running file transfer ends.
        assertEquals("停止中", text(R.id.tv_upload));
        blocker.getOutputStream().write('x');
        waitFor(() -> "开始上传".equals(text(R.id.tv_upload)));
        blocker.close();
        // The held file finished storing, but the pass stopped before committing it.
        assertEquals(1, oss.objectCount());
        assertEquals(0, server.metaScenes().size());

        // Resumed: a refused commit and a failed file upload are marked and skipped
        login("");
        // Without a token commits are refused, and with the wrong secret uploads fail, so each row
        // meets a different failure.
        System.setProperty("oss.accessKeySecret", "wrong");
        pass();
        // Row 0 was already stored, so only its commit fails. Row 1 fails at the upload, and the
        // object count stays at one.
        assertEquals("上传失败", itemText(0, R.id.tv_progress));
        assertEquals("上传失败", itemText(1, R.id.tv_progress));
        assertEquals(1, oss.objectCount());
        System.setProperty("oss.accessKeySecret", "secret-1");
        // With the secret restored, row 1's file is stored, but commits are still refused, so
        // nothing is committed.
        pass();
        assertEquals(2, oss.objectCount());
        assertEquals(0, server.metaScenes().size());

        // Retried without a new upload; editing during the pass is refused
        login("tok-1");
        // With a token, this pass commits both rows without uploading again, which the unchanged
        // object count of two shows.
        click(R.id.tv_upload);
        // Tapping a row while a pass runs must only show the refusal toast.
        item(0, R.id.item);
        assertEquals("上传中，编辑请先取消上传", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "开始上传".equals(text(R.id.tv_upload)));
        assertEquals(2, server.metaScenes().size());
        assertEquals(2, oss.objectCount());
        assertEquals("已上传", itemText(1, R.id.tv_progress));
    }

    @Test
    public void leavingDuringAFailingUploadEndsQuietly() throws Exception {
        saveSkyscape();
        start();
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on a background thread after the screen is gone lands in this list
        // instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));

        // The storage refuses the file only after the screen has gone
        System.setProperty("oss.accessKeySecret", "wrong");
        Socket blocker = new Socket("127.0.0.1", ossPort);
        blocker.getOutputStream().write("PUT /b/k HTTP/1.1\r\nHost: h\r\nContent-Length: 1\r\n\r\n".getBytes());
        // Late on the clock, so the tap-guard's static time can't swallow another test's first tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        click(R.id.tv_upload);
        waitFor(() -> itemText(0, R.id.tv_progress).startsWith("上传中"));
        // The screen is destroyed while the held upload is still waiting.
        screen.pause().stop().destroy();
        blocker.getOutputStream().write('x');
        // The sleep gives the failing upload time to come back and be handled after destroy.
        Thread.sleep(1500);
        blocker.close();
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The crash list is passed as the message, so a failure shows what was thrown.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    /** Starts an upload pass (or stops one) and waits until it has stopped. */
    private void pass() throws Exception {
        click(R.id.tv_upload);
        waitFor(() -> "开始上传".equals(text(R.id.tv_upload)));
    }

    private void start() throws Exception {
        screen = Robolectric.buildActivity(ReleaseMetaSceneActivity.class).setup();
        activity = screen.get();
        // Waits until the list has its adapter and the latest dialog is no longer showing, so
        // loading started at creation has finished.
        waitFor(() -> list().getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void login(String token) {
        AlpcerLoginManager.getInstance().saveLogin(token, new PersonalInfoBean("张三", "13800000000"));
    }

    /** A JPEG file with these EXIF attributes: tag, value, tag, value... */
    /** Stores a Skyscape picture in the local database, as an import does. */
    private static void saveSkyscape() throws Exception {
        PanoramaEarthPicture picture = new PanoramaEarthPicture();
        picture.setPath(jpeg().getPath());
        picture.setSceneType("Skyscape");
        // The saved row's file is a JPEG without EXIF tags.
        new PanoramaEarthPictureDb().savePanoramaEarthPicture(picture);
    }

    private static File jpeg(String... attributes) throws Exception {
        File file = File.createTempFile("scene", ".jpg");
        // A 64 by 32 bitmap at quality 90 is enough for a decodable file; the class's NATIVE
        // graphics mode lets compress write real JPEG bytes for ExifInterface to edit.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Attributes are read in tag, value pairs, so they must come in even numbers.
        for (int i = 0; i < attributes.length; i += 2) {
            exif.setAttribute(attributes[i], attributes[i + 1]);
        }
        // saveAttributes writes the new tags back into the file.
        exif.saveAttributes();
        return file;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerview);
    }

    private void item(int position, int id) {
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        // Idling after the click lets its dialogs and toasts appear before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String itemText(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Taps closer than the double-tap guard would be dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        // Running the main looper after the tap lets the click's posted work happen before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Advancing the clock by 50 ms each round, rather than only idling, also runs delayed
            // main-thread tasks that fall due during the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
