/*
 * Drives the project settings screen against an AlpcerServer stub started for each test, with a
 * signed-in user saved first, and checks that each change reaches the server and then the local
 * FactoryProjectDb record. Each test opens the screen through start, which first stores a local
 * project with saved, then acts through click and the RecyclerView row helpers. It polls with
 * waitFor, which mixes real sleeps, so network work on other threads can finish, with advancing
 * the main looper. The tests cover successful edits and music picking, refusals and rollbacks, and
 * a screen closed while a request is in flight.
 */
package com.lorrabex.scan.mvp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.base.BaseUrl;
import com.lorrabex.scan.greendao.FactoryProjectDb;
import com.lorrabex.scan.greendao.entity.FactoryProject;
import com.lorrabex.scan.retrofit.response.PersonalInfoBean;
import com.lorrabex.scan.stub.AlpcerServer;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FactoryProjectSettingActivityTest {

    private AlpcerServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        server = new AlpcerServer();
        // start(0) returns the port actually bound; the music preview urls below are built from
        // the same baseUrl, so they must match what the screen requests.
        baseUrl = "http://127.0.0.1:" + server.start(0) + "/";
        // Must run before any screen is built so its requests go to the stub.
        BaseUrl.setAlpcerUrl(baseUrl);
        AlpcerLoginManager.getInstance().saveLogin("tok-1", new PersonalInfoBean("张三", "13800000000"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changesEachSettingOnServerThenLocally() throws Exception {
        server.addProject(7);
        // Only the first tag is attached to project 7, which is why the first chip starts selected
        // and the second does not.
        server.addTag("别墅", 7);
        server.addTag("公寓");
        // Adds 25 tracks named 歌曲1 to 歌曲25, enough for a second page of search results.
        for (int i = 1; i <= 25; i++) {
            long uid = server.addTrack("歌曲" + i, "song" + i + ".mp3", new byte[]{(byte) i});
            // ShadowMediaPlayer only plays data sources it has media info for; this gives each
            // preview url a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(baseUrl + "files/bgm/" + uid + "/song" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Activity activity = start(7);
        // Tags load after the screen opens, so the test waits for both server tags to appear as
        // chips.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.ll_tags)).getChildCount() == 2);
        ViewGroup tags = activity.findViewById(R.id.ll_tags);
        assertEquals("别墅", ((TextView) tags.getChildAt(0)).getText().toString());
        assertTrue(tags.getChildAt(0).isSelected());
        assertFalse(tags.getChildAt(1).isSelected());

        ((EditText) activity.findViewById(R.id.et_phone)).setText("0755-8888");
        click(activity, R.id.tv_phone_save);
        // The local record is written only after the server answers, so waiting on it also means
        // the server has the value asserted on the next line.
        waitFor(() -> "0755-8888".equals(local(7).getPhoneNum()));
        assertEquals("0755-8888", server.project(7).get("phoneNum"));
        ((EditText) activity.findViewById(R.id.et_description)).setText("三室两厅");
        click(activity, R.id.tv_description_save);
        waitFor(() -> "三室两厅".equals(local(7).getProjectDescription()));
        assertEquals("三室两厅", server.project(7).get("projectDescription"));
        click(activity, R.id.switch_opened);
        waitFor(() -> local(7).getIsOpened());
        assertEquals(true, server.project(7).get("isOpened"));
        click(activity, R.id.switch_online);
        waitFor(() -> local(7).getIsOnline());
        assertEquals(true, server.project(7).get("isOnline"));
        // -1 is Activity.RESULT_OK, set once a change has succeeded; compare the 0 left after
        // nothing succeeds in the second test.
        assertEquals(-1, shadowOf(activity).getResultCode());

        // Music: search, page at the end of the list, preview, pick
        click(activity, R.id.ll_bgm);
        ((EditText) activity.findViewById(R.id.et_bgm_search)).setText("歌曲");
        click(activity, R.id.tv_bgm_search);
        RecyclerView list = activity.findViewById(R.id.rv_bgm);
        // 21 rows are 20 songs plus a trailing row; scrolling to that row loads the next page,
        // giving 25 songs plus the end row at position 25.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        list.scrollToPosition(25);
        settle();
        assertEquals("没有更多了", ((TextView) row(list, 25)).getText().toString());

        list.scrollToPosition(0);
        settle();
        row(list, 0).findViewById(R.id.rl_body).performClick();
        settle();
        // A first tap sets the row's play icon to level 1 and a second tap to level 2; tapping
        // another row puts the first back to 0.
        assertEquals(1, playLevel(list, 0));
        row(list, 0).findViewById(R.id.rl_body).performClick();
        settle();
        assertEquals(2, playLevel(list, 0));
        row(list, 1).findViewById(R.id.rl_body).performClick();
        settle();
        assertEquals(0, playLevel(list, 0));
        assertEquals(1, playLevel(list, 1));

        // A new search: the same row now holds another song, and a tap plays it
        ((EditText) activity.findViewById(R.id.et_bgm_search)).setText("歌曲2");
        click(activity, R.id.tv_bgm_search);
        // "歌曲2" matches 歌曲2 and 歌曲20 to 歌曲25, 7 songs plus the end row, so 8.
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        row(list, 1).findViewById(R.id.rl_body).performClick();
        settle();
        // Row 1 held level 1 from the earlier search; had it kept that state, this tap would give
        // level 2 instead of 1.
        assertEquals(1, playLevel(list, 1));

        row(list, 2).findViewById(R.id.iv_check).performClick();
        settle();
        // Tapping the check opens a confirm dialog naming the song at row 2, 歌曲21.
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("歌曲21", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        dialog.findViewById(R.id.btn_comfirm).performClick();
        waitFor(() -> activity.findViewById(R.id.ll_bgm_panel).getVisibility() == View.GONE);
        // The server stores the uid of the 21st track added.
        assertEquals(21L, server.project(7).get("bgmUid"));
        assertEquals("歌曲21", local(7).getBgmSongName());
        assertEquals("歌曲21", ((TextView) activity.findViewById(R.id.tv_bgm_name)).getText().toString());
        // After the pick the panel hides and the list is emptied.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void rollsBackFailedSwitchesSkipsUnchangedEmptyPhoneAndFiltersSymbols() throws Exception {
        // Project 8 is local only: the server refuses every change
        Activity activity = start(8);
        // Project 8 exists only locally, so loading it on open already brings the server's refusal
        // as a toast.
        waitFor(() -> "项目不存在: 8".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // The phone was empty and stays empty: no request, so no loading
        activity.findViewById(R.id.tv_phone_save).performClick();
        // Clicked without settling: a loading dialog started by the click would still be showing
        // here.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(activity, R.id.switch_opened);
        waitFor(() -> "项目不存在: 8".equals(ShadowToast.getTextOfLatestToast()));
        // The switch is put back and the local record keeps false.
        assertFalse(((Switch) activity.findViewById(R.id.switch_opened)).isChecked());
        assertFalse(local(8).getIsOpened());

        // The server's refusal is shown and nothing is kept
        server.addProject(8);
        ((EditText) activity.findViewById(R.id.et_phone)).setText("abc");
        click(activity, R.id.tv_phone_save);
        waitFor(() -> "联系电话格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        // Once the project exists the server checks the phone; its message is shown and the local
        // phone stays null.
        assertNull(local(8).getPhoneNum());

        // A chunk with a listed symbol is dropped whole
        EditText description = activity.findViewById(R.id.et_description);
        // Each append is one chunk: "好#" and "（注）" are refused whole, other characters included,
        // leaving only "你好".
        description.getText().append("好#");
        description.getText().append("你好");
        description.getText().append("（注）");
        assertEquals("你好", description.getText().toString());

        // No server: the online switch goes back too
        ShadowToast.reset();
        // With the stub stopped the request fails; any error text is accepted.
        server.stop();
        click(activity, R.id.switch_online);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(((Switch) activity.findViewById(R.id.switch_online)).isChecked());
        assertFalse(local(8).getIsOnline());
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void closingDuringAChangeDropsItsAnswer() throws Exception {
        server.addProject(9);
        ActivityController<FactoryProjectSettingActivity> screen = Robolectric.buildActivity(FactoryProjectSettingActivity.class,
                new Intent().putExtra("projectId", saved(9))).setup();
        List<Throwable> undelivered = new ArrayList<>();
        // Collects errors RxJava cannot deliver, such as an answer arriving after the screen's
        // subscriptions are gone.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        ((EditText) screen.get().findViewById(R.id.et_phone)).setText("0755-1234");
        screen.get().findViewById(R.id.tv_phone_save).performClick();
        // Destroyed right after the click, before the answer can arrive.
        screen.pause().stop().destroy();
        // Waiting until the server holds the phone ensures the request was answered after the
        // screen was destroyed.
        waitFor(() -> "0755-1234".equals(server.project(9).get("phoneNum")));
        settle();
        assertTrue(undelivered.toString(), undelivered.isEmpty());
    }

    private static Activity start(long uid) {
        Intent intent = new Intent().putExtra("projectId", saved(uid));
        return Robolectric.buildActivity(FactoryProjectSettingActivity.class, intent).setup().get();
    }

    /**
     * id and uid are set to the same value so local(uid) finds the record by id.
     */
    private static long saved(long uid) {
        FactoryProject project = new FactoryProject();
        project.setId(uid);
        project.setUid(uid);
        new FactoryProjectDb().saveProject(project);
        return uid;
    }

    private static FactoryProject local(long id) {
        return new FactoryProjectDb().findProjectById(id);
    }

    private static View row(RecyclerView list, int position) {
        // Returns null for a row not bound yet, so callers scroll and settle first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int playLevel(RecyclerView list, int position) {
        return ((ImageView) row(list, position).findViewById(R.id.iv_play)).getDrawable().getLevel();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static void settle() {
        // Moves Robolectric's clock 100 ms, running any main-thread tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms real sleep and 100 ms of fake time; the assertion fails the
        // test if the condition never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
