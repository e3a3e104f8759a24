/*
 * Seeds the engine's shared activity containers with one post of baby 100, opens the share screen
 * for that post with share type 3, and presses the first child of the title bar's right area. The
 * edit field showing the post's description proves the screen found the seeded post through the
 * bid and actId extras. The share must end in the cancel toast, with the screen left open.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravero.webser.activity.api.Activity;
import com.dw.btime.engine.ActivityContainer;
import com.dw.btime.engine.BTEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareCancelledTest {

    @Test
    public void qzoneShareOfAPostComesBackCancelled() {
        // A post of baby 100 as the timeline holds it.
        Activity act = new Activity();
        act.setActid(7L);
        act.setBID(100L);
        act.setDes("First steps");
        act.setItemList(new ArrayList<>());
        ActivityContainer container = new ActivityContainer();
        container.setBid(100);
        // Adding the container to the engine's list is what lets the screen find the post; the
        // extras below must match bid 100 and actId 7 set here.
        container.addActivityList(2024, 5, 0, new ArrayList<>(Collections.singletonList(act)));
        BTEngine.singleton().getActivityMgr().activityContainers.add(container);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareToFriends.class)
                .putExtra("bid", 100L).putExtra("actId", 7L).putExtra("share_type", 3);
        ShareToFriends screen = Robolectric.buildActivity(ShareToFriends.class, intent).setup().get();
        assertEquals("First steps", ((EditText) screen.findViewById(R.id.et_share)).getText().toString());

        ((ViewGroup) screen.findViewById(R.id.title_bar_right)).getChildAt(0).performClick();
        // Idling runs what the click posted to the main looper, so the toast exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.str_cancel_share), ShadowToast.getTextOfLatestToast());
        // A cancelled share must not close the screen.
        assertFalse(screen.isFinishing());
    }
}
