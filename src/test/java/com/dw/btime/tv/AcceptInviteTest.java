/*
 * Checks the invite-code screen, opened with the from_login extra, against the server that
 * ServerTestBase sets up. Each test authorizes the device first. It then types a code and clicks
 * verify through the verify helper. A good code binds and signs in. Blank and wrong codes leave
 * the screen open and signed out. A closed port makes the request fail in the client.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.dw.btime.engine.BTEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcceptInviteTest extends ServerTestBase {
    private AcceptInvite screen;

    @Before
    public void openSignedOut() throws Exception {
        // authDevice runs before the activity is built, so each test starts with the device
        // authorized but no user signed in, as the asserts on isLogin assume.
        authDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcceptInvite.class).putExtra("from_login", true);
        screen = Robolectric.buildActivity(AcceptInvite.class, intent).setup().get();
    }

    private void verify(String code) throws Exception {
        ((EditText) screen.findViewById(R.id.et_invite_code)).setText(code);
        ((Button) screen.findViewById(R.id.btn_verify)).performClick();
        // The click only starts the check; the wait lets the reply be handled before the caller's
        // asserts read the screen.
        settle(1000);
    }

    @Test
    public void seedCodeBindsTheTvToItsBaby() throws Exception {
        verify("123456");

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result carries the bound baby under "bid"; 0 here would mean the extra is missing.
        assertEquals(100L, shadowOf(screen).getResultIntent().getLongExtra("bid", 0));
        assertTrue(BTEngine.singleton().isLogin());
        assertNotNull(BTEngine.singleton().getBabyMgr().getBaby(100));
    }

    @Test
    public void emptyAndWrongCodesAreRefused() throws Exception {
        // The button starts disabled on an empty field, yet a whitespace-only code still reaches
        // the handler and gets the prompt toast.
        assertFalse(screen.findViewById(R.id.btn_verify).isEnabled());
        verify("   ");
        assertEquals(screen.getString(R.string.str_editaccountinfo_invite_code), ShadowToast.getTextOfLatestToast());

        verify("000000");
        // A rejected code shows the server's answer code as the toast text.
        assertEquals("7002", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(BTEngine.singleton().isLogin());
    }

    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        // a port nothing listens on: the request fails in the client, not at the server
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Port 0 lets the system pick a free port; closing the socket leaves a port with no
        // listener.
        int port = closed.getLocalPort();
        closed.close();
        BTEngine.singleton().getConfig().setApiUrl("http://127.0.0.1:" + port);
        verify("123456");
        // String.valueOf turns a missing toast into "null", so the check never throws while
        // waiting.
        settleUntil(() -> screen.getString(R.string.err_network).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.isFinishing());
    }
}
