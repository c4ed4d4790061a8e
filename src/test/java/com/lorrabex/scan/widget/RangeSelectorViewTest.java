/*
 * Builds a RangeSelectorView under Robolectric with native graphics, lays it out at 400 by 50 and
 * records each left,right pair its value-changed listener reports in heard. Each test drives the
 * view through setRange, setValue and synthetic drags, then compares the whole list of reports in
 * order. Drags draw the view and idle the main looper, so anything the view posted there runs
 * before the next step.
 */
package com.lorrabex.scan.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.lorrabex.scan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RangeSelectorViewTest {

    private final List<String> heard = new ArrayList<>();

    /** 400 x 50: a 50px tab, a 350px bar, 3.5px per step for 0..100. */
    private RangeSelectorView layOut(RangeSelectorView view) {
        view.setOnValueChangedListener((left, right) -> heard.add(left + "," + right));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 50);
        draw(view);
        return view;
    }

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Sends DOWN, MOVE and UP at the same timestamp, all at y 25, the vertical middle of the 50px
     * view.
     */
    private void drag(RangeSelectorView view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 25, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 25, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 25, 0));
        draw(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void draggingBothTabsReportsTheDrawnRange() {
        RangeSelectorView view = layOut(new RangeSelectorView(RuntimeEnvironment.getApplication()));
        // The left tab spans 0 to 50, so x 25 is its middle; 35px at 3.5px per step moves it 10
        // steps, giving 10,100.
        drag(view, 25, 60);
        drag(view, 375, 374);
        assertEquals(List.of("10,100", "10,99"), heard);
    }

    @Test
    public void overlappingTabsMoveTheOneThatCanAndEndsAreClamped() {
        RangeSelectorView view = layOut(new RangeSelectorView(RuntimeEnvironment.getApplication()));
        // Out-of-bounds values are expected to be clamped, giving 0,100.
        view.setRange(-5, 120);
        view.setRange(100, 100);
        draw(view);
        // Both tabs sit at 100 and the right one cannot go higher, so the 35px drag left moves the
        // left tab 10 steps, to 90.
        drag(view, 375, 340);
        view.setRange(50, 50);
        draw(view);
        drag(view, 200, 235);
        // The left tab is dragged past the right one at 60 and is expected to stop at 59.
        drag(view, 200, 300);
        assertEquals(List.of("0,100", "100,100", "90,100", "50,50", "50,60", "59,60"), heard);
    }

    @Test
    public void rangeModeCountsFromTheMinimum() {
        RangeSelectorView view = new RangeSelectorView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.minValue, "20").addAttribute(R.attr.maxValue, "120").build());
        view.setRange(40, 90); // before layout
        layOut(view); // tabs drawn from 70 and from 245
        // 95 is the middle of the tab drawn from 70; 7px is 2 steps, so 40 becomes 42.
        drag(view, 95, 102);
        drag(view, 270, 263);
        assertEquals(List.of("40,90", "42,90", "42,88"), heard);
    }

    @Test
    public void singleModeFromXmlMovesOnlyTheValue() {
        Context context = RuntimeEnvironment.getApplication();
        RangeSelectorView view = layOut(new RangeSelectorView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.isSingleMode, "true").addAttribute(R.attr.minValue, "10")
                .addAttribute(R.attr.maxValue, "60").build()));
        view.setRange(2, 3);
        view.setValue(70);
        view.setValue(-4);
        view.setValue(35); // 7px per step: the tab drawn from 175 to 225
        draw(view);
        // 21px at 7px per step is 3 steps, so 35 becomes 38.
        drag(view, 200, 221);
        // Dragging to x 400, past the bar's end, is expected to clamp to the maximum, 60.
        drag(view, 221, 400);
        assertEquals(List.of("10,60", "10,10", "10,35", "10,38", "10,60"), heard);
    }
}
