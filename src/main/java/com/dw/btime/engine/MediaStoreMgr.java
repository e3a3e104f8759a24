/*
 * Keeps a record of media ids, old file paths and URIs in an MMKV store, and copies app images,
 * videos and audio into the shared MediaStore. Records are keys made of a prefix plus a MediaStore
 * id, a path or a URI string. The static wrappers add or remove these keys. For MediaCloudFile
 * inputs they first resolve an id on BTExecutorService, trying the saved path-to-id map, then the
 * file URI, then a name query. On Android Q and later, a save inserts a row under DCIM/qinbaobao
 * (Music/qinbaobao for audio) and streams the bytes into it. On older versions, it copies the file
 * into the cache directory and inserts a row pointing at that copy. init must run first, because
 * the record methods use the settings store it opens.
 */
package com.dw.btime.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;

import com.dw.btime.base_library.config.FileConfig;
import com.dw.btime.base_library.helper.BTExecutorService;
import com.dw.btime.base_library.utils.BTLog;
import com.dw.btime.base_library.utils.DWUtils;
import com.dw.core.imageloader.SimpleImageLoader;
import com.dw.core.utils.FileUtils;
import com.dw.ffwrapper.TMediaInfo;
import com.qbb.image.fundamental;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Used as a process-wide singleton. The static helpers all reach the instance through getInstance,
 * and the instance holds the application context and the settings store that init sets.
 */
public class MediaStoreMgr {
    public static final String TAG = "MediaStoreMgr";
    /**
     * Created lazily by the first getInstance call. It starts with no context or settings until
     * init is called on it.
     */
    public static MediaStoreMgr instance;
    /**
     * Environment.DIRECTORY_DCIM plus the app folder. On Q and later it is written as
     * RELATIVE_PATH for image and video inserts, and it is reused to rebuild the path handed to
     * listeners.
     */
    public static final String relativeDirectory = Environment.DIRECTORY_DCIM + "/qinbaobao";

    /**
     * Guards the read-modify-write of the path-map string set in putPathMediaId, so that two
     * concurrent saves do not each read the old set and drop the other's entry.
     */
    public final Object lock = new Object();
    public Context context;
    /**
     * MMKV store with the id upload_file_setting. It stays null until init runs, and every record
     * getter and setter dereferences it.
     */
    public MMKV settings;

