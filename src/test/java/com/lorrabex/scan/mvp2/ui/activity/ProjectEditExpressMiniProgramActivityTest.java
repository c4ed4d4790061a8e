/*
 * Exercises the mini-program editing screen the way a caller uses it. start() builds a plain
 * caller activity and lets startForResult build an intent with a type number, a WxStoreBean and
 * request code 7. The screen is then launched from that intent. The tests read the type icons and
 * fields filled from the bean, change them, and check the result intent on confirm. They also
 * check the filter that drops input holding line breaks, and that back leaves without a result.
 * tap() waits a second after each click so the next tap is not dropped.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lorrabex.scan.R;
import com.lorrabex.scan.retrofit.response.WxStoreBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProjectEditExpressMiniProgramActivityTest {

    /** Started the way a caller starts it, through startForResult. */
    private ProjectEditExpressMiniProgramActivity start(Integer type, WxStoreBean bean) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Going through startForResult ties the test to the extras the screen actually reads,
        // whatever their keys are.
        ProjectEditExpressMiniProgramActivity.startForResult(caller, type, bean, 7);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ProjectEditExpressMiniProgramActivity.class, intent).setup().get();
    }

    /** A tap, then time for the next one to count (ButterKnife's debounce, the repeated-tap guard). */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void editsTypeAndFieldsAndConfirms() {
        WxStoreBean bean = new WxStoreBean();
        bean.setAppId("wx01");
        bean.setOriginId("gh_01");
        bean.setPath("pages/shop");
        // Type 2 selects the store icon. Below, type 1 selects reserve, and the tapped express
        // icon is returned as type 3.
        ProjectEditExpressMiniProgramActivity activity = start(2, bean);
        EditText appId = activity.findViewById(R.id.et_app_id);
        EditText path = activity.findViewById(R.id.et_path);
        assertTrue(activity.findViewById(R.id.iv_store).isSelected());
        assertEquals("wx01", appId.getText().toString());
        assertEquals("gh_01", ((EditText) activity.findViewById(R.id.et_origin_id)).getText().toString());
        assertEquals("pages/shop", path.getText().toString());

        // Selecting one type icon clears the other two, so exactly one stays selected.
        tap(activity, R.id.iv_express);
        assertTrue(activity.findViewById(R.id.iv_express).isSelected());
        assertFalse(activity.findViewById(R.id.iv_store).isSelected());
        assertFalse(activity.findViewById(R.id.iv_reserve).isSelected());

        // Leading and trailing spaces are trimmed on confirm: "  wx02 " comes back as "wx02", and
        // the appended "?id=7 " gives "pages/shop?id=7".
        appId.setText("  wx02 ");
        path.getText().append("?id=7 ");
        tap(activity, R.id.tv_confirm);

        assertTrue(activity.isFinishing());
        assertEquals(ProjectEditExpressMiniProgramActivity.PROJECT_EDIT_EXPRESS_MINI_PROGRAM_RESULT_CODE,
                shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(3, result.getIntExtra("type", -1));
        WxStoreBean edited = result.getParcelableExtra("wxStore");
        assertEquals("wx02", edited.getAppId());
        // The origin id, left untouched, is carried over from the starting bean.
        assertEquals("gh_01", edited.getOriginId());
        assertEquals("pages/shop?id=7", edited.getPath());
    }

    @Test
    public void pathRefusesLineBreaksAndUneditedConfirmReturnsNoBean() {
        ProjectEditExpressMiniProgramActivity activity = start(1, null);
        assertTrue(activity.findViewById(R.id.iv_reserve).isSelected());
        EditText path = activity.findViewById(R.id.et_path);
        assertEquals("", path.getText().toString());

        // typed or pasted: any input holding a line break is dropped whole
        path.getText().append("pages/index");
        path.getText().append("\n");
        // Inserting at position 0 still counts as input. The CR LF pair makes the filter drop the
        // whole insertion, not just the break characters.
        path.getText().insert(0, "a\r\nb");
        assertEquals("pages/index", path.getText().toString());

        // nothing edited, no type picked: the result carries neither
        ProjectEditExpressMiniProgramActivity unedited = start(3, null);
        tap(unedited, R.id.tv_confirm);
        // Even with no changes, confirm finishes with result code 1333, but the intent holds no
        // bean and no type extra.
        assertEquals(1333, shadowOf(unedited).getResultCode());
        Intent result = shadowOf(unedited).getResultIntent();
        assertNull(result.getParcelableExtra("wxStore"));
        assertFalse(result.hasExtra("type"));

        // back leaves without a result
        ProjectEditExpressMiniProgramActivity left = start(2, null);
        tap(left, R.id.btn_back);
        assertTrue(left.isFinishing());
        // Back finishes without setting a result, so the caller sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    }
}
