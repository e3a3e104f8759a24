package com.dw.btime.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.bravero.webser.stub.StubServer;
import com.dw.btime.engine.BTEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.bangbang.support.v4.widget.HGridView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import static com.dw.btime.tv.ServerTestBase.settle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): the stand-in API server, then the app from Launcher (or from the
 * screen named by -Dscreen), following the screens the app opens and handing each result back to
 * the screen that asked for it. Each screen's class and visible text is printed and a PNG of it
 * written to target/screens. Where a screen waits for a person, the tour does what one would: on
 * the invite screen it types the code given by -Dinvite (the seed family's by default) and presses
 * verify; on the baby list it opens the first baby; on the timeline it opens each item of the
 * posts in the large view; then it opens Setting and logs out; on the launch ad it waits for the
 * ad to close. When the app opens nothing more, it is started again once from Launcher, as a
 * person would reopen it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {
    private static final String LAUNCHER = "com.dw.btime.tv.Launcher";
    private static final File OUT = new File("target/screens");
    private int shot;
    private int toasts;
    private Dialog lastDialog;

    @Test
    public void tour() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            BTEngine.singleton().getConfig().setApiUrl(server.getBaseUrl());
            OUT.mkdirs();
            String screen = System.getProperty("screen", "");
            Intent intent = new Intent();
            intent.setClassName("com.dw.btime.tv", screen.isEmpty() ? LAUNCHER : screen);
            follow(intent);
            if (screen.isEmpty() || screen.equals(LAUNCHER)) {
                System.out.println("== reopening the app");
                follow(new Intent().setClassName("com.dw.btime.tv", LAUNCHER));
            }
        } finally {
            server.stop();
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    private final Set<Activity> acted = new HashSet<Activity>();
    private int timelineItem;

    /**
     * Starts a screen, then follows what the app does: a screen it opens is started, and when the
     * top screen finishes its result goes back to the screen that asked for it.
     */
    private void follow(Intent intent) throws Exception {
        start(intent);
        for (int steps = 0; steps < 40 && !stack.isEmpty(); steps++) {
            Activity top = stack.peek().get();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                ActivityController<? extends Activity> done = top.isFinishing() ? stack.pop() : null;
                start(next.intent);
                if (done != null) {
                    done.pause().stop().destroy();
                }
            } else if (top.isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Activity parent = stack.peek().get();
                    shadowOf(parent).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    settle(1500);
                    show(parent);
                    act(parent);
                }
            } else if (!act(top)) {
                break;
            }
        }
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.push(controller);
        settle(2600);
        show(controller.get());
        // A screen the app opened over it at once (the launch ad) comes first.
        if (shadowOf(controller.get()).peekNextStartedActivityForResult() == null) {
            act(controller.get());
        }
    }

    /** What a person does on the screens that wait for input; false when there is nothing to do. */
    private boolean act(Activity activity) throws Exception {
        if (activity instanceof AcceptInvite && acted.add(activity)) {
            EditText code = activity.findViewById(R.id.et_invite_code);
            code.setText(System.getProperty("invite", "123456"));
            Button verify = activity.findViewById(R.id.btn_verify);
            System.out.println("   [typed the invite code and pressed " + verify.getText() + "]");
            verify.performClick();
            settle(3000);
            show(activity);
            return true;
        }
        if (activity instanceof TVBabyListActivity && acted.add(activity)) {
            Gallery gallery = ((TVBabyListActivity) activity).gallery;
            System.out.println("   [pressed OK on the first baby]");
            gallery.performItemClick(gallery.getSelectedView(), 0, gallery.getItemIdAtPosition(0));
            return true;
        }
        if (activity instanceof TVTimelineActivity) {
            HGridView gallery = ((TVTimelineActivity) activity).gallery;
            int count = gallery.getAdapter() == null ? 0 : gallery.getAdapter().getCount();
            if (timelineItem < count) {
                System.out.println("   [pressed OK on post item " + (timelineItem + 1) + " of " + count + "]");
                gallery.performItemClick(null, timelineItem, gallery.getAdapter().getItemId(timelineItem));
                timelineItem++;
                return true;
            }
            if (acted.add(activity)) {
                System.out.println("   [opened Setting, where a person signs out]");
                activity.startActivity(new Intent(activity, Setting.class));
                return true;
            }
        }
        if (activity instanceof TVLargeViewActivity && acted.add(activity)) {
            TVLargeViewActivity view = (TVLargeViewActivity) activity;
            if (awaitPlaying(view, true)) {
                System.out.println("   [playing]");
                show(activity);
                if (awaitPlaying(view, false)) {
                    System.out.println("   [ended]");
                }
            } else {
                System.out.println("   [pressed right]");
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                settle(1500);
            }
            show(activity);
            System.out.println("   [pressed back]");
            activity.onBackPressed();
            return true;
        }
        if (activity instanceof AdScreenActivity && acted.add(activity)) {
            System.out.println("   [waited for the ad to close]");
            settle(BTEngine.singleton().getAdScreenMgr().getAdScreenPresentDuration());
            return true;
        }
        if (activity instanceof Setting && acted.add(activity)) {
            System.out.println("   [pressed Log out and confirmed]");
            activity.findViewById(R.id.tv_logout).performClick();
            settle(300);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(2000);
            show(activity);
            return true;
        }
        return false;
    }

    /** Waits up to 4 s for the screen's video or audio to be playing (or to have ended). */
    private static boolean awaitPlaying(TVLargeViewActivity view, boolean playing) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            boolean now = (view.mVideoPlayer != null && view.mVideoPlayer.isPlaying())
                    || (view.mAudioPlayer != null && view.mAudioPlayer.isPlaying());
            // A video loops; a pass has ended when the screen lets go of its source.
            boolean ended = !now || (view.mVideoPlayer != null && view.mVideoUri == null);
            if ((playing ? now : ended) && (view.mVideoPlayer != null || view.mAudioPlayer != null)) {
                return true;
            }
            settle(100);
        }
        return false;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        for (String t : texts) {
            System.out.println("   " + t);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            lastDialog = dialog;
            List<String> dialogTexts = new ArrayList<String>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("   dialog: " + dialogTexts);
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(OUT, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   png: " + file.getPath());
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.add(kind + ": " + text);
            } else if (view instanceof EditText) {
                texts.add("field: (empty)");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
