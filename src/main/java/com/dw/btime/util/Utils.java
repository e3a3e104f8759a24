package com.dw.btime.util;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.RelationshipCode;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.growth.api.GrowthData;
import com.bravero.webser.user.api.UserData;
import com.bravero.webser.vaccine.api.VaccineInfo;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.engine.UpdateVersionItem;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.view.ActiListItem;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers of the app.
 */
public class Utils {
    private static final String TAG = "Utils";

    /** Logs the identifiers this device can be told apart by. */
    public static void printPlausibleUUIDs(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, "android_id=" + androidId + " serial=" + android.os.Build.SERIAL);
    }

    /** The given day at the given hour, minute, second and millisecond. */
    public static long getCustomTimeInMillis(Date date, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTimeInMillis();
    }

    public static boolean networkIsAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The address a url finally answers from, or null when it can't be reached. */
    public static String getRedirectUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(true);
            conn.getResponseCode();
            String result = conn.getURL().toString();
            conn.disconnect();
            return result;
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            return null;
        }
    }

    /** Queues a download into the public download folder; -1 when it can't be queued. */
    public static long downloadFile(Context context, String url, String title) {
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(title);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(url).getLastPathSegment());
            return dm.enqueue(request);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Tells the app whether the gesture password is to be asked when it comes back. */
    public static void sendGestureBroadcast(Context context, boolean needShow) {
        context.sendBroadcast(new Intent(needShow ? CommonUI.ACTION_NEED_SHOW_GESTUREPWD
                : CommonUI.ACTION_NOT_NEED_SHOW_GESTUREPWD));
    }

    /**
     * Tells the app it launched another app's screen (true; the ad is not shown on the way back)
     * or that the user is back (false).
     */
    public static void sendAdScreenBroadcast(Context context, boolean canLaunch) {
        Intent intent = new Intent(CommonUI.ACTION_AD_SCREEN_LAUNCH_INTENT);
        intent.putExtra("can_launch", canLaunch);
        context.sendBroadcast(intent);
    }

    /**
     * First millisecond of the month (month 1-12) or, for month 0, of the year; null for year 0,
     * which stands for the whole timeline.
     */
    public static Long getMonthStartTime(int year, int month) {
        if (year <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month > 0 ? month - 1 : Calendar.JANUARY, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond of the month (month 1-12) or, for month 0, of the year; null for year 0.
     */
    public static Long getMonthEndTime(int year, int month) {
        if (year <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month > 0 ? month - 1 : Calendar.JANUARY, 1);
        calendar.add(month > 0 ? Calendar.MONTH : Calendar.YEAR, 1);
        return calendar.getTimeInMillis() - 1;
    }

    public static boolean isFileExist(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /** Deletes a folder with everything in it (or a single file). */
    public static void deleteFolder(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        dir.delete();
    }

    /** The extension of a path in lower case with its dot (".jpg"), or null when it has none. */
    public static String getFileType(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int index = name.lastIndexOf('.');
        if (index < 0 || index == name.length() - 1) {
            return null;
        }
        return name.substring(index).toLowerCase(Locale.US);
    }

    /** The file name of a path or URL: what follows its last "/". */
    public static String getFileNameByPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static final String[] PHOTO_TYPES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic"};
    private static final String[] AUDIO_TYPES = {".mp3", ".m4a", ".aac", ".amr", ".wav", ".ogg"};
    private static final String[] VIDEO_TYPES = {".mp4", ".3gp", ".mov", ".m4v", ".avi", ".mkv", ".ts", ".webm"};

    /** 1 photo, 2 audio, 3 video, 0 anything else; told by the extension. */
    public static int getMediaType(String path) {
        String ext = getFileType(path);
        if (ext == null) {
            return 0;
        }
        for (String type : PHOTO_TYPES) {
            if (type.equals(ext)) {
                return 1;
            }
        }
        for (String type : AUDIO_TYPES) {
            if (type.equals(ext)) {
                return 2;
            }
        }
        for (String type : VIDEO_TYPES) {
            if (type.equals(ext)) {
                return 3;
            }
        }
        return 0;
    }

    public static boolean isGIF(String path) {
        return ".gif".equals(getFileType(path));
    }

    public static boolean copyFile(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Writes the photo src to dest turned upright (EXIF orientation) and shrunk to fit
     * maxWidth x maxHeight, never enlarged, at the given quality. PNG and WEBP keep their format,
     * others become JPEG. False when src can't be decoded or dest can't be written.
     */
    public static boolean copyPhoto(String src, String dest, int maxWidth, int maxHeight, int quality)
            throws OutOfMemoryException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        int degree = getExifDegree(src);
        // the box holds the upright photo
        int width = options.outWidth;
        int height = options.outHeight;
        if (degree == 90 || degree == 270) {
            width = options.outHeight;
            height = options.outWidth;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        int sample = 1;
        while (width / (sample * 2) >= width * scale && height / (sample * 2) >= height * scale) {
            sample *= 2;
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String ext = getFileType(src);
        if (".png".equals(ext)) {
            format = Bitmap.CompressFormat.PNG;
        } else if (".webp".equals(ext)) {
            format = Bitmap.CompressFormat.WEBP;
        }
        Bitmap bitmap = null;
        Bitmap result = null;
        OutputStream out = null;
        try {
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(src, options);
            if (bitmap == null) {
                return false;
            }
            int sampledWidth = degree == 90 || degree == 270 ? bitmap.getHeight() : bitmap.getWidth();
            float ratio = Math.min(1f, width * scale / sampledWidth);
            result = bitmap;
            if (degree != 0 || ratio < 1f) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                matrix.postScale(ratio, ratio);
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            out = new FileOutputStream(dest);
            return result.compress(format, quality, out);
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (result != null && result != bitmap) {
                result.recycle();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /** The clockwise turn in degrees that the photo's EXIF orientation asks for. */
    private static int getExifDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** A screen of the app is in the foreground. */
    public static boolean isAppResume(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** The channel (store) this build is for; 6000 is the plain one, without a store's logo. */
    public static int getChannel() {
        return 6000;
    }

    public static int getChannel(Context context) {
        return getChannel();
    }

    /** The package is installed on this device. */
    public static boolean checkApkExist(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The server named a newer version of this app, or of the companion video app, than installed. */
    public static boolean hasNewVersion(Context context) {
        Config config = BTEngine.singleton().getConfig();
        if (config.getUpdateVersionItem().getLastVersionCode() > config.getVersionCode()) {
            return true;
        }
        UpdateVersionItem video = config.getVideoVersionItem();
        return video != null && video.isHasNewVersion();
    }

    /** The address with the signed-in user as its trackid parameter, so the pages can tell who opened them. */
    public static String addTrackIdToURL(String url) {
        long uid = BTEngine.singleton().getConfig().getUID();
        if (TextUtils.isEmpty(url) || uid <= 0 || url.contains("trackid=")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "trackid=" + uid;
    }

    public static Point getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    private static boolean sOperator;

    /** Turns the staff (operator) mode of the server menu on or off for this run. */
    public static void setOperator(boolean on) {
        sOperator = on;
    }

    /** The size of w x h scaled to just fit inside maxW x maxH. */
    public static int[] getFitInSize(int w, int h, int maxW, int maxH) {
        float scale = Math.min((float) maxW / w, (float) maxH / h);
        return new int[]{Math.round(w * scale), Math.round(h * scale)};
    }

    /** Device models whose player can't play the app's videos; none known. */
    private static final String[] CANT_PLAY_VIDEO_MODELS = {};

    public static boolean isCantPlayVideo(String model) {
        for (String m : CANT_PLAY_VIDEO_MODELS) {
            if (m.equalsIgnoreCase(model)) {
                return true;
            }
        }
        return false;
    }

    /** The MIME type of a file or address by its extension; null when unknown. */
    public static String getMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        return TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }

    /** The day of the baby's life a date is on: 1 on the birthday, 0 or less before it. */
    public static int calculateDay(Date birthday, Date date) {
        long start = getCustomTimeInMillis(birthday, 0, 0, 0, 0);
        long end = getCustomTimeInMillis(date, 0, 0, 0, 0);
        return (int) Math.floor((end - start) / (24d * 3600 * 1000) + 0.5) + 1;
    }

    /**
     * The age in months on a monthly anniversary (same day of the month as the birthday, a later
     * month); 0 on other days.
     */
    public static int getFullMonths(Date birthday, Date date) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        if (birth.get(Calendar.DAY_OF_MONTH) != day.get(Calendar.DAY_OF_MONTH)) {
            return 0;
        }
        int months = (day.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + day.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        return Math.max(months, 0);
    }

    /** The monthly-anniversary label of a date, or null on other days. */
    public static String getFullMonths(Context context, Date birthday, Date date) {
        int months = getFullMonths(birthday, date);
        return months > 0 ? context.getString(R.string.str_babylist_item_full_month, months) : null;
    }

    /** A statistics date, year * 100 + month, as {year, month}; month 0 stands for the whole year. */
    public static int[] getDateSegmentTV(int date) {
        return new int[]{date / 100, date % 100};
    }

    /** The size of w x h scaled to just cover maxW x maxH. */
    public static int[] getFitOutSize(int w, int h, int maxW, int maxH) {
        float scale = Math.max((float) maxW / w, (float) maxH / h);
        return new int[]{Math.round(w * scale), Math.round(h * scale)};
    }

    /** Parses the photo's file data from its JSON, once. */
    public static void getFileData(ActiListItem.ItemPhoto photo) {
        if (photo == null || photo.fileData != null || TextUtils.isEmpty(photo.gsonData)) {
            return;
        }
        try {
            photo.fileData = GsonUtil.createGson().fromJson(photo.gsonData,
                    photo.local ? LocalFileData.class : FileData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float pxTosp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /** Size in bytes of the internal storage (the data partition). */
    public static long getRomTotalSize() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    /** A user's profile as a SNS (Weibo, QQ) gives it; gender is "m", "f" or "n". */
    public static class SNSUserInfo {
        public String uid;
        public String screen_name;
        public String avatar;
        public String gender;
        public String location;
    }

    /** The web page of an activity, on the API's host. */
    public static String getActiUrl(com.bravero.webser.activity.api.Activity act) {
        return BTEngine.singleton().getConfig().getApiUrl() + "/activity/view?actid=" + act.getActid();
    }

    /** A mobile number: 11 digits starting with 1. */
    public static boolean isVaildPhonum(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isVaildEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** An account name: a mobile number or an email. */
    public static boolean isVaildUsername(String username) {
        return isVaildPhonum(username) || isVaildEmail(username);
    }

    /** The signed-in user's account has a phone. */
    public static boolean isPhoneBinded() {
        UserData user = BTEngine.singleton().getUserMgr().getMyUserData();
        return user != null && !TextUtils.isEmpty(user.getPhone());
    }

    public static boolean isSinaBinded() {
        return BTEngine.singleton().getConfig().getSinaAccount() != null;
    }

    public static boolean isTencentBinded() {
        return BTEngine.singleton().getConfig().getQQAccount() != null;
    }

    /** The first item of the given type (0 photo, 1 video, 2 audio), or null. */
    public static com.bravero.webser.activity.api.ActivityItem getActiItem(List<com.bravero.webser.activity.api.ActivityItem> items, int type) {
        if (items != null) {
            for (com.bravero.webser.activity.api.ActivityItem item : items) {
                if (item != null && item.getType() != null && item.getType() == type) {
                    return item;
                }
            }
        }
        return null;
    }

    public static int getActiItemCount(List<com.bravero.webser.activity.api.ActivityItem> items, int type) {
        int count = 0;
        if (items != null) {
            for (com.bravero.webser.activity.api.ActivityItem item : items) {
                if (item != null && item.getType() != null && item.getType() == type) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The URL of the activity's first photo at share size, or null (none, or not uploaded yet). */
    public static String getActPhotoUrl(com.bravero.webser.activity.api.Activity act) {
        com.bravero.webser.activity.api.ActivityItem item = getActiItem(act.getItemList(), 0);
        if (item == null || TextUtils.isEmpty(item.getData()) || com.dw.btime.engine.ActivityMgr.isLocal(item)) {
            return null;
        }
        FileData fileData = GsonUtil.createGson().fromJson(item.getData(), FileData.class);
        String[] urls = ImageUrlUtil.getFitinImageUrl(fileData, 256, 256, true);
        return urls != null ? urls[0] : null;
    }

    /** The default text of a shared activity: the baby's name, then its description (actDes when given). */
    public static String getShareSnsText(Context context, com.bravero.webser.activity.api.Activity act, String actDes, long bid) {
        String des = TextUtils.isEmpty(actDes) ? act.getDes() : actDes;
        com.bravero.webser.baby.api.BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
        String name = baby != null ? baby.getNickName() : null;
        if (TextUtils.isEmpty(name)) {
            return des != null ? des : "";
        }
        return TextUtils.isEmpty(des) ? name : context.getString(R.string.str_share_sns_text, name, des);
    }

    /**
     * Composes the activity's photos into one JPEG (PuzzleUtils) on its own thread; the listener
     * gets the file and the bitmap, or nulls when nothing could be drawn.
     */
    public static void downloadImage(final com.bravero.webser.activity.api.Activity act, final com.dw.btime.tv.AgencySNS.onPuzzleImageListener listener) {
        new Thread("downloadImage") {
            @Override
            public void run() {
                String path = Config.getFilesCachePath() + "/puzzle_" + act.getActid() + ".jpg";
                new File(path).getParentFile().mkdirs();
                Bitmap bitmap = null;
                try {
                    bitmap = PuzzleUtils.puzzleRow(act, 480, 4, path, false);
                } catch (OutOfMemoryException e) {
                    e.printStackTrace();
                }
                listener.onPuzzle(bitmap != null ? path : null, bitmap);
            }
        }.start();
    }

    public static Bitmap loadBitmap(String path) throws OutOfMemoryException {
        try {
            return com.dw.core.utils.BitmapUtils.loadBitmap(path);
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e.getMessage());
        }
    }

    public static Bitmap loadFitOutBitmap(String path, int width, int height, boolean forceScale) throws OutOfMemoryException {
        try {
            return com.dw.core.utils.BitmapUtils.loadFitOutBitmap(path, width, height, forceScale);
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e.getMessage());
        }
    }

    public static BitmapFactory.Options createNativeAllocOptions(boolean preferRGB8888) {
        return com.dw.core.utils.BitmapUtils.createNativeAllocOptions(preferRGB8888);
    }

    /** The bitmap turned by degrees; the source is recycled when a turned copy is made. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        return com.dw.core.utils.BitmapUtils.rotate(bitmap, degrees);
    }

    /** True when the file was there and is gone. */
    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    public static boolean isSDCardValid() {
        return com.dw.core.utils.StorageUtils.isSDCardValid();
    }

    /** Free bytes on external storage. */
    public static long getSDAvailableStore() {
        return com.dw.core.utils.StorageUtils.getSDAvailableStore();
    }

    /** The signed-in user's right on the baby (1: may edit it); -1 for no baby or no right. */
    public static int getBabyRight(BabyData baby) {
        if (baby == null || baby.getRight() == null) {
            return -1;
        }
        return baby.getRight();
    }

    /** Growth and vaccine records of the baby may be added and changed. */
    public static boolean allowAddGrowth(BabyData baby) {
        return getBabyRight(baby) == 1;
    }

    /** The birthday is after today: the baby is not born yet. */
    public static boolean isDueDate(Date birthday) {
        return birthday != null
                && getCustomTimeInMillis(birthday, 0, 0, 0, 0) > getCustomTimeInMillis(new Date(), 0, 0, 0, 0);
    }

    /**
     * The whole months since the baby's newest growth record, when the user may add records and
     * was not asked to since that record; 0 otherwise.
     */
    public static int hasGrowthTask(BabyData baby) {
        if (!allowAddGrowth(baby) || baby.getBID() == null) {
            return 0;
        }
        List<GrowthData> list = BTEngine.singleton().getGrowthMgr().getGrowthList(baby.getBID(), false);
        if (list == null || list.isEmpty() || list.get(0).getRecordTime() == null) {
            return 0;
        }
        Date last = list.get(0).getRecordTime();
        if (BTEngine.singleton().getConfig().getGrowthTimeByBID(baby.getBID()) > last.getTime()) {
            return 0;
        }
        Calendar from = Calendar.getInstance();
        from.setTime(last);
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return Math.max(months, 0);
    }

    /** Shows or hides a list's empty view, fading it when anim. */
    public static void setEmptyViewVisible(View emptyView, Context context, boolean visible, boolean anim) {
        if (emptyView == null) {
            return;
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (emptyView.getVisibility() != visibility) {
            emptyView.setVisibility(visibility);
            if (anim) {
                emptyView.startAnimation(AnimationUtils.loadAnimation(context,
                        visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            }
        }
    }

    /** The baby's age at a time, e.g. "1 yr 2 mo", "5 mo 3 d" or "12 d"; null before birth. */
    public static String getTimeString(long time, long birthday, Context context) {
        if (time < birthday) {
            return null;
        }
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(birthday);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(time);
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        int days = to.get(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH);
        if (days < 0) {
            months--;
            Calendar prev = (Calendar) to.clone();
            prev.add(Calendar.MONTH, -1);
            days += prev.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        if (months >= 12) {
            return context.getString(R.string.growth_age_year_month, months / 12, months % 12);
        } else if (months > 0) {
            return context.getString(R.string.growth_age_month_day, months, days);
        }
        return context.getString(R.string.growth_age_day, days);
    }

    /**
     * The vaccines of the list that are added by hand (the _ADD types) or, with add false, those
     * of the schedule every baby follows; null for no list.
     */
    public static List<VaccineInfo> getVaccineByType(boolean add, List<VaccineInfo> list) {
        if (list == null) {
            return null;
        }
        List<VaccineInfo> ret = new ArrayList<VaccineInfo>();
        for (VaccineInfo info : list) {
            if (info != null && info.getType() != null) {
                boolean isAdd = info.getType() == CommonUI.VaccineType.VACCINE_TYPE_MUST_ADD
                        || info.getType() == CommonUI.VaccineType.VACCINE_TYPE_SELECT_ADD;
                if (isAdd == add) {
                    ret.add(info);
                }
            }
        }
        return ret;
    }

    /** The catalog vaccine with the id, or null. */
    public static VaccineInfo getVaccineInfoById(Integer id) {
        List<VaccineInfo> list = BTEngine.singleton().getConfig().getVaccineList();
        if (id != null && list != null) {
            for (VaccineInfo info : list) {
                if (info != null && id.equals(info.getId())) {
                    return info;
                }
            }
        }
        return null;
    }

    /** A copy of the bitmap with corners rounded to the radius, in pixels. */
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, int radius) throws OutOfMemoryException {
        Bitmap output;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e.getMessage());
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** A position passed between screens (the location pickers' "photo_loc", "activity_loc"). */
    public static class LatLong implements java.io.Serializable {
        public double latitude;
        public double longitude;
    }

    /** Distance in metres between two positions. */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    // Babies and relatives.

    /** Genders of the relationship codes: code i is RELATIONSHIP_GENDERS[i]. */
    private static final String[] RELATIONSHIP_GENDERS = {"f", "m", "f", "m", "f", "m", "m", "f", "m"};
    /** Relationship codes of grandparents, whose relationship title also serves as their name. */
    private static final int[] OLDER_CODES = {2, 3, 4, 5};

    /** A relative's right on the baby: 1 guardian, 0 may post, 2 may view; -1 when unknown. */
    public static int getRelativeRight(Relative relative) {
        return relative != null && relative.getRight() != null ? relative.getRight() : -1;
    }

    /** The relationships of the client configuration (one list whatever the language); null until fetched. */
    public static List<RelationshipCode> getRelationshipListByLan(String language) {
        return BTEngine.singleton().getConfig().getRelationshipList(false);
    }

    /** Their titles, in a list the caller may change; null until fetched. */
    public static List<String> getRelationshipsByLan(String language) {
        List<RelationshipCode> codes = getRelationshipListByLan(language);
        if (codes == null) {
            return null;
        }
        List<String> titles = new ArrayList<String>();
        for (RelationshipCode code : codes) {
            titles.add(code.getTitle());
        }
        return titles;
    }

    /** The relationship of a title; -1 when no relationship has it. */
    public static int getRelationshipByTitle(String title) {
        List<RelationshipCode> codes = getRelationshipListByLan(null);
        if (codes != null && title != null) {
            for (RelationshipCode code : codes) {
                if (title.equals(code.getTitle()) && code.getId() != null) {
                    return code.getId();
                }
            }
        }
        return -1;
    }

    /** The title of a relationship; "" when unknown. */
    public static String getTitleByRelationship(int relationship) {
        List<RelationshipCode> codes = getRelationshipListByLan(null);
        if (codes != null) {
            for (RelationshipCode code : codes) {
                if (code.getId() != null && code.getId() == relationship && code.getTitle() != null) {
                    return code.getTitle();
                }
            }
        }
        return "";
    }

    /**
     * The kind of a relationship: 0 mom, 1 dad, 2/3 grandma/grandpa on the father's side, 4/5 on
     * the mother's, 6 uncle, 7 aunt, 8 other family; -1 for a custom one (1000). Relationships are
     * numbered by their kind.
     */
    public static int getRelaCode(int relationship) {
        return relationship >= 0 && relationship < RELATIONSHIP_GENDERS.length ? relationship : -1;
    }

    /** "m" or "f"; "" for a custom relationship. */
    public static String getGenderByRelationship(int relationship) {
        int code = getRelaCode(relationship);
        return code < 0 ? "" : RELATIONSHIP_GENDERS[code];
    }

    public static boolean isOlder(int relationship) {
        int code = getRelaCode(relationship);
        for (int older : OLDER_CODES) {
            if (code == older) {
                return true;
            }
        }
        return false;
    }

    /** A relative is shown as a man unless the relationship says otherwise. */
    public static boolean isMan(Relative relative) {
        return relative == null || relative.getRelationship() == null
                || !"f".equals(getGenderByRelationship(relative.getRelationship()));
    }

    /** The name a relative is listed under; "" for none. */
    public static String mergeOwner(String title) {
        return title == null ? "" : title.trim();
    }

    /** The date lies in the year before this one. */
    public static boolean isLastYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) == year - 1;
    }

    /**
     * A due date as text, from today or from: with inWeeks the week of pregnancy ("Week 33",
     * withDays adding the days over), else the days still to go.
     */
    public static String getDueDateString(Context context, Date dueDate, Date from, boolean inWeeks, boolean withDays) {
        long start = getCustomTimeInMillis(from != null ? from : new Date(), 0, 0, 0, 0);
        long end = getCustomTimeInMillis(dueDate, 0, 0, 0, 0);
        int daysLeft = (int) Math.max(0, (end - start) / (24L * 3600 * 1000));
        if (!inWeeks) {
            return context.getString(R.string.str_due_date_days_left, daysLeft);
        }
        // a pregnancy lasts 280 days
        int daysIn = Math.max(0, 280 - daysLeft);
        int week = daysIn / 7;
        int days = daysIn % 7;
        if (withDays && days > 0) {
            return context.getString(R.string.str_due_date_week_days, week, days);
        }
        return context.getString(R.string.str_due_date_week, week);
    }

    /** The star sign of a day (month 1-12). */
    public static String getConstellation(Context context, int month, int day) {
        // the day each sign starts on, from Capricorn's second part in January
        final int[] starts = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        int index = day < starts[month - 1] ? month - 1 : month;
        String[] names = context.getResources().getStringArray(R.array.constellations);
        return names[index % 12];
    }

    /** The bitmap's centre square cut to a circle, inset by border pixels. */
    public static Bitmap getCircleCornerBitmap(Bitmap bitmap, int border) throws OutOfMemoryException {
        try {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - border, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
            return output;
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e.getMessage());
        }
    }

    /** Opens the messaging app with the text. */
    public static void sendSms(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            CommonUI.showTipInfo(context, R.string.no_app);
        }
    }

    /** Where the baby's avatar of that size is cached; null when it has none. */
    public static String getAvatarPath(BabyData baby, int width, int height) {
        if (baby == null || TextUtils.isEmpty(baby.getAvatar())) {
            return null;
        }
        try {
            FileData fileData = GsonUtil.createGson().fromJson(baby.getAvatar(), FileData.class);
            String[] urls = ImageUrlUtil.getFitInImageUrl(fileData, width, height, true, true);
            return urls != null ? urls[1] : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The uids of a JSON array ("[1,2]"); null when there are none. */
    public static ArrayList<Long> fromJson(String json) {
        try {
            return GsonUtil.createGson().fromJson(json, new TypeToken<ArrayList<Long>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /** The signed-in user posted the activity. */
    public static boolean isActivityCreator(com.bravero.webser.activity.api.Activity activity) {
        return activity != null && activity.getOwner() != null
                && activity.getOwner() == BTEngine.singleton().getUserMgr().getUID();
    }

    /** As setEmptyViewVisible, showing the view's progress while loading, else its prompt text. */
    public static void setEmptyViewVisible(View emptyView, Context context, boolean visible, boolean loading, String info) {
        if (emptyView == null) {
            return;
        }
        setEmptyViewVisible(emptyView, context, visible, false);
        View progress = emptyView.findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View prompt = emptyView.findViewById(R.id.tv_empty_prompt);
        if (prompt instanceof android.widget.TextView) {
            ((android.widget.TextView) prompt).setText(info);
            prompt.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    /** Sharing to Weibo: 1 not authorized, 2 authorized, 3 authorization expired. */
    public static int getSinaState() {
        com.dw.btime.engine.SinaAuthInfo auth = BTEngine.singleton().getConfig().getSinaAuthInfo();
        return auth == null ? 1 : snsState(auth.getAuthTime(), auth.getExpires());
    }

    /** Sharing to QQ: 1 not authorized, 2 authorized, 3 authorization expired. */
    public static int getTencentState() {
        com.dw.btime.engine.QQAuthInfo auth = BTEngine.singleton().getConfig().getQQAuthInfo();
        return auth == null ? 1 : snsState(auth.getAuthTime(), auth.getExpires());
    }

    /** expires: seconds from authTime, as the SNS gives it. */
    private static int snsState(long authTime, String expires) {
        try {
            return authTime + Long.parseLong(expires) * 1000 > System.currentTimeMillis() ? 2 : 3;
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    // Posting: sizes an upload is made to, and helpers of the post lists.

    /** The longest side a photo is uploaded at. */
    public static int getMaxPhotoSize() {
        return 2048;
    }

    /** The widest a photo is uploaded at. */
    public static int getMaxPhotoWidth() {
        return 2048;
    }

    /** The limits the video clipper is asked to keep: size, ms, bits per second. */
    public static int getMaxVideoWidth() {
        return 1280;
    }

    public static int getMaxVideoHeight() {
        return 720;
    }

    public static int getMaxVideoDuration() {
        return 5 * 60 * 1000;
    }

    public static int getMaxVideoBitrate() {
        return 2 * 1024 * 1024;
    }

    public static int getMaxVideoBitrateSoft() {
        return 1024 * 1024;
    }

    /** Whether the clipper may use the hardware codec. */
    public static boolean getVideoClipHWSupport() {
        return true;
    }

    /** A network of the type (ConnectivityManager.TYPE_WIFI, ...) is connected. */
    public static boolean networkIsAvailable(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }

    /** A statistics date, year * 100 + month, as {year, month} with January 0. */
    public static int[] getDateSegment(int date) {
        return new int[]{date / 100, date % 100 - 1};
    }

    /** The height of the status bar, 0 when the system names none. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** A two-char piece of text that is one emoji (a surrogate pair). */
    public static boolean isEmoji(String text) {
        return text != null && text.length() == 2 && Character.isSurrogatePair(text.charAt(0), text.charAt(1));
    }

    /** The user may edit the post: it is the user's own. */
    public static boolean isActiEditable(com.bravero.webser.activity.api.Activity act) {
        return act != null && act.getOwner() != null && act.getOwner() == BTEngine.singleton().getUserMgr().getUID();
    }

    /** The growth record of a growth post (an item of type 3), else null. */
    public static GrowthData isSt(com.bravero.webser.activity.api.Activity act) {
        com.bravero.webser.activity.api.ActivityItem item = act == null ? null : getActiItem(act.getItemList(), 3);
        if (item == null || TextUtils.isEmpty(item.getData())) {
            return null;
        }
        try {
            return GsonUtil.createGson().fromJson(item.getData(), GrowthData.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** The baby's age on the date, as a share tag: its months, or its day. Null without dates. */
    public static String getShareTag(Context context, Date birthday, Date date) {
        if (birthday == null || date == null) {
            return null;
        }
        String months = getFullMonths(context, birthday, date);
        if (months != null) {
            return months;
        }
        int days = calculateDay(birthday, date);
        return days >= 1 ? context.getString(R.string.str_timelinestatis_days, days) : null;
    }

    /** Applies the large-font setting to a text view: 1.2 times its size, or back. */
    public static void updateTextSizeAfterFontChange(android.widget.TextView view) {
        if (view == null) {
            return;
        }
        Object base = view.getTag(R.id.tag_base_text_size);
        if (!(base instanceof Float)) {
            base = view.getTextSize();
            view.setTag(R.id.tag_base_text_size, base);
        }
        float size = (Float) base;
        if (BTEngine.singleton().getConfig().isLargeFont()) {
            size *= 1.2f;
        }
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** The baby has a mom or a dad among its relatives (or is the user's, as one of them). */
    public static boolean hasMomOrDad(long bid) {
        com.dw.btime.engine.BabyMgr mgr = BTEngine.singleton().getBabyMgr();
        BabyData baby = mgr.getBaby(bid);
        if (baby != null && baby.getRelationship() != null) {
            int code = getRelaCode(baby.getRelationship());
            if (code == 0 || code == 1) {
                return true;
            }
        }
        List<Relative> relatives = mgr.getRelativeList(bid);
        if (relatives != null) {
            for (Relative relative : relatives) {
                if (relative != null && relative.getRelationship() != null) {
                    int code = getRelaCode(relative.getRelationship());
                    if (code == 0 || code == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The value URI-encoded (UTF-8) for a query parameter. */
    public static String paramURIEncode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Who sees a post of the privacy type: for 3 (chosen family members) the ids chosen for the
     * baby, comma separated; for the other types no list (null).
     */
    public static String getActVisibleByType(int type, long bid) {
        if (type != 3) {
            return null;
        }
        List<Long> ids = BTEngine.singleton().getConfig().getActVisibleList(bid);
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return TextUtils.join(",", ids);
    }

    /** The photo is smaller than minSize on its shorter side (or can't be read). */
    public static boolean checkPhotoSizeInvalid(String path, int minSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth <= 0 || options.outHeight <= 0
                || Math.min(options.outWidth, options.outHeight) < minSize;
    }

    /** The name (without extension) of a video recorded at the time: VID_yyyyMMdd_HHmmss. */
    public static String createCaptureVideoName(long time) {
        return new java.text.SimpleDateFormat("'VID'_yyyyMMdd_HHmmss", Locale.US).format(new Date(time));
    }
}
