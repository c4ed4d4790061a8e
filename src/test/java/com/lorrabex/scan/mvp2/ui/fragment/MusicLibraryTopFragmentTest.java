/*
 * Drives the music library screen and its tag detail screen end to end against a local stub server
 * whose WAV tracks back Robolectric's shadow media player. setUp logs in, then fetches and
 * registers tracks 1 to 9. Each test starts a screen, waits for its rows to load, taps preview and
 * use buttons and advances the main looper a frame at a time. It then checks the shared
 * AudioPlayer status, the data source of the last created shadow player and each item's state
 * label. tearDown releases the player singleton and stops the server.
 */
package com.lorrabex.scan.mvp2.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.base.BaseUrl;
import com.lorrabex.scan.mvp2.ui.activity.MusicLibraryActivity;
import com.lorrabex.scan.mvp2.ui.activity.MusicTagDetailActivity;
import com.lorrabex.scan.retrofit.response.PersonalInfoBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;
import com.lorrabex.scan.stub.AlpcerServer;
import com.lorrabex.scan.utils.MediaPlayUtils.AudioPlayer;
import com.lorrabex.scan.utils.MediaPlayUtils.ManagedMediaPlayer.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTopFragmentTest {

    private AlpcerServer server;
    private String base;
    /**
     * Shadow of the most recently created MediaPlayer; the create listener replaces it each time
     * the app makes a new player, and assertPlaying reads its data source.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = new AlpcerServer();
        // Port 0 lets the server pick a free port, which start returns; base ends in a slash so
        // url(uid) can append the file path directly.
        base = "http://127.0.0.1:" + server.start(0) + "/";
        BaseUrl.setAlpcerUrl(base);
        AlpcerLoginManager.getInstance().saveLogin("tok-1", new PersonalInfoBean("张三", "13800000000"));
        // The shadow player plays what the stand-in serves: its length from the WAV, prepared at once
        for (int uid = 1; uid <= 9; uid++) {
            try (InputStream in = new URL(url(uid)).openStream()) {
                byte[] wav = in.readAllBytes();
                assertEquals("RIFF", new String(wav, 0, 4));
                // MediaInfo takes a duration in milliseconds and a preparation delay; the duration
                // is the byte count after the 44-byte WAV header divided by 8, so an 8044-byte
                // file would last 1000 ms.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(uid)), new MediaInfo((wav.length - 44) / 8, 0));
            }
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @After
    public void tearDown() {
        // AudioPlayer is a singleton, so without this release one test's track and status would
        // carry into the next.
        AudioPlayer.getInstance().release();
        server.stop();
    }

    @Test
    public void previewsOpensTagAndReturnsUsedTrack() throws Exception {
        AppCompatActivity library = start(MusicLibraryActivity.class, new Intent()).get();
        RecyclerView rows = library.findViewById(R.id.recyclerview);
        assertEquals("轻快: 晨光 街角咖啡 夏日微风", names(rows, 0));
        assertEquals("舒缓: 静夜 街角咖啡 湖畔", names(rows, 1));

        // A second tap while the track is still being prepared only says so
        sub(rows, 0, 0, R.id.rl_body).performClick();
        // Right after the first tap the track is only initialized, since preparation completes
        // once the looper runs in frame().
        assertEquals(Status.INITIALIZED, AudioPlayer.getInstance().getStatus());
        sub(rows, 0, 0, R.id.rl_body).performClick();
        assertEquals("正在准备上一个资源，请稍候", ShadowToast.getTextOfLatestToast());
        frame();
        assertPlaying(rows, 0, 0, 1);

        // Opening a tag pauses the preview
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_tag_name).performClick();
        frame();
        // The tag screen is started for a result; its intent is reused below both to start the
        // detail screen and to route the result back.
        ShadowActivity.IntentForResult detail = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(4759, detail.requestCode);
        assertEquals("舒缓", detail.intent.getStringExtra("tag"));
        assertEquals(Status.PAUSED, AudioPlayer.getInstance().getStatus());
        assertEquals("已暂停", text(rows, 0, 0, R.id.tv_state));

        // The detail screen lists all of the tag's tracks; one is previewed and used
        AppCompatActivity tag = start(MusicTagDetailActivity.class, detail.intent).get();
        RecyclerView list = tag.findViewById(R.id.recyclerview);
        assertEquals("舒缓: 静夜 街角咖啡 湖畔 远山", names(list, 0));
        sub(list, 0, 3, R.id.rl_body).performClick();
        frame();
        assertPlaying(list, 0, 3, 7);
        sub(list, 0, 3, R.id.tv_use).performClick();
        assertTrue(tag.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tag).getResultCode());

        // Delivers the detail screen's result to the library for the same request; the library
        // then finishes with the chosen track in EXTRA_BGM.
        shadowOf(library).receiveResult(detail.intent, Activity.RESULT_OK, shadowOf(tag).getResultIntent());
        assertTrue(library.isFinishing());
        assertEquals("远山", used(library).getBgmSongName());
    }

    @Test
    public void nowPlayingTogglesSwitchesAndStops() throws Exception {
        ActivityController<MusicLibraryActivity> controller = start(MusicLibraryActivity.class, new Intent());
        MusicLibraryActivity library = controller.get();
        RecyclerView rows = library.findViewById(R.id.recyclerview);
        assertEquals("大气: 启航 辉煌时刻 远山", names(rows, 2));
        // tap clicks the item body and runs one frame, so the newly chosen track is prepared and
        // started before the checks.
        tap(rows, 0, 0);
        assertPlaying(rows, 0, 0, 1);
        // The same item toggles pause and resume
        tap(rows, 0, 0);
        assertEquals(Status.PAUSED, AudioPlayer.getInstance().getStatus());
        assertEquals("已暂停", text(rows, 0, 0, R.id.tv_state));
        tap(rows, 0, 0);
        assertPlaying(rows, 0, 0, 1);
        // Another item of the same row takes over
        tap(rows, 0, 1);
        assertPlaying(rows, 0, 1, 2);
        assertEquals("试听", text(rows, 0, 0, R.id.tv_state));
        // An item of another row stops the old one
        tap(rows, 1, 2);
        assertPlaying(rows, 1, 2, 6);
        assertEquals("试听", text(rows, 0, 1, R.id.tv_state));

        // Leaving the tab, or the screen pausing, pauses the preview
        library.getSupportFragmentManager().findFragmentById(R.id.fl_container).setUserVisibleHint(false);
        frame();
        assertEquals(Status.PAUSED, AudioPlayer.getInstance().getStatus());
        assertEquals("已暂停", text(rows, 1, 2, R.id.tv_state));
        tap(rows, 1, 2);
        assertPlaying(rows, 1, 2, 6);
        // pause() drives onPause through the controller; resume brings the screen back so the use
        // button below acts on a resumed activity.
        controller.pause();
        assertEquals(Status.PAUSED, AudioPlayer.getInstance().getStatus());
        controller.resume();

        sub(rows, 2, 0, R.id.tv_use).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        assertEquals("启航", used(library).getBgmSongName());

        // A tag the server does not know is refused and shown
        start(MusicTagDetailActivity.class, new Intent().putExtra("tag", "摇滚"));
        assertEquals("没有这个标签: 摇滚", ShadowToast.getTextOfLatestToast());
    }

    private String url(int uid) {
        return base + "files/bgm/" + uid + ".wav";
    }

    private static <T extends AppCompatActivity> ActivityController<T> start(Class<T> screen, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recyclerview);
        // Rows load over HTTP, so they appear only after polling; a toast also ends the wait,
        // which is how a failed load returns.
        waitFor(() -> rows.getAdapter().getItemCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
        return controller;
    }

    private void assertPlaying(RecyclerView rows, int row, int sub, int uid) {
        assertEquals(Status.STARTED, AudioPlayer.getInstance().getStatus());
        // Compares with the last player created, so this also shows that a new player was made for
        // the expected uid's URL.
        assertEquals(DataSource.toDataSource(url(uid)), player.getDataSource());
        assertEquals("播放中", text(rows, row, sub, R.id.tv_state));
    }

    private static TopBgmBean used(Activity activity) {
        return (TopBgmBean) shadowOf(activity).getResultIntent().getSerializableExtra(MusicLibraryActivity.EXTRA_BGM);
    }

    private static void tap(RecyclerView rows, int row, int sub) {
        sub(rows, row, sub, R.id.rl_body).performClick();
        frame();
    }

    /**
     * Each row holds its tracks as children of ll_bgms; sub indexes that child and finds id inside
     * it, e.g. (1, 2, rl_body) is the body of the second tag's third track.
     */
    private static View sub(RecyclerView rows, int row, int sub, int id) {
        ViewGroup subitems = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ll_bgms);
        return subitems.getChildAt(sub).findViewById(id);
    }

    private static String text(RecyclerView rows, int row, int sub, int id) {
        return ((TextView) sub(rows, row, sub, id)).getText().toString();
    }

    /** "tag: track track ..." as row row shows it. */
    private static String names(RecyclerView rows, int row) {
        View item = rows.findViewHolderForAdapterPosition(row).itemView;
        StringBuilder names = new StringBuilder(((TextView) item.findViewById(R.id.tv_tag_name)).getText() + ":");
        for (int i = 0; i < ((ViewGroup) item.findViewById(R.id.ll_bgms)).getChildCount(); i++) {
            names.append(' ').append(text(rows, row, i, R.id.tv_name));
        }
        return names.toString();
    }

    /** Runs what is due and one layout frame (prepared players start, rows redraw). */
    private static void frame() {
        // Advances the paused main looper by 20 ms of virtual time, running every task due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 50 ms apart, about ten seconds of real time, each followed by a frame
        // so results posted to the main looper from other threads get run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            frame();
        }
        assertTrue(condition.getAsBoolean());
        // One more frame after the condition holds lays out freshly bound rows before callers look
        // up their view holders.
        frame();
    }
}
