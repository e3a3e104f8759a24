package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.TVActivityMgr;
import com.dw.btime.view.tv.GalleryBabyItem;
import com.dw.btime.view.tv.GalleryMediaItem;

import org.bangbang.support.v4.widget.HGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV's baby list and a baby's timeline, signed in with the seed family's invite code, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TVScreensTest extends ServerTestBase {
    /**
     * Built fresh before each test; the timeline test also uses it as the parent that receives the
     * timeline's result.
     */
    private TVBabyListActivity babyList;

    @Before
    public void signInAndOpenBabyList() throws Exception {
        signInWithInviteCode("123456");
        babyList = Robolectric.buildActivity(TVBabyListActivity_.class).setup().get();
        // Runs the main looper for at least a second so the list's server requests come back
        // before any test counts items.
        settle(1000);
    }

    /**
     * The first child is passed as the clicked view at every position, so only the position and
     * its id pick the item; returns the next activity started for result, or null if the click
     * started none.
     */
    private ShadowActivity.IntentForResult click(int position) {
        Gallery gallery = babyList.gallery;
        gallery.performItemClick(gallery.getChildAt(0), position, gallery.getItemIdAtPosition(position));
        return shadowOf(babyList).getNextStartedActivityForResult();
    }

    @Test
    public void babyListOpensTheBabysTimelineAndTheInviteScreen() {
        // The adapter counts two: the seed baby at position 0 and the invite card last, which is
        // why position 1 opens AcceptInvite below.
        assertEquals("the seed baby and the trailing invite card", 2, babyList.gallery.getAdapter().getCount());
        assertEquals("4 posts", ((GalleryBabyItem) babyList.gallery.getChildAt(0)).countText.getText().toString());

        ShadowActivity.IntentForResult timeline = click(0);
        assertEquals(TVTimelineActivity_.class.getName(), timeline.intent.getComponent().getClassName());
        // receiveResult later matches the timeline's result to this request through the same
        // intent.
        assertEquals(121, timeline.requestCode);
        assertEquals(100L, timeline.intent.getLongExtra("bid", 0));

        ShadowActivity.IntentForResult invite = click(1);
        assertEquals(AcceptInvite.class.getName(), invite.intent.getComponent().getClassName());
        assertEquals(25, invite.requestCode);
    }

    @Test
    public void timelineShowsPostsByMonthAndALogoutReturnsToLauncher() throws Exception {
        // Starting the timeline from the list's own intent gives it bid 100 exactly as a real
        // click would.
        Intent timelineIntent = click(0).intent;
        TVTimelineActivity timeline = Robolectric.buildActivity(TVTimelineActivity_.class, timelineIntent).setup().get();
        settle(2000);

        HGridView gallery = timeline.gallery;
        assertEquals("the seed posts", 4, gallery.getAdapter().getCount());
        TVActivityMgr mgr = TVActivityMgr.getInstance(timeline);
        List<Integer> months = new ArrayList<Integer>();
        for (TVActivityMgr.MonthData month : mgr.mYearDatas.get(0).monthList) {
            months.add(month.month);
        }
        // The first year entry must be 2026, and months 9, 10 and 11 are checked by membership, so
        // their order in monthList does not matter.
        assertEquals(2026, mgr.mYearDatas.get(0).year);
        assertTrue("months with posts: " + months, months.contains(11) && months.contains(10) && months.contains(9));
        // the first card shows the post's photo from the file farm, not the placeholder
        GalleryMediaItem card = (GalleryMediaItem) gallery.getChildAt(0);
        assertTrue(((BitmapDrawable) card.thumb0.getDrawable()).getBitmap().getWidth() > 8);

        // The logout comes from the engine, not from a screen; after the looper settles the
        // timeline must have finished itself.
        BTEngine.singleton().getUserMgr().logout(false);
        settle(1000);
        assertTrue(timeline.isFinishing());
        // Robolectric does not carry results between separately built activities, so the
        // timeline's result code and intent are handed to the list by hand; the list must then
        // start the launcher and finish too.
        shadowOf(babyList).receiveResult(timelineIntent, shadowOf(timeline).getResultCode(), shadowOf(timeline).getResultIntent());
        assertEquals(Launcher.class.getName(), shadowOf(babyList).getNextStartedActivity().getComponent().getClassName());
        assertTrue(babyList.isFinishing());
    }
}
