package com.dw.btime.tv;

import android.widget.EditText;

import com.dw.btime.engine.BTEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Feedback from its screen reaches the stand-in server; an empty one is refused on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ServerTestBase {
    private Feedback screen;

    @Before
    public void openFeedback() throws Exception {
        readServerLog();
        authDevice();
        screen = Robolectric.buildActivity(Feedback.class).setup().get();
    }

    private void send(String text, String contact) throws Exception {
        ((EditText) screen.findViewById(R.id.et_feedback)).setText(text);
        ((EditText) screen.findViewById(R.id.et_contact)).setText(contact);
        screen.findViewById(R.id.btn_next).performClick();
        // Gives the send time to reach the server and the toast to appear before anything is
        // asserted.
        settle(1000);
    }

    private boolean serverGot(String text) {
        synchronized (serverLog) {
            for (String line : serverLog) {
                // A line counts only if it starts with the feedback prefix and ends with the exact
                // text.
                if (line.startsWith("feedback from") && line.endsWith(": " + text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void feedbackReachesServerAndEmptyIsRefused() throws Exception {
        // Whitespace-only text counts as empty, so the screen refuses it with a toast and stays
        // open.
        send("   ", "");
        assertEquals(screen.getString(R.string.error_add_new_no_des), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        send("Photos load slowly", "lily@example.com");
        // The server's line joins the text, the contact and a further value with percent signs.
        assertTrue(serverGot("Photos load slowly%lily@example.com%6000"));
        assertEquals(screen.getString(R.string.str_feedback_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The contact is kept in the config after a successful send.
        assertEquals("lily@example.com", BTEngine.singleton().getConfig().getFeedbackContact());
    }
}
