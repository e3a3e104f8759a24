/*
 * Each test goes through the real account screens one by one, building each from the intent the
 * previous one started and handing results back with receiveResult. register chains askCode,
 * codeFromLog and submitCode, finishes on RegisterFinish and returns the new user id, which the
 * asserts compare with the engine and later screens. answerTo captures the arg1 of the message the
 * engine's looper delivers on an API path, so server answer codes can be checked without a screen.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.mediapicker.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration, sign-in and the profile edit through the account screens, against the stand-in
 * server; the verification codes are read from the server's log, where its text messages go.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {
    @Before
    public void authorizeDevice() throws Exception {
        // readServerLog and authDevice come from the base class and run before every test, so each
        // registration starts from an authorized device.
        readServerLog();
        authDevice();
    }

    @Test
    public void registersWithPhoneAndCodeFromServerLog() throws Exception {
        long uid = register("13800000001", "secret1", "Lily's dad");

        assertTrue(BTEngine.singleton().isLogin());
        assertEquals(uid, BTEngine.singleton().getUserMgr().getUID());
        UserData me = BTEngine.singleton().getUserMgr().getMyUserData();
        assertEquals("13800000001", me.getPhone());
        assertEquals("Lily's dad", me.getScreenName());

        AccountInfo account = Robolectric.buildActivity(AccountInfo.class).setup().get();
        settle(800);
        assertEquals("13800000001", ((TextView) account.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals(account.getString(R.string.str_account_info_pwd_set),
                ((TextView) account.findViewById(R.id.tv_pwd)).getText().toString());
    }

    @Test
    public void wrongCodeOrPasswordIsRefusedAndTheRightCodeSignsIn() throws Exception {
        long uid = register("13800000002", "secret2", "Grandma");
        Config config = BTEngine.singleton().getConfig();
        String oldToken = config.getToken();
        // Logging out, then putting the old token back into the config, lets the test ask the
        // server with a token it no longer accepts.
        BTEngine.singleton().getUserMgr().logout(false);
        settle(800);
        assertFalse(BTEngine.singleton().isLogin());
        // The server ended the old token (1008: unknown token).
        config.setToken(oldToken);
        assertEquals(1008, answerTo("/user/has/pwd", () -> BTEngine.singleton().getUserMgr().hasPwd(null)));
        // Clearing the token and authorizing again gives the device a new token, kept in
        // deviceToken for the check after sign-in.
        config.setToken(null);
        authDevice();
        String deviceToken = BTEngine.singleton().getConfig().getToken();

        ValidatePhone validate = askCode("13800000002");
        String code = codeFromLog("13800000002");
        // The wrong code keeps the first five characters and changes the sixth, so it never equals
        // the real one. For example, 483729 becomes 483720 and 483721 becomes 483729. The code
        // needs at least six characters.
        submitCode(validate, code.substring(0, 5) + (code.charAt(5) == '9' ? '0' : '9'));
        assertEquals(String.valueOf(2005), ShadowToast.getTextOfLatestToast());
        assertFalse(validate.isFinishing());
        assertFalse(BTEngine.singleton().isLogin());

        submitCode(validate, code);
        // For a phone already registered, the right code leads to AlreadyVertify instead of
        // RegisterFinish.
        Intent next = shadowOf(validate).getNextStartedActivityForResult().intent;
        assertEquals(AlreadyVertify.class.getName(), next.getComponent().getClassName());
        AlreadyVertify itsMe = Robolectric.buildActivity(AlreadyVertify.class, next).setup().get();
        itsMe.findViewById(R.id.btn_login).performClick();
        settle(1000);

        assertTrue(itsMe.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(itsMe).getResultCode());
        assertTrue(BTEngine.singleton().isLogin());
        assertEquals(uid, BTEngine.singleton().getUserMgr().getUID());
        // Signing in leaves the device token in the config unchanged.
        assertEquals(deviceToken, config.getToken());

        // verifyPassword returns the server's answer code: a wrong password and an unknown phone
        // each give their own nonzero code, and the right pair gives 0.
        assertEquals(2002, verifyPassword("13800000002", "secret9"));
        assertEquals(2001, verifyPassword("13900000000", "secret2"));
        assertEquals(0, verifyPassword("13800000002", "secret2"));
    }

    @Test
    public void editedNicknameIsStoredAndShown() throws Exception {
        long uid = register("13800000003", "secret3", "Mom");
        EditAccountInfo edit = openNicknameEditor();
        assertEquals("Mom", ((EditText) edit.findViewById(R.id.et_change)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_change)).setText("Lily's mom");
        ((ViewGroup) edit.findViewById(R.id.title_bar_right)).getChildAt(0).performClick();
        // The first child of the title bar's right area acts as save; the wait lets the server's
        // answer finish the editor before the checks.
        settle(1000);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The profile screen shows what the server stored.
        Config config = BTEngine.singleton().getConfig();
        // The cached user is put back with the old nickname, so the profile can show the new one
        // only if it loads it from the server.
        UserData stale = config.getUser();
        stale.setScreenName("Mom");
        config.setUser(stale);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonInfo.class).putExtra("uid", uid);
        PersonInfo profile = Robolectric.buildActivity(PersonInfo.class, intent).setup().get();
        settle(800);
        assertEquals("Lily's mom", ((TextView) profile.findViewById(R.id.iv_person_name)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromGalleryIsCroppedUploadedAndShown() throws Exception {
        Robolectric.buildActivity(Launcher.class).setup();
        settle(2600);
        long uid = register("13800000004", "secret4", "Mom");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonInfo.class).putExtra("uid", uid);
        PersonInfo profile = Robolectric.buildActivity(PersonInfo.class, intent).setup().get();
        settle(800);
        profile.findViewById(R.id.person_head).performClick();
        // The head click opens a choice dialog; item 1 is the entry that starts the picker read
        // back on the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300×200 all-red PNG in the cache dir is the picked picture, so isRed can later
            // tell the stored avatar from any other image.
            Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The crop screen is built from the intent the profile started. Its title-bar confirm sets
        // the result that is then handed back to the profile.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        ((ViewGroup) cropper.findViewById(R.id.title_bar_right)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The test waits for the upload prompt to stop being visible, taking that as the end of
        // the upload.
        settleUntil(() -> profile.findViewById(R.id.upload_prompt).getVisibility() != View.VISIBLE);
        profile.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(800);

        // A fresh profile screen shows the avatar the server stored.
        Config config = BTEngine.singleton().getConfig();
        UserData stale = config.getUser();
        // With the cached avatar cleared, the red image can only come from what the server stored.
        stale.setAvatar(null);
        config.setUser(stale);
        PersonInfo fresh = Robolectric.buildActivity(PersonInfo.class, intent).setup().get();
        ImageView head = fresh.findViewById(R.id.iv_person_head);
        settleUntil(() -> head.getDrawable() instanceof BitmapDrawable && isRed((BitmapDrawable) head.getDrawable()));
    }

    /**
     * Samples the middle pixel and accepts strong red with little green or blue, leaving room for
     * scaling and compression: pure red 255,0,0 passes, gray 128,128,128 does not.
     */
    private static boolean isRed(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /** RegisterNew, the code from the server's log on ValidatePhone, then RegisterFinish. */
    private long register(String phone, String pwd, String nick) throws Exception {
        ValidatePhone validate = askCode(phone);
        submitCode(validate, codeFromLog(phone));
        // The started intent must name RegisterFinish; a phone already registered would go to
        // AlreadyVertify and fail here.
        Intent next = shadowOf(validate).getNextStartedActivityForResult().intent;
        assertEquals(RegisterFinish.class.getName(), next.getComponent().getClassName());
        RegisterFinish finish = Robolectric.buildActivity(RegisterFinish.class, next).setup().get();
        assertEquals(phone, ((EditText) finish.findViewById(R.id.et_username)).getText().toString());
        ((EditText) finish.findViewById(R.id.et_psw)).setText(pwd);
        ((EditText) finish.findViewById(R.id.et_psw_repeat)).setText(pwd);
        ((EditText) finish.findViewById(R.id.et_nick)).setText(nick);
        finish.findViewById(R.id.btn_register_finish).performClick();
        settle(1000);
        assertTrue(finish.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());

        // Handing RegisterFinish's OK back makes ValidatePhone finish; only then is the user id
        // read and checked to be nonzero.
        shadowOf(validate).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(validate.isFinishing());
        long uid = BTEngine.singleton().getUserMgr().getUID();
        assertNotEquals(0, uid);
        return uid;
    }

    /** Types the phone on RegisterNew, confirms the text message; the code screen opens. */
    private ValidatePhone askCode(String phone) throws Exception {
        RegisterNew screen = Robolectric.buildActivity(RegisterNew.class).setup().get();
        ((EditText) screen.findViewById(R.id.phone_edit)).setText(phone);
        screen.findViewById(R.id.btn_register).performClick();
        settle(800);
        // The register click shows a confirm dialog first; its positive button starts
        // ValidatePhone, with the phone as the "phone" extra.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(800);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(phone, intent.getStringExtra("phone"));
        return Robolectric.buildActivity(ValidatePhone.class, intent).setup().get();
    }

    private void submitCode(ValidatePhone screen, String code) throws Exception {
        ((EditText) screen.findViewById(R.id.vertify_code_edit)).setText(code);
        screen.findViewById(R.id.btn_submit).performClick();
        settle(800);
    }

    private EditAccountInfo openNicknameEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditAccountInfo.class)
                .putExtra("account_edit_type", 0);
        return Robolectric.buildActivity(EditAccountInfo.class, intent).setup().get();
    }

    private String codeFromLog(String phone) {
        String prefix = "SMS to " + phone + ": verification code ";
        String code = null;
        // The scan holds the lock on the shared log, as the other readers do. The last matching
        // line wins, so a second request for the same phone yields its newest code.
        synchronized (serverLog) {
            for (String line : serverLog) {
                if (line.startsWith(prefix)) {
                    code = line.substring(prefix.length());
                }
            }
        }
        assertNotNull("no code for " + phone + " in the server's log", code);
        return code;
    }

    /** The answer code of a UserMgr call, as the screens registered on its path receive it. */
    private int answerTo(String path, Runnable call) throws Exception {
        // A one-element array lets the lambda store the code; -1 remains if no message arrives on
        // the path during the wait.
        final int[] rc = {-1};
        BTMessageLooper.OnMessageListener listener = msg -> rc[0] = msg.arg1;
        BTEngine.singleton().getMessageLooper().registerReceiver(path, listener);
        call.run();
        settle(600);
        // The listener is removed after the wait, so later calls on the same path no longer write
        // into this array.
        BTEngine.singleton().getMessageLooper().unregisterReceiver(path, listener);
        return rc[0];
    }

    private int verifyPassword(String username, String pwd) throws Exception {
        return answerTo("/user/verify", () -> BTEngine.singleton().getUserMgr().verifyAccount(username, pwd));
    }
}
