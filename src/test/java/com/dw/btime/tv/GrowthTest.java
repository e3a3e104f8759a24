/*
 * Exercises growth records for one baby through the growth screens and the engine's growth
 * manager. A record is added by pressing the title bar's add tool and building the input screen
 * from the intent the growth screen started for a result. The test then fills in height and
 * weight, picks a date in the dialog, saves, and hands the result back. The list is checked for
 * order, stored values, colour and deletion. The server copy is then refetched, and after an
 * engine re-init a record is added through the manager directly. A second test saves an empty
 * input screen and expects a refusal dialog.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.growth.api.GrowthData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.GrowthListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Growth records of the seed baby through the growth screens, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowthTest extends ServerTestBase {
    /**
     * Baby id sent as the "bid" extra and used for every manager lookup.
     */
    private static final long BID = 100;

    @Before
    public void bindSeedBaby() throws Exception {
        // Resets BTDialog's static showing flag to false, whatever an earlier test left in it.
        BTDialog.setShowing(false);
        signInWithInviteCode("123456");
    }

    @Test
    public void recordsAreAddedListedByTimeAndRemoved() throws Exception {
        GrowthViewActivity screen = Robolectric.buildActivity(GrowthViewActivity.class,
                new Intent().putExtra("bid", BID)).setup().get();
        settle(500);
        // Lily turned one on 2022-05-01; a girl's weight bounds then are 6.3 to 12.8 kg
        Calendar firstBirthday = Calendar.getInstance();
        // Only the date is set; the time of day stays at the current time.
        firstBirthday.set(2022, Calendar.MAY, 1);
        addRecord(screen, Calendar.getInstance(), "111.5", "18.9");
        // Added second but dated earlier, so it must sort below the first.
        addRecord(screen, firstBirthday, "74", "6.5");

        // newest first
        ListView list = screen.findViewById(R.id.growthlist);
        assertEquals(2, list.getAdapter().getCount());
        GrowthListItem first = (GrowthListItem) list.getAdapter().getItem(0);
        GrowthListItem second = (GrowthListItem) list.getAdapter().getItem(1);
        assertTrue(first.growthData.getRecordTime().after(second.growthData.getRecordTime()));
        // Typed text is stored as scaled integers: "111.5" becomes 1115 and "6.5" becomes 6500, a
        // factor of 10 for height and 1000 for weight.
        assertEquals(1115, (int) first.growthData.getHeight());
        assertEquals(6500, (int) second.growthData.getWeight());
        // A fresh row view for position 1, the older record, is built so its weight cell's colour
        // can be read.
        TextView weight = list.getAdapter().getView(1, null, list).findViewById(R.id.growth_wpj_value);
        assertEquals(screen.getResources().getColor(R.color.growthlist_text_normal_color), weight.getCurrentTextColor());
        // The baby's own height follows the newest record (1115), not the older 740.
        assertEquals(1115, (int) BTEngine.singleton().getBabyMgr().getBaby(BID).getHeight());

        // the older one goes: row, "Delete", confirm
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // Item 1 of the row's menu is chosen, and the confirmation dialog that follows is
        // accepted.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion reaches the list asynchronously, so the adapter count is polled instead of
        // asserted at once.
        settleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1115, (int) ((GrowthListItem) list.getAdapter().getItem(0)).growthData.getHeight());

        // the server kept only the newer one
        BTEngine.singleton().getGrowthMgr().deleteGrouthByBid(BID);
        BTEngine.singleton().getGrowthMgr().refreshGrowthList(BID, 0, 100, true);
        settleUntil(() -> !BTEngine.singleton().getGrowthMgr().getGrowthList(BID, false).isEmpty());
        // Exactly one record comes back, the 1115 one the list kept.
        assertEquals(1, BTEngine.singleton().getGrowthMgr().getGrowthList(BID, false).size());

        // the app starts again: the record is stored, nothing cached; one added now joins it
        BTEngine.singleton().init(RuntimeEnvironment.getApplication());
        boolean[] added = {false};
        // One-element array so the lambda can set the flag that settleUntil polls. Locals captured
        // by a lambda must be effectively final.
        BTEngine.singleton().getMessageLooper().registerReceiver("/growth/add", msg -> added[0] = true);
        GrowthData data = new GrowthData();
        data.setBid(BID);
        // Same scale as above: 1120 is 112.0. No weight is set.
        data.setHeight(1120);
        data.setRecordTime(new Date());
        BTEngine.singleton().getGrowthMgr().addGrowth(data);
        settleUntil(() -> added[0]);
        // Two: the record the server kept plus the one just added.
        assertEquals(2, BTEngine.singleton().getGrowthMgr().getGrowthList(BID, false).size());
    }

    @Test
    public void emptyHeightAndWeightAreRefused() throws Exception {
        // Built directly rather than from the growth screen, and nothing is typed before saving.
        Intent intent = new Intent().putExtra("bid", BID).putExtra("add_growth", true);
        GrowthInputActivity input = Robolectric.buildActivity(GrowthInputActivity.class, intent).setup().get();
        save(input);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(input.getString(R.string.growth_pls_input_height_or_weight),
                shadowOf(dialog).getMessage().toString());
        assertFalse(input.isFinishing());
        // Dismisses the refusal dialog, so it is not left showing after the test.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Title bar add, then the input screen the growth screen opens: values, date, save. */
    private void addRecord(GrowthViewActivity screen, Calendar date, String height, String weight) throws Exception {
        TitleBar titleBar = screen.findViewById(R.id.title_bar);
        titleBar.findViewWithTag(TitleBar.TOOL_ADD).performClick();
        // This intent is reused twice: to build the input screen, and later to route its result
        // back to the growth screen.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<GrowthInputActivity> controller = Robolectric.buildActivity(GrowthInputActivity.class, intent).setup();
        GrowthInputActivity input = controller.get();
        ((EditText) input.findViewById(R.id.et_height)).setText(height);
        ((EditText) input.findViewById(R.id.et_weight)).setText(weight);
        View dateField = input.findViewById(R.id.et_date);
        // Only an ACTION_UP is dispatched to the date field, and the date picker dialog is
        // expected to be the latest dialog afterwards.
        dateField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date callback on the main looper, so the picked date is in the form before save
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        save(input);
        // Saving may finish the screen asynchronously, so isFinishing is polled.
        settleUntil(input::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        controller.pause().stop().destroy();
        // Delivers the input screen's result to the growth screen as onActivityResult. The
        // following settle lets the list reload.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        settle(1000);
    }

    /**
     * Presses the title bar's save tool, found by its tag.
     */
    private static void save(GrowthInputActivity input) {
        TitleBar titleBar = input.findViewById(R.id.title_bar);
        titleBar.findViewWithTag(TitleBar.TOOL_SAVE).performClick();
    }
}