    /**
     * Returns the single instance, creating it on first use. The caller still has to run init once
     * before any record method is used.
     */
    public static MediaStoreMgr getInstance() {
        if (instance == null) {
            instance = new MediaStoreMgr();
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an Activity. It also opens the named MMKV store that all record keys live in.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        settings = MMKV.mmkvWithID("upload_file_setting");

    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns 0 when no value has been saved yet. The paired setter overwrites the value with
     * apply().
     */
    public int getUpgradeDataIndex() {
        return settings.getInt("upgrade_data_index", 0);
    }

    public void setUpgradeDataIndex(int dataIndex) {
        settings.edit().putInt("upgrade_data_index", dataIndex).apply();
    }

    /**
     * Defaults to false until setUpgradeDataTransform stores a value.
     */
    public boolean getUpgradeDataTransform() {
        return settings.getBoolean("upgrade_data_transform", false);
    }

    public void setUpgradeDataTransform(boolean dataTransform) {
        settings.edit().putBoolean("upgrade_data_transform", dataTransform).apply();
    }

    /**
     * The key carries a _v1 suffix, so values saved under any other key name are not read here.
     * The default is 0.
     */
    public int getUpgradeMaxCount() {
        return settings.getInt("upgrade_max_count_v1", 0);
    }

    public void setUpgradeMaxCount(int upgradeCount) {
        settings.edit().putInt("upgrade_max_count_v1", upgradeCount).apply();
    }

    /**
     * Writes one key per id, ShowKey plus the id, with the id itself as the value. Only the
     * presence of the key is tested later. All puts share one editor and one apply, and a null or
     * empty set writes nothing.
     */
    public final void putMediaIdSet(LinkedHashSet<String> mediaIds) {
        if (mediaIds == null || mediaIds.isEmpty()) {
            return;
        }
        MMKV mmkv = settings;
        final MMKV.Editor editor = mmkv.edit();
        for(String mediaId : mediaIds) {
            String showKey = ShowKey + mediaId;
            editor.putString(showKey, String.valueOf(mediaId));
        }
        editor.apply();
    }

    /**
     * Mirror of putMediaIdSet: removes the ShowKey entry for each id in a single apply, and does
     * nothing on null or empty input.
     */
    public final void removeMediaIdSet(LinkedHashSet<String> mediaIds) {
        if (mediaIds == null || mediaIds.isEmpty()) {
            return;
        }
        MMKV mmkv = settings;
        final MMKV.Editor editor = mmkv.edit();
        for(String mediaId : mediaIds) {
            String showKey = ShowKey + mediaId;
            editor.remove(showKey);
        }
        editor.apply();
    }

    /**
     * Single-id form of the same key layout. For example, id 42 is stored as key_mediaId_42 with
     * the value "42".
     */
    public final void putMediaIdKey(long mediaId) {
        MMKV mmkv = settings;
        mmkv.edit().putString(ShowKey + mediaId, String.valueOf(mediaId)).apply();
    }

    /**
     * Tests only whether the key exists and ignores the stored value. Any exception, for example
     * settings still null before init, is printed and reported as false.
     */
    public final boolean hasMediaId(long mediaId) {
        try {
            String showKey = ShowKey + mediaId;
            MMKV mmkv = settings;
            return mmkv.containsKey(showKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void removeMediaIdKey(long mediaId) {
        MMKV mmkv = settings;
        mmkv.edit().remove(ShowKey + mediaId).apply();
    }

    /**
     * One-way flag. setPathToIdDone only ever sets it to true, and no method here clears it.
     */
    public boolean isPathToIdDone() {
        return settings.getBoolean("key_path_to_id_done_v1", false);
    }

    public void setPathToIdDone() {
        settings.edit().putBoolean("key_path_to_id_done_v1", true).apply();
    }

    /**
     * Prefix for media-id keys. The same key text is built by the set, collection and single-id
     * writers, so they all share one namespace.
     */
    private static final String ShowKey = "key_mediaId_";
    /**
     * Prefix shared by plain file paths and URI strings. This is why hasOldPathUri and hasOldPath
     * can find entries written by putOldPath and putOldPathList.
     */
    private static final String OldPathKey = "key_old_path_";

    public static void storeMediaIds(LinkedHashSet<String> mediaIds) {
        getInstance().putMediaIdSet(mediaIds);
    }

    public static void removeMediaIds(LinkedHashSet<String> mediaIds) {
        getInstance().removeMediaIdSet(mediaIds);
    }

    /**
     * Goes through putMediaId to the instance's putMediaIdKey. The write is synchronous on the
     * calling thread.
     */
    public static void addMediaId(long mediaId) {
        putMediaId(mediaId);
    }

    public static void removeMediaId(long mediaId) {
        deleteMediaId(mediaId);
    }

    /**
     * Resolving the id can query the ContentResolver, so the work is posted to BTExecutorService
     * and the call returns at once. A negative id means nothing was found, and then nothing is
     * stored.
     */
    public static void addMediaStoreId(MediaCloudFile cloudFile) {
        BTExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                long id = queryMediaStoreId(cloudFile);
                if (id >= 0) {
                    addMediaId(id);
                }
            }
        });
    }

    /**
     * Thin alias for findMediaStoreId. It returns -1 when no lookup step succeeds.
     */
    public static long queryMediaStoreId(MediaCloudFile cloudFile) {
        return findMediaStoreId(cloudFile);
    }

    /**
     * Background counterpart of addMediaStoreId that deletes the key for the resolved id. Nothing
     * is removed when no id can be found.
     */
    public static void removeMediaStoreId(MediaCloudFile cloudFile) {
        BTExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                long id = queryMediaStoreId(cloudFile);
                if (id >= 0) {
                    removeMediaId(id);
                }
            }
        });
    }

    /**
     * Resolves each file on the executor and gathers the ids into a LinkedHashSet. Two files
     * resolving to the same id collapse to one key, and the whole batch is written with one apply.
     * Files whose lookup fails are skipped.
     */
    public static void addMediaStoreIds(List<MediaCloudFile> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        BTExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                LinkedHashSet<String> mediaIds = new LinkedHashSet<>();
                for (MediaCloudFile cloudFile : list) {
                    long id = queryMediaStoreId(cloudFile);
                    if (id >= 0) {
                        mediaIds.add(String.valueOf(id));
                    }
                }
                if (!mediaIds.isEmpty()) {
                    addMediaIdsToStore(mediaIds);
                }
            }
        });
    }

    public static void addMediaIdsToStore(LinkedHashSet<String> mediaIds) {
        storeMediaIds(mediaIds);
    }

    /**
     * Same resolution loop as addMediaStoreIds, but the collected ids are removed in one batch. A
     * null or empty list returns before any task is posted.
     */
    public static void removeMediaStoreIds(List<MediaCloudFile> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        BTExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                LinkedHashSet<String> mediaIds = new LinkedHashSet<>();
                for (MediaCloudFile cloudFile : list) {
                    long id = queryMediaStoreId(cloudFile);
                    if (id >= 0) {
                        mediaIds.add(String.valueOf(id));
                    }
                }
                if (!mediaIds.isEmpty()) {
                    removeMediaIdsFromStore(mediaIds);
                }
            }
        });
    }

    public static void removeMediaIdsFromStore(LinkedHashSet<String> mediaIds) {
        removeMediaIds(mediaIds);
    }

    public static void putMediaId(long mediaId) {
        MediaStoreMgr mediaStoreMgr = getInstance();
        mediaStoreMgr.putMediaIdKey(mediaId);
    }

    public static void deleteMediaId(long mediaId) {
        MediaStoreMgr mediaStoreMgr = getInstance();
        mediaStoreMgr.removeMediaIdKey(mediaId);
    }

    /**
     * Checks three records in order: the media-id key, then the URI string under OldPathKey, then
     * the plain path under OldPathKey. Each later check runs only if the earlier ones failed. For
     * example, id 7 with no key, a URI that is not recorded and a recorded path returns true after
     * the third check.
     */
    public static boolean hasFileUploaded(long mediaId, Uri oldPathUri, String oldPath) {
        MediaStoreMgr mediaStoreMgr = getInstance();

        boolean isUploaded = mediaStoreMgr.hasMediaId(mediaId);
        if (!isUploaded) {
            isUploaded = mediaStoreMgr.hasOldPathUri(oldPathUri);
        }
        if (!isUploaded) {
            isUploaded = mediaStoreMgr.hasOldPath(oldPath);
            // When only the plain path matched, the URI string is stored too. The next call with
            // the same URI then succeeds at the second check without relying on the path.
            if (isUploaded && oldPathUri != null) {
                if (DWUtils.DEBUG) {
                    BTLog.i(TAG, "addOldUriPathToMMKV path : " + oldPath + ", uri : " + oldPathUri.toString());
                }
                mediaStoreMgr.putOldPath(oldPathUri.toString());
            }
        }
        return isUploaded;
    }

    public static void saveMediaStoreIdList(Set<String> mediaStoreIdList) {
        getInstance().putMediaIdCollection(mediaStoreIdList);
    }

    public static void saveOldPathList(List<String> oldPathList) {
        getInstance().putOldPathList(oldPathList);
    }

    /**
     * Same key layout as putMediaIdSet but accepts any Set, so callers can pass an unordered
     * collection. Null or empty input is ignored.
     */
    public final void putMediaIdCollection(Set<String> mediaIdList) {
        if (mediaIdList == null || mediaIdList.isEmpty()) {
            return;
        }
        final MMKV.Editor editor = settings.edit();
        for (String mediaId : mediaIdList) {
            String showKey = ShowKey + mediaId;
            editor.putString(showKey, String.valueOf(mediaId));
        }
        editor.apply();
    }

    /**
     * Stores each path as OldPathKey plus the path, with the path as the value. A duplicate path
     * in the list simply rewrites the same key.
     */
    public final void putOldPathList(List<String> oldPathList) {
        if (oldPathList == null || oldPathList.isEmpty()) {
            return;
        }
        final MMKV.Editor editor = settings.edit();
        for (String oldPath : oldPathList) {
            String showKey = OldPathKey + oldPath;
            editor.putString(showKey, oldPath);
        }
        editor.apply();
    }

    /**
     * Single-entry form used by hasFileUploaded to record a URI string. A null argument writes
     * nothing.
     */
    public final void putOldPath(String oldPath) {
        if (oldPath == null) {
            return;
        }
        MMKV mmkv = settings;
        String showKey = OldPathKey + oldPath;
        final MMKV.Editor editor = mmkv.edit();
        editor.putString(showKey, oldPath);
        editor.apply();
    }

    /**
     * Null returns false before the store is touched. Exceptions from the store are printed and
     * treated as not found.
     */
    public final boolean hasOldPath(String oldPath) {
        if (oldPath == null) {
            return false;
        }
        try {
            MMKV mmkv = settings;
            String showKey = OldPathKey + oldPath;
            return mmkv.containsKey(showKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The URI is turned into its string form and looked up under the same prefix as plain paths.
     */
    public final boolean hasOldPathUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            MMKV mmkv = settings;
            String showKey = OldPathKey + uri.toString();
            return mmkv.containsKey(showKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Picks the scoped-storage route on Q and later and the file-copy route below it. The result
     * is whatever that route returns, and the listener is forwarded unchanged.
     */
    @WorkerThread
    public static boolean saveImageToMediaStore(String filePath, OnSavedToMediaStoreListener listener) throws Exception {
        boolean success;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = saveImageApi29(filePath, listener);
        } else {
            success = saveImageLegacy(filePath, listener);
        }
        return success;
    }

    @WorkerThread
    public static boolean saveImageToMediaStore(String filePath) throws Exception {
        boolean success;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = saveImageApi29(filePath, null);
        } else {
            success = saveImageLegacy(filePath, null);
        }
        return success;
    }

    /**
     * The duration comes from TMediaInfo read off the file itself. The values -1, -1 and null tell
     * the save routes to leave location and resolution out.
     */
    @WorkerThread
    public static boolean saveVideoToMediaStore(String filePath, OnSavedToMediaStoreListener listener) throws Exception {
        boolean success;
        TMediaInfo mediaInfo = TMediaInfo.getMediaInfo(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = saveVideoApi29(filePath, mediaInfo.mDuration, -1, -1, null, listener);
        } else {
            success = saveVideoLegacy(filePath, mediaInfo.mDuration, -1, -1, null, listener);
        }
        return success;
    }
    /**
     * The caller supplies the duration, so no media probe runs. No listener is notified.
     */
    @WorkerThread
    public static boolean saveVideoToMediaStore(String filePath, long duration) throws Exception {
        boolean success;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = saveVideoApi29(filePath, duration, -1, -1, null, null);
        } else {
            success = saveVideoLegacy(filePath, duration, -1, -1, null, null);
        }
        return success;
    }

    /**
     * Builds the resolution as width x height from TMediaInfo, for example a 1920 by 1080 stream
     * gives 1920x1080. The caller's coordinates are passed on as given.
     */
    @WorkerThread
    public static boolean saveVideoToMediaStore(String filePath, double latitude, double longitude, OnSavedToMediaStoreListener listener) throws Exception {
        boolean success;
        TMediaInfo mediaInfo = TMediaInfo.getMediaInfo(filePath);
        String resolution = mediaInfo.mVideoWidth + "x" + mediaInfo.mVideoHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = saveVideoApi29(filePath, mediaInfo.mDuration, latitude, longitude, resolution, listener);
        } else {
            success = saveVideoLegacy(filePath, mediaInfo.mDuration, latitude, longitude, resolution, listener);
        }
        return success;
    }

    /**
     * Audio saves take no listener. On Q and later they also record no path mapping and send no
     * scan.
     */
    @WorkerThread
    public static boolean saveAudioToMediaStore(String filePath, long duration) throws Exception {
        boolean success;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = saveAudioApi29(filePath, duration);
        } else {
            success = saveAudioLegacy(filePath, duration);
        }
        return success;
    }

    /**
     * Builds a name from the current time with type 1, which gives the IMG_ prefix and the .jpg
     * suffix.
     */
    public static String getImageFileName() {
        long time = System.currentTimeMillis();
        return buildFileName(time, 1);
    }

    /**
     * Receives the path where the saved copy is expected. On Q and later this path is rebuilt from
     * the sdcard dir and relativeDirectory; on the legacy route it is the cache copy path.
     */
    public interface OnSavedToMediaStoreListener {
        void onSavedToMediaStore(String filePath);
    }

    /**
     * One MMKV string set holding every path-to-id mapping as "pathHash_mediaId" entries.
     */
    private static final String PathMapMediaIdKey = "private_path_map_media_id_list";

    public static void addPathUriRecord(String filePath, Uri mediaStoreUri) {
        getInstance().putPathUriMediaId(filePath, mediaStoreUri);
    }

    /**
     * Takes the id from the URI's last segment. A parse failure, including a null URI from a
     * failed legacy insert, gives -1, and then no mapping is stored.
     */
    public final void putPathUriMediaId(String filePath, Uri mediaStoreUri) {
        long mediaId = getMediaStoreIdByUri(mediaStoreUri);
        if (mediaId >= 0) {
            putPathMediaId(filePath, mediaId);
        }
    }

    /**
     * Reads the whole set, adds the new entry and writes it back while holding the lock. For
     * example, a path hashing to 12345 saved as id 678 adds "12345_678". A path saved twice keeps
     * both entries because their ids differ.
     */
    public final void putPathMediaId(String filePath, long mediaId) {
        synchronized (lock) {
            String key = buildPathMapKey(filePath, mediaId);
            Set<String> list = settings.getStringSet(PathMapMediaIdKey, null);
            if (list == null) {
                list = new LinkedHashSet<>();
            }
            list.add(key);
            settings.edit().putStringSet(PathMapMediaIdKey, list).apply();
        }
    }

    public static long getMapId(String filePath) {
        return getInstance().getMediaIdByPath(filePath);
    }

    /**
     * Linear scan over the path-map set. It compares each entry's first segment with the hash of
     * filePath and parses the second segment as the id. The scan stops at the first entry whose
     * hash matches. The set is fetched under the lock but iterated outside it.
     */
    public final long getMediaIdByPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        long result = -1;
        Set<String> list;
        synchronized (lock) {
            list = settings.getStringSet(PathMapMediaIdKey, null);
        }
        if (list == null || list.isEmpty()) {
            return result;
        }
        try {
            for (String key : list) {
                String[] idPath = splitPathMapKey(key);
                if (idPath == null || idPath.length <= 0) {
                    continue;
                }
                int pathHash = hashPath(filePath);
                if (idPath[0].equals(String.valueOf(pathHash))) {
                    // A matched entry whose id part does not parse is printed and leaves the
                    // result at -1. The loop still breaks, so no later entry is tried.
                    try {
                        result = Long.parseLong(idPath[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Splits on underscore. For example, "-123_678" from a negative hash becomes ["-123", "678"],
     * because the minus sign is not a separator. Null input returns null.
     */
    public final String[] splitPathMapKey(String key) {
        if (key == null) {
            return null;
        }
        return key.split("_");
    }

    /**
     * Uses String.hashCode, so equal path strings always map to the same value. A null path maps
     * to -1.
     */
    public static int hashPath(String filePath) {
        if (filePath != null) {
            return filePath.hashCode();
        }
        return -1;
    }

    /**
     * Joins the path hash and the id with an underscore, which is the format splitPathMapKey and
     * getMediaIdByPath expect.
     */
    public static String buildPathMapKey(String filePath, long mediaId) {
        String result = "";
        int hash = hashPath(filePath);
        result = String.format("%s_%s", hash, String.valueOf(mediaId));
        return result;
    }

    /**
     * The quoted qbb6 is a literal, not pattern letters, so the result is qbb6_ followed by the
     * date and the time to the second. It is used as the TITLE column of every save.
     */
    public static String formatTitleFromTime(long time) {
        Date date = new Date(time);
        return new SimpleDateFormat("'qbb6'_yyyyMMdd_HHmmss", Locale.getDefault()).format(date);
    }

    /**
     * Appends the id to the images collection URI, so id 42 gives a URI ending in /42.
     */
    public static Uri getImageUriWithId(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }


    public static Uri getVideoUriWithId(long id) {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Returns null when the context is missing, for example before init, because the resulting
     * exception is caught. Callers treat null as a failed save or lookup.
     */
    public static ContentResolver getContentResolver() {
        try {
            return getInstance().getContext().getContentResolver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries one collection for rows whose display name, title or DATA path equals the file's.
     * Only the first row's _ID is read. When nothing matches, reading the empty cursor throws, the
     * catch absorbs it, and -1 is returned. A null title is passed as the string "null" through
     * String.valueOf.
     */
    public static long queryMediaIdByName(String filePath, Uri mediaStoreFileUri) {
        long result = -1;
        String displayName = FileUtils.getFileNameByPath(filePath);
        String displayTitle = FileUtils.getTitleByFilename(displayName);
        ContentResolver contentResolver = getContentResolver();
        if (displayName == null || contentResolver == null) {
            return result;
        }

        String[] columns = new String[]{MediaStore.Images.Media._ID};
        String whereClause = MediaStore.Images.Media.DISPLAY_NAME + "= ? OR " + MediaStore.Images.Media.TITLE + "= ? OR " + MediaStore.Images.Media.DATA + "= ?";
        String[] whereArgs = new String[]{displayName, String.valueOf(displayTitle), String.valueOf(filePath)};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(mediaStoreFileUri, columns, whereClause, whereArgs, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // The projection holds only _ID, so the id is always column 0.
                int idIndex = 0;
                result = cursor.getLong(idIndex);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The Files collection spans every media type, so it is tried first before the type-specific
     * ones.
     */
    public static Uri getMediaStoreFileUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * ContentUris.parseId reads the last path segment as a number. For example, a URI ending in
     * /42 gives 42, while a null URI or a non-numeric segment gives -1.
     */
    public static long getMediaStoreIdByUri(Uri uri) {
        try {
            long id = ContentUris.parseId(uri);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Tries the Files, Images and Video collections in that order and stops at the first
     * non-negative id.
     */
    public static long getMediaStoreIdByPath(String path) {
        long mediaId = queryMediaIdByName(path, getMediaStoreFileUri());
        if (mediaId < 0) {
            mediaId = queryMediaIdByName(path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (mediaId < 0) {
            mediaId = queryMediaIdByName(path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        return mediaId;
    }

    /**
     * Cheapest source first: the path map written when the app saved the file, then the id inside
     * cloudFile.fileUri, then a name query against MediaStore. cloudFile must be non-null, since
     * its fields are read directly.
     */
    public static long findMediaStoreId(MediaCloudFile cloudFile) {
        long result = getMapId(cloudFile.filePath);
        if (result < 0) {
            String fileUri = cloudFile.fileUri;
            if (fileUri != null) {
                Uri uri = Uri.parse(fileUri);
                result = getMediaStoreIdByUri(uri);
            }
        }
        if (result < 0) {
            result = getMediaStoreIdByPath(cloudFile.filePath);
        }

        return result;
    }

    /**
     * MediaStore.Images.Media.EXTERNAL_CONTENT_URI
     **/
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean saveImageApi29(String filePath, OnSavedToMediaStoreListener listener) throws Exception {
        //需要的名称，格式等的定义
        String fileType = ".jpg";
        String mimeType = "image/jpeg";
        // Detects the real image format from the file content to choose the suffix and MIME type.
        // If detection throws or returns an unlisted format, .jpg and image/jpeg are kept. JPEG
        // keeps the .jpg suffix.
        try {
            int fileFormat = fundamental.getimagefomat(filePath);
            if (fileFormat == fundamental.T_BMP) {
                fileType = ".bmp";
                mimeType = "image/bmp";
            } else if (fileFormat == fundamental.T_GIF) {
                fileType = ".gif";
                mimeType = "image/gif";
            } else if (fileFormat == fundamental.T_JPEG) {
                mimeType = "image/jpg";
            } else if (fileFormat == fundamental.T_PNG) {
                fileType = ".png";
                mimeType = "image/png";
            } else if (fileFormat == fundamental.T_HEIF) {
                fileType = ".heic";
                mimeType = "image/heic";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One timestamp feeds the display name, the title and DATE_TAKEN, so all three describe
        // the same moment.
        long time = System.currentTimeMillis();
        String displayName = buildFileNameWithSuffix(time, 1, fileType);
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, formatTitleFromTime(time));
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, time);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        File file = new File(filePath);
        values.put(MediaStore.Images.Media.SIZE, file.length());

        // RELATIVE_PATH places the row under DCIM/qinbaobao, and MediaStore creates that folder
        // itself.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDirectory);
        // Creates an empty row first. The bytes are written afterwards through the returned URI,
        // and a null URI ends the save as failed.
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) {
            return false;
        }

        // When the stream copy fails, the empty row is deleted so the gallery is not left with a
        // broken entry.
        boolean success = copyToMediaStoreUri(contentResolver, filePath, uri);
        if (success) {
            if (listener != null) {
                // The path is assembled from the sdcard dir, the relative directory and the
                // display name rather than read back from MediaStore.
                listener.onSavedToMediaStore(FileConfig.getSdcardDir() + File.separator + relativeDirectory + File.separator + displayName);
            }
            // Type 1 makes notifyMediaAdded use the image scan type or the picture broadcast.
            notifyMediaAdded(uri, 1);
            // Maps the source path's hash to the new id so findMediaStoreId can later resolve it
            // without a query.
            addPathUriRecord(filePath, uri);
        } else {
            contentResolver.delete(uri, null, null);
        }

        return success;
    }

    /**
     * MediaStore.Video.Media.EXTERNAL_CONTENT_URI
     **/
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean saveVideoApi29(String filePath, long duration, double latitude, double longitude, String resolution, OnSavedToMediaStoreListener listener) throws Exception {
        //需要的名称，格式等的定义
        long time = System.currentTimeMillis();
        // Type 3 always gives a .mp4 display name, and the MIME type is fixed to video/mp4
        // whatever the source container is.
        String displayName = buildFileName(time, 3);

        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, formatTitleFromTime(time));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.DATE_TAKEN, time);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        File file = new File(filePath);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, duration);
        // Only non-negative coordinates are written. Callers pass -1 to leave the location columns
        // out.
        if (latitude >= 0) {
            values.put(MediaStore.Video.Media.LATITUDE, latitude);
        }
        if (longitude >= 0) {
            values.put(MediaStore.Video.Media.LONGITUDE, longitude);
        }
        // An empty or null resolution is omitted, which is what the overloads without a probe
        // pass.
        if (!TextUtils.isEmpty(resolution)) {
            values.put(MediaStore.Video.Media.RESOLUTION, resolution);
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDirectory);
        // Same two-step scheme as images: insert an empty row under DCIM/qinbaobao, then stream
        // the file into it.
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }

        // On success the listener, the type-3 notify and the path mapping follow. On failure the
        // row is deleted.
        boolean success = copyToMediaStoreUri(contentResolver, filePath, uri);
        if (success) {
            if (listener != null) {
                listener.onSavedToMediaStore(FileConfig.getSdcardDir() + File.separator + relativeDirectory + File.separator + displayName);
            }
            notifyMediaAdded(uri, 3);
            addPathUriRecord(filePath, uri);
        } else {
            contentResolver.delete(uri, null, null);
        }

        return success;
    }

    /**
     * Opens the MediaStore item for writing and copies the source file into it. It returns true
     * once the loop reaches end of file, and false when no descriptor is returned or any step
     * throws.
     */
    public static boolean copyToMediaStoreUri(ContentResolver contentResolver, String srcPath, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "w");
            if (parcelFileDescriptor != null) {
                fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                inputStream = new FileInputStream(srcPath);
                // 1 KB chunks: each read is written out with its exact length, so a short last
                // chunk is not padded.
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(b)) != -1) {
                    fileOutputStream.write(b, 0, len);
                }
                // Returning here still runs the finally block, so all three handles are closed on
                // the success path too.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close is wrapped on its own, so a failure closing one stream does not skip the
            // others.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reverse of copyToMediaStoreUri: reads the MediaStore item and writes it to destFilePath.
     * Opening a FileOutputStream truncates any existing file at that path.
     */
    public static boolean copyFromMediaStore(ContentResolver contentResolver, String destFilePath, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                fileOutputStream = new FileOutputStream(destFilePath);
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(b)) != -1) {
                    fileOutputStream.write(b, 0, len);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean saveAudioApi29(String filePath, long duration) throws Exception {
        //需要的名称，格式等的定义
        long time = System.currentTimeMillis();
        // Type 2 gives an AUD_ name with .aac, and the MIME type is fixed to audio/aac.
        String displayName = buildFileName(time, 2);

        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, formatTitleFromTime(time));
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Audio.Media.DATE_TAKEN, time);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/aac");
        File file = new File(filePath);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DURATION, duration);
        // Audio goes under the Music folder instead of the DCIM folder used for images and video.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/qinbaobao");
        Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) {
            return false;
        }

        // Only the failed-copy cleanup follows. No listener, scan or path mapping is recorded for
        // audio.
        boolean success = copyToMediaStoreUri(contentResolver, filePath, uri);
        if (!success) {
            contentResolver.delete(uri, null, null);
        }
        return success;
    }

    /**
     * Pre-Q route: the file is copied into the app cache directory, and that copy's absolute path
     * is written to the DATA column. Format detection matches saveImageApi29.
     */
    public static boolean saveImageLegacy(String filePath, OnSavedToMediaStoreListener listener) {
        //需要的名称，格式等的定义
        String fileType = ".jpg";
        String mimeType = "image/jpeg";
        try {
            int fileFormat = fundamental.getimagefomat(filePath);
            if (fileFormat == fundamental.T_BMP) {
                fileType = ".bmp";
                mimeType = "image/bmp";
            } else if (fileFormat == fundamental.T_GIF) {
                fileType = ".gif";
                mimeType = "image/gif";
            } else if (fileFormat == fundamental.T_JPEG) {
                mimeType = "image/jpg";
            } else if (fileFormat == fundamental.T_PNG) {
                fileType = ".png";
                mimeType = "image/png";
            } else if (fileFormat == fundamental.T_HEIF) {
                fileType = ".heic";
                mimeType = "image/heic";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cache file gets a fresh time-based name with the detected suffix, so repeated saves
        // of the same source do not overwrite each other.
        String cacheFilePath = buildCacheFilePath(1, fileType);

        // If this copy fails, nothing is inserted and false is returned.
        boolean done = FileUtils.copyFile(filePath, cacheFilePath);

        if (done) {
            long time = System.currentTimeMillis();
            String displayName = buildFileNameWithSuffix(time, 1, fileType);
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver == null) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, formatTitleFromTime(time));
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, time);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            File file = new File(filePath);
            values.put(MediaStore.Images.Media.SIZE, file.length());
            // DATA points at the cache copy, while SIZE is read from the source file, which holds
            // the same bytes once the copy has succeeded.
            values.put(MediaStore.Images.Media.DATA, cacheFilePath);
            // The insert result is not checked. A null URI only makes addPathUriRecord skip the
            // mapping, and the scan and listener still run.
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The media scanner is pointed at the cache copy, so its metadata is indexed for that
            // path.
            scanMediaFile(cacheFilePath, 1);
            if (listener != null) {
                listener.onSavedToMediaStore(cacheFilePath);
            }
            addPathUriRecord(filePath, uri);
        }

        // The result reflects the file copy. It is false after a successful copy only when the
        // ContentResolver is missing.
        return done;
    }

    /**
     * The cache copy keeps the source's file type as its suffix, while the display name is always
     * .mp4.
     */
    public static boolean saveVideoLegacy(String filePath, long duration, double latitude, double longitude, String resolution, OnSavedToMediaStoreListener listener) {
        String fileType = FileUtils.getFileType(filePath);
        String cacheFilePath = buildCacheFilePath(3, fileType);

        boolean done = FileUtils.copyFile(filePath, cacheFilePath);

        if (done) {
            long time = System.currentTimeMillis();
            //需要的名称，格式等的定义
            String displayName = buildFileName(time, 3);
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver == null) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, formatTitleFromTime(time));
            values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Video.Media.DATE_TAKEN, time);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, cacheFilePath);
            File file = new File(filePath);
            values.put(MediaStore.Video.Media.SIZE, file.length());
            values.put(MediaStore.Video.Media.DURATION, duration);
            if (latitude >= 0) {
                values.put(MediaStore.Video.Media.LATITUDE, latitude);
            }
            if (longitude >= 0) {
                values.put(MediaStore.Video.Media.LONGITUDE, longitude);
            }
            if (!TextUtils.isEmpty(resolution)) {
                values.put(MediaStore.Video.Media.RESOLUTION, resolution);
            }
            Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // The cache file is scanned as video/mp4, and the mapping is recorded before the
            // listener receives the cache path.
            scanMediaFile(cacheFilePath, 3);
            addPathUriRecord(filePath, uri);
            if (listener != null) {
                listener.onSavedToMediaStore(cacheFilePath);
            }
        }

        return done;
    }

    /**
     * Same cache-copy-then-insert route for audio. No listener is notified and no path mapping is
     * stored.
     */
    public static boolean saveAudioLegacy(String filePath, long duration) {
        String fileType = FileUtils.getFileType(filePath);
        String cacheFilePath = buildCacheFilePath(2, fileType);

        boolean done = FileUtils.copyFile(filePath, cacheFilePath);

        if (done) {
            long time = System.currentTimeMillis();
            //需要的名称，格式等的定义
            String displayName = buildFileName(time, 2);
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver == null) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, formatTitleFromTime(time));
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Audio.Media.DATE_TAKEN, time);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/aac");
            values.put(MediaStore.Audio.Media.DATA, cacheFilePath);
            File file = new File(filePath);
            values.put(MediaStore.Audio.Media.SIZE, file.length());
            values.put(MediaStore.Audio.Media.DURATION, duration);
            // The inserted URI is discarded, so there is no path mapping for legacy audio saves.
            contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            scanMediaFile(cacheFilePath, 2);
        }

        return done;
    }

    /**
     * Name shape is prefix, the absolute value of Date.hashCode, then yyyyMMdd_HHmmssSSS, then the
     * type's suffix. Date.hashCode folds the high and low 32 bits of the millisecond time, so time
     * 1000 gives 1000 for the hash part. Any type other than 2 or 3 falls back to IMG_ and .jpg.
     */
    public static String buildFileName(long time, int fileType) {
        String fileName = "";
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
        if (fileType == 1) {
            fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".jpg";
        } else if (fileType == 3) {
            fileName = "VID_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".mp4";
        } else if (fileType == 2) {
            fileName = "AUD_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".aac";
        } else {
            fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".jpg";
        }
        return fileName;
    }

    /**
     * Same name shape, but the caller's suffix replaces the fixed one and must include its leading
     * dot, for example ".png".
     */
    public static String buildFileNameWithSuffix(long time, int fileType, String suffix) {
        String fileName = "";
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
        if (fileType == 1) {
            fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
        } else if (fileType == 3) {
            fileName = "VID_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
        } else if (fileType == 2) {
            fileName = "AUD_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
        } else {
            fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
        }
        return fileName;
    }

    /**
     * Uses the current time, not a caller-supplied one. An empty suffix falls back to the per-type
     * default, and a non-empty one is appended as given.
     */
    public static String buildCacheFilePath(int fileType, String suffix) {
        String fileName = "";
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
        if (TextUtils.isEmpty(suffix)) {
            if (fileType == 1) {
                fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".jpg";
            } else if (fileType == 3) {
                fileName = "VID_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".mp4";
            } else if (fileType == 2) {
                fileName = "AUD_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".aac";
            } else {
                fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + ".jpg";
            }
        } else {
            if (fileType == 1) {
                fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
            } else if (fileType == 3) {
                fileName = "VID_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
            } else if (fileType == 2) {
                fileName = "AUD_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
            } else {
                fileName = "IMG_" + Math.abs(date.hashCode()) + "_" + simpleDateFormat.format(date) + suffix;
            }
        }

        // Creates the save cache directory on demand, so the copy that follows has somewhere to
        // land.
        File cacheDir = new File(FileConfig.getSaveCacheDir());
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File fileBack = new File(cacheDir, fileName);
        return fileBack.getAbsolutePath();
    }

    /**
     * Picks the MIME type by type number: 3 gives video/mp4, 2 gives audio/aac, and anything else
     * gives image/jpeg.
     */
    public static void scanMediaFile(String filePath, int fileType) {
        String mimeType = "image/jpeg";
        if (fileType == 1) {
            mimeType = "image/jpeg";
        } else if (fileType == 3) {
            mimeType = "video/mp4";
        } else if (fileType == 2) {
            mimeType = "audio/aac";
        }
        String[] paths = {filePath};
        String[] types = {mimeType};
        try {
            // Passes no completion callback, so the scan runs asynchronously and its result is not
            // observed. The context comes from SimpleImageLoader, not the one stored by init.
            MediaScannerConnection.scanFile(SimpleImageLoader.getApplicationContext(), paths, types, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the file directly when the URI's path names an existing file. Otherwise it broadcasts
     * the URI: type 1 uses the new-picture action and any other type uses the new-video action.
     */
    public static void notifyMediaAdded(Uri uri, int mediaType) {
        // For a MediaStore content URI this is the URI path, such as one ending in /media/42,
        // which normally is not a real file. That sends most calls down the broadcast branch.
        String path = uri.getPath();
        boolean exists = false;
        if (path != null) {
            exists = new File(path).exists();
        }
        if (exists) {
            scanMediaFile(path, mediaType);
        } else {
            try {
                Intent intent;
                if (mediaType == 1) {
                    intent = new Intent(Camera.ACTION_NEW_PICTURE, uri);
                } else {
                    intent = new Intent(Camera.ACTION_NEW_VIDEO, uri);
                }
                SimpleImageLoader.getApplicationContext().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
