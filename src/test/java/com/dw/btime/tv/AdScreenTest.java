/*
 * Signs in, reads the server log and brings a Launcher up and down. It then opens About and waits
 * until AdScreenMgr has an image path whose file exists. The first visit must start no ad screen.
 * Restarting About yields the ad screen's intent. The test builds two ad screens from that intent:
 * one to check the image and its closing after the show time, and one to tap and wait for the
 * server's log line of the visit.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dw.btime.engine.AdScreenMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Started signed in, the app pulls the ad the stand-in server holds the first time a screen comes
 * to the front; the next time the ad screen opens over it with that ad, closes itself after the
 * ad's show time, and a tap in its touch area reports the ad's id.
 */
@RunWith(RobolectricTestRunner.class)
public class AdScreenTest extends ServerTestBase {

    @Test
    public void theAppComingBackShowsTheServersAd() throws Exception {
        signInWithInviteCode("123456");
        readServerLog();
        Robolectric.buildActivity(Launcher.class).setup().pause().stop();
        ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
        AdScreenMgr ads = BTEngine.singleton().getAdScreenMgr();
        // Both the path and the file on disk must be there before the restart can show the ad.
        settleUntil(() -> ads.getAdScreenImagePath() != null && new File(ads.getAdScreenImagePath()).exists());
        // On this first time to the front no screen is started; the ad is only fetched.
        assertNull(shadowOf(about.get()).getNextStartedActivity());

        // Stopping and restarting About stands for the app coming back, which starts the ad
        // screen.
        about.pause().stop().restart();
        Intent next = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(AdScreenActivity.class.getName(), next.getComponent().getClassName());
        AdScreenActivity screen = Robolectric.buildActivity(AdScreenActivity.class, next).setup().get();
        assertFalse(screen.isFinishing());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.ad_screen_image)).getDrawable();
        // A width of 1280 shows the screen displays the image fetched from the server.
        assertEquals(1280, image.getBitmap().getWidth());
        // Moving the main looper 3100 ms ahead passes the ad's show time, after which the screen
        // finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(screen.isFinishing());

        AdScreenActivity again = Robolectric.buildActivity(AdScreenActivity.class, next).setup().get();
        Point size = Utils.getDisplaySize(again);
        // The tap lands at half the width and 80% of the height, for example at 960,864 on a
        // 1920×1080 display, which the test takes as inside the touch area.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, size.x * 0.5f, size.y * 0.8f, 0);
        again.findViewById(R.id.ad_screen_image).dispatchTouchEvent(tap);
        settleUntil(() -> {
            synchronized (serverLog) {
                // The server logs the visit; the wait ends on the line for ad 1 with one visit,
                // read under the log's lock.
                return serverLog.contains("ad 1 visited 1 times");
            }
        });
    }
}
