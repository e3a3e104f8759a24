/*
 * Signs the seed family in, opens the vaccine screen for baby 100 and accepts the notice about due
 * vaccines, then adds influenza from the title bar's add menu and marks it done on the cell
 * screen. The cell's result is handed back by hand, and the done state is checked three times: at
 * once, after a pull to refresh, and on a new screen after the baby's stored vaccines are deleted.
 * That last screen must reload the list before the check can pass.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The seed baby's vaccines through the vaccine screens, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccineTest extends ServerTestBase {
    /**
     * The seed baby's id, the same 100 the baby list passes to its timeline.
     */
    private static final long BID = 100;
    /** Influenza, one of the vaccines added by hand, in res/raw/vaccine_list.json. */
    private static final int INFLUENZA = 19;

    @Before
    public void bindSeedBaby() throws Exception {
        // Resets BTDialog's flag through its static setter before the screen opens, so a value
        // left by an earlier test does not carry over.
        BTDialog.setShowing(false);
        signInWithInviteCode("123456");
    }

    @Test
    public void vaccineMarkedDoneStaysDoneAfterRefresh() throws Exception {
        VaccineActivity screen = Robolectric.buildActivity(VaccineActivity.class,
                new Intent().putExtra("bid", BID)).setup().get();
        // A baby past its schedule gets its due vaccines filled in as done, with a notice.
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's dismissal and anything it posted run before the title bar is used.
        shadowOf(Looper.getMainLooper()).idle();

        // add influenza, mark it done, confirm
        TitleBar titleBar = screen.findViewById(R.id.title_bar);
        titleBar.findViewWithTag(TitleBar.TOOL_ADD).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] names = shadowOf(choices).getItems();
        int index = -1;
        // Matching on the visible name keeps the test independent of the item's position; the
        // vaccine_id check below confirms that the chosen item is id 19.
        for (int i = 0; i < names.length; i++) {
            if (names[i].toString().startsWith("Influenza")) {
                index = i;
            }
        }
        shadowOf(choices).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu starts the cell screen for result instead of running it, so the test builds the
        // cell from that intent.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(INFLUENZA, intent.getIntExtra("vaccine_id", 0));
        ActivityController<VaccineCellActivity> cell = Robolectric.buildActivity(VaccineCellActivity.class, intent).setup();
        // Tapping vaccine_status changes the state before OK; settleUntil then waits up to ten
        // seconds for the cell to finish, and its result must be RESULT_OK.
        cell.get().findViewById(R.id.vaccine_status).performClick();
        ((TitleBar) cell.get().findViewById(R.id.title_bar)).findViewWithTag(TitleBar.TOOL_OK).performClick();
        settleUntil(cell.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cell.get()).getResultCode());
        cell.pause().stop().destroy();
        // Delivered by hand, with no data, since Robolectric does not pass results between
        // separately built activities.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        assertDone(screen);

        // pull the list to refresh it from the server
        ListView list = screen.findViewById(R.id.vaccine_list);
        // A down at y 10, then a move and an up at y 300, drags the list 290 pixels downward, the
        // pull that asks for a refresh; settle then lets the reply come back.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300));
        settle(1000);
        assertDone(screen);

        // and on a new screen, with nothing kept on the device
        BTEngine.singleton().getVaccineMgr().deleteVaccByBid(BID);
        // Deleting the stored vaccines first means this screen has no local copy to fall back on.
        VaccineActivity again = Robolectric.buildActivity(VaccineActivity.class,
                new Intent().putExtra("bid", BID)).setup().get();
        settleUntil(() -> findInfluenza(again) != null);
        assertDone(again);
    }

    /**
     * Fails both when influenza is missing and when its status is anything but completed.
     */
    private static void assertDone(VaccineActivity screen) {
        Common.VaccineItem item = findInfluenza(screen);
        assertNotNull(item);
        assertEquals(CommonUI.VaccineStatus.VACCINE_STATE_COMPLETEED, item.status);
    }

    /**
     * Scans the adapter's items for vaccine id 19; a missing adapter or no match gives null, which
     * the settleUntil above treats as not ready yet.
     */
    private static Common.VaccineItem findInfluenza(VaccineActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.vaccine_list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Common.VaccineItem item = (Common.VaccineItem) adapter.getItem(i);
            if (item.vaccId == INFLUENZA) {
                return item;
            }
        }
        return null;
    }

    /**
     * Down time and event time are both now, x is fixed at 100 and the meta state is 0, so only
     * the action and y differ between events.
     */
    private static MotionEvent touch(int action, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0);
    }
}
