/*
 * Builds composite bitmaps: a vertical strip of an activity's photos, saved as a JPEG, and video
 * thumbnails with a play icon drawn over them. puzzleRow first runs fillCell on every cell to
 * parse its JSON record, work out a display size capped at the strip width and find a local file.
 * It sums the heights plus spacing and optionally shrinks everything under a pixel limit. It then
 * decodes each cell with EXIF rotation and draws it centered. Remote photos are drawn only when
 * ImageUrlUtil reports a cached copy on disk, and memory failures surface as OutOfMemoryException
 * from the strip builders but are only printed by the thumbnail builders.
 */
package com.dw.btime.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.tv.R;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PuzzleUtils {
    /**
     * One image slot. gsonData and local are inputs set by the caller, while path, width and
     * height are overwritten by fillCell. A cell is drawable only when path is set and both sizes
     * are positive.
     */
    public static class PuzzleCell {
        String path;
        int width;
        int height;

        public String gsonData;
        public boolean local;
    }

    /**
     * Stacks the activity's photos vertically, centered horizontally, into one bitmap
     * and saves it as JPEG to filePath.
     */
    public static Bitmap puzzleRow(Activity act, int width, int space, String filePath, boolean keepWidth) throws OutOfMemoryException {
            Bitmap bitmap = null;
            if (act == null) {
                return bitmap;
            }
            List<ActivityItem> itemList = act.getItemList();
            if (itemList != null && itemList.size() > 0) {
                List<PuzzleCell> cellList = new ArrayList<PuzzleCell>();
                for (int i = 0; i < itemList.size(); ++i) {
                    ActivityItem item = itemList.get(i);
                    if (item == null) {
                        continue;
                    }
                    // Only items of type 0 are used; a null type counts as 0.
                    int type = item.getType() != null ? item.getType() : 0;
                    if (type != 0) {
                        continue;
                    }
                    PuzzleCell cell = new PuzzleCell();
                    cell.local = ActivityMgr.isLocal(item);
                    cell.gsonData = item.getData();
                    cellList.add(cell);
                }
                // The strip is returned even when writing the file fails, since write errors are
                // only printed.
                bitmap = puzzleRow(cellList, width, space, keepWidth);
                if (bitmap != null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(filePath);
                        // JPEG at quality 85; the finally block closes the stream whether or not
                        // the write succeeded.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        return bitmap;
    }

    /**
     * Stacks the cells vertically, centered horizontally, into one bitmap.
     */
    public static Bitmap puzzleRow(List<PuzzleCell> alCell, int mWidth, int space, boolean keepWidth) throws OutOfMemoryException {
        Bitmap bitmap = null;
        // Rejects null or empty lists, strips narrower than 80 pixels and negative spacing,
        // returning null.
        if (alCell == null || alCell.size() <= 0 || mWidth < 80 || space < 0) {
            return bitmap;
        }
        int height = 0;
        int i;
        boolean bFirst = true;
        for (i = 0; i < alCell.size(); ++i) {
            PuzzleCell cell = alCell.get(i);
            if (cell == null) {
                continue;
            }
            // fillCell resets and recomputes the cell, so no size from an earlier call carries
            // over. Invalid cells add neither height nor spacing. Example: valid heights 600 and
            // 400 with space 10 give 1010.
            fillCell(cell, mWidth);
            if (!isCellValid(cell)) {
                continue;
            }
            if (!bFirst) {
                height += space;
            } else {
                bFirst = false;
            }
            height += cell.height;
        }
        if (height <= 0) {
            return bitmap;
        }
        if (keepWidth) {
            // shrink until the bitmap stays below the pixel limit
            int limitSize = 2000*2000;
            int origWidth = mWidth;
            int origHeight = height;
            // Each round cuts both sides by 5% until width times height drops under 4,000,000
            // pixels. Cell sizes and spacing are then scaled down to match.
            while (mWidth * height >= limitSize)
            {
                height = (int)(height * 0.95);
                mWidth = (int)(mWidth * 0.95);
            }
            // The smaller of the two shrink factors is applied to every valid cell and to the
            // spacing, so the drawn content fits the reduced canvas; truncation can leave a few
            // white rows at the bottom. Example: 1080x5000 shrinks in three rounds to 925x4286, a
            // scale of about 0.856.
            float scale = Math.min((float) mWidth / origWidth, (float) height / origHeight);
            if (scale < 1) {
                space = (int)(space * scale);
                for (PuzzleCell cell : alCell) {
                    if (isCellValid(cell)) {
                        cell.width = (int)(cell.width * scale);
                        cell.height = (int)(cell.height * scale);
                    }
                }
            }
        }

        try {
            // An allocation failure is rethrown as the checked OutOfMemoryException, which callers
            // must handle.
            bitmap = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            throw new OutOfMemoryException(ex.getMessage());
        }
        if (bitmap != null) {
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(bitmap);
            Rect srcRect = new Rect();
            Rect destRect = new Rect();
            canvas.drawColor(Color.WHITE);
            int y = 0;
            bFirst = true;
            for (i = 0; i < alCell.size(); ++i) {
                PuzzleCell cell = alCell.get(i);
                if (cell == null || !isCellValid(cell)) {
                    continue;
                }
                if (!bFirst) {
                    y += space;
                } else {
                    bFirst = false;
                }
                // Decoding happens only here. A cell whose file fails to decode still advances y,
                // leaving a white gap of its height.
                Bitmap bm = decodeCellBitmap(cell);
                if (bm != null) {
                    srcRect.top = 0;
                    srcRect.bottom = bm.getHeight();
                    srcRect.left = 0;
                    srcRect.right = bm.getWidth();
                    destRect.top = y;
                    destRect.bottom = y + cell.height;
                    // Narrower cells are centered. The whole decoded bitmap is stretched into the
                    // cell's rectangle, so the sample size in decodeCellBitmap only bounds memory.
                    if (cell.width < mWidth) {
                        destRect.left = (mWidth - cell.width) / 2;
                    } else {
                        destRect.left = 0;
                    }
                    destRect.right = destRect.left + cell.width;
                    canvas.drawBitmap(bm, srcRect, destRect, p);
                }
                y += cell.height;
            }
        }
        return bitmap;
    }

    /**
     * Loads the image fitted to width x height, then draws the play icon scaled to half of each
     * side at a quarter offset, which centers it. Example: 400x300 puts a 200x150 icon at (100,
     * 75). Returns null for an empty path, a non-positive size or any failed step.
     */
    public static Bitmap puzzleVideoThumb(Context context, String filePath, int width, int height) {
        Bitmap bm = null;
        if (!TextUtils.isEmpty(filePath) && width > 0 && height > 0) {
            try {
                Bitmap fitOutBitmap = Utils.loadFitOutBitmap(filePath, width, height, true);
                if (fitOutBitmap != null) {
                    Bitmap playBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_video_play_nor);
                    if (playBitmap != null) {
                        Bitmap destPlayBitmap = null;
                        try {
                            // A StackOverflowError from scaling is treated as no icon, so no
                            // thumbnail is produced.
                            destPlayBitmap = Bitmap.createScaledBitmap(playBitmap, width / 2, height / 2, true);
                        } catch (StackOverflowError e) {
                            destPlayBitmap = null;
                        }
                        if (destPlayBitmap != null) {
                            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                            Canvas canvas = new Canvas(bm);
                            canvas.drawBitmap(fitOutBitmap, 0, 0, p);
                            canvas.drawBitmap(destPlayBitmap, width / 4, height / 4, p);
                        }
                    }
                }
            } catch (OutOfMemoryException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Keeps the source image's own size and centers the icon at its natural size; returns null
     * when the path is empty or any load fails.
     */
    public static Bitmap puzzleVideoThumb(Context context, String filePath) {
        Bitmap bm = null;
        if (!TextUtils.isEmpty(filePath)) {
            try {
                Bitmap sourceBitmap = Utils.loadBitmap(filePath);
                if (sourceBitmap != null) {
                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();
                    Bitmap playBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_video_play_nor);
                    if (playBitmap != null) {
                        bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                        Canvas canvas = new Canvas(bm);
                        canvas.drawBitmap(sourceBitmap, 0, 0, p);
                        canvas.drawBitmap(playBitmap, (width - playBitmap.getWidth()) / 2, (height - playBitmap.getHeight()) / 2, p);
                    }
                }
            } catch (OutOfMemoryException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Reads only the bounds first, then picks a sample size from the upright dimensions, decodes,
     * and rotates the result by the EXIF angle. Returns null when the bounds read finds no image.
     */
    private static Bitmap decodeCellBitmap(PuzzleCell cell) throws OutOfMemoryException {
        Bitmap bm = null;
        String path = cell.path;
        int w = cell.width;
        int h = cell.height;
        int degree = 0;
        int oh, ow;
        BitmapFactory.Options options = Utils.createNativeAllocOptions(true);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outHeight > 0 && options.outWidth > 0) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            oh = options.outHeight;
            ow = options.outWidth;
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    // For 90 and 270 degrees, the stored width and height are swapped so the
                    // sample size is computed against the upright image.
                    degree = 90;
                    oh = options.outWidth;
                    ow = options.outHeight;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                    oh = options.outWidth;
                    ow = options.outHeight;
                }
            }

            // inSampleSize is the larger of the floored per-axis ratios, at least 1. Example: a
            // 4000x3000 file rotated 90 becomes 3000 wide by 4000 tall. For a 1080x1440 cell, both
            // ratios floor to 2, so it decodes at half size.
            int maxNumOfPixelsY = (int)Math.floor((double)oh / h);
            int maxNumOfPixelsX = (int)Math.floor((double)ow / w);
            options.inSampleSize = maxNumOfPixelsY;
            if (options.inSampleSize < maxNumOfPixelsX) {
                options.inSampleSize = maxNumOfPixelsX;
            }
            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            try {
                bm = BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                bm = null;
                throw new OutOfMemoryException(e.getMessage());
            }
            if (bm != null && degree > 0) {
                Bitmap rotatedBm = Utils.rotate(bm, degree);
                bm = rotatedBm;
            }
        }
        return bm;
    }

    private static boolean isCellValid(PuzzleCell cell) {
        return cell != null && cell.path != null && cell.width > 0 && cell.height > 0;
    }

    /**
     * Keeps images narrower than targetW at their own size; otherwise it sets the width to targetW
     * and scales the height proportionally with rounding. Example: 3000x2000 with target 1080
     * gives 1080x720. A width of 0 stays 0, which makes the cell invalid.
     */
    private static int[] computeScaledSize(int targetW, int width, int height) {
        int[] result = new int[2];
        if (width < targetW) {
            result[0] = width;
            result[1] = height;
        }
        else {
            result[0] = targetW;
            float scale = (float)result[0] / width;
            result[1] = java.lang.Math.round(scale * height);
        }
        return result;
    }

    /**
     * Clears path and size first, then parses gsonData as LocalFileData or FileData according to
     * local; a parse failure leaves the cell invalid. Local cells use their stored file path
     * directly.
     */
    private static void fillCell(PuzzleCell cell, int mWidth) {
        Gson gson = GsonUtil.createGson();
        FileData fd = null;
        LocalFileData lfd = null;
        cell.width = 0;
        cell.height = 0;
        cell.path = null;
        try {
            if (cell.local) {
                lfd = gson.fromJson(cell.gsonData, LocalFileData.class);
            } else {
                fd = gson.fromJson(cell.gsonData, FileData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cell.local) {
            if (lfd != null) {
                int w = 0;
                int h = 0;
                if (lfd.getHeight() != null) {
                    h = lfd.getHeight();
                }
                if (lfd.getWidth() != null) {
                    w = lfd.getWidth();
                }
                int[] scaleSize = computeScaledSize(mWidth, w, h);
                cell.width = scaleSize[0];
                cell.height = scaleSize[1];
                cell.path = lfd.getFilePath();
            }
        } else {
            if (fd != null) {
                int w = 0;
                int h = 0;
                if (fd.getHeight() != null) {
                    h = fd.getHeight();
                }
                if (fd.getWidth() != null) {
                    w = fd.getWidth();
                }
                int[] scaleSize = computeScaledSize(mWidth, w, h);
                cell.width = scaleSize[0];
                cell.height = scaleSize[1];
                // For remote files, asks ImageUrlUtil for paths sized to the cell. Slot 4, a
                // cached larger or smaller variant, is preferred over slot 1, and slot 1 is used
                // only when that file exists. Otherwise path stays null and the cell is skipped.
                String[] stringArray = ImageUrlUtil.getFitinImageUrl(fd, cell.width, cell.height, true);
                if (stringArray != null) {
                    if (stringArray[4] != null) {
                        cell.path = stringArray[4];
                    } else if (Utils.isFileExist(stringArray[1])) {
                        cell.path = stringArray[1];
                    }
                }
            }
        }
    }
}
