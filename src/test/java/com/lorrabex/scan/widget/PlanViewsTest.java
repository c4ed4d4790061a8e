package com.lorrabex.scan.widget;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorrabex.scan.base.Constant;
import com.lorrabex.scan.greendao.entity.*;
import com.lorrabex.scan.manager.LineManager;
import com.lorrabex.scan.mvp.model.entity.PictureMatrixBitmap;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

/** PanoramaEarthView, ScaleView + DrawPicView, CrossPicDrawPicView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanViewsTest implements PanoramaEarthView.HandlingCallback, DrawPicView.OnPointViewListener,
        CrossPicDrawPicView.OnPointViewListener {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Object> heard = new ArrayList<>();
    private Host host;
    private int w, h;
    private long down;

    public static class Host extends RxAppCompatActivity {
    }

    public void onSuccess() { heard.add("ok"); }
    public void onFailure(String msg) { heard.add("failed " + msg); }
    public void onPointViewClick(StandingEntity e) { heard.add(e); }
    public void onPointViewLongClick(StandingEntity e) { heard.add("long " + e.getStandingPositionUUID()); }
    public void viewFinishDraw() { heard.add("drawn"); }

    @Before public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        idle(1000);
    }

    /** PanoramaEarthView: projected top-down off the main thread, drawn with the marker's tip at the centre; clear; onDestroy. */
    @Test public void panoramaEarthViewProjects() throws Exception {
        PanoramaEarthView v = new PanoramaEarthView(host);
        v.projectPic(pano(7, "Landscape"), 1, this);
        await(1, 2000);
        assertEquals(173, size(v)); // a Landscape is seen from altitude 50: 2 * 50 * tan 60° / scale 1
        assertEquals(14, v.getCurrentProjectionAltitude(2), 1e-9); // but reports its own altitude, 7
        Bitmap shot = draw(v, 173, 173);
        assertEquals(0xFFE53935, shot.getPixel(86, 75)); // the red marker
        assertEquals(0xFF00FF00, shot.getPixel(3, 3)); // only the ground half of the panorama
        shadowOf(v).clearWasInvalidated();
        v.clear();
        assertTrue(shadowOf(v).wasInvalidated()); // redrawn even where its size is fixed
        assertEquals(0, size(v));
        v.projectPic(pano(7, "Landscape"), 1, this);
        v.onDestroy();
        await(2, 100);
        assertEquals(Collections.singletonList("ok"), heard);
    }

    /** A Skyscape is seen from its own altitude; a missing file or no path fails and keeps the last projection. */
    @Test public void panoramaProjectionSizeAndFailure() throws Exception {
        PanoramaEarthView v = new PanoramaEarthView(host);
        String[] paths = {pano(20, "Skyscape").getPath(), tmp.getRoot() + "/none.jpg", ""};
        for (int i = 0; i < 3; i++) {
            v.projectPic(set(pano(20, "Skyscape"), "path", paths[i]), 2, this);
            await(i + 1, 2000);
            assertEquals(34, size(v)); // 2 * 20 * tan 60° / 2
        }
        assertEquals(Arrays.asList("ok", "failed 获取投影失败", "failed 获取投影失败"), heard);
        assertEquals(10, v.getCurrentProjectionAltitude(1), 1e-9);
    }

    /** ScaleView + DrawPicView: fit, tap, long press, pinch, drag, double tap; add a point and drag it; change and cancel a position. */
    @Test public void scaleViewDrawsPlanAndPoints() throws Exception {
        ScaleView sv = new ScaleView(host);
        DrawPicView v = host(sv.getDrawPicView());
        StandingEntity a = point("a", 300, 200, 2), b = point("b", 150, 100, 1);
        v.addPictureMatrixBitmapList(Collections.singletonList(plan(11, 100, 50, a, b)), true);
        float s = screen(v, 400, 300), cx = w / 2, cy = h / 2;
        assertSame(a, tap(v, cx, cy - 40)); // a, at the plan's centre, is in the middle of the screen
        assertEquals("drawn", heard.get(0));
        touch(v, ACTION_DOWN, cx - 150 * s, cy - 100 * s - 40, 0, 1);
        idle(1000);
        assertEquals("long b", heard.get(2));
        pinch(v, cx, cy + 60); // doubles the zoom
        assertEquals(2 * s, v.scaleTransValues[0], 1e-3);
        drag(v, cx, cy + 60, 60, 0);
        assertSame(a, tap(v, cx + 60, cy - 100));
        for (int i = 0; i < 4; i++) touch(v, i % 2 == 0 ? ACTION_DOWN : ACTION_UP, 5, h - 5, 0, 1);
        idle(1000);
        assertSame(a, tap(v, cx, cy - 40)); // the double tap brought back the fitted, centred plan
        sv.setSelectPointMode(true);
        v.addStandingEntity(); // drops in under (width / 2, height / 5) of the screen
        idle(1000);
        StandingEntity n = v.getLastStandingEntity();
        drag(v, cx, cy, 40, 80); // one finger moves the point, not the plan
        assertEquals(300 + 40 / s, n.getTransPointX(), 0.1);
        assertEquals(200 + (h / 5f - cy + 80) / s, n.getTransPointY(), 0.1);
        float pictureX = a.getPointX();
        v.changeStandingPosition(a);
        drag(v, cx, cy, 40, 0); // the touch under way when the change began does not move it
        drag(v, cx, cy, 40, 0);
        assertEquals(300 + 40 / s, a.getTransPointX(), 0.1);
        v.cancelChangeStandingPosition();
        assertEquals(300, a.getTransPointX(), 0);
        assertEquals(200, a.getTransPointY(), 1e-3);
        assertEquals(pictureX, a.getPointX(), 0);
    }

    /** DrawPicView (as a layout inflates it): hit test (the marker's rectangle, oldest point first), removal and visible filter. */
    @Test public void drawPicViewHitTestAndFilters() throws Exception {
        DrawPicView v = host(new DrawPicView(host, Robolectric.buildAttributeSet().build()));
        StandingEntity c = point("c", 300, 200, 5), d = point("d", 310, 200, 3);
        d.viewId = 2;
        v.addPictureMatrixBitmapList(Collections.singletonList(plan(11, 100, 50, c, d)), true);
        screen(v, 400, 300);
        float x = w / 2, y = h / 2;
        assertSame(d, tap(v, x + 5, y - 40));
        assertSame(c, tap(v, x - 45, y - 80));
        assertNull(tap(v, x - 45, y + 12)); // the foot is 8 px under the anchor
        v.setStandsVisible(Collections.singletonList("c"));
        assertSame(c, tap(v, x + 5, y - 40));
        v.removeStandingEntity(2, 6); // another uploader's number 2: nothing removed, all shown again
        idle(100); // removal runs on the main thread's queue
        assertSame(d, tap(v, x + 5, y - 40));
        v.removeStandingEntity(2, 5);
        idle(100);
        assertSame(c, tap(v, x + 5, y - 40));
        v.setStandsVisible(Collections.emptyList());
        assertNull(tap(v, x - 45, y - 40));
        v.setStandAllVisible();
        assertSame(c, tap(v, x - 45, y - 40));
    }

    /** CrossPicDrawPicView: workers' points numbered and coloured, auto-mode lines, a point dragged across pictures, changeFloorId. */
    @Test public void crossPicDrawPicViewJoinsWorkersPictures() throws Exception {
        CrossPicDrawPicView v = new CrossPicDrawPicView(host, Robolectric.buildAttributeSet().build()); // as a layout inflates it
        v.setPointListener(this);
        v.setLife(host.bindUntilEvent(ActivityEvent.DESTROY));
        v.setWorkers(Arrays.asList(set(new UserColor(), "userId", 5L, "color", 0xFFFF0000),
                set(new UserColor(), "userId", 6L, "color", 0xFF00FF00)));
        v.setUser(set(new Constant(), "userId", 5L));
        StandingEntity a1 = point("a1", 200, 150, 1), b1 = set(point("b1", 300, 100, 2), "uploaderId", 6L);
        StandingEntity a2 = point("a2", 600, 150, 3);
        v.addPictureMatrixBitmapList(Arrays.asList(plan(21, 0, 0, a1, b1), plan(22, 400, 0, a2)), true, new ArrayList<>());
        float s = screen(v, 800, 300);
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(a1.viewId, b1.viewId, a2.viewId));
        assertEquals(0xFF00FF00, b1.colorBit.getPixel(48, 48));
        LineManager.getInstance().getTempLineList().clear();
        v.setAutoMode(true);
        v.setSelectePointMode(true);
        v.addStandingEntity(); // at the screen's centre, where the two pictures meet
        idle(1000);
        StandingEntity n = (StandingEntity) heard.get(0);
        assertEquals(3, n.viewId);
        Line line = LineManager.getInstance().getTempLineList().get(0);
        assertEquals(Arrays.asList("a2", n.getStandingPositionUUID()), Arrays.asList(line.getFromUUID(), line.getToUUID()));
        drag(v, w / 2, h / 2, -100, 0);
        assertEquals(400 - 100 / s, (float) f(n, "pointX").get(n), 0.1); // in picture 21's pixels
        v.changeFloorId(21, 99);
        assertEquals(Arrays.asList(99L, 99L, 22L, 99L), Arrays.asList(a1.getFloorPlanPictureId(),
                b1.getFloorPlanPictureId(), a2.getFloorPlanPictureId(), n.getFloorPlanPictureId()));
    }

    /** Hooks a DrawPicView up as its hosts must. */
    private DrawPicView host(DrawPicView v) {
        v.setPointListener(this);
        v.setLife(host.bindUntilEvent(ActivityEvent.DESTROY));
        v.setFlagName("P");
        return v;
    }

    private void await(int count, int tries) throws InterruptedException {
        for (int i = 0; i < tries && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int size(View v) {
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        v.measure(spec, spec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        return v.getMeasuredWidth();
    }

    /** A panorama file, sky above the horizon and ground below. */
    private PanoramaEarthPicture pano(double altitude, String type) throws Exception {
        Bitmap b = bitmap(360, 180, 0xFF00FF00);
        int[] sky = new int[360 * 90];
        Arrays.fill(sky, 0xFF0000FF);
        b.setPixels(sky, 0, 360, 0, 0, 360, 90);
        return set(new PanoramaEarthPicture(), "path", save(b), "altitude", altitude, "sceneType", type);
    }

    private String save(Bitmap b) throws IOException {
        File file = tmp.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A 400 x 300 grey plan file, decoded and placed at (left, top) in content coordinates. */
    private PictureMatrixBitmap plan(long id, float left, float top, StandingEntity... points) throws IOException {
        PictureMatrixBitmap p = new PictureMatrixBitmap();
        p.floorPlanPictureId = id;
        p.bitmap = BitmapFactory.decodeFile(save(bitmap(400, 300, 0xFFCCCCCC)));
        p.originWidth = 400;
        p.originHeight = 300;
        p.leftTopMatrix = new Matrix();
        p.leftTopMatrix.setTranslate(left, top);
        p.reverseMatrix = new Matrix();
        p.leftTopMatrix.invert(p.reverseMatrix);
        p.path = new Path();
        p.path.addRect(left, top, left + 400, top + 300, Path.Direction.CW);
        p.region = new Region((int) left, (int) top, (int) left + 400, (int) top + 300);
        for (StandingEntity e : points) {
            e.setFloorPlanPictureId(id);
            p.standingPositionList.add(e);
        }
        return p;
    }

    private StandingEntity point(String uuid, float x, float y, long time) throws Exception {
        StandingEntity e = set(new StandingEntity(), "standingPositionCreateTime", time, "uploaderId", 5L);
        e.setStandingPositionUUID(uuid);
        e.setTransPointX(x);
        e.setTransPointY(y);
        return e;
    }

    /** Sets private fields, as the database does when it loads an entity. */
    private static <T> T set(T o, Object... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2) f(o, (String) namesAndValues[i]).set(o, namesAndValues[i + 1]);
        return o;
    }

    private static Field f(Object o, String name) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Lets the load finish; sets w, h to the view's area (screen less bars) and returns the fit-to-screen scale. */
    private float screen(View v, float planW, float planH) throws Exception {
        idle(100);
        int[] size = (int[]) f(v, "screenSize").get(v);
        w = size[0];
        h = size[1];
        return Math.min(w / planW, h / planH);
    }

    private Bitmap bitmap(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private Bitmap draw(View v, int width, int height) {
        Bitmap shot = bitmap(width, height, 0);
        v.draw(new Canvas(shot));
        return shot;
    }

    /** Draws (placing the markers' hit regions), taps, and returns the point reported clicked. */
    private Object tap(View v, float x, float y) {
        draw(v, w, h);
        int before = heard.size();
        drag(v, x, y, 0, 0);
        return heard.size() > before ? heard.get(before) : null;
    }

    private void drag(View v, float x, float y, float dx, float dy) {
        touch(v, ACTION_DOWN, x, y, 0, 1);
        touch(v, ACTION_MOVE, x + dx, y + dy, 0, 1);
        touch(v, ACTION_UP, x + dx, y + dy, 0, 1);
        idle(1000);
    }

    /** Two fingers on a level line through (x, y) spread from 200 px apart; the zoom starts past the span slop, at 300. */
    private void pinch(View v, float x, float y) {
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(v, ACTION_DOWN, x, y, 100, 1);
        touch(v, ACTION_POINTER_DOWN | second, x, y, 100, 2);
        touch(v, ACTION_MOVE, x, y, 150, 2);
        touch(v, ACTION_MOVE, x, y, 300, 2);
        touch(v, ACTION_POINTER_UP | second, x, y, 300, 2);
        touch(v, ACTION_UP, x, y, 300, 1);
        idle(1000);
    }

    private void touch(View v, int action, float x, float y, float half, int fingers) {
        PointerProperties[] p = new PointerProperties[fingers];
        PointerCoords[] c = new PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            p[i] = new PointerProperties();
            p[i].id = i;
            c[i] = new PointerCoords();
            c[i].x = x + (2 * i - 1) * half;
            c[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        down = action == ACTION_DOWN ? now : down;
        v.dispatchTouchEvent(MotionEvent.obtain(down, now, action, fingers, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
