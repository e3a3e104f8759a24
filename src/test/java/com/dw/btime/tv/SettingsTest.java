/*
 * Opens each settings screen with Robolectric, flips switches, drives the activity through pause,
 * stop and destroy, then builds a fresh instance and checks what it shows. Each test asserts the
 * starting state before clicking, so it depends on the defaults the screens open with, and the
 * second instance can only show what the first one stored.
 */
package com.dw.btime.tv;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Switches changed on the settings and notification screens are there again when the screen
 * reopens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every notification row reuses one layout whose checkbox has the id sic_content_cb, so the
     * row is found first; searching the whole screen for sic_content_cb would return only the
     * first row's box.
     */
    private static CheckBox switchOf(AlertAndNotify screen, int rowId) {
        return (CheckBox) screen.findViewById(rowId).findViewById(R.id.sic_content_cb);
    }

    @Test
    public void notificationSwitchesAreKeptAfterReopening() {
        ActivityController<AlertAndNotify> first = Robolectric.buildActivity(AlertAndNotify.class).setup();
        AlertAndNotify screen = first.get();
        // Before any click, news and forum start on and the baby notice is shown; after both are
        // clicked the notice is gone while event stays on, and the reopened screen must reproduce
        // all three.
        assertTrue(switchOf(screen, R.id.news).isChecked());
        assertTrue(switchOf(screen, R.id.forum).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_baby_notice).getVisibility());

        switchOf(screen, R.id.news).performClick();
        switchOf(screen, R.id.forum).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.tv_baby_notice).getVisibility());
        // Destroying the first instance means the reopened one cannot read in-memory state, only
        // what was saved.
        first.pause().stop().destroy();

        AlertAndNotify reopened = Robolectric.buildActivity(AlertAndNotify.class).setup().get();
        assertFalse(switchOf(reopened, R.id.news).isChecked());
        assertFalse(switchOf(reopened, R.id.forum).isChecked());
        assertTrue(switchOf(reopened, R.id.event).isChecked());
        assertEquals(View.GONE, reopened.findViewById(R.id.tv_baby_notice).getVisibility());
    }

    @Test
    public void settingsScreenKeepsTheWifiUploadChoice() {
        ActivityController<Setting> first = Robolectric.buildActivity(Setting.class).setup();
        assertFalse(((CheckBox) first.get().findViewById(R.id.cb_upload)).isChecked());
        // The click goes to the tv_upload label, not the checkbox, so this also checks that the
        // label toggles the box.
        first.get().findViewById(R.id.tv_upload).performClick();
        assertTrue(((CheckBox) first.get().findViewById(R.id.cb_upload)).isChecked());
        first.pause().stop().destroy();

        Setting reopened = Robolectric.buildActivity(Setting.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.cb_upload)).isChecked());
        // The font switch was never touched and must still read off after reopening.
        assertFalse(((CheckBox) reopened.findViewById(R.id.cb_font)).isChecked());
    }
}
