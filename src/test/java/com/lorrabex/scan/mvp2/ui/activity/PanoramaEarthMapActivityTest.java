/*
 * Checks the panorama earth map screen against a local AlpcerServer by reading what it drew on the
 * MapStandInView found under map_view: markers, heat-map points and overlays. Each test starts the
 * server, points BaseUrl at it and saves a signed-in user. The first test waits until all three
 * kinds of data have arrived, then checks coordinates and search results. The second checks that
 * one failed heat-map conversion spares the rest, and that a missing token draws nothing. tearDown
 * resets the RxJava hooks because the second test swaps the IO scheduler.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.base.BaseUrl;
import com.lorrabex.scan.retrofit.response.PersonalInfoBean;
import com.lorrabex.scan.stub.AlpcerServer;
import com.lorrabex.scan.stub.MapStandInView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PanoramaEarthMapActivityTest {

    private AlpcerServer server;

    @Before
    public void setUp() throws Exception {
        server = new AlpcerServer();
        BaseUrl.setAlpcerUrl("http://127.0.0.1:" + server.start(0) + "/");
        AlpcerLoginManager.getInstance().saveLogin("tok-1", new PersonalInfoBean("张三", "13800000000"));
    }

    @After
    public void tearDown() {
        // Undoes the trampoline IO scheduler set in the refusal case; left in place, it would make
        // every later test's requests run synchronously.
        RxJavaPlugins.reset();
        server.stop();
    }

    @Test
    public void showsPointsHeatMapOverlaysAndSearchResults() throws Exception {
        MapStandInView map = startMap();
        // The seven markers are four distribution points plus three search results, told apart
        // below by whether a title is set.
        waitFor(() -> map.getMarkers().size() == 7 && map.getHeatPoints().size() == 5 && map.getOverlays().size() == 2);

        // Distribution points in the stand-in's order, GPS converted to map coordinates: a point in
        // Beijing moves by the published offset (within a metre), one in Tokyo (outside China) stays
        List<MapStandInView.Marker> markers = map.getMarkers();
        List<MapStandInView.Marker> points = new ArrayList<>();
        List<String> found = new ArrayList<>();
        for (MapStandInView.Marker marker : markers) {
            if (marker.title == null) {
                points.add(marker);
            } else {
                found.add(marker.title);
            }
        }
        assertEquals(4, points.size());
        assertNear(39.91334545536069, 116.38404722455657, points.get(0).position);
        assertNear(35.68, 139.69, points.get(3).position);
        assertNear(39.91640365423781, 116.40324427114588, map.getHeatPoints().get(0));

        // The search found the recommended places inside the area in view only
        Collections.sort(found);
        assertEquals("[三里屯样板间, 天坛全景, 故宫全景]", found.toString());
        assertNear(39.9087, 116.3905, map.getOverlays().get(0).southWest);
    }

    @Test
    public void saysFailedHeatMapAndShowsNothingWhenRefused() throws Exception {
        // A heat-map point without latitude: the conversion fails, the other data still shows
        server.heatmapPoints.add(Collections.singletonMap("longitude", 116.4));
        MapStandInView map = startMap();
        waitFor(() -> map.getContext().getString(R.string.heatmap_load_failed).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> map.getMarkers().size() == 7 && map.getOverlays().size() == 2);
        // The bad point leaves the heat layer empty, while markers and overlays still arrive.
        assertTrue(map.getHeatPoints().isEmpty());

        // Not signed in: every request is answered with a non-zero code and nothing is drawn. The
        // requests run on this thread here so that their answers are known to have come.
        AlpcerLoginManager.getInstance().saveLogin("", new PersonalInfoBean("张三", "13800000000"));
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Clearing the toast history makes the null check below prove that the refused requests
        // showed no message.
        ShadowToast.reset();
        MapStandInView refused = startMap();
        // With the trampoline scheduler the requests have already run on this thread, so one idle
        // delivers every answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.getMarkers().isEmpty());
        assertTrue(refused.getHeatPoints().isEmpty());
        assertTrue(refused.getOverlays().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static MapStandInView startMap() {
        return Robolectric.buildActivity(PanoramaEarthMapActivity.class).setup().get().findViewById(R.id.map_view);
    }

    private static void assertNear(double latitude, double longitude, LatLng point) {
        // A tolerance of 1e-5 degrees is about a metre of latitude.
        assertEquals(latitude, point.latitude, 1e-5);
        assertEquals(longitude, point.longitude, 1e-5);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, running main-looper tasks between checks,
        // then asserts once more so that a timeout fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
