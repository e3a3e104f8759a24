/*
 * Drives setting and using a gesture password under Robolectric. After sign-in, the create screen
 * gets the same four-cell stroke twice. The About screen, alive the whole time, is then cycled
 * through pause, stop and restart around a gesture broadcast. The unlock screen that one of those
 * restarts starts is fed a wrong stroke and then the right one. The draw helper turns cell indices
 * into synthetic touch events on the lock view and drains the main looper, so the screen has
 * reacted before anything is asserted.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dw.btime.util.Utils;
import com.dw.btime.view.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pattern drawn twice on the create screen becomes the gesture password; the lock screen then
 * opens when the app comes back to the front (not on the way back from another app a screen sent
 * the user to), and refuses another pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class GesturePasswordTest extends ServerTestBase {

    /** Draws one stroke over the cells (row * 3 + column), as a finger would. */
    private static void draw(Activity screen, int... cells) {
        LockPatternView view = (LockPatternView) screen.findViewById(R.id.lock_view);
        // Each cell is a third of the view's width. The same size is used for rows, so a cell's y
        // centre is taken from the width, not the height.
        float size = view.getWidth() / 3f;
        long time = SystemClock.uptimeMillis();
        // Runs cells.length + 1 passes. Pass 0 is DOWN, the last pass is UP, and the rest are
        // MOVE. Math.min keeps the extra UP pass on the final cell: cells 0,1,2,5 give DOWN@0,
        // MOVE@1, MOVE@2, MOVE@5, UP@5.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time, and event times step by 20 ms. The point is the
            // cell's centre: cell 5 is column 2, row 1, so it lands at (2.5*size, 1.5*size).
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action,
                    (cell % 3 + 0.5f) * size, (cell / 3 + 0.5f) * size, 0);
            view.dispatchTouchEvent(event);
            // The event came from obtain's pool and is handed back once the view has consumed it.
            event.recycle();
        }
        // Runs the main-thread work the stroke posted, so the view's listeners have finished
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void patternSetTwiceLocksTheAppComingBackAndAWrongOneIsRefused() throws Exception {
        signInWithInviteCode("123456");
        ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
        ActivityController<GesturePWDCreateActivity> creating = Robolectric.buildActivity(GesturePWDCreateActivity.class).setup();
        GesturePWDCreateActivity create = creating.get();
        draw(create, 0, 1, 2, 5);
        // After one stroke the create screen stays open and shows this tip. Only the identical
        // second stroke finishes it with RESULT_OK.
        assertEquals(create.getString(R.string.str_lock_pwd_unlock_tip),
                ((TextView) create.findViewById(R.id.tv_tip)).getText().toString());
        assertFalse(create.isFinishing());
        draw(create, 0, 1, 2, 5);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        creating.pause().stop().destroy();

        // The broadcast is sent with false. The first restart after it starts no activity, and
        // only the next restart starts the unlock screen.
        Utils.sendGestureBroadcast(about.get(), false);
        settle(100);
        about.pause().stop().restart();
        assertNull(shadowOf(about.get()).getNextStartedActivity());
        about.pause().stop().restart();
        Intent locked = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(GesturePWDUnlockActivity.class.getName(), locked.getComponent().getClassName());
        // Built from the started intent, so the unlock screen gets exactly the extras the About
        // screen put in it.
        GesturePWDUnlockActivity unlock = Robolectric.buildActivity(GesturePWDUnlockActivity.class, locked).setup().get();
        draw(unlock, 0, 3, 6);
        assertFalse(unlock.isFinishing());
        // The wrong three-cell stroke leaves the screen open, and the tip is the try string
        // formatted with 4.
        assertEquals(unlock.getString(R.string.str_lock_app_view_try, 4),
                ((TextView) unlock.findViewById(R.id.tv_lock_tip)).getText().toString());
        draw(unlock, 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
    }
}
