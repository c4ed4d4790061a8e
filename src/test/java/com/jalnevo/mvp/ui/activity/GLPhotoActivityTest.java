/*
 * Robolectric tests for GLPhotoActivity and ImageDispose.getDiskBitmap, run on real PNG files
 * written to a temporary folder for each test. The first test launches the activity through its
 * static starter. It checks the title, the Photo built from the file, that the photo reaches the
 * renderer again on resume, that the toolbar's back button finishes the activity, and that
 * destroying it recycles the bitmap. The second test checks the sampling limit and the null
 * results for bad input.
 */
package com.jalnevo.mvp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.model.Photo;
import com.jess.arms.utils.ImageDispose;
import com.lorrabex.scan.R;
import com.lorrabex.scan.base.BaseUrl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes Bitmap encoding, decoding and getPixel work on real pixel data, which
 * the size and colour checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLPhotoActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a solid blue PNG of the given size and returns its path. PNG is lossless, so the
     * quality argument has no effect and every pixel reads back blue.
     */
    private String writePng(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void opensPanoramaTitledWithIdAndBackFinishes() throws Exception {
        String path = writePng("pano.png", 800, 400);
        // Set to 0 so the check after launch shows that the activity changed it to 1.
        BaseUrl.APP_STATUS = 0; // still on the camera's Wi-Fi
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GLPhotoActivity.startActivity(host, "7", path);
        // The intent built by the starter is taken from the host and used to launch the activity
        // under test.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<GLPhotoActivity> controller = Robolectric.buildActivity(GLPhotoActivity.class, intent).setup();
        GLPhotoActivity activity = controller.get();

        assertEquals(1, BaseUrl.APP_STATUS);
        // The expected title is the string resource, three newlines, then the id passed to the
        // starter.
        String title = activity.getString(R.string.standing_camera) + "\n\n\n7";
        assertEquals(title, activity.getTitle().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());

        // The view was handed a Photo of the file's bitmap, and is handed it again on resume.
        Photo photo = ReflectionHelpers.getField(activity, "mTexture");
        Bitmap bitmap = photo.getPhoto();
        assertEquals(800, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
        Object renderer = ReflectionHelpers.getField(activity.findViewById(R.id.photo_image), "mRenderer");
        // Clearing the pending photo first proves that the resume sets it again, to the same
        // instance.
        ReflectionHelpers.setField(renderer, "mPendingPhoto", null);
        controller.pause().resume();
        assertSame(photo, ReflectionHelpers.getField(renderer, "mPendingPhoto"));

        // Clicking every ImageButton in the toolbar reaches its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The bitmap is expected to be recycled only once the activity is destroyed.
        controller.pause().stop().destroy();
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void getDiskBitmapSamplesLargeFilesDown() throws Exception {
        String large = writePng("large.png", 9000, 60);
        Bitmap sampled = ImageDispose.getDiskBitmap(large, true);
        // halved until the longest side is at most 4096: 9000 / 4
        assertEquals(2250, sampled.getWidth());
        // The height is divided by the same factor: 60 / 4 = 15.
        assertEquals(15, sampled.getHeight());
        Bitmap full = ImageDispose.getDiskBitmap(large, false);
        assertEquals(9000, full.getWidth());

        String limit = writePng("limit.png", 60, 4096);
        // A side of exactly 4096 is not reduced.
        assertEquals(4096, ImageDispose.getDiskBitmap(limit, true).getHeight());

        File notImage = folder.newFile("notes.txt");
        // Undecodable content, a missing file and a null path each give null rather than throwing.
        assertNull(ImageDispose.getDiskBitmap(notImage.getPath(), true));
        assertNull(ImageDispose.getDiskBitmap(new File(folder.getRoot(), "gone.png").getPath(), true));
        assertNull(ImageDispose.getDiskBitmap(null, true));
        // The later calls leave the earlier sampled bitmap unrecycled.
        assertFalse(sampled.isRecycled());
    }
}
