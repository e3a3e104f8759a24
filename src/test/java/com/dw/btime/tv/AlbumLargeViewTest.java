/*
 * Before each test, resets BTDialog's showing flag, signs in with the invite code and waits for
 * the farm data list after loading the file config. The test posts a two-photo activity straight
 * through CloudCommand and opens the album at March 2025. It finds the post's first thumbnail by
 * walking the view tree and opens it in the large view. Photos are deleted through the more menu.
 * After each deletion, onServer reloads that month from the server to see what remains. Recursive
 * view walks find thumbnails by post and item id and menu entries by visible text.
 */
package com.dw.btime.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.NewActivityRes;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.album.AlbumActivity;
import com.dw.btime.album.AlbumThumbnailView;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.CloudCommand;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.view.BTDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The baby's album opens a post's photo in the large view, where the photos are deleted one by
 * one: the first through an update of the post, the last through deleting the post.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumLargeViewTest extends ServerTestBase {
    /**
     * The baby id the seed invite code binds; posts, the album intent and the server lookups all
     * use it.
     */
    private static final long BID = 100;

    @Before
    public void bindSeedBaby() throws Exception {
        // The flag is static and outlives a single test, so it is reset before any dialog is
        // needed.
        BTDialog.setShowing(false);
        signInWithInviteCode("123456");
        ImageUrlUtil.getFileConfig();
        // Photo loading uses the farm data in the config, which arrives asynchronously after
        // getFileConfig.
        settleUntil(() -> BTEngine.singleton().getConfig().getFarmDataList() != null);
    }

    @Test
    public void photoOpenedFromTheAlbumIsDeleted() throws Exception {
        // Two photos with different fids, posted at a March 2025 time so the post falls in the
        // month opened below.
        Activity posted = post("2025-03-08T10:00:00.000+08:00",
                "{\"fid\":501,\"secret\":\"f501\",\"farm\":1,\"fileType\":1002,\"width\":1280,\"height\":720}",
                "{\"fid\":502,\"secret\":\"f502\",\"farm\":1,\"fileType\":1002,\"width\":720,\"height\":960}");
        long actId = posted.getActid();

        // the album's March 2025, then the post's first photo
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("bid", BID))
                .setup().get();
        settle(1000);
        openMonth(album.findViewById(R.id.album_list_view), 2025, 3);
        settle(1000);
        AlbumThumbnailView thumb = thumbnail(album.findViewById(R.id.gallery), actId, posted.getItemList().get(0).getItemid());
        assertNotNull(thumb);
        thumb.performClick();
        Intent open = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(LargeViewActivity.class.getName(), open.getComponent().getClassName());
        LargeViewActivity large = Robolectric.buildActivity(LargeViewActivity.class, open).setup().get();
        settle(500);
        TextView title = large.findViewById(R.id.title);
        // The title reads position over count: the first of two photos.
        assertEquals("1/2", title.getText().toString());

        // more, delete, OK: the post is sent without the photo
        deleteShownPhoto(large);
        // The title drops to 1/1 once the update is done; the server then holds only the item for
        // fid 502.
        settleUntil(() -> "1/1".equals(title.getText().toString()));
        List<ActivityItem> items = onServer(actId).getItemList();
        assertEquals(1, items.size());
        // Each item's data is a JSON string of FileData; parsing it shows the photo left is the
        // second one.
        assertEquals(502, (long) GsonUtil.createGson().fromJson(items.get(0).getData(), FileData.class).getFid());

        // the last photo: the post goes, and the album hears of the change
        deleteShownPhoto(large);
        // Deleting the last photo deletes the post, and the large view closes itself with
        // data_updated set.
        settleUntil(() -> large.isFinishing());
        Intent result = shadowOf(large).getResultIntent();
        assertTrue(result.getBooleanExtra("data_updated", false));
        assertNull(onServer(actId));
        // The album gets the large view's result; it takes two back presses to finish, and it then
        // reports RESULT_OK.
        shadowOf(album).receiveResult(open, android.app.Activity.RESULT_OK, result);
        album.onBackPressed();
        album.onBackPressed();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(album).getResultCode());
    }

    /** A post of the photos at the time, sent to the server as the app sends a new post. */
    private static Activity post(String time, String... photos) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String photo : photos) {
            // toJson turns each photo's JSON into a quoted string, so data holds it escaped, e.g.
            // {"type":0,"data":"{\"fid\":501,...}"}; a comma goes before every item but the first.
            items.append(items.length() > 0 ? "," : "").append("{\"type\":0,\"data\":")
                    .append(GsonUtil.createGson().toJson(photo)).append("}");
        }
        Activity act = GsonUtil.createGson().fromJson("{\"BID\":" + BID + ",\"actiTime\":\"" + time
                + "\",\"itemList\":[" + items + "]}", Activity.class);
        // A one-element array lets the anonymous listener hand back the created post; the wait
        // ends once afterResponse fills it.
        final Activity[] posted = new Activity[1];
        BTEngine.singleton().getCloudCommand().runPost("/acti/new", null, act, NewActivityRes.class,
                new CloudCommand.OnResponseListener() {
                    @Override
                    public void onResponse(int what, int rc, Object obj) {
                    }

                    @Override
                    public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
                        posted[0] = ((NewActivityRes) obj).getActi();
                    }
                });
        settleUntil(() -> posted[0] != null);
        return posted[0];
    }

    /** Clicks the album list's row of the month, under its year's row. */
    private static void openMonth(ListView list, int year, int month) {
        String yearText = list.getResources().getString(R.string.album_year_item, year);
        String monthText = list.getResources().getString(R.string.album_month_item, month);
        boolean inYear = false;
        // Rows are read in adapter order. A year row sets whether the month rows after it belong
        // to the wanted year, so a March under another year is skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView yearView = row.findViewById(R.id.album_year);
            TextView monthView = row.findViewById(R.id.month);
            if (yearView != null) {
                inYear = yearText.equals(yearView.getText().toString());
            } else if (inYear && monthView != null && monthText.equals(monthView.getText().toString())) {
                list.performItemClick(row, i + list.getHeaderViewsCount(), i);
                return;
            }
        }
        // Reaching the end without a match fails the test, naming the year and month.
        throw new AssertionError("no row for " + year + "/" + month);
    }

    private static AlbumThumbnailView thumbnail(View view, long actId, long itemId) {
        // Depth-first; a thumbnail with other ids yields null, so the search goes on through its
        // siblings.
        if (view instanceof AlbumThumbnailView) {
            AlbumThumbnailView thumb = (AlbumThumbnailView) view;
            return thumb.getActId() == actId && thumb.getItemId() == itemId ? thumb : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AlbumThumbnailView found = thumbnail(((ViewGroup) view).getChildAt(i), actId, itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The top bar's more, the action bar's delete, the prompt's OK. */
    private static void deleteShownPhoto(LargeViewActivity large) throws Exception {
        large.findViewById(R.id.btn_more).performClick();
        // The delete entry is found by its text among the views shown under the root.
        shownWithText(large.findViewById(R.id.root), large.getString(R.string.str_add_new_delete)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
    }

    private static View shownWithText(View view, String text) {
        // isShown skips hidden views that carry the same text, so only the entry on screen is
        // clicked.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The post as the server now lists it for its month, or null. */
    private static Activity onServer(long actId) throws Exception {
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        // Refreshes the month from the server, waits, then searches the engine's list for it; null
        // means the post is no longer listed.
        mgr.refreshActivityList(BID, "baby", 2025, 3);
        settle(500);
        for (Activity act : mgr.getActivityList(BID, 2025, 3)) {
            if (act.getActid() == actId) {
                return act;
            }
        }
        return null;
    }
}
