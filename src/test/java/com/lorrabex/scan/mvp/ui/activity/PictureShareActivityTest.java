/*
 * Tests PictureShareActivity, which takes a picture either as bytes in its static data field or
 * from a "url" extra, shows it, and saves or shares it. setUp clears data and grants storage
 * permissions before each test. Pictures are made by picture as red PNG bytes whose size shows
 * which source was used. click first lets the fake clock pass 600 ms, and waitFor sleeps in real
 * time between looper idles so work done on other threads can finish. The tests check the saved
 * JPEG and its media scan broadcast, that bytes take precedence over a url and are gone after the
 * screen closes, the no-network case and sharing to WeChat.
 */
package com.lorrabex.scan.mvp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrabex.scan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureShareActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // data is static, so a previous test's bytes would otherwise still be there.
        PictureShareActivity.data = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void sharedBytesAreShownAndSavedAsJpeg() throws Exception {
        // A plain Activity stands in as the caller so the intent that share starts can be read
        // back.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PictureShareActivity.share(caller, picture(40, 30));
        Intent started = shadowOf(caller).getNextStartedActivity();
        // The screen is built from the intent share produced, taking the same path as in the app.
        PictureShareActivity activity = Robolectric.buildActivity(PictureShareActivity.class, started).setup().get();
        // 40 is the width passed to picture, so the shown bitmap comes from the shared bytes.
        assertEquals(40, shownBitmap(activity).getWidth());

        click(activity, R.id.tv_save);
        // The screen finishes itself once saving is done.
        waitFor(activity::isFinishing);
        assertEquals("保存成功", toast());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AlpcerFactory/Share");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // Exactly one file, named shareImage_ followed by digits and .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("shareImage_\\d+\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded: the mime type and the height of 30 show a JPEG at the source
        // size.
        options.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(30, options.outHeight);
        // The last broadcast asks the media scanner to scan the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void bytesWinOverUrlAndUrlSaveNeedsNetwork() {
        PictureShareActivity.data = picture(20, 10);
        ActivityController<PictureShareActivity> withBoth = Robolectric.buildActivity(PictureShareActivity.class,
                urlIntent("http://127.0.0.1:9/none.jpg")).setup();
        // Width 20 is that of the bytes, so they are shown even though a url is also given.
        assertEquals(20, shownBitmap(withBoth.get()).getWidth());
        click(withBoth.get(), R.id.tv_cancel);
        // Destroying the screen clears the bytes, so the next screen has only its url.
        withBoth.pause().stop().destroy();

        // Opened later with a url only: the closed screen's bytes are gone
        PictureShareActivity urlOnly = Robolectric.buildActivity(PictureShareActivity.class,
                urlIntent("http://127.0.0.1:9/none.jpg")).setup().get();
        // With no active network the save reports 网络连接超时 and the screen stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(urlOnly, R.id.tv_save);
        assertEquals("网络连接超时", toast());
        assertFalse(urlOnly.isFinishing());
        click(urlOnly, R.id.mask);
        assertTrue(urlOnly.isFinishing());
    }

    @Test
    public void shareStaysOpenWithoutWeChatAndClosesOnceSent() throws Exception {
        // With this set, starting an intent no activity resolves fails, which the screen reports
        // as 未安装微信.
        shadowOf(app).checkActivities(true);
        PictureShareActivity.data = picture(40, 30);
        PictureShareActivity activity = Robolectric.buildActivity(PictureShareActivity.class).setup().get();
        click(activity, R.id.tv_wechat);
        waitFor(() -> "未安装微信".equals(toast()));
        assertFalse(activity.isFinishing());

        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(weChat, filter);
        click(activity, R.id.tv_wechat_circle);
        waitFor(activity::isFinishing);
        // The share is a SEND aimed at that package and carries the picture as a stream extra.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** utilcode's ToastUtils puts its text into the toast's own view. */
    private static String toast() {
        // Returns null before any toast, so waitFor can poll it.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent urlIntent(String url) {
        return new Intent(app, PictureShareActivity.class).putExtra("url", url);
    }

    private static byte[] picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap shownBitmap(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_image)).getDrawable()).getBitmap();
    }

    /** Clicks past the double-tap guard (half a second) and ButterKnife's debounce. */
    private static void click(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(id).performClick();
        // Runs tasks the click posted without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of 50 ms real sleep, about five seconds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
