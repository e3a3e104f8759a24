/*
 * Checks the TV large view of one post for photos, video and audio. Each test authorises the
 * device and loads the file config until farm data is present. It then builds a post from JSON
 * whose items carry escaped file-data JSON, adds it to the activity manager's container for the
 * baby, and opens TVLargeViewActivity for that baby and act id. Photos are checked through the
 * current holder's image drawable and a D-pad right press. Video and audio are checked through the
 * screen's player fields, polled with settleUntil until they play and then stop.
 */
package com.dw.btime.tv;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.holder.LargeViewAudioHolder;
import com.dw.btime.holder.LargeViewPhotoHolder;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The large view of a post whose files the stand-in server's farm serves: photos page with the
 * remote, a video and an audio play to their end.
 */
@RunWith(RobolectricTestRunner.class)
public class LargeViewTest extends ServerTestBase {
    /**
     * Baby id used both in the post JSON and in the container lookup.
     */
    private static final long BID = 100;

    @Before
    public void loadFileConfig() throws Exception {
        authDevice();
        ImageUrlUtil.getFileConfig();
        // Polls until the config holds a farm list before any file item is shown.
        settleUntil(() -> BTEngine.singleton().getConfig().getFarmDataList() != null);
    }

    /** Puts the post where the timeline leaves the posts it shows, and opens its large view. */
    private TVLargeViewActivity open(long actId, String items) throws Exception {
        // The act id and baby id are concatenated into the JSON, and the items string is placed
        // inside itemList verbatim.
        Activity act = GsonUtil.createGson().fromJson("{\"actid\":" + actId + ",\"BID\":" + BID
                + ",\"des\":\"In the park\",\"itemList\":[" + items + "]}", Activity.class);
        // Putting the post in the baby's container lets the screen, given only the baby and act
        // ids, find it.
        BTEngine.singleton().getActivityMgr().obtainContainer(BID)
                .addActivityList(0, 0, 7, Collections.singletonList(act));
        TVLargeViewActivity screen = Robolectric.buildActivity(TVLargeViewActivity.class,
                TVLargeViewActivity.newIntent(RuntimeEnvironment.getApplication(), BID, actId)).setup().get();
        settle(500);
        return screen;
    }

    private static String item(int type, String fileData) {
        // Item data is JSON held inside a JSON string, so its quotes are escaped: {"fid":501}
        // becomes "{\"fid\":501}".
        return "{\"type\":" + type + ",\"data\":\"" + fileData.replace("\"", "\\\"") + "\"}";
    }

    private static Drawable photoOf(TVLargeViewActivity screen) {
        // Reads whatever drawable the current holder's photo view holds at the moment of the call.
        return ((ImageView) screen.mCurrentHolder.itemView.findViewById(R.id.iv_photo)).getDrawable();
    }

    @Test
    public void photoPagesToTheNextPhoto() throws Exception {
        TVLargeViewActivity screen = open(9001,
                item(0, "{\"fid\":501,\"secret\":\"f501\",\"farm\":1,\"fileType\":1002,\"width\":1280,\"height\":720}")
                        + "," + item(0, "{\"fid\":502,\"secret\":\"f502\",\"farm\":1,\"fileType\":1002,\"width\":720,\"height\":960}"));
        // A positive intrinsic width means the first photo has been decoded and set.
        settleUntil(() -> photoOf(screen).getIntrinsicWidth() > 0);
        assertEquals(0, screen.mCurrentIndex);
        // The decoded width matches the first item's declared width of 1280.
        assertEquals(1280, photoOf(screen).getIntrinsicWidth());
        assertEquals("In the park", screen.mTvDes.getText().toString());

        // Both DOWN and UP are dispatched, as a remote's button press delivers them.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Waits for both the index change and the new photo's decode, since the two happen at
        // different times.
        settleUntil(() -> screen.mCurrentIndex == 1 && photoOf(screen).getIntrinsicWidth() > 0);

        assertTrue(screen.mCurrentHolder instanceof LargeViewPhotoHolder);
        assertEquals(1, screen.mCurrentHolder.getAdapterPosition());
        Drawable second = photoOf(screen);
        // The second item is declared 720 wide and 960 high, so a portrait drawable shows that
        // item was loaded.
        assertTrue("portrait photo", second.getIntrinsicHeight() > second.getIntrinsicWidth());
    }

    @Test
    public void videoPlaysThenEnds() throws Exception {
        TVLargeViewActivity screen = open(9002,
                item(1, "{\"fid\":511,\"secret\":\"f511\",\"farm\":1,\"fileType\":2001,\"width\":320,\"height\":240,\"duration\":1500}"));
        settleUntil(() -> screen.mVideoPlayer != null && screen.mVideoPlayer.isPlaying());
        // The item's duration of 1500 is displayed as 00:02, not 00:01.
        assertEquals("00:02", screen.mTvTotalTime.getText().toString());

        // One pass ends: the screen forgets the remote source (onComplete).
        settleUntil(() -> screen.mVideoUri == null);
        assertNull(screen.mVideoUri);
        // The error text stays hidden, so the reset of mVideoUri came from a normal end rather
        // than from a failure.
        assertEquals(View.GONE, screen.mTvError.getVisibility());
    }

    @Test
    public void audioPlaysThenEnds() throws Exception {
        TVLargeViewActivity screen = open(9003,
                item(2, "{\"fid\":521,\"secret\":\"f521\",\"farm\":1,\"fileType\":3001,\"duration\":1000}"));
        // Item type 2 yields the audio holder as the current page.
        assertTrue(screen.mCurrentHolder instanceof LargeViewAudioHolder);
        settleUntil(() -> screen.mAudioPlayer != null && screen.mAudioPlayer.isPlaying());

        settleUntil(() -> !screen.mAudioPlayer.isPlaying());
        // At the end, elapsed time equals the total: duration 1000 shows as "00:01 / 00:01".
        assertEquals("00:01 / 00:01", timeShown((ViewGroup) screen.mCurrentHolder.itemView));
    }

    /** The time the AudioPlayer shows over the page. */
    private static String timeShown(ViewGroup page) {
        // Returns the first TextView among direct children only, and null if there is none. Nested
        // views are not searched.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TextView) {
                return ((TextView) page.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }
}
