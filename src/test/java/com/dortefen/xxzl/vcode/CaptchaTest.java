package com.dortefen.xxzl.vcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dortefen.xxzl.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The licence page's captcha: the right answer gets the server's token, a wrong one fails. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

    private Object[] outcome;

    @Test
    public void theRightAnswerSucceedsWithTheTokenAndAWrongOneFails() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean right : new boolean[]{true, false}) {
            outcome = null;
            AlertDialog dialog = show(activity);
            String question = ((TextView) dialog.findViewById(R.id.xxzl_captcha_question)).getText().toString();
            String[] terms = question.replace(" = ?", "").split(" \\+ ");
            int sum = Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]);
            ((EditText) dialog.findViewById(R.id.xxzl_captcha_answer)).setText(String.valueOf(right ? sum : sum + 1));
            dialog.findViewById(R.id.xxzl_captcha_submit).performClick();
            await();
            assertEquals(right ? 1 : 0, outcome[0]);
            assertNotNull(outcome[1]);
            assertEquals(right, outcome[2] != null && ((String) outcome[2]).matches("[0-9a-f]{32}"));
            assertTrue(!dialog.isShowing());
        }
        // a cancelled challenge reports -1
        outcome = null;
        show(activity).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, outcome[0]);
        assertNull(outcome[2]);
    }

    private AlertDialog show(Activity activity) throws Exception {
        ShadowAlertDialog.reset();
        Captcha.showCode(activity, "session-1", (code, responseId, token) -> outcome = new Object[]{code, responseId, token});
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no challenge shown");
    }

    private void await() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; outcome == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(outcome);
    }
}
