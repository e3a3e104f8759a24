package com.dw.btime.tv;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dw.btime.engine.AdScreenMgr;
import com.dw.btime.engine.BTEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad the stand-in server holds is fetched by the ad manager and shown by the ad screen, which
 * closes itself after the ad's show time.
 */
@RunWith(RobolectricTestRunner.class)
public class AdScreenTest extends ServerTestBase {

    @Test
    public void showsTheAdTheServerHolds() throws Exception {
        BTEngine.singleton().doAuth(RuntimeEnvironment.getApplication());
        settle(500);
        AdScreenMgr ads = BTEngine.singleton().getAdScreenMgr();
        ads.refreshAdScreen();
        for (int i = 0; i < 40 && (ads.getAdScreenImagePath() == null || !new File(ads.getAdScreenImagePath()).exists()); i++) {
            settle(100);
        }
        assertTrue(ads.getAdScreenImagePath().endsWith(".png"));
        assertEquals(3000, ads.getAdScreenPresentDuration());

        AdScreenActivity screen = Robolectric.buildActivity(AdScreenActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.ad_screen_image)).getDrawable();
        assertEquals(1280, image.getBitmap().getWidth());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(screen.isFinishing());
    }

    /** Runs the main looper while the app's requests come back (AppTour.settle). */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(millis / 4, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
