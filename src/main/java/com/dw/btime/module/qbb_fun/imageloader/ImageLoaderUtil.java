/*
 * Builds and starts image loads for FileItem records and for raw URLs on the SimpleImageLoader
 * request API, and adds helpers for cached bitmaps, download paths, face crops and media info. The
 * FileItem loaders first run dealWithFileItem, which turns the item into an ImageRequestInfo (url,
 * uri, cache file, size, bigger cached levels, long-image flag, face data) and writes url and
 * cachedFile back onto the item. They then pick a RequestManager from an Activity, Fragment or
 * View, stamp the item with a fresh requestTag, and build the request on a local-video,
 * local-image or remote branch. The static imageUrl, memoryInterceptor and mediaInfoCache are
 * shared by all callers.
 */
package com.dw.btime.module.qbb_fun.imageloader;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.fragment.app.Fragment;

import com.dw.btime.base_library.base.FileItem;
import com.dw.btime.base_library.base.life.LifeApplication;
import com.dw.btime.base_library.config.FileConfig;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.dto.file.DetectInfo;
import com.dw.btime.dto.file.FaceInfo;
import com.dw.btime.dto.file.Faces;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.module.qbb_fun.imageloader.decoder.MediaVideoThumbnailDecoder;
import com.dw.btime.util.FileDataUtils;
import com.dw.btime.engine.ImageCacheMgr;
import com.dw.cloudcommand.log.Logger;
import com.dw.core.imageloader.SimpleImageLoader;
import com.dw.core.imageloader.decoder.MediaDecoders;
import com.dw.core.imageloader.interceptor.DefaultCacheInterceptor;
import com.dw.core.imageloader.interceptor.IMemoryInterceptor;
import com.dw.core.imageloader.listener.OnPreDrawListener;
import com.dw.core.imageloader.request.MultiRequest;
import com.dw.core.imageloader.request.Request2;
import com.dw.core.imageloader.request.RequestManager;
import com.dw.core.imageloader.request.target.ITarget;
import com.dw.core.utils.ArrayUtils;
import com.dw.core.utils.BitmapUtils;
import com.dw.core.utils.FileUtils;
import com.dw.btime.util.MD5Digest;
import com.dw.core.utils.UriUtils;
import com.dw.core.utils.download.DownloadItem;
import com.dw.core.utils.download.DownloadUtils;
import com.dw.core.utils.download.OnDownloadListener;
import com.dw.devtools.imageload.R;
import com.dw.ffwrapper.TMediaInfo;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoaderUtil {
    /**
     * Source of fit-in URLs for FileData items. Each FileItem loader returns without loading
     * anything, not even an empty image, while this is null, so it works as a global switch for
     * those entry points.
     */
    public static IImageUrl imageUrl = ImageUrlImpl.getInstance();
    /**
     * Set on nearly every request and on the requests rebuilt only to compute keys in
     * getCacheBitmap, getCacheBitmapFromMemory, getResultBitmapFile and getCacheFile, so a lookup
     * key is built the same way as the key of the load it looks for. Replacing it affects all
     * later loads and lookups together.
     */
    public static IMemoryInterceptor memoryInterceptor = new UrlMemoryInterceptor();

    /**
     * Result of dealWithFileItem: the resolved source and cache hints for one FileItem. A field
     * left at its default means the item gave no such data; size stays 0 unless remote FileData
     * produced a media size, and thumbPath stays null for anything but LocalFileData.
     */
    public static class ImageRequestInfo {
        public String url;
        /**
         * Taken from LocalFileData's file uri when that is set, otherwise from FileItem.uri,
         * otherwise parsed from url unless url begins with a brace.
         */
        public Uri uri;
        public int size;
        /**
         * For remote FileData, the cache path chosen together with the URL; for LocalFileData, the
         * same path as url; for an item whose data could not be parsed, the raw gsonData string.
         */
        public String cacheFile;

        /**
         * Other files that may already hold the image; each path becomes its own
         * CustomOriginalCacheInterceptor on the request. When FileItem.existedFile is set it is
         * placed at index 0.
         */
        public List<String> bigLevelFiles;

        /**
         * Thumbnail path of a LocalFileData, handed to MediaVideoThumbnailDecoder when a local
         * video is loaded.
         */
        public String thumbPath;

        /**
         * From FileDataUtils.isLongImage; when true the EXIF-thumbnail shortcut for needOri items
         * is skipped and the normal request is made.
         */
        public boolean longImage;
        public DetectInfo detectInfo;

        /**
         * Only dealWithFileItemForSmallerFile fills this; dealWithFileItem leaves it null.
         */
        @Deprecated
        public String smallerFile;
    }

    /**
     * Callbacks used by downloadImg. When the local file already exists only onFinish(true, path)
     * is called; otherwise onDownloadStart comes first, then onDownloadEnd and onFinish one after
     * the other when the download reports back.
     */
    public interface ImgDownloadListener {
        public void onDownloadStart();
        public void onDownloadEnd();
        public void onFinish(boolean success, @Nullable String filePath);
    }

    // fit types: 0 fixed size, 1 fit in, 2 fit out, 4 fit top
    public static void applyFitType(Request2 request2, FileItem fi) {
        // Types 0, 1, 2 and 4 apply only when both display sizes are non-zero, so an item without
        // a measured size leaves the request's size untouched. Any other value, such as 3, copies
        // width and height as they are, zeros included. Example: fitType 2 with 200x300 calls
        // fitOut(200, 300); the same with height 0 changes nothing. A null request or item is
        // ignored.
        if (request2 != null && fi != null) {
            switch (fi.fitType) {
                case 0:
                    if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                        request2.fitType(0);
                        request2.setWidth(fi.displayWidth).setHeight(fi.displayHeight);
                    }
                    break;
                case 1:
                    if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                        request2.fitIn(fi.displayWidth, fi.displayHeight);
                    }
                    break;
                case 2:
                    if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                        request2.fitOut(fi.displayWidth, fi.displayHeight);
                    }
                    break;
                case 4:
                    if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                        request2.fitTop(fi.displayWidth, fi.displayHeight);
                    }
                    break;
                default:
                    request2.setWidth(fi.displayWidth).setHeight(fi.displayHeight);
                    break;
            }
        }
    }

    /**
     * imageView must not be null here, since its context is read for both drawables before the
     * four-argument overload checks it. The default color is used as placeholder and as error
     * drawable.
     */
    public static void loadImageV2(FileItem fi, ImageView imageView) {
        loadImageV2(fi, imageView, getDefaultPlaceHolder(imageView.getContext()), getDefaultPlaceHolder(imageView.getContext()));
    }

    public static void loadImageV2(FileItem fi, ImageView imageView, Drawable placeholder) {
        loadImageV2(fi, imageView, placeholder, placeholder);
    }

    public static void loadImageV2(FileItem fi, ImageView imageView, Drawable placeholder, Drawable errorDrawable) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        Activity activity = null;
        // Only one level of ContextWrapper is unwrapped; a wrapper whose base is itself a wrapper
        // leaves activity null.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }

        // The request data bundles item, view, drawables and options so every loadImageV2 overload
        // ends in the same RequestDataV2 method.
        RequestDataV2 requestData = RequestDataV2.createRequestData(fi, imageView);
        requestData.setActivity(activity)
                .setPlaceHolder(placeholder)
                .setErrorDrawable(errorDrawable);

        loadImageV2(requestData);
    }

    public static void loadImageV2(Fragment fragment, FileItem fi, ImageView imageView, Drawable placeholder) {
        loadImageV2(fragment, fi, imageView, placeholder, placeholder);
    }

    public static void loadImageV2(Fragment fragment, FileItem fi, ImageView imageView, Drawable placeholder, Drawable errorDrawable) {
        RequestDataV2 requestData = RequestDataV2.createRequestData(fi, imageView);
        requestData.setFragment(fragment)
                .setPlaceHolder(placeholder)
                .setErrorDrawable(errorDrawable);

        loadImageV2(requestData);
    }

    /**
     * Central loader for RequestDataV2. A null item gets an empty load carrying the error drawable
     * and nothing more; otherwise the item is marked loadState 2, resolved by dealWithFileItem,
     * given a new requestTag, and sent down the local-video, local-image or remote branch. The
     * RequestManager follows the load context: an Activity, then a Fragment, else the ImageView
     * itself.
     */
    public static void loadImageV2(RequestDataV2 request) {
        if (request == null) {
            return;
        }

        Activity activity = null;
        Fragment fragment = null;
        Object loadContext = request.getContext();
        FileItem fi = request.getFileItem();
        ImageView imageView = request.getImageView();
        Drawable placeholder = request.getPlaceHolder();
        Drawable errorDrawable= request.getErrorDrawable();
        OnPreDrawListener drawListener = request.getPreDrawListener();
        boolean isOnlyCache = request.isOnlyCache();
        boolean independence = request.isIndependence();
        boolean isOnlyMemory = request.isOnlyMemory();

        // Nothing is loaded, not even an empty image, when the view or the global imageUrl is
        // missing.
        if (imageView == null || imageUrl == null) {
            return;
        }

        // Each context type uses its own handleMissingItem, so the empty load goes through the
        // same kind of RequestManager a real load would use.
        if (loadContext instanceof Activity) {
            activity = (Activity) loadContext;
            if (handleMissingItem(activity, fi, imageView, errorDrawable)) {
                return;
            }
        } else if (loadContext instanceof  Fragment) {
            fragment = (Fragment) loadContext;
            if (handleMissingItem(fragment, fi, imageView, errorDrawable)) {
                return;
            }
        } else if (fi == null) {
            SimpleImageLoader.with(imageView).load("").setErrorDrawable(errorDrawable).into(imageView);
            return;
        }

        String url = null;
        Uri uri = null;
        String cacheFile = null;
        String thumbPath = null;
        int size = 0;

        List<String> bigFiles = null;
        boolean longImage = false;
        DetectInfo detectInfo = null;

        // fi must be non-null from here on. The null check above covers every kind of load
        // context.
        fi.loadState = 2;

        // Passing fi.isThumb selects the thumbnail-sized URL. The call also rewrites fi.url and
        // fi.cachedFile, so code below and later loads of the same item see the resolved values.
        ImageRequestInfo result = dealWithFileItem(fi, fi.isThumb);
        if (result != null) {
            url = result.url;
            uri = result.uri;
            cacheFile = result.cacheFile;
            size = result.size;

            longImage = result.longImage;
            bigFiles = result.bigLevelFiles;
            detectInfo = result.detectInfo;
            thumbPath = result.thumbPath;
        }
        // A new tag is generated for every load, stored on the item and set on each request built
        // below.
        fi.requestTag = RequestManager.generateRequestTag();

        List<CustomOriginalCacheInterceptor> cacheInterceptors = null;
        CustomOriginalCacheInterceptor resultCacheInterceptor = null;
        RequestManager requestManager = null;
        if (activity == null && fragment == null) {
            requestManager = SimpleImageLoader.with(imageView);
        } else if (activity != null) {
            requestManager = SimpleImageLoader.with(activity);
        } else {
            requestManager = SimpleImageLoader.with(fragment);
        }
        // Each bigger cached level and the resolved cache file get a
        // CustomOriginalCacheInterceptor built from that path; the order of bigFiles, with
        // existedFile first when set, is kept in the list.
        if (ArrayUtils.isNotEmpty(bigFiles)) {
            cacheInterceptors = new ArrayList<>();
            for (String bigFile : bigFiles) {
                cacheInterceptors.add(new CustomOriginalCacheInterceptor(bigFile));
            }
        }
        if (cacheFile != null) {
            resultCacheInterceptor = new CustomOriginalCacheInterceptor(cacheFile);
        }
        if (fi.local) {
            if (fi.isVideo) {
                // Seek selection: start from fi.startPos, take LocalFileData's video thumbnail
                // position when set, and mark hasVideoThumb only for a positive value; if the
                // result is still 0 or less, use the video start position when set. Example:
                // thumbnail position 0 and start position 1500 give seekMs 1500 with hasVideoThumb
                // false; thumbnail position 800 gives 800 with hasVideoThumb true.
                long seekMs = fi.startPos;
                boolean hasVideoThumb = false;
                if (fi.fileData instanceof LocalFileData) {
                    if (((LocalFileData) fi.fileData).getVideoThumbPos() != null) {
                        seekMs = ((LocalFileData) fi.fileData).getVideoThumbPos();
                        if (seekMs > 0) {
                            hasVideoThumb = true;
                        }
                    }
                    if (seekMs <= 0) {
                        if (((LocalFileData) fi.fileData).getVideoStartPos() != null) {
                            seekMs = ((LocalFileData) fi.fileData).getVideoStartPos();
                        }
                    }
                }

                // UriUtils.getFileUri builds the source from the local path and the uri that
                // dealWithFileItem resolved.
                Request2 request0 = requestManager.load(UriUtils.getFileUri(url, uri));
                MediaDecoders decoders = MediaDecoders.normalMediaDecoders();
                // The thumbnail decoder is inserted at index 0, ahead of the normal media
                // decoders, and receives the LocalFileData thumbnail path.
                decoders.getDecoders().add(0, new MediaVideoThumbnailDecoder(hasVideoThumb, thumbPath));
                request0.setPlaceholderDrawable(placeholder);
                request0.setErrorDrawable(errorDrawable);
                request0.setOnlyMemory(isOnlyMemory);
                applyFitType(request0, fi);
                // Local video requests are forced independent, while the remote branch takes the
                // caller's independence flag and the local-image branch leaves it unset.
                request0.setMediaDecoders(decoders)
                        .setIndependence(true)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setTimeMs(seekMs)
                        .setRequestTag(fi.requestTag)
                        .setOnlyCache(isOnlyCache)
                        .setThumbnail(fi.isThumb)
                        .into(imageView);

            } else {
                // The local-image branch loads the file directly and sets neither onlyCache,
                // onlyMemory, size nor the cache interceptors.
                Request2 request1 = requestManager.load(UriUtils.getFileUri(url, uri));
                request1.setPlaceholderDrawable(placeholder);
                request1.setErrorDrawable(errorDrawable);
                applyFitType(request1, fi);
                request1.setRequestTag(fi.requestTag)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setThumbnail(fi.isThumb)
                        .into(imageView);
            }
        } else {
            // For a non-long image flagged needOri, an EXIF thumbnail of existedFile is shown at
            // once and no request is made. If none is available, fitType is set to 2 on the item
            // itself, so this load and later loads of the item use fitOut.
            if (!longImage) {
                if (fi.needOri) {
                    Bitmap bmp = BitmapUtils.getExifThumbnail(fi.existedFile);
                    if (bmp != null && !bmp.isRecycled()) {
                        imageView.setImageBitmap(bmp);
                        return;
                    } else {
                        fi.fitType = 2;
                    }
                }
            }

            // Remote loads go by uri rather than url. The result cache interceptor is added before
            // the bigger-level ones.
            Request2 request0 = requestManager.load(uri);
            request0.setSize(size);
            request0.setSavePath(cacheFile);
            request0.setRequestTag(fi.requestTag);
            request0.setOnPreDrawListener(drawListener);
            request0.setPlaceholderDrawable(placeholder);
            request0.setErrorDrawable(errorDrawable);
            request0.setMemoryInterceptor(memoryInterceptor);
            request0.addCacheInterceptor(resultCacheInterceptor);
            if (ArrayUtils.isNotEmpty(cacheInterceptors)) {
                for (CustomOriginalCacheInterceptor cacheInterceptor : cacheInterceptors) {
                    request0.addCacheInterceptor(cacheInterceptor);
                }
            }
            // Fit is applied after the cache settings; with needOri the fitType may already have
            // been switched to 2 above.
            applyFitType(request0, fi);

            // Sets a crop rectangle around the detected faces, or null when the FileData carried
            // no usable face data.
            addFaceInfo(request0, detectInfo);

            request0.setIndependence(independence);
            request0.setOnlyMemory(isOnlyMemory);
            request0.setOnlyCache(isOnlyCache);
            request0.setThumbnail(fi.isThumb);
            request0.into(imageView);
        }

    }

    /**
     * The short Fragment overloads delegate with cacheOnly false, placeholder 0 (the default
     * color) and no draw listener unless one is given.
     */
    public static void loadImage(Fragment fragment, FileItem fi, ImageView imageView) {
        loadImage(fragment, fi, false, imageView, 0, null);
    }

    public static void loadImage(Fragment fragment, FileItem fi, ImageView imageView, OnPreDrawListener listener) {
        loadImage(fragment, fi, false, imageView, 0, listener);
    }

    public static void loadImage(Fragment fragment, FileItem fi, ImageView imageView, int placeholder) {
        loadImage(fragment, fi, false, imageView, placeholder, null);
    }

    /**
     * Unlike loadImageV2, this path paints the placeholder on the view before any request, does
     * not set loadState, and sends local images down the same branch as remote ones, with cache
     * interceptors and the EXIF shortcut. The RequestManager comes from the fragment, or from the
     * view when fragment is null.
     */
    public static void loadImage(Fragment fragment, FileItem fi, boolean cacheOnly, ImageView imageView, int placeholder, OnPreDrawListener drawListener) {
        if (imageView == null || imageUrl == null) {
            return;
        }
        if (handleMissingItem(fragment, fi, imageView)) {
            return;
        }

        // A placeholder of 0 or less means the default color from the fragment's context, or from
        // the view's when fragment is null.
        if (placeholder <= 0) {
            imageView.setImageDrawable(getDefaultPlaceHolder(fragment != null ? fragment.getContext() : imageView.getContext()));
        } else {
            imageView.setImageResource(placeholder);
        }

        String url = null;
        Uri uri = null;
        String cacheFile = null;
        int size = 0;

        List<String> bigFiles = null;
        boolean longImage = false;
        DetectInfo detectInfo = null;
        ImageRequestInfo result = dealWithFileItem(fi, fi.isThumb);
        if (result != null) {
            url = result.url;
            uri = result.uri;
            cacheFile = result.cacheFile;
            size = result.size;

            longImage = result.longImage;
            bigFiles = result.bigLevelFiles;
            detectInfo = result.detectInfo;
        }

        fi.requestTag = RequestManager.generateRequestTag();

        List<CustomOriginalCacheInterceptor> cacheInterceptors = null;
        CustomOriginalCacheInterceptor resultCacheInterceptor = null;
        RequestManager requestManager = null;
        if (fragment == null) {
            requestManager = SimpleImageLoader.with(imageView);
        } else {
            requestManager = SimpleImageLoader.with(fragment);
        }
        if (ArrayUtils.isNotEmpty(bigFiles)) {
            cacheInterceptors = new ArrayList<>();
            for (String bigFile : bigFiles) {
                cacheInterceptors.add(new CustomOriginalCacheInterceptor(bigFile));
            }
        }
        if (cacheFile != null) {
            resultCacheInterceptor = new CustomOriginalCacheInterceptor(cacheFile);
        }

        // Local videos here seek to the thumbnail position when it is set and fall back to the
        // start position when the value is 0 or less; no thumbnail decoder is added on this path.
        if (fi.local && fi.isVideo) {
            Request2 req = null;
            long pos = fi.startPos;
            if (fi.fileData instanceof LocalFileData) {
                if (((LocalFileData) fi.fileData).getVideoThumbPos() != null) {
                    pos = ((LocalFileData) fi.fileData).getVideoThumbPos();
                }
                if (pos <= 0) {
                    if (((LocalFileData) fi.fileData).getVideoStartPos() != null) {
                        pos = ((LocalFileData) fi.fileData).getVideoStartPos();
                    }
                }
            }
            // A non-empty url is loaded as a string and wins over uri; with neither, no request is
            // made and the view keeps the placeholder set above.
            if (!TextUtils.isEmpty(url)) {
                req = requestManager.load(url);
            } else if (uri != null) {
                req = requestManager.load(uri);
            }
            if (req != null) {
                req.setOnPreDrawListener(drawListener);
                req.setRequestTag(fi.requestTag);
                req.setPlaceholderDrawable(getDefaultPlaceHolder(requestManager.getContext()));
                req.setErrorDrawable(getDefaultPlaceHolder(requestManager.getContext()));
                req.setMemoryInterceptor(memoryInterceptor);
                // Only exactly 0 is replaced by 50 ms; any other value, negative included, is
                // passed on unchanged.
                if (pos == 0) {
                    req.setTimeMs(50);
                } else {
                    req.setTimeMs(pos);
                }
                req.setOnlyCache(cacheOnly);
                req.setThumbnail(fi.isThumb);
                req.into(imageView);
            }
        } else {
            if (!longImage) {
                if (fi.needOri) {
                    Bitmap bmp = BitmapUtils.getExifThumbnail(fi.existedFile);
                    if (bmp != null && !bmp.isRecycled()) {
                        imageView.setImageBitmap(bmp);
                        return;
                    } else {
                        fi.fitType = 2;
                    }
                }
            }

            Request2 req = requestManager.load(uri);
            req.setSize(size);
            req.setSavePath(cacheFile);
            req.setOnPreDrawListener(drawListener);
            req.setRequestTag(fi.requestTag);
            req.setPlaceholderDrawable(getDefaultPlaceHolder(requestManager.getContext()));
            req.setErrorDrawable(getDefaultPlaceHolder(requestManager.getContext()));
            req.setMemoryInterceptor(memoryInterceptor);
            req.addCacheInterceptor(resultCacheInterceptor);
            if (ArrayUtils.isNotEmpty(cacheInterceptors)) {
                for (CustomOriginalCacheInterceptor cacheInterceptor : cacheInterceptors) {
                    req.addCacheInterceptor(cacheInterceptor);
                }
            }
            // Fit is applied inline: types 1, 4 and 2 as in applyFitType, any other type, 0
            // included, through setWidthAndHeight, each only when both sizes are non-zero.
            if (fi.fitType == 1) {
                if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                    req.fitIn(fi.displayWidth, fi.displayHeight);
                }
            } else if (fi.fitType == 4) {
                if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                    req.fitTop(fi.displayWidth, fi.displayHeight);
                }
            } else if (fi.fitType == 2) {
                if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                    req.fitOut(fi.displayWidth, fi.displayHeight);
                }
            } else {
                if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                    req.setWidthAndHeight(fi.displayWidth, fi.displayHeight);
                }
            }

            addFaceInfo(req, detectInfo);

            req.setOnlyCache(cacheOnly);
            req.setThumbnail(fi.isThumb);
            req.into(imageView);
        }

    }

    /**
     * The short target overloads delegate with placeholder 0 (the default color), cacheOnly false
     * unless given, and no draw listener unless given.
     */
    public static void loadImage(Fragment fragment, FileItem fi, ITarget<Drawable> target) {
        loadImage(fragment, fi, false, target, 0, null);
    }

    public static void loadImage(Fragment fragment, FileItem fi, boolean cacheOnly, ITarget<Drawable> target) {
        loadImage(fragment, fi, cacheOnly, target, 0, null);
    }

    public static void loadImage(Fragment fragment, FileItem fi, ITarget<Drawable> target, OnPreDrawListener drawListener) {
        loadImage(fragment, fi, false, target, 0, drawListener);
    }

    public static void loadImage(Fragment fragment, FileItem fi, boolean cacheOnly, ITarget<Drawable> target, OnPreDrawListener drawListener) {
        loadImage(fragment, fi, cacheOnly, target, 0, drawListener);
    }

    public static void loadImage(Fragment fragment, FileItem fi, ITarget<Drawable> target, int placeholder) {
        loadImage(fragment, fi, false, target, placeholder, null);
    }

    public static void loadImage(Fragment fragment, FileItem fi, boolean cacheOnly, ITarget<Drawable> target, int placeholder) {
        loadImage(fragment, fi, cacheOnly, target, placeholder, null);
    }

    /**
     * Delivers to an ITarget instead of a view, so no placeholder is painted up front; it only
     * goes on the request. When fragment is null, a target that is a View gets a view-bound
     * manager and any other target a manager for a null fragment.
     */
    public static void loadImage(Fragment fragment, FileItem fi, boolean cacheOnly, ITarget<Drawable> target, int placeholder, OnPreDrawListener drawListener) {
        if (target == null || imageUrl == null) {
            return;
        }
        if (handleMissingItem(fragment, fi, target)) {
            return;
        }

        fi.loadState = 2;

        String url = null;
        Uri uri = null;
        String cacheFile = null;
        int size = 0;

        List<String> bigFiles = null;
        boolean longImage = false;
        DetectInfo detectInfo = null;
        String thumbPath = null;
        ImageRequestInfo result = dealWithFileItem(fi, fi.isThumb);
        if (result != null) {
            url = result.url;
            uri = result.uri;
            cacheFile = result.cacheFile;
            size = result.size;

            longImage = result.longImage;
            bigFiles = result.bigLevelFiles;
            detectInfo = result.detectInfo;
            thumbPath = result.thumbPath;
        }
        fi.requestTag = RequestManager.generateRequestTag();

        List<CustomOriginalCacheInterceptor> cacheInterceptors = null;
        CustomOriginalCacheInterceptor resultCacheInterceptor = null;
        RequestManager requestManager = null;
        if (fragment == null) {
            if (target instanceof View) {
                requestManager = SimpleImageLoader.with((View) target);
            } else {
                requestManager = SimpleImageLoader.with((Fragment) null);
            }
        } else {
            requestManager = SimpleImageLoader.with(fragment);
        }
        if (ArrayUtils.isNotEmpty(bigFiles)) {
            cacheInterceptors = new ArrayList<>();
            for (String bigFile : bigFiles) {
                cacheInterceptors.add(new CustomOriginalCacheInterceptor(bigFile));
            }
        }
        if (cacheFile != null) {
            resultCacheInterceptor = new CustomOriginalCacheInterceptor(cacheFile);
        }

        if (fi.local) {
            if (fi.isVideo) {
                long seekMs = fi.startPos;
                boolean hasVideoThumb = false;
                if (fi.fileData instanceof LocalFileData) {
                    if (((LocalFileData) fi.fileData).getVideoThumbPos() != null) {
                        seekMs = ((LocalFileData) fi.fileData).getVideoThumbPos();
                        if (seekMs > 0) {
                            hasVideoThumb = true;
                        }
                    }
                    if (seekMs <= 0) {
                        if (((LocalFileData) fi.fileData).getVideoStartPos() != null) {
                            seekMs = ((LocalFileData) fi.fileData).getVideoStartPos();
                        }
                    }
                }

                Request2 request0 = new Request2(requestManager);
                MediaDecoders decoders = MediaDecoders.normalMediaDecoders();
                decoders.getDecoders().add(0, new MediaVideoThumbnailDecoder(hasVideoThumb, thumbPath));
                request0.setMediaDecoders(decoders)
                        .setTimeMs(seekMs)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setUri(UriUtils.getFileUri(url, uri))
                        .setOnlyCache(cacheOnly)
                        .setRequestTag(fi.requestTag);

                applyFitType(request0, fi);

                // A placeholder id above 0 is read from the application context's resources; 0 or
                // less gives the default color for the manager's context.
                if (placeholder <= 0) {
                    request0.setPlaceholderDrawable(getDefaultPlaceHolder(requestManager.getContext()));
                } else {
                    request0.setPlaceholderDrawable(SimpleImageLoader.getApplicationContext().getResources().getDrawable(placeholder));
                }
                request0.setThumbnail(fi.isThumb);
                request0.setErrorDrawable(getDefaultPlaceHolder(requestManager.getContext()));
                request0.into(target);

            } else {
                // The EXIF thumbnail is wrapped in a BitmapDrawable and handed straight to
                // target.loadResult with the item's tag. If that throws, the error is printed and
                // the code falls through to a normal request without switching fitType.
                if (!longImage) {
                    if (fi.needOri) {
                        Bitmap bmp = BitmapUtils.getExifThumbnail(fi.existedFile);
                        if (bmp != null && !bmp.isRecycled()) {
                            try {
                                BitmapDrawable result0 = new BitmapDrawable(SimpleImageLoader.getApplicationContext().getResources(), bmp);
                                target.loadResult(result0, fi.requestTag);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            fi.fitType = 2;
                        }
                    }
                }

                // Local images keep the item's allowRetry flag; this branch sets no placeholder,
                // error drawable or draw listener.
                Request2 request = new Request2(requestManager);
                request.setUri(UriUtils.getFileUri(url, uri))
                        .setAllowRetry(fi.allowRetry)
                        .setOnlyCache(cacheOnly)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setRequestTag(fi.requestTag);

                applyFitType(request, fi);
                request.setThumbnail(fi.isThumb);
                request.into(target);
            }
        } else {
            // Only the remote branch here uses the draw listener, size, save path, cache
            // interceptors and face rectangle.
            Request2 request = requestManager.load(uri);
            request.setSavePath(cacheFile);
            request.setSize(size);
            request.setOnPreDrawListener(drawListener);
            request.setRequestTag(fi.requestTag);
            if (placeholder <= 0) {
                request.setPlaceholderDrawable(getDefaultPlaceHolder(requestManager.getContext()));
            } else {
                request.setPlaceholderDrawable(SimpleImageLoader.getApplicationContext().getResources().getDrawable(placeholder));
            }
            request.setErrorDrawable(getDefaultPlaceHolder(requestManager.getContext()));
            request.setMemoryInterceptor(memoryInterceptor);
            request.addCacheInterceptor(resultCacheInterceptor);
            if (ArrayUtils.isNotEmpty(cacheInterceptors)) {
                for (CustomOriginalCacheInterceptor cacheInterceptor : cacheInterceptors) {
                    request.addCacheInterceptor(cacheInterceptor);
                }
            }

            applyFitType(request, fi);
            addFaceInfo(request, detectInfo);
            request.setOnlyCache(cacheOnly);
            request.setThumbnail(fi.isThumb);
            request.into(target);
        }
    }

    /**
     * The view-based overloads read the Activity from the view's context, unwrapping one
     * ContextWrapper; when none is found the main overload binds the manager to the view.
     */
    public static void loadImage(FileItem fi, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, false, imageView, 0, null);
    }

    /**
     * A null context fails both instanceof checks, so activity stays null and the view-bound
     * manager is used.
     */
    public static void loadImage(Context context, FileItem fi, ImageView imageView) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, false, imageView, 0, null);
    }

    public static void loadImage(Activity activity, FileItem fi, ImageView imageView) {
        loadImage(activity, fi, false, imageView, 0, null);
    }

    public static void loadImage(FileItem fi, boolean cacheOnly, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, cacheOnly, imageView, 0, null);
    }

    public static void loadImage(Activity activity, FileItem fi, boolean cacheOnly, ImageView imageView) {
        loadImage(activity, fi, cacheOnly, imageView, 0, null);
    }

    public static void loadImage(FileItem fi, ImageView imageView, OnPreDrawListener listener) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, false, imageView, 0, listener);
    }

    public static void loadImage(Activity activity, FileItem fi, ImageView imageView, OnPreDrawListener listener) {
        loadImage(activity, fi, false, imageView, 0, listener);
    }

    public static void loadImage(FileItem fi, ImageView imageView, int placeholderId) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, false, imageView, placeholderId, null);
    }

    public static void loadImage(Activity activity, FileItem fi, ImageView imageView, int placeholder) {
        loadImage(activity, fi, false, imageView, placeholder, null);
    }

    public static void loadImage(FileItem fi, boolean cacheOnly, ImageView imageView, int placeholderId, OnPreDrawListener listener) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, cacheOnly, imageView, placeholderId, listener);
    }

    /**
     * Paints the default color placeholder on the view at once, whatever placeholderId is, and
     * marks loadState 2. applyPlaceholder later gives each request the chosen placeholder and the
     * default error drawable.
     */
    public static void loadImage(Activity activity, FileItem fi, boolean cacheOnly, ImageView imageView, int placeholderId, OnPreDrawListener drawListener) {
        if (imageView == null || imageUrl == null) {
            return;
        }
        if (handleMissingItem(activity, fi, imageView)) {
            return;
        }

        imageView.setImageDrawable(getDefaultPlaceHolder(activity));

        fi.loadState = 2;

        String url = null;
        Uri uri = null;
        String cacheFile = null;
        int size = 0;

        String thumbPath = null;
        List<String> bigFiles = null;
        boolean longImage = false;
        DetectInfo detectInfo = null;
        ImageRequestInfo result = dealWithFileItem(fi, fi.isThumb);
        if (result != null) {
            url = result.url;
            uri = result.uri;
            cacheFile = result.cacheFile;
            size = result.size;

            longImage = result.longImage;
            bigFiles = result.bigLevelFiles;
            detectInfo = result.detectInfo;
            thumbPath = result.thumbPath;
        }

        fi.requestTag = RequestManager.generateRequestTag();

        List<CustomOriginalCacheInterceptor> cacheInterceptors = null;
        CustomOriginalCacheInterceptor resultCacheInterceptor = null;
        RequestManager requestManager = null;
        if (activity == null) {
            requestManager = SimpleImageLoader.with(imageView);
        } else {
            requestManager = SimpleImageLoader.with(activity);
        }
        if (ArrayUtils.isNotEmpty(bigFiles)) {
            cacheInterceptors = new ArrayList<>();
            for (String bigFile : bigFiles) {
                cacheInterceptors.add(new CustomOriginalCacheInterceptor(bigFile));
            }
        }
        if (cacheFile != null) {
            resultCacheInterceptor = new CustomOriginalCacheInterceptor(cacheFile);
        }

        if (fi.local) {
            Request2 request2 = null;
            if (fi.isVideo) {
                long seekMs = fi.startPos;
                boolean hasVideoThumb = false;
                if (fi.fileData instanceof LocalFileData) {
                    if (((LocalFileData) fi.fileData).getVideoThumbPos() != null) {
                        seekMs = ((LocalFileData) fi.fileData).getVideoThumbPos();
                        if (seekMs > 0) {
                            hasVideoThumb = true;
                        }
                    }
                    if (seekMs <= 0) {
                        if (((LocalFileData) fi.fileData).getVideoStartPos() != null) {
                            seekMs = ((LocalFileData) fi.fileData).getVideoStartPos();
                        }
                    }

                }
                request2 = requestManager.load(UriUtils.getFileUri(url, uri));
                MediaDecoders decoders = MediaDecoders.normalMediaDecoders();
                decoders.getDecoders().add(0, new MediaVideoThumbnailDecoder(hasVideoThumb, thumbPath));
                // applyPlaceholder sets the error drawable too, so every branch of this method
                // gets one.
                applyPlaceholder(activity, request2, placeholderId);
                applyFitType(request2, fi);
                request2.setMediaDecoders(decoders)
                        .setIndependence(true)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setTimeMs(seekMs)
                        .setRequestTag(fi.requestTag)
                        .setOnlyCache(cacheOnly)
                        .setThumbnail(fi.isThumb)
                        .into(imageView);
            } else {
                request2 = requestManager.load(UriUtils.getFileUri(url, uri));
                applyPlaceholder(activity, request2, placeholderId);
                applyFitType(request2, fi);
                // As in loadImageV2, the local-image branch does not pass cacheOnly.
                request2.setRequestTag(fi.requestTag)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setThumbnail(fi.isThumb)
                        .into(imageView);
            }
        } else {
            if (!longImage) {
                if (fi.needOri) {
                    Bitmap bmp = BitmapUtils.getExifThumbnail(fi.existedFile);
                    if (bmp != null && !bmp.isRecycled()) {
                        imageView.setImageBitmap(bmp);
                        return;
                    } else {
                        fi.fitType = 2;
                    }
                }
            }

            Request2 request0 = requestManager.load(uri);
            request0.setSize(size);
            request0.setSavePath(cacheFile);
            request0.setRequestTag(fi.requestTag);
            request0.setOnPreDrawListener(drawListener);
            applyPlaceholder(activity, request0, placeholderId);
            request0.setMemoryInterceptor(memoryInterceptor);
            request0.addCacheInterceptor(resultCacheInterceptor);
            if (ArrayUtils.isNotEmpty(cacheInterceptors)) {
                for (CustomOriginalCacheInterceptor cacheInterceptor : cacheInterceptors) {
                    request0.addCacheInterceptor(cacheInterceptor);
                }
            }
            // When either display size is 0 nothing is set; otherwise types 2, 1 and 4 choose
            // fitOut, fitIn and fitTop, and any other type an exact size.
            if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                if (fi.fitType == 2) {
                    request0.fitOut(fi.displayWidth, fi.displayHeight);
                } else if (fi.fitType == 1) {
                    request0.fitIn(fi.displayWidth, fi.displayHeight);
                } else if (fi.fitType == 4) {
                    request0.fitTop(fi.displayWidth, fi.displayHeight);
                } else {
                    request0.setWidthAndHeight(fi.displayWidth, fi.displayHeight);
                }
            }

            addFaceInfo(request0, detectInfo);

            request0.setOnlyCache(cacheOnly);
            request0.setThumbnail(fi.isThumb);

            request0.into(imageView);

        }
    }

    /**
     * view only supplies the context; when it is null the method returns without loading anything,
     * not even an empty image into the target.
     */
    public static void loadImage(View view, FileItem fi, ITarget<Drawable> target) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, target);
    }

    public static void loadImage(Context context, FileItem fi, ITarget<Drawable> target) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, target);
    }

    public static void loadImage(Activity activity, FileItem fi, ITarget<Drawable> target) {
        loadImage(activity, fi, false, target);
    }

    public static void loadImage(Activity activity, FileItem fi, boolean cacheOnly, ITarget<Drawable> target) {
        loadImage(activity, fi, cacheOnly, target, 0, null);
    }

    public static void loadImage(Activity activity, FileItem fi, ITarget<Drawable> target, OnPreDrawListener drawListener) {
        loadImage(activity, fi, false, target, 0, drawListener);
    }

    public static void loadImage(View view, FileItem fi, boolean cacheOnly, ITarget<Drawable> target) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, cacheOnly, target);
    }

    public static void loadImage(View view, FileItem fi, ITarget<Drawable> target, OnPreDrawListener drawListener) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, target, drawListener);
    }

    /**
     * Routes to the Activity overload taking a placeholder id, which passes cacheOnly false and no
     * draw listener.
     */
    public static void loadImage(Context context, FileItem fi, ITarget<Drawable> target, int placeholderId) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, target, placeholderId);
    }

    public static void loadImage(View view, FileItem fi, ITarget<Drawable> target, int placeholderId) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, target, placeholderId);
    }

    public static void loadImage(Activity activity, FileItem fi, ITarget<Drawable> target, int placeholder) {
        loadImage(activity, fi, false, target, placeholder, null);
    }

    public static void loadImage(View view, FileItem fi, boolean cacheOnly, ITarget<Drawable> target, int placeholderId, OnPreDrawListener drawListener) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, fi, cacheOnly, target, placeholderId, drawListener);
    }

    /**
     * The fullest target loader: besides the shared steps it honours fi.isSkipMemory and fi.rectF
     * and passes allowRetry on the remote branch. When activity is null, a target that is a View
     * gets a view-bound manager and any other target a manager for a null activity.
     */
    public static void loadImage(Activity activity, FileItem fi, boolean cacheOnly, ITarget<Drawable> target, int placeholderId, OnPreDrawListener drawListener) {
        if (target == null || imageUrl == null) {
            return;
        }
        if (handleMissingItem(activity, fi, target)) {
            return;
        }

        fi.loadState = 2;

        String url = null;
        Uri uri = null;
        String cacheFile = null;
        int size = 0;

        String thumbPath = null;
        List<String> bigFiles = null;
        boolean longImage = false;
        DetectInfo detectInfo = null;
        // needDetectInfo is passed as true, the same value the two-argument overload uses.
        ImageRequestInfo result = dealWithFileItem(fi, fi.isThumb, true);
        if (result != null) {
            url = result.url;
            uri = result.uri;
            cacheFile = result.cacheFile;
            size = result.size;

            longImage = result.longImage;
            bigFiles = result.bigLevelFiles;
            detectInfo = result.detectInfo;
            thumbPath = result.thumbPath;
        }

        fi.requestTag = RequestManager.generateRequestTag();

        List<CustomOriginalCacheInterceptor> cacheInterceptors = null;
        CustomOriginalCacheInterceptor resultCacheInterceptor = null;
        RequestManager requestManager = null;
        if (activity == null) {
            if (target instanceof View) {
                requestManager = SimpleImageLoader.with((View) target);
            } else {
                requestManager = SimpleImageLoader.with((Activity) null);
            }
        } else {
            requestManager = SimpleImageLoader.with(activity);
        }
        if (ArrayUtils.isNotEmpty(bigFiles)) {
            cacheInterceptors = new ArrayList<>();
            for (String bigFile : bigFiles) {
                cacheInterceptors.add(new CustomOriginalCacheInterceptor(bigFile));
            }
        }
        if (cacheFile != null) {
            resultCacheInterceptor = new CustomOriginalCacheInterceptor(cacheFile);
        }

        if (fi.local) {
            Request2 request2 = null;
            if (fi.isVideo) {
                long seekMs = fi.startPos;
                boolean hasVideoThumb = false;
                if (fi.fileData instanceof LocalFileData) {
                    if (((LocalFileData) fi.fileData).getVideoThumbPos() != null) {
                        seekMs = ((LocalFileData) fi.fileData).getVideoThumbPos();
                        if (seekMs > 0) {
                            hasVideoThumb = true;
                        }
                    }
                    if (seekMs <= 0) {
                        if (((LocalFileData) fi.fileData).getVideoStartPos() != null) {
                            seekMs = ((LocalFileData) fi.fileData).getVideoStartPos();
                        }
                    }
                }
                request2 = new Request2(requestManager);
                MediaDecoders decoders = MediaDecoders.normalMediaDecoders();
                decoders.getDecoders().add(0, new MediaVideoThumbnailDecoder(hasVideoThumb, thumbPath));

                request2.setMediaDecoders(decoders)
                        .setTimeMs(seekMs)
                        .setUri(UriUtils.getFileUri(url, uri))
                        .setOnlyCache(cacheOnly)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setThumbnail(fi.isThumb)
                        .setRequestTag(fi.requestTag);

                applyFitType(request2, fi);

                if (placeholderId <= 0) {
                    request2.setPlaceholderDrawable(getDefaultPlaceHolder(requestManager.getContext()));
                } else {
                    request2.setPlaceholderDrawable(SimpleImageLoader.getApplicationContext().getResources().getDrawable(placeholderId));
                }
                // Items flagged isSkipMemory bypass the memory cache on each of the three branches
                // of this method.
                if (fi.isSkipMemory) {
                    request2.skipMemoryCache();
                }

                request2.setErrorDrawable(getDefaultPlaceHolder(requestManager.getContext()));
                request2.into(target);
            } else {
                if (!longImage) {
                    if (fi.needOri) {
                        Bitmap bitmap = BitmapUtils.getExifThumbnail(fi.existedFile);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            try {
                                BitmapDrawable result0 = new BitmapDrawable(SimpleImageLoader.getApplicationContext().getResources(), bitmap);
                                target.loadResult(result0, fi.requestTag);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            fi.fitType = 2;
                        }
                    }
                }

                // fitType(fi.fitType) is set first; applyFitType then adds the sizes when both are
                // known.
                request2 = new Request2(requestManager);
                request2.setUri(UriUtils.getFileUri(url, uri))
                        .setAllowRetry(fi.allowRetry)
                        .setMemoryInterceptor(memoryInterceptor)
                        .setOnlyCache(cacheOnly)
                        .fitType(fi.fitType)
                        .setThumbnail(fi.isThumb)
                        .setRequestTag(fi.requestTag);

                applyFitType(request2, fi);
                if (fi.isSkipMemory) {
                    request2.skipMemoryCache();
                }

                request2.into(target);
            }
        } else {
            // addFaceInfo runs before the rectF check, so a non-null fi.rectF replaces the face
            // rectangle and a null one leaves it.
            Request2 request0 = requestManager.load(uri);

            addFaceInfo(request0, detectInfo);

            if (fi.rectF != null) {
                request0.setRect(fi.rectF);
            }
            request0.setSize(size);
            request0.setSavePath(cacheFile);
            request0.setOnPreDrawListener(drawListener);
            request0.setRequestTag(fi.requestTag);
            request0.setErrorDrawable(getDefaultPlaceHolder(requestManager.getContext()));
            request0.setMemoryInterceptor(memoryInterceptor);
            request0.addCacheInterceptor(resultCacheInterceptor);
            if (ArrayUtils.isNotEmpty(cacheInterceptors)) {
                for (CustomOriginalCacheInterceptor cacheInterceptor : cacheInterceptors) {
                    request0.addCacheInterceptor(cacheInterceptor);
                }
            }

            if (placeholderId <= 0) {
                request0.setPlaceholderDrawable(getDefaultPlaceHolder(requestManager.getContext()));
            } else {
                request0.setPlaceholderDrawable(SimpleImageLoader.getApplicationContext().getResources().getDrawable(placeholderId));
            }

            applyFitType(request0, fi);
            if (fi.isSkipMemory) {
                request0.skipMemoryCache();
            }

            request0.setAllowRetry(fi.allowRetry);
            request0.setOnlyCache(cacheOnly);
            request0.setThumbnail(fi.isThumb);
            request0.into(target);
        }
    }

    /**
     * The whole list goes into one MultiRequest delivered to a single target. A null list makes
     * doLoadImages return; an empty list still reaches into(target) with nothing appended.
     */
    public static void loadImages(Activity activity, List<FileItem> list, ITarget<Drawable> target) {

        if (target == null) {
            return;
        }

        RequestManager manager = null;
        if (activity == null && target instanceof View) {
            manager = SimpleImageLoader.with((View) target);
        } else if (activity != null) {
            manager = SimpleImageLoader.with(activity);
        } else {
            manager = SimpleImageLoader.with((Activity) null);
        }

        doLoadImages(manager, list, target);
    }

    public static void loadImages(Context context, List<FileItem> list, ITarget<Drawable> target) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }

        loadImages(activity, list, target);
    }

    /**
     * Unlike the Activity overload, a null or empty list returns here without touching the target.
     */
    public static void loadImages(Fragment fragment, List<FileItem> list, ITarget<Drawable> target) {
        if (target == null) {
            return;
        }

        if (list == null || list.isEmpty()) {
            return;
        }

        RequestManager manager = null;
        if (fragment == null && target instanceof View) {
            manager = SimpleImageLoader.with((View) target);
        } else if (fragment != null) {
            manager = SimpleImageLoader.with(fragment);
        } else {
            manager = SimpleImageLoader.with((Fragment) null);
        }
        doLoadImages(manager, list, target);
    }

    /**
     * Builds one MultiRequest per call, adds a request for each usable item and starts it into
     * target. Items are resolved with dealWithFileItem as in single loads, but a null item gets
     * its own empty load straight into the target, outside the multi request, and the loop moves
     * on.
     */
    public static void doLoadImages(RequestManager manager, List<FileItem> dataList, ITarget<Drawable> target) {
        if (dataList == null || imageUrl == null || manager == null) {
            return;
        }

        MultiRequest multiRequest = manager.buildMulti();

        for (FileItem fi : dataList) {
            if (handleMissingItem(manager, fi, target)) {
                continue;
            }

            fi.loadState = 2;

            // Negative sizes skip the item after loadState was already set; zero sizes still load.
            if (fi.displayWidth < 0 || fi.displayHeight < 0) {
                continue;
            }

            String url = null;
            Uri uri = null;
            String cacheFile = null;
            String thumbPath = null;
            int size = 0;

            DetectInfo detectInfo = null;

            List<String> bigLevelFiles = null;
            ImageRequestInfo result = dealWithFileItem(fi, fi.isThumb, true);
            if (result != null) {
                url = result.url;
                uri = result.uri;
                cacheFile = result.cacheFile;
                size = result.size;
                detectInfo = result.detectInfo;
                bigLevelFiles = result.bigLevelFiles;
                thumbPath = result.thumbPath;
            }

            List<CustomOriginalCacheInterceptor> cacheInterceptors = null;
            CustomOriginalCacheInterceptor resultCacheInterceptor = null;

            if (ArrayUtils.isNotEmpty(bigLevelFiles)) {
                cacheInterceptors = new ArrayList<>();
                for (String cacheFile2 : bigLevelFiles) {
                    cacheInterceptors.add(new CustomOriginalCacheInterceptor(cacheFile2));
                }
            }
            if (cacheFile != null) {
                resultCacheInterceptor = new CustomOriginalCacheInterceptor(cacheFile);
            }
            // Each item gets its own tag, used by the request built for it or by
            // multiRequest.loadBitmap.
            fi.requestTag = RequestManager.generateRequestTag();

            if (fi.local) {
                if (fi.isVideo) {
                    long seekMs = fi.startPos;
                    boolean hasVideoThumb = false;
                    if (fi.fileData instanceof LocalFileData) {
                        if (((LocalFileData) fi.fileData).getVideoThumbPos() != null) {
                            seekMs = ((LocalFileData) fi.fileData).getVideoThumbPos();
                            if (seekMs > 0) {
                                hasVideoThumb = true;
                            }
                        }
                        if (seekMs <= 0) {
                            if (((LocalFileData) fi.fileData).getVideoStartPos() != null) {
                                seekMs = ((LocalFileData) fi.fileData).getVideoStartPos();
                            }
                        }
                    }

                    Request2 request2 = new Request2(manager);
                    MediaDecoders decoders = MediaDecoders.normalMediaDecoders();
                    decoders.getDecoders().add(0, new MediaVideoThumbnailDecoder(hasVideoThumb, thumbPath));
                    request2.setUri(UriUtils.getFileUri(url, uri))
                            .setTimeMs(seekMs)
                            .setMemoryInterceptor(memoryInterceptor)
                            .setMediaDecoders(decoders)
                            .setRequestTag(fi.requestTag)
                            .setErrorDrawable(getDefaultPlaceHolder(manager.getContext()));
                    applyFitType(request2, fi);
                    multiRequest.append(request2);
                } else {
                    // A local image that already has a cloud URL and a source path is requested by
                    // that URL through multiRequest.loadBitmap with the default placeholder; the
                    // returned request is not passed to append. Other local images load their file
                    // with allowRetry and are appended.
                    String cachedCloudUrl = null;
                    String srcFilePath = null;
                    if (fi.fileData instanceof LocalFileData) {
                        cachedCloudUrl = ((LocalFileData) fi.fileData).getCloudUrl();
                        srcFilePath = ((LocalFileData) fi.fileData).getSrcFilePath();
                    }
                    if (cachedCloudUrl != null && srcFilePath != null) {
                        Request2 cachedRequest = multiRequest.loadBitmap(cachedCloudUrl, fi.requestTag);
                        cachedRequest.setPlaceholderDrawable(getDefaultPlaceHolder(manager.getContext()));
                        if (fi.displayWidth != 0 && fi.displayHeight != 0) {
                            if (fi.fitType == 2) {
                                cachedRequest.fitOut(fi.displayWidth, fi.displayHeight);
                            } else if (fi.fitType == 1) {
                                cachedRequest.fitIn(fi.displayWidth, fi.displayHeight);
                            } else if (fi.fitType == 4) {
                                cachedRequest.fitTop(fi.displayWidth, fi.displayHeight);
                            } else {
                                cachedRequest.setWidthAndHeight(fi.displayWidth, fi.displayHeight);
                            }
                        }

                    } else {
                        Request2 request0 = new Request2(manager);
                        request0.setThumbnail(fi.isThumb);
                        request0.setUri(UriUtils.getFileUri(url, uri))
                                .setRequestTag(fi.requestTag)
                                .setMemoryInterceptor(memoryInterceptor)
                                .setAllowRetry(fi.allowRetry);
                        applyFitType(request0, fi);
                        multiRequest.append(request0);
                    }
                }

            } else {
                // Remote items prefer url over uri; if both are empty the item adds nothing. Each
                // request gets the default color as placeholder and error drawable.
                Request2 request0 = null;
                if (!TextUtils.isEmpty(url)) {
                    request0 = multiRequest.loadBitmap(url, fi.requestTag);
                } else if (uri != null){
                    request0 = multiRequest.loadBitmap(uri, fi.requestTag);
                }
                if (request0 != null) {
                    addFaceInfo(request0, detectInfo);
                    request0.setThumbnail(fi.isThumb);
                    request0.setSavePath(cacheFile);
                    request0.setPlaceholderDrawable(getDefaultPlaceHolder(manager.getContext()));
                    request0.setErrorDrawable(getDefaultPlaceHolder(manager.getContext()));
                    request0.setSize(size);
                    applyFitType(request0, fi);
                    request0.setMemoryInterceptor(memoryInterceptor);

                    request0.addCacheInterceptor(resultCacheInterceptor);
                    if (ArrayUtils.isNotEmpty(cacheInterceptors)) {
                        for (CustomOriginalCacheInterceptor cacheInterceptor : cacheInterceptors) {
                            request0.addCacheInterceptor(cacheInterceptor);
                        }
                    }
                }
            }
        }
        if (target != null) {
            multiRequest.into(target);
        }
    }

    /**
     * Returns a new ColorDrawable on every call, from a fixed color resource; a null context is
     * replaced by the application instance for reading resources.
     */
    public static ColorDrawable getDefaultPlaceHolder(Context context) {
        if (context == null) {
            context = LifeApplication.instance;
        }

        return new ColorDrawable(context.getResources().getColor(
                R.color.image_thumb_color));
    }

    /**
     * request2 must not be null. Passes null to setRect when getFaceInfoRect finds no usable
     * faces.
     */
    public static void addFaceInfo(Request2 request2, DetectInfo detectInfo) {
        request2.setRect(getFaceInfoRect(detectInfo));
    }

    /**
     * Returns the union of all faces after each is enlarged by expandFaceInfo, in the same 0 to 1
     * coordinates. Null is returned when there is no info, no faces, an empty list or more than
     * five faces. Example: faces (0.2,0.2)-(0.4,0.4) and (0.5,0.3)-(0.7,0.6) expand to
     * (0.1,0.1)-(0.5,0.5) and (0.4,0.15)-(0.8,0.75), so the result spans left 0.1, top 0.1, right
     * 0.8, bottom 0.75.
     */
    public static RectF getFaceInfoRect(DetectInfo info) {
        if (info != null) {
            Logger.e("Face", "addFaceInfo: " + info);
            Faces faces = info.getFaces();
            if (faces != null) {
                List<FaceInfo> infos = faces.getFaceInfos();
                if (infos != null && infos.size() <= 5 && !infos.isEmpty()) {
                    List<FaceInfo> faceInfos = new ArrayList<>(infos.size());
                    for (FaceInfo info1 : infos) {
                        FaceInfo largeRect = expandFaceInfo(info1);
                        if (largeRect != null) {
                            faceInfos.add(largeRect);
                        }
                    }
                    RectF rectF = new RectF();
                    rectF.left = getMinLeft(faceInfos);
                    rectF.top = getMinTop(faceInfos);
                    rectF.bottom = getMaxBottom(faceInfos);
                    rectF.right = getMaxRight(faceInfos);
                    return rectF;
                }
            }
        }
        return null;
    }

    /**
     * Seeded with the first entry's right edge, or 0 when that is missing or the list is empty,
     * since get(0) then throws and is caught. faceInfos must not be null: the loop runs outside
     * the try.
     */
    public static float getMaxRight(List<FaceInfo> faceInfos) {
        float result = 0;
        try {
            FaceInfo faceInfo = faceInfos.get(0);
            if (faceInfo != null && faceInfo.getRight() != null) {
                result = faceInfo.getRight().floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (FaceInfo faceInfo : faceInfos) {
            if (faceInfo != null && faceInfo.getRight() != null) {
                float temp = faceInfo.getRight().floatValue();
                if (temp >= result) {
                    result = temp;
                }
            }
        }


        return result;
    }

    /**
     * Seeding with the first entry matters for a minimum: starting from 0 would keep 0 for faces
     * that all lie right of the edge. Example: lefts 0.3 and 0.1 give seed 0.3, then 0.1. With no
     * usable entry the result is 0.
     */
    public static float getMinLeft(List<FaceInfo> faceInfos) {
        float result = 0;
        try {
            FaceInfo faceInfo = faceInfos.get(0);
            if (faceInfo != null && faceInfo.getLeft() != null) {
                result = faceInfo.getLeft().floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (FaceInfo faceInfo : faceInfos) {
            if (faceInfo != null && faceInfo.getLeft() != null) {
                float temp = faceInfo.getLeft().floatValue();
                if (temp <= result) {
                    result = temp;
                }
            }
        }


        return result;
    }

    /**
     * Same seeding as getMinLeft, applied to the top edges; lefts 0.25 and 0.4 in the top role
     * give 0.25.
     */
    public static float getMinTop(List<FaceInfo> faceInfos) {

        float result = 0;
        try {
            FaceInfo faceInfo = faceInfos.get(0);
            if (faceInfo != null && faceInfo.getTop() != null) {
                result = faceInfo.getTop().floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (FaceInfo faceInfo : faceInfos) {
            if (faceInfo != null && faceInfo.getTop() != null) {
                float temp = faceInfo.getTop().floatValue();
                if (temp <= result) {
                    result = temp;
                }
            }
        }


        return result;
    }

    /**
     * Same scheme as getMaxRight for bottom edges; with an empty list the result is 0.
     */
    public static float getMaxBottom(List<FaceInfo> faceInfos) {
        float result = 0;
        try {
            FaceInfo faceInfo = faceInfos.get(0);
            if (faceInfo != null && faceInfo.getBottom() != null) {
                result = faceInfo.getBottom().floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (FaceInfo faceInfo : faceInfos) {
            if (faceInfo != null && faceInfo.getBottom() != null) {
                float temp = faceInfo.getBottom().floatValue();
                if (temp >= result) {
                    result = temp;
                }
            }
        }


        return result;
    }

    /**
     * Grows the box by half its width on each side and half its height above and below, clamping
     * each edge to 0 through 1; a missing edge counts as 0. Example: left 0.1, right 0.3, top 0.2,
     * bottom 0.6 gives width 0.2 and height 0.4, so left 0.0, right 0.4, top 0.0, bottom 0.8.
     * Returns null only for a null input.
     */
    public static FaceInfo expandFaceInfo(FaceInfo faceInfo) {
        if (faceInfo != null) {
            FaceInfo largeFaceInfo = new FaceInfo();
            double left = faceInfo.getLeft() == null ? 0 : faceInfo.getLeft().doubleValue();
            double right = faceInfo.getRight() == null ? 0 : faceInfo.getRight().doubleValue();
            double top = faceInfo.getTop() == null ? 0 : faceInfo.getTop().doubleValue();
            double bottom = faceInfo.getBottom() == null ? 0 : faceInfo.getBottom().doubleValue();
            Logger.e("Face", "addFaceInfo: largeRect left = " + left + ", right = " + right + ", top = " + top + ", bottom = " + bottom);
            double height = bottom - top;
            double width = right - left;
            double expandedLeft = left - width * 0.5f;
            if (expandedLeft < 0) {
                expandedLeft = 0;
            }
            if (expandedLeft > 1) {
                expandedLeft = 1;
            }
            double expandedRight = right + width * 0.5f;
            if (expandedRight < 0) {
                expandedRight = 0;
            }
            if (expandedRight > 1) {
                expandedRight = 1;
            }
            double expandedTop = top - height * 0.5f;
            if (expandedTop < 0) {
                expandedTop = 0;
            }
            if (expandedTop > 1) {
                expandedTop = 1;
            }
            double expandedBottom = bottom + height * 0.5f;
            if (expandedBottom < 0) {
                expandedBottom = 0;
            }
            if (expandedBottom > 1) {
                expandedBottom = 1;
            }
            largeFaceInfo.setLeft(expandedLeft);
            largeFaceInfo.setRight(expandedRight);
            largeFaceInfo.setTop(expandedTop);
            largeFaceInfo.setBottom(expandedBottom);
            return largeFaceInfo;
        }
        return null;
    }

    /**
     * fi must not be null: fi.isThumb is read before the three-argument overload checks it.
     */
    @Nullable
    public static ImageRequestInfo dealWithFileItem(FileItem fi) {
        return dealWithFileItem(fi, fi.isThumb);
    }

    @Nullable
    public static ImageRequestInfo dealWithFileItem(FileItem fi, boolean isThumb) {
        return dealWithFileItem(fi, isThumb, true);
    }

    /**
     * Resolves what to load for an item. A set url is used as given; otherwise the parsed FileData
     * or LocalFileData decides url, uri, cache file, size, bigger levels and the long-image flag,
     * and face data is read when needDetectInfo is true. The resolved url and cachedFile are then
     * written back onto the item. Returns null only for a null item.
     */
    @Nullable
    public static ImageRequestInfo dealWithFileItem(FileItem fi, boolean isThumb, boolean needDetectInfo) {
        if (fi == null) {
            return null;
        }

        String url = null;
        Uri uri = null;
        String cacheFile = null;
        String thumbPath = null;
        int size = 0;
        boolean longImage = false;
        List<String> bigFiles = null;
        DetectInfo detectInfo = null;

        ImageRequestInfo result = new ImageRequestInfo();

        // A url whose trimmed text begins with a brace is treated as serialized file data: it
        // moves to gsonData and url is cleared so the data branch below parses it.
        if (!TextUtils.isEmpty(fi.url) && fi.url.trim().startsWith("{")) {
            fi.gsonData = fi.url;
            fi.url = null;
        }

        // A cached file counts only with a .bmp, .jpeg, .jpg or .png extension; anything else is
        // dropped to null.
        cacheFile = fi.cachedFile;
        cacheFile = filterImageFile(cacheFile);
        // Since dealWithFileItem writes url back onto the item, a second call on the same item
        // takes this branch and skips the size and bigger-level lookup, keeping only the filtered
        // cachedFile and, for remote items, the face data.
        if (!TextUtils.isEmpty(fi.url)) {
            url = fi.url;
            if (needDetectInfo && !fi.local) {
                if (fi.fileData == null) {
                    fi.fileData = FileDataUtils.createFileData(fi.gsonData);
                }
                if (fi.fileData != null && fi.fileData instanceof FileData) {
                    detectInfo = getFaceDetectInfo((FileData) fi.fileData);
                }
            }
        } else {
            // Without a url, fileData is parsed from gsonData when absent, as LocalFileData for
            // local items and as FileData otherwise.
            FileMediaBody media = null;
            if (fi.local) {
                if (fi.fileData == null) {
                    fi.fileData = FileDataUtils.createLocalFileData(fi.gsonData);
                }
            } else {
                if (fi.fileData == null) {
                    fi.fileData = FileDataUtils.createFileData(fi.gsonData);
                }
            }
            if (fi.fileData != null) {
                if (fi.fileData instanceof FileData) {
                    if (needDetectInfo) {
                        detectInfo = getFaceDetectInfo((FileData) fi.fileData);
                    }
                    // A square URL is asked for only when the load is a thumbnail and the item is
                    // square.
                    media = DWImageUrlUtil.getFitInImageUrlWithAllCache(
                        (FileData) fi.fileData,
                        fi.displayWidth,
                        fi.displayHeight,
                        isThumb,
                        isThumb && fi.isSquare);
                    if (media != null) {
                        url = media.url;
                        cacheFile = media.cacheFile;
                        bigFiles = media.bigLevelFiles;
                        size = media.size;
                    }
                    longImage = FileDataUtils.isLongImage((FileData) fi.fileData);
                } else if (fi.fileData instanceof LocalFileData) {
                    // Finding LocalFileData switches the item to local even if it was not flagged,
                    // so the loaders take a local branch.
                    fi.local = true;
                    LocalFileData localFileData = (LocalFileData) fi.fileData;
                    String srcFilePath = localFileData.getSrcFilePath();
                    thumbPath = localFileData.getThumbnail();
                    // The source path is used only if the file still exists; otherwise the
                    // existing-file path from LocalFileData is tried.
                    if (!TextUtils.isEmpty(srcFilePath) && new File(srcFilePath).exists()) {
                        url = srcFilePath;
                    }
                    if (TextUtils.isEmpty(url)) {
                        url = localFileData.getExistFilePath();
                    }
                    String uriString = ((LocalFileData) fi.fileData).getFileUri();
                    if (!TextUtils.isEmpty(uriString)) {
                        uri = Uri.parse(uriString);
                    }
                    cacheFile = url;
                    longImage = FileDataUtils.isLongImage((LocalFileData) fi.fileData);
                }
            } else {
                // Data that could not be parsed is used raw as both url and cache file.
                cacheFile= url = fi.gsonData;
            }
        }

        // Order: LocalFileData's uri, then the item's uri, then the url parsed, skipped when the
        // url begins with a brace.
        if (uri == null) {
            if (fi.uri != null) {
                uri = fi.uri;
            } else if (!TextUtils.isEmpty(url) && !url.startsWith("{")) {
                uri = Uri.parse(url);
            } else if (TextUtils.isEmpty(url) && fi.uri != null) {
                uri = fi.uri;
            }
        }

        result.url = url;
        result.uri = uri;
        result.cacheFile = cacheFile;
        result.thumbPath = thumbPath;
        result.size = size;
        result.longImage = longImage;
        result.bigLevelFiles = bigFiles;
        result.detectInfo = detectInfo;

        // Writing back makes later calls reuse these values, which is why the first branch above
        // is taken on repeat calls.
        fi.url = url;
        fi.cachedFile = cacheFile;
        // existedFile is put first among the bigger levels, and a list is created for it when none
        // came from FileData.
        if (!TextUtils.isEmpty(fi.existedFile)) {
            if (result.bigLevelFiles == null) {
                result.bigLevelFiles = new ArrayList<>(1);
            }
            result.bigLevelFiles.add(0, fi.existedFile);
        }


        return result;
    }

    /**
     * Variant that asks imageUrl.getFitInImageUrl for a positional array instead of using
     * DWImageUrlUtil: index 0 is the URL, index 1 the cache file, and index 4 the smaller file
     * when index 2 equals "smaller". size is always 0, and no uri comes from LocalFileData.
     */
    public static ImageRequestInfo dealWithFileItemForSmallerFile(FileItem fi, boolean isThumb) {
        if (fi == null) {
            return null;
        }

        String url = null;
        Uri uri = null;
        String cacheFile = null;
        int size = 0;
        boolean longImage = false;
        String smallerFile = null;

        ImageRequestInfo result = new ImageRequestInfo();

        if (!TextUtils.isEmpty(fi.url) && fi.url.trim().startsWith("{")) {
            fi.gsonData = fi.url;
            fi.url = null;
        }

        cacheFile = fi.cachedFile;
        cacheFile = filterImageFile(cacheFile);
        if (!TextUtils.isEmpty(fi.url)) {
            url = fi.url;

        } else {
            // fileData is parsed only when absent; a fileData that exists but is not FileData
            // leaves url null.
            if (fi.fileData == null) {
                fi.fileData = FileDataUtils.createFileData(fi.gsonData);
                if (fi.fileData != null) {
                    if (fi.fileData instanceof FileData) {
                        String[] loadUrls = imageUrl.getFitInImageUrl(
                                (FileData) fi.fileData,
                                fi.displayWidth,
                                fi.displayHeight,
                                isThumb,
                                isThumb && fi.isSquare);
                        if (loadUrls != null) {
                            url = loadUrls[0];
                            cacheFile = loadUrls[1];
                            if ("smaller".equals(loadUrls[2])) {
                                smallerFile = loadUrls[4];
                            }
                        }
                        longImage = FileDataUtils.isLongImage((FileData) fi.fileData);
                    }
                } else {
                    // Unparsable gsonData is used raw as url and cache file.
                    cacheFile= url = fi.gsonData;
                }
            } else {
                if (fi.fileData instanceof FileData) {
                    String[] loadUrls = imageUrl.getFitInImageUrl(
                            (FileData) fi.fileData,
                            fi.displayWidth,
                            fi.displayHeight,
                            isThumb,
                            isThumb && fi.isSquare);
                    if (loadUrls != null) {
                        url = loadUrls[0];
                        cacheFile = loadUrls[1];
                        if ("smaller".equals(loadUrls[2])) {
                            smallerFile = loadUrls[4];
                        }
                    }
                    longImage = FileDataUtils.isLongImage((FileData) fi.fileData);
                }
            }
        }

        if (uri == null) {
            if (fi.uri != null) {
                uri = fi.uri;
            } else if (!TextUtils.isEmpty(url) && !url.startsWith("{")) {
                uri = Uri.parse(url);
            } else if (TextUtils.isEmpty(url) && fi.uri != null) {
                uri = fi.uri;
            }
        }

        result.url = url;
        result.uri = uri;
        result.cacheFile = cacheFile;
        result.size = size;
        result.longImage = longImage;
        result.smallerFile = smallerFile;

        fi.url = url;
        fi.cachedFile = cacheFile;
        // A new smaller file replaces the one remembered on the item when they differ ignoring
        // case; with none found, the one remembered earlier is returned instead.
        if (!TextUtils.isEmpty(smallerFile)) {
            if (TextUtils.isEmpty(fi.smallerCacheFile)) {
                fi.smallerCacheFile = smallerFile;
            } else {
                if (!fi.smallerCacheFile.equalsIgnoreCase(smallerFile)) {
                    fi.smallerCacheFile = smallerFile;
                }
            }
        } else {
            result.smallerFile = fi.smallerCacheFile;
        }

        return result;
    }

    public static Bitmap getCacheBitmap(String url) {
        return getCacheBitmap(SimpleImageLoader.with((Activity) null), url,  0, 0, 0, 0);
    }

    /**
     * Looks up a bitmap in memory only, under the key a matching load would use. A positive
     * scaleCut divides the size first: 301x200 with scaleCut 2 becomes 150x100 after int
     * truncation. Types 2 and 1 set fit and thumbnail; any other type keys on the uri alone. An
     * empty url returns null.
     */
    public static Bitmap getCacheBitmap(RequestManager manager, String url, int dw, int dh, float scaleCut, int fitType) {
        if (scaleCut > 0.0f) {
            dw = (int) (dw / scaleCut);
            dh = (int) (dh / scaleCut);
        }
        // The request only exists to produce generateKey; nothing is loaded.
        Request2 cacheRequest2 = new Request2(manager);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        cacheRequest2.setUri(Uri.parse(url));
        if (fitType == 2) {
            cacheRequest2.fitOut(dw, dh);
            cacheRequest2.setThumbnail(true);
        } else if (fitType == 1) {
            cacheRequest2.fitIn(dw, dh);
            cacheRequest2.setThumbnail(true);
        }
        cacheRequest2.setMemoryInterceptor(memoryInterceptor);
        return ImageCacheMgr.getInstance().getBitmap(cacheRequest2.generateKey());
    }

    /**
     * Memory-only lookup of the smaller cached image that imageUrl finds for the item's size.
     * Needs non-empty gsonData that parses to FileData; the item is marked loadState 2 even when
     * no bitmap is found.
     */
    public static Bitmap getSmallerCacheBitmapInMemory(FileItem item) {
        if (item != null && imageUrl != null) {
            if (TextUtils.isEmpty(item.gsonData)) {
                return null;
            }
            FileData fileData = FileDataUtils.createFileData(item.gsonData);
            if (fileData == null) {
                return null;
            }
            item.loadState = 2;
            String smallUrl = imageUrl.findSmallerCachedUrl(
                    fileData,
                    item.displayWidth,
                    item.displayHeight);
            Bitmap bitmap = null;
            bitmap = ImageCacheMgr.getInstance().getBitmapWithUri(smallUrl);
            return bitmap;
        }
        return null;
    }

    /**
     * Rebuilds the key of a single-item load from the same fields, uri, seek time, thumbnail flag,
     * fit, rectF and memory interceptor, then reads the memory cache without loading. item must
     * not be null, since the one-argument dealWithFileItem reads it first.
     */
    public static Bitmap getCacheBitmapFromMemory(FileItem item) {
        ImageRequestInfo result = dealWithFileItem(item);
        if (result == null) {
            return null;
        }
        String url = null;
        Uri uri = null;
        boolean longImage = false;

        if (result != null) {
            url = result.url;
            uri = result.uri;
            longImage = result.longImage;
        }
        Request2 cacheRequest2 = new Request2(null);
        if (item.local) {
            if (item.isVideo) {
                // The seek time here is startPos, falling back to the video start position when
                // that is 0 or less.
                long pos = item.startPos;
                if (item.fileData instanceof LocalFileData) {
                    if (pos <= 0) {
                        if (((LocalFileData) item.fileData).getVideoStartPos() != null) {
                            pos = ((LocalFileData) item.fileData).getVideoStartPos();
                        }
                    }
                }
                cacheRequest2.setUri(UriUtils.getFileUri(url, uri));
                cacheRequest2.setTimeMs(pos).setThumbnail(item.isThumb);
                applyFitType(cacheRequest2, item);

            } else {
                cacheRequest2.setUri(UriUtils.getFileUri(url, uri));
                cacheRequest2.setThumbnail(item.isThumb);
                applyFitType(cacheRequest2, item);
            }
        } else {
            if (item.rectF != null) {
                cacheRequest2.setRect(item.rectF);
            }

            cacheRequest2.setUri(uri);
            applyFitType(cacheRequest2, item);
            cacheRequest2.setThumbnail(item.isThumb);
        }

        cacheRequest2.setMemoryInterceptor(memoryInterceptor);

        return ImageCacheMgr.getInstance().getBitmap(cacheRequest2.generateKey());
    }

    /**
     * Returns the path where the default cache interceptor would store the result for this URL and
     * size. Width and height are set first; types 2 and 1 then apply fitOut or fitIn over them.
     */
    public static String getResultBitmapFile(RequestManager manager, String url, int width, int height, int fitType, boolean isThumb) {
        Request2 request = new Request2(manager);
        request.setUri(Uri.parse(url));
        request.setWidth(width);
        request.setHeight(height);
        request.setThumbnail(isThumb);
        if (fitType == 2) {
            request.fitOut(width, height);
        } else if (fitType == 1) {
            request.fitIn(width, height);
        } else {
            request.setWidth(width);
            request.setHeight(height);
        }
        request.setMemoryInterceptor(memoryInterceptor);
        return new DefaultCacheInterceptor().getResultCacheFilePath(request);
    }

    /**
     * Returns false for null data or when the video mode is not set.
     */
    public static boolean needVideoSplitter(LocalFileData localFileData) {
        if (localFileData != null) {
            int type = com.dw.btime.base_library.utils.FileUtils.getMediaType(localFileData.getSrcFilePath());
            if (localFileData.getVideoMode() != null) {
                int videoMode = localFileData.getVideoMode();
                // video files (media type 3) need splitting unless their mode is 1 or 3
                if (type == 3 && videoMode != 1 && videoMode != 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each handleMissingItem overload gives the target an empty load when the item is null and
     * returns true so the caller stops; with an item it does nothing and returns false.
     */
    public static boolean handleMissingItem(RequestManager manager, FileItem fi, ITarget<Drawable> target) {
        if (fi == null) {
            manager.load("").into(target);
            return true;
        }
        return false;
    }

    public static boolean handleMissingItem(Activity activity, FileItem fi, ImageView imageView) {
        if (fi == null) {
            SimpleImageLoader.with(activity).load("").into(imageView);
            return true;
        }
        return false;
    }

    public static boolean handleMissingItem(Fragment fragment, FileItem fi, ImageView imageView) {
        if (fi == null) {
            SimpleImageLoader.with(fragment).load("").into(imageView);
            return true;
        }
        return false;
    }

    public static boolean handleMissingItem(Activity activity, FileItem fi, ITarget<Drawable> target) {
        if (fi == null) {
            SimpleImageLoader.with(activity).load("").into(target);
            return true;
        }
        return false;
    }

    public static boolean handleMissingItem(Fragment fragment, FileItem fi, ITarget<Drawable> target) {
        if (fi == null) {
            SimpleImageLoader.with(fragment).load("").into(target);
            return true;
        }
        return false;
    }

    public static boolean handleMissingItem(Activity activity, FileItem fi, @NonNull ImageView imageView, Drawable drawable) {
        if (fi == null) {
            SimpleImageLoader.with(activity).load("").setErrorDrawable(drawable).into(imageView);
            return true;
        }
        return false;
    }

    public static boolean handleMissingItem(Fragment fragment, FileItem fi, @NonNull ImageView imageView, Drawable drawable) {
        if (fi == null) {
            SimpleImageLoader.with(fragment).load("").setErrorDrawable(drawable).into(imageView);
            return true;
        }
        return false;
    }

    /**
     * A placeholderId of 0 or less uses the default color for activity, a positive one is read
     * from the application context's resources. The error drawable is always the default color.
     */
    public static void applyPlaceholder(Activity activity, Request2 request2, int placeholderId) {
        if (request2 != null) {
            if (placeholderId <= 0) {
                request2.setPlaceholderDrawable(
                        getDefaultPlaceHolder(activity));
            } else {
                request2.setPlaceholderDrawable(SimpleImageLoader.getApplicationContext().getResources().getDrawable(placeholderId));
            }
            request2.setErrorDrawable(getDefaultPlaceHolder(activity));
        }
    }

    /**
     * URL overloads skip dealWithFileItem: the caller supplies the URL, optional original URL and
     * save path directly.
     */
    public static void loadImage(Context context, String url, String savePath, int fitType, int width, int height, ImageView imageView) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, url, savePath, fitType, width, height, imageView);
    }

    public static void loadImage(Activity activity, String url, String savePath, int fitType, int width, int height, ImageView imageView) {
        loadImage(activity, url, null, savePath, fitType, width, height, imageView);
    }

    public static void loadImage(Context context, String url, String originalUrl, String savePath, int fitType, int width, int height, ImageView imageView) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(activity, url, originalUrl, savePath, fitType, width, height, imageView);
    }

    public static void loadImage(Activity activity, String url, String originalUrl, String savePath, int fitType, int width, int height, ImageView imageView) {
        RequestManager manager = SimpleImageLoader.with(activity);
        loadImage(manager, url, originalUrl, savePath, fitType, width, height, imageView);
    }

    public static void loadImage(Fragment fragment, String url, String savePath, int fitType, int width, int height, ImageView imageView) {
        loadImage(fragment, url, null, savePath, fitType, width, height, imageView);
    }

    public static void loadImage(Fragment fragment, String url, String originalUrl, String savePath, int fitType, int width, int height, ImageView imageView) {
        RequestManager manager = SimpleImageLoader.with(fragment);
        loadImage(manager, url, originalUrl, savePath, fitType, width, height, imageView);
    }

    /**
     * The caller supplies the request tag instead of a generated one; size 0 and no rectangle are
     * passed on.
     */
    public static void loadImage(Activity activity, String url, String savePath, int fitType, int width, int height, ITarget<Drawable> target, int requestTag) {
        loadImage(SimpleImageLoader.with(activity), url, null, savePath, fitType, width, height, 0, target, requestTag, null);
    }

    public static void loadImage(Activity activity, String url, String originalUrl, String savePath, int fitType, int width, int height, int size, ITarget<Drawable> target, int requestTag) {
        loadImage(SimpleImageLoader.with(activity), url, originalUrl, savePath, fitType, width, height, size, target, requestTag, null);
    }

    public static void loadImage(Context context, String url, String originalUrl, String savePath, int fitType, int width, int height, int size, ITarget<Drawable> target, int requestTag, RectF rectF) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(SimpleImageLoader.with(activity), url, originalUrl, savePath, fitType, width, height, size, target, requestTag, rectF);
    }

    public static void loadImage(Context context, String url, String savePath, int fitType, int width, int height, ITarget<Drawable> target, int requestTag, RectF rectF) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadImage(SimpleImageLoader.with(activity), url, null, savePath, fitType, width, height, 0, target, requestTag, rectF);
    }

    public static void loadImage(Fragment fragment, String url, String savePath, int fitType, int width, int height, ITarget<Drawable> target, int requestTag) {
        loadImage(SimpleImageLoader.with(fragment), url, null, savePath, fitType, width, height, 0, target, requestTag, null);
    }

    public static void loadImage(Fragment fragment, String url, String originalUrl, String savePath, int fitType, int width, int height, int size, ITarget<Drawable> target, int requestTag) {
        loadImage(SimpleImageLoader.with(fragment), url, originalUrl, savePath, fitType, width, height, size, target, requestTag, null);
    }

    public static void loadImage(RequestManager manager, String url, String savePath, int fitType, int width, int height, ITarget<Drawable> target, int requestTag) {
        loadImage(manager, url, null, savePath, fitType, width, height, 0, target, requestTag, null);
    }

    /**
     * Gives the target an empty load from the context's Activity, or from a null activity when
     * there is none.
     */
    public static void loadNullImage(Context context, ITarget<Drawable> target) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        loadNullImage(activity, target);
    }

    public static void loadNullImage(Activity activity, ITarget<Drawable> target) {
        SimpleImageLoader.with(activity).load("").into(target);
    }

    /**
     * Loads a URL with two disk files as sources: levelFile1, also the save path, and originUrl.
     * Both interceptors override getResultCacheFilePath to return null, and the memory cache is
     * skipped. Fit is set only for positive sizes with type 1 or 2; the request is always a
     * thumbnail.
     */
    public static void loadImageWithLevelFile(RequestManager request2, String url, String originUrl, String levelFile1, int fitType, int width, int height, ITarget<Drawable> target, int requestTag) {
        if (request2 == null || imageUrl == null) {
            return;
        }

        if (url == null) {
            url = "";
        }
        Request2 request0 = request2.load(url);
        request0.setRequestTag(requestTag);
        request0.setSavePath(levelFile1);
        CustomOriginalCacheInterceptor originalCacheInterceptor = null;
        if (originUrl != null) {
            originalCacheInterceptor = new CustomOriginalCacheInterceptor(originUrl) {
                @Nullable
                @Override
                public String getResultCacheFilePath(Request2 request) {
                    return null;
                }
            };
        }
        CustomOriginalCacheInterceptor cacheInterceptor = new CustomOriginalCacheInterceptor(levelFile1) {
            @Nullable
            @Override
            public String getResultCacheFilePath(Request2 request) {
                return null;
            }
        };
        request0.addCacheInterceptor(cacheInterceptor)
                .addCacheInterceptor(originalCacheInterceptor);
        request0.skipMemoryCache();

        if (width > 0 && height > 0) {
            if (fitType == 1) {
                request0.fitIn(width, height);
            } else if (fitType == 2) {
                request0.fitOut(width, height);
            }
        }
        request0.setThumbnail(true);

        request0.into(target);
    }

    /**
     * Null-safe: returns null for null data or data without ext info.
     */
    public static DetectInfo getFaceDetectInfo(@Nullable FileData fileData) {
        if (fileData != null && fileData.getExtInfo() != null) {
            return fileData.getExtInfo().getDetectInfo();
        }
        return null;
    }

    /**
     * Like the target version but for an ImageView with a generated tag; the levelFile1
     * interceptor is added before the originUrl one, and each is skipped when its path is null.
     */
    public static void loadImage(RequestManager manager, String url, String originUrl, String levelFile1, int fitType, int width, int height, ImageView imageView) {
        if (manager == null || imageUrl == null) {
            return;
        }

        if (url == null) {
            url = "";
        }
        Request2 request0 = manager.load(url);
        request0.setRequestTag(RequestManager.generateRequestTag());
        request0.setSavePath(levelFile1);
        CustomOriginalCacheInterceptor originalCacheInterceptor = null;
        if (originUrl != null) {
            originalCacheInterceptor = new CustomOriginalCacheInterceptor(originUrl);
        }
        CustomOriginalCacheInterceptor cacheInterceptor = null;
        if (levelFile1 != null) {
            cacheInterceptor = new CustomOriginalCacheInterceptor(levelFile1);
        }
        request0.addCacheInterceptor(cacheInterceptor)
                .addCacheInterceptor(originalCacheInterceptor);
        request0.setPlaceholderDrawable(getDefaultPlaceHolder(manager.getContext()));

        if (width > 0 && height > 0) {
            if (fitType == 1) {
                request0.fitIn(width, height);
            } else if (fitType == 2) {
                request0.fitOut(width, height);
            }
        }
        request0.setThumbnail(true);

        request0.into(imageView);
    }

    /**
     * Fit follows the same rule as the inline FileItem code but with positive sizes: 1, 2 and 4
     * pick fitIn, fitOut and fitTop, any other type an exact size. rect is passed as given, null
     * included.
     */
    public static void loadImage(RequestManager manager, String url, String originUrl, String levelFile1, int fitType, int width, int height, int size, ITarget<Drawable> target,
                                  int requestTag, RectF rect) {
        if (manager == null || imageUrl == null) {
            return;
        }

        if (url == null) {
            url = "";
        }
        Request2 request0 = manager.load(url);
        request0.setRequestTag(requestTag);
        request0.setSize(size);
        request0.setSavePath(levelFile1);
        CustomOriginalCacheInterceptor originalCacheInterceptor = null;
        if (originUrl != null) {
            originalCacheInterceptor = new CustomOriginalCacheInterceptor(originUrl);
        }
        CustomOriginalCacheInterceptor cacheInterceptor = null;
        if (levelFile1 != null) {
            cacheInterceptor = new CustomOriginalCacheInterceptor(levelFile1);
        }

        request0.addCacheInterceptor(cacheInterceptor)
                .addCacheInterceptor(originalCacheInterceptor)
                .setPlaceholderDrawable(getDefaultPlaceHolder(manager.getContext()));

        if (width > 0 && height > 0) {
            if (fitType == 1) {
                request0.fitIn(width, height);
            } else if (fitType == 2) {
                request0.fitOut(width, height);
            } else if (fitType == 4) {
                request0.fitTop(width, height);
            } else {
                request0.setWidthAndHeight(width, height);
            }
        }
        request0.setThumbnail(true);
        request0.setRect(rect);

        request0.into(target);
    }

    /**
     * downloads must hold at least two entries: index 0 the URL, index 1 the local path. A null
     * array reports failure at once; an existing local file reports success without downloading.
     */
    public static void downloadImg(String[] downloads, final ImgDownloadListener listener) {
        if (downloads == null) {
            if (listener != null) {
                listener.onFinish(false, null);
            }
            return;
        }
        String downloadUrl = downloads[0];
        String localFile = downloads[1];
        if (FileUtils.isFileExist(localFile)) {
            if (listener != null) {
                listener.onFinish(true, downloads[1]);
            }
            return;
        }
        if (listener != null) {
            listener.onDownloadStart();
        }
        // Download success is judged only by errorCode being 0; onDownloadEnd and onFinish are
        // both called from onDownload.
        DownloadUtils.downloadAsync(new DownloadItem(downloadUrl, localFile, false, false, new OnDownloadListener() {
            @Override
            public void onProgress(String s, int i, int i1) {

            }

            @Override
            public void onDownload(int errorCode, boolean fromWeb, Bitmap bmp, String localFile) {
                if (listener != null) {
                    listener.onDownloadEnd();
                }
                if (listener != null) {
                    listener.onFinish(errorCode == 0, localFile);
                }
            }

            // Errors reach the listener only through onDownload; this callback does nothing.
            @Override
            public void onError(String s, String s1) {

            }
        }));
    }

    /**
     * Returns the URL and local path for saving the item's image into dir. With a url the path
     * comes from the default cache interceptor for dir; otherwise FileData is resolved and
     * DWImageUrlUtil gives both. Returns null when the item has no url, gsonData or fileData, or
     * when no FileData or URLs can be found.
     */
    @Nullable
    @Size(2)
    public static String[] getDownloadImgFilePath(FileItem fi, String dir) {
        if (fi == null || (TextUtils.isEmpty(fi.url) && TextUtils.isEmpty(fi.gsonData) && fi.fileData == null)) {
            return null;
        }

        String downloadUrl = null;
        String localFile = null;
        // A trailing slash is dropped so joining with File.separator does not double it: "/a/b/"
        // becomes "/a/b".
        if (!TextUtils.isEmpty(dir) && dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        if (!TextUtils.isEmpty(fi.url)) {
            Request2 request = new Request2(null);
            request.setUri(Uri.parse(fi.url));
            DefaultCacheInterceptor cacheInterceptor = new DefaultCacheInterceptor(dir);
            localFile = cacheInterceptor.getOriginalCacheFilePath(request);
            downloadUrl = fi.url;
            // With no cache path, the name is the MD5 of the URL plus its extension, ".jpg" when
            // none is found, giving "/a/b/<md5>.jpg".
            if (TextUtils.isEmpty(localFile)) {
                String type = FileUtils.getFileType(downloadUrl);
                if (TextUtils.isEmpty(type)) {
                    type = ".jpg";
                }
                try {
                    String name = new MD5Digest().md5crypt(downloadUrl);
                    localFile = dir + File.separator + name + type;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    localFile = dir + File.separator + downloadUrl + type;
                }
            }
        } else {
            FileData fileData = null;
            if (fi.fileData instanceof FileData) {
                fileData = (FileData) fi.fileData;
            } else {
                fileData = FileDataUtils.createFileData(fi.gsonData);
            }
            if (fileData == null) {
                return null;
            }
            // Unlike the loaders, the square URL is chosen for square or avatar items whether or
            // not they are thumbnails.
            String[] urls = DWImageUrlUtil.getFitInImageUrl(
                    fileData,
                    fi.displayWidth,
                    fi.displayHeight,
                    fi.isThumb,
                    fi.isSquare || fi.isAvatar
            );
            if (urls == null) {
                return null;
            }
            downloadUrl = urls[0];
            localFile = urls[1];
        }
        return new String[]{downloadUrl, localFile};
    }

    /**
     * Runs dealWithFileItem for its write-back, then returns fi.cachedFile. When that is empty,
     * the original-file cache path for the item's url is computed instead, with a null uri if the
     * url is empty.
     */
    @Nullable
    public static String getCacheFile(FileItem fi) {
        if (fi == null) {
            return null;
        }
        dealWithFileItem(fi);
        if (TextUtils.isEmpty(fi.cachedFile)) {
            Request2 cacheRequest2 = new Request2(null);
            String url = fi.url;
            Uri uri = null;
            if (!TextUtils.isEmpty(url)) {
                try {
                    uri = Uri.parse(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cacheRequest2.setUri(uri);
            cacheRequest2.setMemoryInterceptor(memoryInterceptor);
            String cache = new CustomOriginalCacheInterceptor(null).getOriginalCacheFilePath(cacheRequest2);
            return cache;
        }
        return fi.cachedFile;
    }

    /**
     * Keeps paths with a .bmp, .jpeg, .jpg or .png extension, any case: "x.PNG" is kept, "x.webp"
     * and null become null.
     */
    @Nullable
    public static String filterImageFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            String type = FileUtils.getFileType(path);
            if (".bmp".equalsIgnoreCase(type) || ".jpeg".equalsIgnoreCase(type) || ".jpg".equalsIgnoreCase(type)
                    || ".png".equalsIgnoreCase(type)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Same input rule as getDownloadImgFilePath, with the share directory from FileConfig as
     * target folder.
     */
    @Nullable
    @Size(2)
    public static String[] getShareImgFilePath(FileItem fi) {
        if (fi == null || (TextUtils.isEmpty(fi.url) && TextUtils.isEmpty(fi.gsonData) && fi.fileData == null)) {
            return null;
        }

        return getDownloadImgFilePath(fi, FileConfig.getShareFileDir());
    }

    /**
     * A null path array makes downloadImg report failure through the listener.
     */
    public static void downloadShareImg(FileItem fi, final ImgDownloadListener listener) {
        String[] downloads = getShareImgFilePath(fi);
        downloadImg(downloads, listener);
    }

    /**
     * Probes a file with TMediaInfo and caches the result by path. Unsupported media returns null
     * and is not cached, so it is probed again next time; if the probe throws, info stays null and
     * nothing is cached.
     */
    public static TMediaInfo getMediaInfo(String originalFilePath) {
        TMediaInfo info = null;
        if (!TextUtils.isEmpty(originalFilePath)) {
            if (mediaInfoCache != null && mediaInfoCache.containsKey(originalFilePath)) {
                TMediaInfo cached = mediaInfoCache.get(originalFilePath);
                if (cached != null) {
                    return cached;
                }
            }
            try {
                info = TMediaInfo.getMediaInfo(originalFilePath);
                if (info == null || !info.isSupport()) {
                    info = null;
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (info != null && mediaInfoCache != null) {
                mediaInfoCache.put(originalFilePath, info);
            }
        }
        return info;
    }

    /**
     * Shared by path keys and uri-string keys, and by getMediaInfoWithReason, which caches
     * unsupported entries; a later getMediaInfo for such a key returns the cached entry without
     * checking isSupport.
     */
    public static ConcurrentHashMap<String, TMediaInfo> mediaInfoCache = new ConcurrentHashMap<>();
    /**
     * Same caching rules as the path version, keyed by uri.toString() and probed through the
     * application instance.
     */
    public static TMediaInfo getMediaInfo(Uri uri) {
        TMediaInfo info = null;
        if (uri != null) {
            if (mediaInfoCache != null && mediaInfoCache.containsKey(uri.toString())) {
                TMediaInfo cached = mediaInfoCache.get(uri.toString());
                if (cached != null) {
                    return cached;
                }
            }
            try {
                info = TMediaInfo.getMediaInfo(LifeApplication.instance, uri);
                if (info == null || !info.isSupport()) {
                    info = null;
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (info != null && mediaInfoCache != null) {
                mediaInfoCache.put(uri.toString(), info);
            }
        }
        return info;
    }

    // caches the media info even when it is not supported, so the caller can read the reason
    public static TMediaInfo getMediaInfoWithReason(String originalFilePath) {
        TMediaInfo info = null;
        if (!TextUtils.isEmpty(originalFilePath)) {
            if (mediaInfoCache != null && mediaInfoCache.containsKey(originalFilePath)) {
                TMediaInfo cached = mediaInfoCache.get(originalFilePath);
                if (cached != null) {
                    return cached;
                }
            }
            try {
                info = TMediaInfo.getMediaInfo(originalFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (info != null && mediaInfoCache != null) {
                mediaInfoCache.put(originalFilePath, info);
            }
        }
        return info;
    }

    /**
     * Loads a local image as a thumbnail with a new tag, allowRetry, the given fit type, size and
     * rectangle.
     */
    public static void loadLocalImageThumb(RequestManager requestManager, String filePath,
            Uri fileUri, RectF rectF, int dw, int dh, ITarget<Drawable> target, int fitType) {
         requestManager.load(UriUtils.getFileUri(filePath, fileUri))
                .setRequestTag(RequestManager.generateRequestTag())
                .setAllowRetry(true)
                .fitType(fitType)
                .setWidth(dw)
                .setHeight(dh)
                 .setRect(rectF)
                 .setThumbnail(true).into(target);
    }

    /**
     * Generates a new request tag and delegates.
     */
    public static void loadLocalVideoThumb(Context context, Uri fileUri, String filePath,
            int dw, int dh, long time, ITarget<Drawable> target, boolean hasVideoThumb) {
        loadLocalVideoThumb(context, fileUri, filePath, dw, dh, time, RequestManager.generateRequestTag(), target, hasVideoThumb);
    }
    /**
     * The thumbnail decoder goes first in the decoder list but gets no thumbnail path; the frame
     * at time is fitted inside dw x dh.
     */
    public static void loadLocalVideoThumb(Context context, Uri fileUri, String filePath,
            int dw, int dh, long time, int requestTag, ITarget<Drawable> target,
            boolean hasVideoThumb) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context wrapperBase = wrapper.getBaseContext();
            if (wrapperBase instanceof Activity) {
                activity = (Activity) wrapperBase;
            }
        }
        RequestManager requestManager = SimpleImageLoader.with(activity);
        Request2 req = requestManager.load(UriUtils.getFileUri(filePath, fileUri));
        MediaDecoders decoders = MediaDecoders.normalMediaDecoders();
        decoders.getDecoders().add(0, new MediaVideoThumbnailDecoder(hasVideoThumb));

        req.setMediaDecoders(decoders)
                .setRequestTag(requestTag)
                .fitIn(dw, dh)
                .setTimeMs(time)
                .setThumbnail(true)
                .into(target);
    }

}
