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
        authDevice();
        AdScreenMgr ads = BTEngine.singleton().getAdScreenMgr();
        ads.refreshAdScreen();
        settleUntil(() -> ads.getAdScreenImagePath() != null && new File(ads.getAdScreenImagePath()).exists());
        assertTrue(ads.getAdScreenImagePath().endsWith(".png"));
        assertEquals(3000, ads.getAdScreenPresentDuration());

        AdScreenActivity screen = Robolectric.buildActivity(AdScreenActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.ad_screen_image)).getDrawable();
        assertEquals(1280, image.getBitmap().getWidth());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(screen.isFinishing());
    }
}
