package com.dw.btime.tv;

import android.widget.EditText;

import com.dw.btime.engine.BTEngine;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feedback from its screen reaches the stand-in server; an empty one is refused on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ServerTestBase {
    private final List<String> serverLog = new ArrayList<String>();
    private final AppenderSkeleton logReader = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            synchronized (serverLog) {
                serverLog.add(event.getRenderedMessage());
            }
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };
    private Feedback screen;

    @Before
    public void openFeedback() throws Exception {
        Logger.getLogger("com.bravero.webser.stub").addAppender(logReader);
        BTEngine.singleton().doAuth(RuntimeEnvironment.getApplication());
        settle(500);
        screen = Robolectric.buildActivity(Feedback.class).setup().get();
    }

    @After
    public void stopReadingLog() {
        Logger.getLogger("com.bravero.webser.stub").removeAppender(logReader);
    }

    private void send(String text, String contact) throws Exception {
        ((EditText) screen.findViewById(R.id.et_feedback)).setText(text);
        ((EditText) screen.findViewById(R.id.et_contact)).setText(contact);
        screen.findViewById(R.id.btn_next).performClick();
        settle(1000);
    }

    private boolean serverGot(String text) {
        synchronized (serverLog) {
            for (String line : serverLog) {
                if (line.startsWith("feedback from") && line.endsWith(": " + text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void feedbackReachesServerAndEmptyIsRefused() throws Exception {
        send("   ", "");
        assertEquals(screen.getString(R.string.error_add_new_no_des), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        send("Photos load slowly", "lily@example.com");
        assertTrue(serverGot("Photos load slowly%lily@example.com%6000"));
        assertEquals(screen.getString(R.string.str_feedback_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("lily@example.com", BTEngine.singleton().getConfig().getFeedbackContact());
    }

    /** Runs the main looper while the app's requests come back (AppTour.settle). */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(millis / 4, 500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
