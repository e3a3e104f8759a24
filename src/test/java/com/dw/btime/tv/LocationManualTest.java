/*
 * Follows a place typed by hand back through the location picker. The picker opens with no place
 * passed in, and its row 1 starts the manual screen for a result. The manual screen gets padded
 * text and a tap on the first child of its title bar's right side. The result it returns is handed
 * to the picker, which finishes with the trimmed address. This class does not extend
 * ServerTestBase, so there is no sign-in or server setup.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationManualTest {

    @Test
    public void placeTypedOnManualScreenGoesBackThroughThePicker() {
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // Drains the main looper so the list has its rows before row 1 is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // Row 1 is "enter a place" while no place was passed in.
        ListView list = picker.findViewById(R.id.list);
        // Clicks by position only; a null view is passed since the picker's handling here depends
        // on the position.
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult manualRequest = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(LocationManualActivity.class.getName(), manualRequest.intent.getComponent().getClassName());

        LocationManualActivity manual = Robolectric.buildActivity(LocationManualActivity.class, manualRequest.intent).setup().get();
        ((EditText) manual.findViewById(R.id.manual_edit)).setText("  Riverside Park ");
        ((ViewGroup) manual.findViewById(R.id.title_bar_right)).getChildAt(0).performClick();

        // The manual screen finishes at once with RESULT_OK, and its result is flagged "manual".
        assertTrue(manual.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        Intent chosen = shadowOf(manual).getResultIntent();
        assertTrue(chosen.getBooleanExtra("manual", false));

        // Delivered to the picker as onActivityResult, which in turn finishes the picker with its
        // own result.
        shadowOf(picker).receiveResult(manualRequest.intent, Activity.RESULT_OK, chosen);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Surrounding spaces are removed: "  Riverside Park " comes back as "Riverside Park".
        assertEquals("Riverside Park", shadowOf(picker).getResultIntent().getStringExtra("address"));
    }
}
