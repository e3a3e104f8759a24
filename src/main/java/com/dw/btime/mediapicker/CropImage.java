/*
 * Shows the image named by the launching intent's data. On save it cuts a centred region of the
 * requested aspect ratio, scales it to the requested size and writes it as JPEG at quality 90 to
 * the output uri. onCreate reads all extras before decoding, and a decode failure ends the
 * activity as cancelled at once. The optional gesture and ad-screen broadcasts sent in onCreate
 * are reversed in onDestroy, so the two must stay paired. cropRect and save share the decoded
 * bitmap and rely on onCreate having produced it.
 */
package com.dw.btime.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.tv.TitleBar;
import com.dw.btime.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the intent's data to the aspect aspectX:aspectY, centred, scales it to
 * outputX x outputY and writes it as JPEG to the EXTRA_OUTPUT uri; the result is RESULT_OK with
 * that uri. hideGestureAndAd keeps the gesture lock and the ad screen away while it is open.
 */
public class CropImage extends Activity {
    /**
     * The longest side, in pixels, that halving the sample size brings the decoded image down to.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    private Bitmap bitmap;
    private Uri output;
    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;
    private boolean hideGestureAndAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        Intent intent = getIntent();
        // Zero, the default, means no ratio or size was asked for; cropRect and save then fall
        // back to the whole image and its own size.
        aspectX = intent.getIntExtra("aspectX", 0);
        aspectY = intent.getIntExtra("aspectY", 0);
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        hideGestureAndAd = intent.getBooleanExtra("hideGestureAndAd", false);
        if (hideGestureAndAd) {
            Utils.sendGestureBroadcast(this, false);
            Utils.sendAdScreenBroadcast(this, true);
        }

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.crop_image_title);
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            @Override
            public void onCancel(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_SAVE);
        titleBar.setOnSaveListener(new TitleBar.OnSaveListener() {
            @Override
            public void onSave(View view) {
                save();
            }
        });

        bitmap = decode(intent.getData());
        if (bitmap == null) {
            CommonUI.showTipInfo(this, R.string.file_error);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hideGestureAndAd) {
            Utils.sendGestureBroadcast(this, true);
            Utils.sendAdScreenBroadcast(this, false);
        }
    }

    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, so the second pass can choose a sample size
            // before any pixels are allocated.
            options.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // Power-of-two sampling: a 5000-pixel side gives 2500 and then 1250, so the sample
            // ends at 4.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return decoded;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The centred part of the image with the asked aspect; the whole image without one. */
    private Rect cropRect() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A zero or negative side of the ratio means no crop.
        if (aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, w, h);
        }
        int cw = w;
        // The crop first tries the full width. For 1000x800 at 1:1 this gives a height of 1000,
        // which is over 800, so the crop becomes 800x800 with left 100 and top 0.
        int ch = w * aspectY / aspectX;
        if (ch > h) {
            ch = h;
            cw = h * aspectX / aspectY;
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    private void save() {
        Rect src = cropRect();
        // A missing output size keeps the crop's own pixels; if only one side is given, the other
        // keeps the crop's size, which can change the aspect.
        int width = outputX > 0 ? outputX : src.width();
        int height = outputY > 0 ? outputY : src.height();
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bitmap filtering smooths the scaling from the source region to the output size.
        new Canvas(cropped).drawBitmap(bitmap, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        boolean saved = false;
        if (output != null) {
            try {
                OutputStream out = getContentResolver().openOutputStream(output);
                saved = cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cropped.recycle();
        // No output uri, a failure to open or write, or compress returning false all end as
        // cancelled with a tip.
        if (!saved) {
            CommonUI.showTipInfo(this, R.string.file_error);
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().setData(output));
        }
        finish();
    }
}
