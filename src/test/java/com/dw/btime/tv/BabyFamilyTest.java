package com.dw.btime.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;
import com.dw.btime.view.RelaListItem;
import com.dw.btime.view.RelativeRecItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Babies and their families through the baby and relatives screens, against the stand-in server:
 * a device signed in with the seed invite code creates and edits a baby, a second device joins it
 * with the code the invite screen shows, and the first removes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyFamilyTest extends ServerTestBase {
    private BabyMgr babyMgr;

    @Before
    public void signIn() throws Exception {
        babyMgr = BTEngine.singleton().getBabyMgr();
        BTDialog.setShowing(false);
        newDevice("123456");
        BTEngine.singleton().getCommonMgr().refreshGetClientConfig();
        settleUntil(() -> BTEngine.singleton().getConfig().getRelationshipList(false) != null);
    }

    @Test
    public void babyIsCreatedEditedAndListed() throws Exception {
        BabyCreateActivity create = Robolectric.buildActivity(BabyCreateActivity.class).setup().get();
        next(create);
        assertEquals(create.getString(R.string.error_babyinfo_no_nick), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        long bid = createBaby(create, "Tom");
        assertEquals("Tom", babyMgr.getBaby(bid).getNickName());
        assertEquals(1, (int) babyMgr.getBaby(bid).getRight());

        // the profile opens the nickname editor; an empty name is refused there too
        BabyInfoActivity info = Robolectric.buildActivity(BabyInfoActivity.class,
                new Intent().putExtra("bid", bid)).setup().get();
        EditText nickname = info.findViewById(R.id.et_nickname);
        nickname.performClick();
        Intent editIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        BabyInfoEditActivity edit = Robolectric.buildActivity(BabyInfoEditActivity.class, editIntent).setup().get();
        EditText editField = edit.findViewById(R.id.et_nickname);
        editField.setText("");
        tool(edit, TitleBar.TOOL_SAVE);
        assertEquals(edit.getString(R.string.str_babyinfo_nickname_hint), ShadowToast.getTextOfLatestToast());
        editField.setText("Tommy");
        tool(edit, TitleBar.TOOL_SAVE);
        settleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(info).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("Tommy", nickname.getText().toString());

        // the TV's baby list shows it beside the seed baby, before the invite card
        TVBabyListActivity tvList = Robolectric.buildActivity(TVBabyListActivity_.class).setup().get();
        settleUntil(() -> tvList.gallery.getAdapter().getCount() == 3);
        assertEquals("Tommy", babyMgr.getBaby(bid).getNickName());
        assertEquals("Lily", babyMgr.getBaby(100).getNickName());

        // MENU on Tommy's card; Lily leaves the list meanwhile (removed elsewhere); the overlay
        // still deletes Tommy
        int tommy = ((Common.BabyItem) tvList.gallery.getAdapter().getItem(0)).babyId == bid ? 0 : 1;
        tvList.gallery.setSelection(tommy);
        settle(100);
        tvList.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(tvList.isDeleteMode);
        babyMgr.removeRelative(100, BTEngine.singleton().getUserMgr().getUID());
        settleUntil(() -> tvList.gallery.getAdapter().getCount() == 2);
        tvList.addedItem.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> babyMgr.getBaby(bid) == null);
    }

    @Test
    public void inviteCodeBindsRelative() throws Exception {
        Family family = inviteRelative();
        assertNotNull(babyMgr.getBaby(family.bid));
        guardianSeesRelative(family);

        // the guardian names the relative's relationship; saved again unchanged, the name stays
        editRelationship(family, "Godmother");
        editRelationship(family, null);
        assertEquals("Godmother", babyMgr.getRelative(family.bid, family.relative).getRsName());
    }

    @Test
    public void removedRelativeIsGone() throws Exception {
        Family family = inviteRelative();
        RelationshipList screen = guardianSeesRelative(family);
        ListView list = screen.findViewById(R.id.list);
        int row = rowOf(list, family.relative) + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        Intent infoIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        RelativeInfo info = Robolectric.buildActivity(RelativeInfo.class, infoIntent).setup().get();
        info.findViewById(R.id.ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertNull(babyMgr.getRelative(family.bid, family.relative));
        shadowOf(screen).receiveResult(infoIntent, Activity.RESULT_OK, null);
        assertEquals(-1, rowOf(list, family.relative));

        // the removed relative no longer has the baby, and the old code no longer binds
        useSession(family.relativeToken, family.relative);
        assertTrue(babyMgr.getBabyList().isEmpty());
        int[] rc = {-1};
        BTEngine.singleton().getMessageLooper().registerReceiver("/baby/relative/add/current_user",
                msg -> rc[0] = msg.arg1);
        babyMgr.addCurUser(family.code);
        settleUntil(() -> rc[0] == 7002);
    }

    @Test
    public void phoneBabyListOpensThroughItsTabHost() throws Exception {
        // stands in for MainTabActivity's embedding, which the host can't launch (README)
        MainTabActivity tab = Robolectric.buildActivity(MainTabActivity.class).get();
        ListView babies = phoneList(tab).findViewById(R.id.babylist);
        int row = babies.getHeaderViewsCount();
        settleUntil(() -> babies.getAdapter().getCount() > row);
        babies.performItemClick(babies.getAdapter().getView(row, null, babies), row, 0);
        Intent timeline = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(TVTimelineActivity_.class.getName(), timeline.getComponent().getClassName());
        assertEquals(100, timeline.getLongExtra("bid", 0));

        // with no baby, the empty list's add opens the new baby form
        newDevice(null);
        BabyListActivity empty = phoneList(tab);
        settleUntil(() -> empty.findViewById(R.id.btn_add) != null);
        empty.findViewById(R.id.btn_add).performClick();
        assertEquals(BabyCreateActivity.class.getName(),
                shadowOf(tab).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void familyListShowsVisitsAndInviteSlots() throws Exception {
        Family family = inviteRelative();
        int[] visits = {0};
        BTEngine.singleton().getMessageLooper().registerReceiver("/baby/visit",
                msg -> visits[0] += msg.arg1 == 0 ? 1 : 0);
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(TVTimelineActivity_.class, new Intent().putExtra("bid", family.bid)).setup();
        }
        settleUntil(() -> visits[0] == 2);

        RelationshipList screen = guardianSeesRelative(family);
        ListView list = screen.findViewById(R.id.list);
        int row = rowOf(list, family.relative) + list.getHeaderViewsCount();
        TextView count = list.getAdapter().getView(row, null, list).findViewById(R.id.tv_count_visite);
        assertTrue(count.getText().toString().startsWith(screen.getString(R.string.str_add_relationship_visitnum, 2)
                + "  " + screen.getString(R.string.str_relationshiplist_visite_time, "")));

        // the rows of relatives still to invite show the slots' titles
        int slotRow = list.getAdapter().getCount() - 1;
        assertTrue(list.getAdapter().getItem(slotRow) instanceof RelaListItem.RelaListNullItem);
        TextView slot = list.getAdapter().getView(slotRow, null, list).findViewById(R.id.tv_rela_null1);
        assertFalse(slot.getText().toString().isEmpty());
        for (View v = slot; v != null; v = (View) v.getParent()) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
    }

    @Test
    public void recommendationsFillFreshList() throws Exception {
        long bid = createBaby(Robolectric.buildActivity(BabyCreateActivity.class).setup().get(), "Max");
        RelativeRecListActivity screen = Robolectric.buildActivity(RelativeRecListActivity.class,
                new Intent().putExtra("bid", bid)).setup().get();
        ListView list = screen.findViewById(R.id.list);
        settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());

        // Lily's mom's row opens her profile with what the list fetched for her (created only: the
        // profile's own request is not answered yet)
        int row = recUids(list).indexOf(1L) + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        PersonInfo person = Robolectric.buildActivity(PersonInfo.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).create().get();
        assertEquals("Lily's mom", ((TextView) person.findViewById(R.id.iv_person_name)).getText().toString());

        // another relative joins Lily's family; a pull refresh lists them first, the rest once each
        List<Long> shown = recUids(list);
        Config config = BTEngine.singleton().getConfig();
        String token = config.getToken();
        long uid = config.getUID();
        newDevice("123456");
        shown.add(0, config.getUID());
        useSession(token, uid);
        screen.onDoRefresh(screen.findViewById(R.id.update_bar));
        settleUntil(() -> recUids(list).size() >= shown.size());
        assertEquals(shown, recUids(list));
    }

    /** The recommended users of the list's rows, in order. */
    private static List<Long> recUids(ListView list) {
        List<Long> uids = new ArrayList<Long>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof RelativeRecItem) {
                uids.add(((RelativeRecItem) list.getAdapter().getItem(i)).recUid);
            }
        }
        return uids;
    }

    /** The guardian's relationship screen of the relative: a custom title picked (null: none), saved. */
    private void editRelationship(Family family, String picked) throws Exception {
        AddRelationship edit = Robolectric.buildActivity(AddRelationship.class, new Intent().putExtra("bid", family.bid)
                .putExtra("uid", family.relative).putExtra("is_modify_relative", true)).setup().get();
        if (picked != null) {
            edit.findViewById(R.id.tv_relationship_guanxi).performClick();
            Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("select_relative_code", picked));
        }
        tool(edit, TitleBar.TOOL_SAVE);
        settleUntil(edit::isFinishing);
    }

    /** The guardian's family screen of the baby, once it lists the relative. */
    private RelationshipList guardianSeesRelative(Family family) throws Exception {
        useSession(family.guardianToken, family.guardian);
        RelationshipList screen = Robolectric.buildActivity(RelationshipList.class,
                new Intent().putExtra("bid", family.bid)).setup().get();
        ListView list = screen.findViewById(R.id.list);
        settleUntil(() -> rowOf(list, family.relative) >= 0);
        return screen;
    }

    /** A baby, its guardian (this device) and a relative (a second device) who joined with its code. */
    private static class Family {
        long bid;
        String code;
        long guardian;
        String guardianToken;
        long relative;
        String relativeToken;
    }

    /**
     * Creates a baby, reads its code on the invite screen, and joins it with that code on a
     * second device's invite screen (the TV's).
     */
    private Family inviteRelative() throws Exception {
        Family family = new Family();
        family.bid = createBaby(Robolectric.buildActivity(BabyCreateActivity.class).setup().get(), "Ann");
        family.code = family.bid + babyMgr.getBaby(family.bid).getSecret();
        SendInvite invite = Robolectric.buildActivity(SendInvite.class,
                new Intent().putExtra("bid", family.bid)).setup().get();
        assertTrue(((TextView) invite.findViewById(R.id.tv_invite_code)).getText().toString().contains(family.code));
        Config config = BTEngine.singleton().getConfig();
        family.guardianToken = config.getToken();
        family.guardian = config.getUID();

        newDevice(null);
        AcceptInvite accept = Robolectric.buildActivity(AcceptInvite.class,
                new Intent().putExtra("from_login", true)).setup().get();
        ((EditText) accept.findViewById(R.id.et_invite_code)).setText(family.code);
        accept.findViewById(R.id.btn_verify).performClick();
        settleUntil(accept::isFinishing);
        family.relative = config.getUID();
        family.relativeToken = config.getToken();
        return family;
    }

    /** The phone-style baby list with the tab host as its parent. */
    private static BabyListActivity phoneList(MainTabActivity tab) {
        ActivityController<BabyListActivity> list = Robolectric.buildActivity(BabyListActivity.class);
        shadowOf(list.get()).setParent(tab);
        return list.setup().get();
    }

    /** Fills and saves the new baby form; returns the baby's id. */
    private long createBaby(BabyCreateActivity create, String nickname) throws Exception {
        ((EditText) create.findViewById(R.id.et_nickname)).setText(nickname);
        create.findViewById(R.id.et_birthday).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2022, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        next(create);
        // the new baby's invite screen opens; its OK brings the user back and the screen closes
        settleUntil(() -> shadowOf(create).peekNextStartedActivityForResult() != null);
        Intent toInvite = shadowOf(create).getNextStartedActivity();
        assertEquals(SendInvite.class.getName(), toInvite.getComponent().getClassName());
        SendInvite invite = Robolectric.buildActivity(SendInvite.class, toInvite).setup().get();
        tool(invite, TitleBar.TOOL_OK);
        shadowOf(create).receiveResult(toInvite, shadowOf(invite).getResultCode(), null);
        settleUntil(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        long bid = shadowOf(create).getResultIntent().getLongExtra("bid", 0);
        settleUntil(() -> babyMgr.getBaby(bid) != null && babyMgr.getBaby(bid).getSecret() != null);
        return bid;
    }

    private static void next(BabyCreateActivity create) throws InterruptedException {
        tool(create, TitleBar.TOOL_NEXT);
    }

    private static void tool(Activity screen, int tool) throws InterruptedException {
        ((TitleBar) screen.findViewById(R.id.title_bar)).findViewWithTag(tool).performClick();
        settle(100);
    }

    /** The family list's row of the user, or -1. */
    private static int rowOf(ListView list, long uid) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount() - list.getHeaderViewsCount(); i++) {
            Object item = adapter.getItem(i + list.getHeaderViewsCount());
            if (item instanceof RelaListItem.RelaListRelItem
                    && ((RelaListItem.RelaListRelItem) item).relative.getUID() == uid) {
                return i;
            }
        }
        return -1;
    }

    /** A device session of its own, bound with the invite code when one is given. */
    private void newDevice(String code) throws Exception {
        BTEngine.singleton().getUserMgr().resetDevice();
        BTEngine.singleton().getConfig().setToken(null);
        if (code != null) {
            signInWithInviteCode(code);
        } else {
            authDevice();
        }
    }

    /** Back to a device session of before, with its babies. */
    private void useSession(String token, long uid) throws Exception {
        BTEngine.singleton().getUserMgr().resetDevice();
        BTEngine.singleton().getConfig().setToken(token);
        BTEngine.singleton().getConfig().setUID(uid);
        boolean[] listed = {false};
        BTEngine.singleton().getMessageLooper().registerReceiver("/baby/list/get", msg -> listed[0] = true);
        babyMgr.refreshBabyList();
        settleUntil(() -> listed[0]);
    }
}
