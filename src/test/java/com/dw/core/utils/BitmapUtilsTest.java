package com.dw.core.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Bitmap sizing: fit-in keeps the whole picture inside the box, fit-out covers the box, and the
 * decoders sample a file down only as far as the result still reaches that size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(dir.getRoot(), width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertArrayEquals(new int[]{width, height}, new int[]{bitmap.getWidth(), bitmap.getHeight()});
    }

    @Test
    public void fitInAndFitOutSizes() {
        // 400 x 200 into 100 x 100: the width limits fit-in, the height fit-out
        assertArrayEquals(new int[]{100, 50}, BitmapUtils.getFitInSize(400, 200, 100, 100));
        assertArrayEquals(new int[]{200, 100}, BitmapUtils.getFitOutSize(400, 200, 100, 100));
        // a small picture is scaled up to the box
        assertArrayEquals(new int[]{100, 50}, BitmapUtils.getFitInSize(40, 20, 100, 100));
        // rounded to the nearest pixel
        assertArrayEquals(new int[]{700, 513}, BitmapUtils.getFitOutSize(1500, 1100, 700, 500));
    }

    @Test
    public void loadFitInShrinksIntoTheBoxButNeverEnlarges() throws Exception {
        assertSize(400, 300, BitmapUtils.loadFitInBitmap(png(1600, 1200), 400, 400));
        assertSize(200, 100, BitmapUtils.loadFitInBitmap(png(200, 100), 400, 400));
    }

    @Test
    public void loadFitOutCoversTheBox() throws Exception {
        String file = png(1500, 1100);
        assertSize(1000, 1000, BitmapUtils.loadFitOutBitmap(file, 1000, 1000, true));
        // sampled by 2 to 750 x 550, which still covers 700 x 500, then cut to it; sampling
        // further would leave a picture smaller than the box
        assertSize(700, 500, BitmapUtils.loadFitOutBitmap(file, 700, 500, false));
        // without forceScale a picture already inside the box is left as it is
        assertSize(200, 100, BitmapUtils.loadFitOutBitmap(png(200, 100), 400, 400, false));
    }
}
