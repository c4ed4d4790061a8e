/*
 * Drives the licence-upload application screen end to end against a local AlpcerServer. Before
 * each test the server is started, BaseUrl is pointed at it and a signed-in user is saved. The
 * activity is then built with an "id" extra that picks the title and is sent as the certification
 * id. Helpers build the screen, fake the image picker's result with a temp file, tap views after
 * letting the tap guard lapse, and poll for asynchronous outcomes. The first test checks what the
 * server stored, including the uploaded bytes fetched back from the returned URL. The second walks
 * the validation, missing-file, refused-token and no-server branches in turn on live screens.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.base.BaseUrl;
import com.lorrabex.scan.retrofit.response.PersonalInfoBean;
import com.lorrabex.scan.stub.AlpcerServer;
import com.zachary.imageselector.ImageSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CertificationWithPicActivityTest {

    /**
     * Started fresh before every test and stopped after it, so applications recorded by one test
     * never carry into the next.
     */
    private AlpcerServer server;

    @Before
    public void setUp() throws Exception {
        server = new AlpcerServer();
        // Port 0 lets the server take any free port, and the port it returns becomes the base URL,
        // so the screen's requests reach this server.
        BaseUrl.setAlpcerUrl("http://127.0.0.1:" + server.start(0) + "/");
        // The saved name and phone are what the screen pre-fills, and the token is what the server
        // records as the applicant.
        AlpcerLoginManager.getInstance().saveLogin("tok-1", new PersonalInfoBean("张三", "13800000000"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appliesWithUploadedLicence() throws Exception {
        Activity activity = start(48);
        assertEquals("设计师入驻", text(activity, R.id.tv_title));
        assertEquals("张三", text(activity, R.id.et_name));
        assertEquals("13800000000", text(activity, R.id.et_phone));
        File licence = pick(activity, new byte[]{1, 2, 3, 4});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_img_change).getVisibility());
        ((EditText) activity.findViewById(R.id.et_subject)).setText("某某装饰");

        // Submission finishes asynchronously, so the test polls until the screen is finishing
        // instead of asserting right after the tap.
        click(activity, R.id.tv_commit);
        waitFor(activity::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The first recorded application is the only one, since the server was started empty in
        // setUp.
        Map<String, Object> application = server.applications().get(0);
        assertEquals(48, application.get("certificationId"));
        assertEquals("tok-1", application.get("applicant"));
        Map<?, ?> content = (Map<?, ?>) application.get("content");
        assertEquals("张三", content.get("姓名"));
        assertEquals("13800000000", content.get("手机号"));
        assertEquals("某某装饰", content.get("主体名称"));
        // The stored licence field is a URL served back by the server; reading it and comparing
        // bytes with the temp file proves that the picked file itself was uploaded.
        try (InputStream in = new URL((String) content.get("证件")).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(licence.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void refusesEmptyFieldsMissingFileAndServerErrors() throws Exception {
        Activity activity = start(47);
        assertEquals("装修商家入驻", text(activity, R.id.tv_title));
        EditText name = activity.findViewById(R.id.et_name);
        EditText phone = activity.findViewById(R.id.et_phone);
        // Whitespace-only input counts as empty, so the name check fails before any request is
        // made.
        name.setText("  ");
        click(activity, R.id.tv_commit);
        assertEquals("请填写联系人姓名", ShadowToast.getTextOfLatestToast());
        name.setText("李四");
        phone.setText("");
        click(activity, R.id.tv_commit);
        assertEquals("请填写联系人手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13900000000");

        // The picked file is removed before submit
        File licence = pick(activity, new byte[]{5, 6});
        assertTrue(licence.delete());
        click(activity, R.id.tv_commit);
        assertEquals("营业执照文件不存在", ShadowToast.getTextOfLatestToast());

        // Without a token the server answers a non-zero code: shown, loading hidden, the screen stays
        Activity plain = start(50);
        AlpcerLoginManager.getInstance().saveLogin("", new PersonalInfoBean("李四", "13900000000"));
        click(plain, R.id.tv_commit);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the loading dialog opened by the submit, and it must be closed
        // again after the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(plain.isFinishing());

        // No server at all: the shared error handling shows it and hides the loading
        AlpcerServer gone = new AlpcerServer();
        BaseUrl.setAlpcerUrl("http://127.0.0.1:" + gone.start(0) + "/");
        gone.stop();
        click(plain, R.id.tv_commit);
        waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(plain.isFinishing());
        // None of the refused or failed submits may reach the server's store.
        assertTrue(server.applications().isEmpty());
    }

    /**
     * The id extra must be on the intent before setup() runs the lifecycle to resumed, because the
     * title is already checked right after start.
     */
    private static Activity start(int id) {
        Intent intent = new Intent().putExtra("id", id);
        return Robolectric.buildActivity(CertificationWithPicActivity.class, intent).setup().get();
    }

    /** Opens the picker and returns a new image file from it as the picker would. */
    private static File pick(Activity activity, byte[] bytes) throws Exception {
        click(activity, R.id.rl_image);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // A real file is written because the screen checks that the file exists at submit, as the
        // missing-file case shows.
        File file = File.createTempFile("licence", ".png");
        Files.write(file.toPath(), bytes);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getPath());
        // RESULT_OK with a one-path "select_result" list is the shape of answer the picker
        // returns.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        return file;
    }

    private static void click(Activity activity, int id) {
        // Taps closer than the double-tap guard would be dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        // Running the main looper after the tap lets posted work, such as a toast, happen before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about ten seconds. Each round runs main-looper tasks
        // so results posted back from worker threads are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking again after the loop turns a timeout into an assertion failure rather than a
        // silent pass.
        assertTrue(condition.getAsBoolean());
    }
}
