package com.dw.btime.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravero.webser.stub.StubServer;
import com.dw.btime.engine.BTEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): the stand-in API server, then the app from Launcher (or from the
 * screen named by -Dscreen), following the screens the app opens. Each screen's class and visible
 * text is printed and a PNG of it written to target/screens. On the invite screen the tour types
 * the code given by -Dinvite (the seed family's by default) and presses verify; when the app opens
 * nothing more, it is started again once from Launcher, as a person would reopen it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {
    private static final String LAUNCHER = "com.dw.btime.tv.Launcher";
    private static final File OUT = new File("target/screens");
    private int shot;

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

    private void follow(Intent intent) throws Exception {
        for (int i = 0; i < 12 && intent != null; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            settle(2600);
            show(activity);
            act(activity);
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            if (!activity.isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** What a person does on the screens that wait for input. */
    private void act(Activity activity) throws Exception {
        if (activity instanceof AcceptInvite) {
            EditText code = activity.findViewById(R.id.et_invite_code);
            code.setText(System.getProperty("invite", "123456"));
            Button verify = activity.findViewById(R.id.btn_verify);
            System.out.println("   [typed the invite code and pressed " + verify.getText() + "]");
            verify.performClick();
            settle(3000);
            show(activity);
        }
    }

    /** Runs the main looper while the app's background requests come back. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(millis / 4, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        for (String t : texts) {
            System.out.println("   " + t);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("   toast: " + toast);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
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
