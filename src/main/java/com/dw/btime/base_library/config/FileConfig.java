/*
 * Lays out the app's on-disk directory tree as static path strings and creates it. init(Context)
 * chooses two roots, an app-specific external files directory and an external cache directory
 * (falling back to the internal ones), and derives every other path from them. It must therefore
 * run before initCache, checkUpgrade, the getters or the make*OutputPath methods read those
 * fields. initCache then creates each directory and drops a .nomedia marker into both roots.
 * checkUpgrade deletes two folders under the files root and moves ad files out of a folder in the
 * shared storage root. The make*OutputPath methods only build unique file names inside the capture
 * directories and create nothing on disk.
 */
package com.dw.btime.base_library.config;

import android.content.Context;
import android.os.Environment;

import com.dw.core.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileConfig {
    /**
     * These finals are computed once, when the class is loaded, from shared public storage and do
     * not depend on init; CAMERA_DIR is the public DCIM folder and sdcardDir is the external
     * storage root.
     */
    public static final String CAMERA_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    public static final String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * btDir is the ".bt" folder in the storage root, and adScreenDir sits inside it at
     * .bt/files/ad_screen, so deleting btDir in checkUpgrade also removes adScreenDir.
     */
    public static final String btDir = new File(sdcardDir, ".bt").getPath();
    public static final String appFilesDir = new File(btDir, "files").getPath();
    public static final String adScreenDir = new File(appFilesDir, "ad_screen").getPath();
    /**
     * saveCacheDir is a subfolder of the public DCIM folder, outside both app-specific roots;
     * initCache does not create it.
     */
    public static final String saveCacheDir = new File(CAMERA_DIR, "qinbaobao").getPath();

    /**
     * Set by init as direct children of externalFilesDir, for example externalFilesDir/capture and
     * externalFilesDir/upload; they stay null until init has run.
     */
    public static String captureCacheDir;
    public static String uploadCacheDir;
    public static String adCacheDir;
    public static String overlayCacheDir;
    public static String crashCacheDir;
    public static String logCacheDir;
    public static String coverageCacheDir;
    public static String logoutDeleteDir;
    public static String otherCacheDir;
    public static String exoplayerCacheDir;

    /**
     * Set by init one level deeper: the first three sit under captureCacheDir and the next six
     * under otherCacheDir.
     */
    public static String videoCacheDir;
    public static String imageCacheDir;
    public static String audioCacheDir;
    public static String fontPath;
    public static String certificateCacheDir;
    public static String qbbApkCacheDir;
    public static String deleteFilePath;
    public static String bbmusicFileDir;
    public static String pptFileDir;

    /**
     * Set by init as children of uploadCacheDir, one folder per upload kind.
     */
    public static String uploadActPath;
    public static String uploadLitPath;
    public static String uploadHomeWorkPath;
    public static String uploadEventPath;
    public static String uploadPregnantPath;
    public static String uploadCommunityPath;
    public static String uploadImPath;

    /**
     * Set by init under tmpCacheDir, which itself lives in externalCacheDir, so these three belong
     * to the cache root rather than the files root.
     */
    public static String lyricsCacheDir;
    public static String mommyBuyCacheDir;
    public static String shareFileDir;

    /**
     * The three bbStory paths are children of bbStoryCacheDir in the cache root, while videoTmpDir
     * is capture/video/tmp under the files root.
     */
    public static String bbStoryTextCachePath;                          //缓存故事文本资源路径
    public static String bbStoryTemplateCachePath;                      //缓存故事模板资源路径
    public static String bbStoryMusicCachePath;                         //缓存故事音乐路径
    public static String videoTmpDir;                                   //视频临时路径

    /**
     * These are the two roots that every other per-app path is derived from; init fills both or
     * throws, and initCache creates them if they are absent.
     */
    public static File externalFilesDir;
    public static File externalCacheDir;

    /**
     * Points at externalCacheDir/exoplayer, which is a different folder from exoplayerCacheDir at
     * externalFilesDir/exoplayer; initCache does not create it.
     */
    @Deprecated
    public static String exoplayerCacheDirOld;

    public static String exoplayerCacheAudioDir;

    /**
     * Set by init as children of externalCacheDir.
     */
    public static String imageCacheCacheDir;
    public static String thumbnailCacheDir;
    public static String bbStoryCacheDir;//短视频缓存目录

    public static String photoEditCacheDir;//照片编辑缓存目录
    public static String videoEditCacheDir;//视频编辑缓存目录

    public static String photoPropCacheDir;//道具编辑缓存目录

    /**
     * Parent of lyricsCacheDir, mommyBuyCacheDir and shareFileDir.
     */
    public static String tmpCacheDir;

    /**
     * Fills every path field that is not final. It throws ExternalFileInitFailedException if a
     * root cannot be resolved, and in that case the fields derived after the failing check keep
     * their previous values, which are null on a first call.
     */
    public static void init(Context context) throws ExternalFileInitFailedException {
        boolean useExternalStorage = false;
        try {
            // Only when the primary external storage is emulated is the app-specific external
            // directory used; if this call throws, the flag stays false and the internal
            // directories are used instead.
            useExternalStorage = Environment.isExternalStorageEmulated();
        }catch (Exception e){}

        if(useExternalStorage){
            // getExternalFilesDir can return null when the storage is not available, hence the
            // fallback to the internal files directory.
            externalFilesDir = context.getExternalFilesDir(null);
            if(externalFilesDir == null){
                externalFilesDir = context.getFilesDir();
            }
        } else {
            externalFilesDir = context.getFilesDir();
        }


        // Reached only when the internal files directory is null as well; nothing has been
        // assigned yet, so every path field keeps its earlier value.
        if(externalFilesDir == null){
            throw new ExternalFileInitFailedException("externalFilesDir init failed");
        }

        // All paths below are absolute strings; nothing is created on disk here, which is left to
        // initCache.
        captureCacheDir = new File(externalFilesDir, "capture").getAbsolutePath();
        uploadCacheDir = new File(externalFilesDir, "upload").getAbsolutePath();
        adCacheDir = new File(externalFilesDir, "advertisement").getAbsolutePath();
        overlayCacheDir = new File(externalFilesDir, "overlay").getAbsolutePath();
        crashCacheDir = new File(externalFilesDir, "crash").getAbsolutePath();
        logCacheDir = new File(externalFilesDir, "log").getAbsolutePath();
        coverageCacheDir = new File(externalFilesDir, "coverage").getAbsolutePath();
        logoutDeleteDir = new File(externalFilesDir, "logoutDelete").getAbsolutePath();
        otherCacheDir = new File(externalFilesDir, "other").getAbsolutePath();
        exoplayerCacheDir = new File(externalFilesDir, "exoplayer").getAbsolutePath();

        // These are built from the strings just assigned, so captureCacheDir, otherCacheDir and
        // uploadCacheDir must be set before this point.
        videoCacheDir = new File(captureCacheDir, "video").getAbsolutePath();
        imageCacheDir = new File(captureCacheDir, "image").getAbsolutePath();
        audioCacheDir = new File(captureCacheDir, "audio").getAbsolutePath();
        fontPath = new File(otherCacheDir, "font").getAbsolutePath();
        certificateCacheDir=new File(otherCacheDir, "certificate").getAbsolutePath();
        qbbApkCacheDir = new File(otherCacheDir, "qbbApk").getAbsolutePath();
        deleteFilePath = new File(otherCacheDir, "delete").getAbsolutePath();
        bbmusicFileDir = new File(otherCacheDir, "bbmusic").getAbsolutePath();
        pptFileDir = new File(otherCacheDir,"ppt").getAbsolutePath();

        uploadActPath = new File(uploadCacheDir, "activity").getAbsolutePath();
        uploadLitPath = new File(uploadCacheDir, "litclass").getAbsolutePath();
        uploadHomeWorkPath = new File(uploadCacheDir, "homeWork").getAbsolutePath();
        uploadEventPath = new File(uploadCacheDir, "event").getAbsolutePath();
        uploadPregnantPath = new File(uploadCacheDir, "pregnant").getAbsolutePath();
        uploadCommunityPath = new File(uploadCacheDir, "community").getAbsolutePath();
        uploadImPath = new File(uploadCacheDir, "im").getAbsolutePath();
        videoTmpDir = new File(videoCacheDir, "tmp").getAbsolutePath();

        // Same choice as for the files root: the app-specific external cache when storage is
        // emulated and available, otherwise the internal cache directory.
        if(useExternalStorage){
            externalCacheDir = context.getExternalCacheDir();
            if(externalCacheDir == null){
                externalCacheDir = context.getCacheDir();
            }
        } else {
            externalCacheDir = context.getCacheDir();
        }

        // If this throws, the files-root paths above are already set but none of the cache-root
        // paths below are.
        if(externalCacheDir == null){
            throw new ExternalFileInitFailedException("externalCacheDir init failed");
        }
        exoplayerCacheDirOld = new File(externalCacheDir, "exoplayer").getAbsolutePath();
        exoplayerCacheAudioDir = new File(externalCacheDir, "exoplayerAudio").getAbsolutePath();
        imageCacheCacheDir = new File(externalCacheDir, "ImageCache").getAbsolutePath();
        thumbnailCacheDir = new File(externalCacheDir, "thumbnail").getAbsolutePath();
        bbStoryCacheDir = new File(externalCacheDir, "bbstory").getAbsolutePath();
        photoEditCacheDir = new File(externalCacheDir, "photoEdit").getAbsolutePath();
        videoEditCacheDir = new File(externalCacheDir, "videoEdit").getAbsolutePath();
        photoPropCacheDir = new File(externalCacheDir, "photoProp").getAbsolutePath();
        tmpCacheDir = new File(externalCacheDir, "tmpFile").getAbsolutePath();

        // Derived from tmpCacheDir and bbStoryCacheDir, so these lines must follow the ones that
        // set those two.
        lyricsCacheDir = new File(tmpCacheDir, "lyrics").getAbsolutePath();
        mommyBuyCacheDir = new File(tmpCacheDir, "mommyBuy").getAbsolutePath();
        shareFileDir = new File(tmpCacheDir, "share").getAbsolutePath();
        bbStoryTextCachePath = new File(bbStoryCacheDir, "text").getAbsolutePath();
        bbStoryTemplateCachePath = new File(bbStoryCacheDir, "template").getAbsolutePath();
        bbStoryMusicCachePath = new File(bbStoryCacheDir, "music").getAbsolutePath();
    }

    /**
     * Copies the tree under oldPath into newPath and returns true once every entry has been
     * visited. It returns false if a file or a non-empty nested directory fails to copy, if the
     * source is missing, the source is empty (newPath may already have been created by then), or
     * any step throws. An empty nested directory is created and counts as copied.
     */
    public static boolean copyDirectory(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);
            if (!oldFile.exists()) {
                return false;
            }
            if (!newFile.exists()) {
                newFile.mkdirs();
            }
            // File.list returns null when oldPath is a regular file or cannot be read, so passing
            // a file as the source also yields false here.
            String[] filesInFolder = oldFile.list();
            if (filesInFolder == null || filesInFolder.length == 0){
                return false;
            }
            for (int i = 0; i < filesInFolder.length; i++) {
                File oldFileInFolder = new File(oldFile, filesInFolder[i]);
                File newFileInFolder = new File(newFile, filesInFolder[i]);
                // Entries that are neither a directory nor a regular file are skipped and do not
                // affect the result.
                if (oldFileInFolder.isDirectory()) {
                    String[] nested = oldFileInFolder.list();
                    // Example: an empty nested folder "a" makes the recursive call create
                    // newPath/a and then return false because its listing has length 0;
                    // emptyFolder is true, so the loop goes on instead of failing. A nested folder
                    // whose listing is null does not count as empty.
                    boolean emptyFolder = nested != null && nested.length == 0;
                    if (!copyDirectory(oldFileInFolder.getAbsolutePath(), newFileInFolder.getAbsolutePath())
                            && !emptyFolder) {
                        return false;
                    }
                } else if (oldFileInFolder.isFile()) {
                    // The first file that fails to copy ends the whole operation with false, and
                    // entries copied before it remain in newPath.
                    if (!FileUtils.copyFile(oldFileInFolder, newFileInFolder)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs init to have run, since it resolves paths against externalFilesDir, adCacheDir and
     * btDir. Any exception is printed and swallowed, and the steps after it are skipped.
     */
    public static void checkUpgrade(){
        try {
            //升级：清除一些cache目录
            File oldDir = new File(externalFilesDir, "feeds_video/");
            if(oldDir.exists())
                FileUtils.deleteFileOrFolder(oldDir);

            oldDir = new File(externalFilesDir, "ImageCache");
            if(oldDir.exists())
                FileUtils.deleteFileOrFolder(oldDir);

            // Ad files from .bt/files/ad_screen are copied into adCacheDir, and btDir is deleted
            // only when that copy succeeded or the source folder is already gone. Example: if
            // ad_screen exists but is empty, copyDirectory returns false while the folder still
            // exists, so btDir is kept.
            boolean isCopy = copyDirectory(adScreenDir, adCacheDir);
            File file = new File(adScreenDir);
            if(isCopy || !file.exists()) {
                FileUtils.deleteFileOrFolder(btDir);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Call after init; it creates both roots and every derived directory that does not exist yet.
     * An exception at any step is printed and stops the remaining creations.
     */
    public static void initCache(){
        try {
            if(!externalFilesDir.exists()){
                externalFilesDir.mkdirs();
            }

            if(!externalCacheDir.exists()){
                externalCacheDir.mkdirs();
            } else {
                try {
                    // If the cache root path exists as a regular file, it is deleted and recreated
                    // as a directory; an exception in this repair is printed and creation carries
                    // on.
                    if(externalCacheDir.isFile()){
                        externalCacheDir.delete();
                        externalCacheDir.mkdirs();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // A .nomedia file tells the Android media scanner to skip the folder and its
            // subfolders, so cached photos, videos and audio stay out of media galleries.
            createNoMediaFile(externalFilesDir);
            createNoMediaFile(externalCacheDir);

            // Parents happen to be created before their children, but mkdirs also builds any
            // missing parents, so these calls do not depend on that order.
            File file = new File(captureCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(adCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(overlayCacheDir);
            if(!file.exists()){
                // mkdir creates only the last level, so this call relies on externalFilesDir
                // having been created above.
                file.mkdir();
            }

            file = new File(crashCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(logCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(coverageCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(logoutDeleteDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(otherCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(exoplayerCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(exoplayerCacheAudioDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(imageCacheCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(thumbnailCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(bbStoryCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(photoEditCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(videoEditCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(photoPropCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(tmpCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(videoCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(imageCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(audioCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(fontPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(certificateCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(qbbApkCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(deleteFilePath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(bbmusicFileDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(pptFileDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadActPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadLitPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadHomeWorkPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadEventPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadPregnantPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadCommunityPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(uploadImPath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(lyricsCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(mommyBuyCacheDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(shareFileDir);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(bbStoryTextCachePath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(bbStoryTemplateCachePath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(bbStoryMusicCachePath);
            if(!file.exists()){
                file.mkdirs();
            }

            file = new File(videoTmpDir);
            if(!file.exists()){
                file.mkdirs();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the marker is newly created; it returns false when .nomedia already
     * exists, when creation fails, or when an IOException is thrown. The path is built by
     * appending "/.nomedia" to the string.
     */
    public static boolean createNoMediaFile(String dir){
        File file = new File(dir + "/.nomedia");
        if(!file.exists()){
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same contract as the String overload; File(parent, child) joins the leading slash of the
     * child onto dir, so the marker lands at dir/.nomedia.
     */
    public static boolean createNoMediaFile(File dir){
        File file = new File(dir, "/.nomedia");
        if(!file.exists()){
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Each getter returns the field as set by init, so before init these return null, except
     * getSdcardDir and getSaveCacheDir, which return class-load constants.
     */
    public static File getExternalFilesDir() {
        return externalFilesDir;
    }

    public static File getExternalCacheDir() {
        return externalCacheDir;
    }

    public static String getCaptureCacheDir() {
        return captureCacheDir;
    }

    public static String getUploadCacheDir() {
        return uploadCacheDir;
    }

    public static String getAdCacheDir() {
        return adCacheDir;
    }

    public static String getCrashCacheDir() {
        return crashCacheDir;
    }

    public static String getLogCacheDir() {
        return logCacheDir;
    }

    public static String getCoverageCacheDir() {
        return coverageCacheDir;
    }

    public static String getOtherCacheDir() {
        return otherCacheDir;
    }

    public static String getExoplayerCacheDir() {
        return exoplayerCacheDir;
    }

    public static String getExoplayerCacheAudioDir() {
        return exoplayerCacheAudioDir;
    }

    public static String getImageCacheCacheDir() {
        return imageCacheCacheDir;
    }

    @Deprecated
    public static String getExoplayerCacheDirOld() {
        return exoplayerCacheDirOld;
    }

    public static String getVideoCacheDir() {
        return videoCacheDir;
    }

    public static String getImageCacheDir() {
        return imageCacheDir;
    }

    public static String getAudioCacheDir() {
        return audioCacheDir;
    }

    public static String getFontPath() {
        return fontPath;
    }

    public static String getCertificateCacheDir() {
        return certificateCacheDir;
    }

    public static String getUploadActPath() {
        return uploadActPath;
    }

    public static String getUploadLitPath() {
        return uploadLitPath;
    }

    public static String getUploadHomeWorkPath() {
        return uploadHomeWorkPath;
    }

    public static String getUploadEventPath() {
        return uploadEventPath;
    }

    public static String getLyricsCacheDir() {
        return lyricsCacheDir;
    }

    public static String getMommyBuyCacheDir() {
        return mommyBuyCacheDir;
    }

    public static String getUploadPregnantPath() {
        return uploadPregnantPath;
    }

    public static String getUploadCommunityPath() {
        return uploadCommunityPath;
    }

    public static String getUploadImPath() {
        return uploadImPath;
    }

    public static String getThumbnailCacheDir() {
        return thumbnailCacheDir;
    }

    public static String getOverlayCacheDir() {
        return overlayCacheDir;
    }

    public static String getBBStoryCacheDir() {
        return bbStoryCacheDir;
    }

    public static String getPhotoEditCacheDir() {
        return photoEditCacheDir;
    }

    public static String getVideoEditCacheDir() {
        return videoEditCacheDir;
    }

    public static String getShareFileDir() {
        return shareFileDir;
    }

    public static String getBBStoryTextCachePath() {
        return bbStoryTextCachePath;
    }

    public static String getBBStoryTemplateCachePath() {
        return bbStoryTemplateCachePath;
    }

    public static String getBBStoryMusicCachePath() {
        return bbStoryMusicCachePath;
    }

    public static String getVideoTmpDir() {
        return videoTmpDir;
    }

    public static String getTmpCacheDir() {
        return tmpCacheDir;
    }

    public static String getSdcardDir() {
        return sdcardDir;
    }

    public static String getQbbApkCacheDir() {
        return qbbApkCacheDir;
    }

    public static String getBBmusicFileDir() {
        return bbmusicFileDir;
    }

    public static String getLogoutDeleteDir() {
        return logoutDeleteDir;
    }

    public static String getDeleteFilePath() {
        return deleteFilePath;
    }

    public static String getSaveCacheDir() {
        return saveCacheDir;
    }

    public static String getPPTFileDir() {
        return pptFileDir;
    }

    public static String getPhotoPropCacheDir() {
        return photoPropCacheDir;
    }

    /**
     * Gates getFileInfo: a report is built only when this counter is a multiple of 20, and the
     * counter is incremented after each built report.
     */
    public static int fileInfoCounter = 0;

    /**
     * Builds a diagnostic string about the two roots: whether each is a directory and whether it
     * exists, plus the names of the cache root's entries. When the counter is not a multiple of
     * 20, it returns null and leaves the counter unchanged.
     */
    public static String getFileInfo(){
        StringBuilder sb;
        if(fileInfoCounter % 20 == 0){
            sb = new StringBuilder();
            try {
                if(externalFilesDir == null){
                    sb.append("externalFilesDir = null");
                }
                // Segments are joined with "##". With both roots present and an empty cache
                // directory, the result reads "##externalFilesDir isDirectory =
                // true##externalFilesDir exists = true####externalCacheDir isDirectory =
                // true##externalCacheDir exists = true##externalCacheDir files == null ||
                // files.length == 0##".
                sb.append("##");
                boolean b = externalFilesDir.isDirectory();
                sb.append("externalFilesDir isDirectory = ").append(b);
                sb.append("##");
                b = externalFilesDir.exists();
                sb.append("externalFilesDir exists = ").append(b);
                sb.append("##");
                // A null cache root ends the report early, and the counter is still incremented
                // for it.
                if(externalCacheDir == null){
                    sb.append("externalCacheDir = null");
                    fileInfoCounter++;
                    return sb.toString();
                }
                sb.append("##");
                b = externalCacheDir.isDirectory();
                sb.append("externalCacheDir isDirectory = ").append(b);
                sb.append("##");
                b = externalCacheDir.exists();
                sb.append("externalCacheDir exists = ").append(b);
                sb.append("##");
                if(externalCacheDir.isDirectory()){
                    File[] files = externalCacheDir.listFiles();
                    if(files != null && files.length != 0){
                        sb.append("externalCacheDir files").append("##");
                        // Null entries are skipped, and each listed name is followed by "##".
                        for(File file : files) {
                            if(file != null){
                                sb.append(file.getName()).append("##");
                            }
                        }
                    } else {
                        sb.append("externalCacheDir files == null || files.length == 0").append("##");
                    }
                }
            } catch (Exception e){
                // An exception is printed, and whatever text was built up to that point is still
                // returned and counted.
                e.printStackTrace();
            }
        } else {
            return null;
        }
        fileInfoCounter++;
        return sb.toString();
    }

    /**
     * 生成音频输出文件
     * @return 输出文件地址
     */
    public static String makeAudioOutputPath(){
        // The name joins a prefix, the hash code of a fresh Object and a millisecond timestamp, as
        // in "AUD_<hash>_<yyyyMMdd_HHmmssSSS>.aac". The hash separates two calls made in the same
        // millisecond, though distinct values are not guaranteed, and the timestamp is formatted
        // with the device's default Locale.
        String hash = new Object().hashCode() + "";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.getDefault());
        String fileName = "AUD_" + hash + "_" + sdf.format(date) + ".aac";
        // Only the path is returned; the file itself is not created, and its folder exists only if
        // initCache has run.
        File file = new File(audioCacheDir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * 生成图片输出文件
     * @return 输出文件地址
     */
    public static String makeImageOutputPath(){
        // Uses the same naming scheme as makeAudioOutputPath, with an "IMG_" prefix and a ".jpg"
        // extension, placed in imageCacheDir.
        String hash = new Object().hashCode() + "";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.getDefault());
        String fileName = "IMG_" + hash + "_" + sdf.format(date) + ".jpg";
        File file = new File(imageCacheDir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * 生成视频输出文件
     * @return 输出文件地址
     */
    public static String makeVideoOutputPath() {
        String hash = new Object().hashCode() + "";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.getDefault());
        // Uses the same "VID_" name and ".mp4" extension as makeTmpVideoOutputPath; the two
        // methods differ only in the target folder.
        String fileName = "VID_" + hash + "_" + sdf.format(date) + ".mp4";
        File file = new File(videoCacheDir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * 生成临时视频输出文件
     * @return 输出文件地址
     */
    public static String makeTmpVideoOutputPath() {
        String hash = new Object().hashCode() + "";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.getDefault());
        String fileName = "VID_" + hash + "_" + sdf.format(date) + ".mp4";
        // videoTmpDir is capture/video/tmp, a subfolder of videoCacheDir, so temporary and final
        // videos share one parent folder.
        File file = new File(videoTmpDir, fileName);
        return file.getAbsolutePath();
    }
}
