/*
 * Checks the picture-editing screen started in plan mode. It must show the plan title, open the
 * image selector from the change button, ignore a cancelled pick, and return the picked path
 * together with its mode. The result is read from the activity's shadow, as a caller would receive
 * it.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorrabex.scan.R;
import com.zachary.imageselector.ImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectEditPicActivityTest {

    @Test
    public void pickedPlanIsReturnedWithItsMode() {
        // The mode extra decides the title; the url extra is the picture shown before any change.
        Intent start = new Intent().putExtra("mode", ProjectEditPicActivity.MODE_PLAN).putExtra("url", "file:///sdcard/old.jpg");
        ProjectEditPicActivity activity = Robolectric.buildActivity(ProjectEditPicActivity.class, start).setup().get();
        assertEquals("添加平面图", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        activity.findViewById(R.id.tv_change).performClick();
        // ButterKnife allows the next click once the main looper has run; later tests click too
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());

        // A cancelled pick leaves the screen's result untouched at RESULT_CANCELED.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        ArrayList<String> picked = new ArrayList<>(List.of("/sdcard/Pictures/plan.jpg"));
        // The picker's answer is a one-entry "select_result" list, and that path is returned as
        // imgPath under PIC_EDIT_RESULT_CODE along with the starting mode.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        assertEquals(ProjectEditPicActivity.PIC_EDIT_RESULT_CODE, shadow.getResultCode());
        assertEquals(ProjectEditPicActivity.MODE_PLAN, shadow.getResultIntent().getIntExtra("mode", -1));
        assertEquals("/sdcard/Pictures/plan.jpg", shadow.getResultIntent().getStringExtra("imgPath"));

    }
}
