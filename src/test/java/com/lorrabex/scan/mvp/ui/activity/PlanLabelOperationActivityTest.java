/*
 * Tests PlanLabelOperationActivity, where a label type is chosen from a popup, a picture from the
 * project's list becomes the working picture, and a label or mark is added, dragged on
 * PictureOperationView and confirmed or cancelled. seed stores, before each test, a project whose
 * head image is a.png and two 200 by 100 PNG pictures, a.png and b.png. drag synthesizes touches
 * as down, move and up measured from the view's centre, and idleUntil polls for up to a minute of
 * real time because loading happens off the main thread. Results are read back from
 * ProjectPictureDb after ok or cancel.
 */
package com.lorrabex.scan.mvp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrabex.scan.R;
import com.lorrabex.scan.greendao.FactoryProjectDb;
import com.lorrabex.scan.greendao.ProjectPictureDb;
import com.lorrabex.scan.greendao.entity.FactoryProject;
import com.lorrabex.scan.greendao.entity.PictureLabel;
import com.lorrabex.scan.greendao.entity.ProjectPicture;
import com.lorrabex.scan.widget.PictureOperationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlanLabelOperationActivityTest {

    private long projectId;
    private final ProjectPictureDb pictureDb = new ProjectPictureDb();
    private ProjectPicture picA;

    @Before
    public void seed() throws Exception {
        FactoryProject project = new FactoryProject();
        project.setHeadImgName("a.png");
        new FactoryProjectDb().saveProject(project);
        // The id is filled in by saveProject and is read by picture, so it must be set before the
        // pictures are saved.
        projectId = project.getId();
        picA = picture("a.png");
        picture("b.png");
    }

    private ProjectPicture picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProjectPicture picture = new ProjectPicture();
        picture.setProjectId(projectId);
        picture.setFileName(name);
        picture.setPath(file.getPath());
        pictureDb.savePicture(picture);
        return picture;
    }

    @Test
    public void labelIsPlacedKeptAndRemoved() {
        ActivityController<PlanLabelOperationActivity> controller = start();
        PlanLabelOperationActivity a = controller.get();
        // The header shows the head image name, and the first row, a.png, is marked as that
        // origin.
        assertEquals("原点:a.png", ((TextView) a.findViewById(R.id.tv_head_img)).getText().toString());
        assertTrue(hasText(((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(0), "原点"));

        // Option 1 is the type saved as "window".
        chooseLabel(a, 1);
        pick(a, 0);
        assertEquals("a.png", ((TextView) a.findViewById(R.id.tv_working_img)).getText().toString());
        add(a);
        assertTrue(okShown(a));
        // A new label sits at the centre; moving it 30 right and 10 down puts both saved
        // percentages above 50.
        drag(a, 0, 0, 30, 10);
        click(a, R.id.btn_ok);
        assertFalse(okShown(a));
        List<PictureLabel> labels = pictureDb.findLabelsByPictureId(picA.getId());
        assertEquals(1, labels.size());
        assertEquals("window", labels.get(0).getLabelType());
        assertTrue(labels.get(0).getXPct() > 50 && labels.get(0).getYPct() > 50);

        // cancel drops a new label
        add(a);
        // Cancel drops the unsaved label; the stored count stays 1.
        click(a, R.id.btn_cancel);
        assertFalse(okShown(a));
        assertEquals(1, pictureDb.findLabelsByPictureId(picA.getId()).size());
        controller.pause().stop().destroy();

        // opened again, the label is where it was placed: a tap there selects it
        PlanLabelOperationActivity b = start().get();
        pick(b, 0);
        // The picture and its labels load again after reopening, so the tap at (30, 10) is
        // repeated until the saved label is selected and ok shows; each tap also drags it back to
        // the centre.
        idleUntil(() -> {
            drag(b, 30, 10, 0, 0);
            return okShown(b);
        });
        // dragged out of the picture and confirmed, it is removed
        drag(b, 0, 0, -1000, 0);
        click(b, R.id.btn_ok);
        assertEquals(0, pictureDb.findLabelsByPictureId(picA.getId()).size());
    }

    @Test
    public void markIsSavedOnlyInLowerHalfOfPicture() {
        PlanLabelOperationActivity a = start().get();
        // no working picture yet: nothing to add to
        click(a, R.id.ll_label_add);
        assertFalse(okShown(a));
        assertTrue(hasText(a.getWindow().getDecorView(), "请先在下方选择图片"));

        chooseLabel(a, 3);
        pick(a, 1);
        // 20 above the centre is in the upper half, and 1000 right or left leaves the picture;
        // each ends in acquire_fail with no mark stored.
        float[][] outside = {{0, -20}, {1000, 20}, {-1000, 20}};
        for (float[] move : outside) {
            add(a);
            drag(a, 0, 0, move[0], move[1]);
            click(a, R.id.btn_ok);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.acquire_fail), dialog.getContentView().getText().toString());
            dialog.dismiss();
            // Index 1 is b.png, the picture picked at position 1.
            assertNull(pictureDb.findPicturesByProjectId(projectId).get(1).getMarkX());
        }
        add(a);
        // 10 right and 20 down is in the lower half, so the mark is saved with both values above
        // 50.
        drag(a, 0, 0, 10, 20);
        click(a, R.id.btn_ok);
        ProjectPicture saved = pictureDb.findPicturesByProjectId(projectId).get(1);
        assertTrue(saved.getMarkX() > 50 && saved.getMarkY() > 50);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // The row's marked text appears only after the list refreshes.
        idleUntil(() -> hasText(list.getChildAt(1), "已标记"));
        assertTrue(hasText(a.getWindow().getDecorView(), a.getString(R.string.acquire_success)));
    }

    private ActivityController<PlanLabelOperationActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanLabelOperationActivity.class)
                .putExtra("projectId", projectId);
        ActivityController<PlanLabelOperationActivity> controller =
                Robolectric.buildActivity(PlanLabelOperationActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        // Waits for both picture rows so callers can click them right away.
        idleUntil(() -> list.getChildCount() == 2);
        return controller;
    }

    private void chooseLabel(PlanLabelOperationActivity a, int position) {
        click(a, R.id.ll_label_select);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView options = popup.getContentView().findViewById(R.id.recyclerView);
        idleUntil(() -> options.findViewHolderForAdapterPosition(position) != null);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // Choosing an option closes the popup.
        assertFalse(popup.isShowing());
    }

    private static void pick(PlanLabelOperationActivity a, int position) {
        ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
        idle();
    }

    private static boolean okShown(PlanLabelOperationActivity a) {
        return a.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE;
    }

    /** Adds a label of the chosen type once the working picture has loaded. */
    private void add(PlanLabelOperationActivity a) {
        // Until the working picture loads the add click places nothing, so it is repeated until
        // the view reports a selected label position.
        PictureOperationView view = a.findViewById(R.id.picture_operation_view);
        idleUntil(() -> {
            click(a, R.id.ll_label_add);
            return view.getSelectedLabelPosInPicAsPct() != null;
        });
    }

    /** Touches the picture view at (x, y) from its middle and moves the finger by (dx, dy). */
    private static void drag(PlanLabelOperationActivity a, float x, float y, float dx, float dy) {
        View view = a.findViewById(R.id.picture_operation_view);
        x += view.getWidth() / 2f;
        y += view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Down at (x, y), then move and up both at (x + dx, y + dy), all with time 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], x + (i > 0 ? dx : 0), y + (i > 0 ? dy : 0), 0));
        }
    }

    private static void click(PlanLabelOperationActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Depth-first substring search over every descendant, visible or not.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier condition) {
        // bounded by time: on a busy machine the io thread may take a while
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // SystemClock.sleep moves Robolectric's clock 50 ms so delayed main-thread tasks fall
            // due; the deadline itself is in real time.
            SystemClock.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
