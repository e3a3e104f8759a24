/*
 * Starts the launcher signed out and lets 2.6 s pass. It checks that the device got authorised,
 * the launcher finished, and the next started activity is the invite screen with "from_login"
 * true. That same intent then builds the invite screen, which must show its code field and verify
 * button.
 */
package com.dw.btime.tv;

import android.content.Intent;

import com.dw.btime.engine.BTEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTestBase {

    @Test
    public void signedOutStartAuthsTheDeviceAndOpensTheInviteScreen() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Lets enough looper time pass for authorisation and the launcher's start of the next
        // screen to complete.
        settle(2600);

        assertTrue(BTEngine.singleton().isAuth());
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AcceptInvite.class.getName(), next.getComponent().getClassName());
        // The default of false means the assertion fails if the extra is missing.
        assertTrue(next.getBooleanExtra("from_login", false));

        AcceptInvite invite = Robolectric.buildActivity(AcceptInvite.class, next).setup().get();
        assertNotNull(invite.findViewById(R.id.et_invite_code));
        assertNotNull(invite.findViewById(R.id.btn_verify));
    }
}
