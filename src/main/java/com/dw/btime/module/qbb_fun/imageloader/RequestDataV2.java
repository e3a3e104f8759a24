/*
 * Holds one image-load request built by chaining. createRequestData fixes the item and the target
 * view, then the setters fill in the owner and the drawables. The loader reads it all back through
 * the getters, taking its owner from getContext.
 */
package com.dw.btime.module.qbb_fun.imageloader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dw.btime.base_library.base.FileItem;
import com.dw.core.imageloader.listener.OnPreDrawListener;

/**
 * What ImageLoaderUtil.loadImageV2 loads: a FileItem into an ImageView for an Activity or a
 * Fragment, with its placeholder and error drawables.
 */
public class RequestDataV2 {
    /**
     * The item and the view are final and are set only through createRequestData, so a request
     * never changes its target.
     */
    private final FileItem fileItem;
    private final ImageView imageView;
    private Activity activity;
    private Fragment fragment;
    private Drawable placeHolder;
    private Drawable errorDrawable;
    private OnPreDrawListener preDrawListener;
    private boolean onlyCache;
    private boolean independence;
    private boolean onlyMemory;

    /**
     * Private, so requests are made only through createRequestData.
     */
    private RequestDataV2(FileItem fileItem, ImageView imageView) {
        this.fileItem = fileItem;
        this.imageView = imageView;
    }

    public static RequestDataV2 createRequestData(FileItem fileItem, ImageView imageView) {
        return new RequestDataV2(fileItem, imageView);
    }

    /**
     * Each setter overwrites its field and returns this, so a request reads as
     * createRequestData(...).setActivity(...).setPlaceHolder(...).
     */
    public RequestDataV2 setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public RequestDataV2 setFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public RequestDataV2 setPlaceHolder(Drawable placeHolder) {
        this.placeHolder = placeHolder;
        return this;
    }

    public RequestDataV2 setErrorDrawable(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
        return this;
    }

    /** The Activity when set, else the Fragment, else null. */
    public Object getContext() {
        return activity != null ? activity : fragment;
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Drawable getPlaceHolder() {
        return placeHolder;
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public OnPreDrawListener getPreDrawListener() {
        return preDrawListener;
    }

    public boolean isOnlyCache() {
        return onlyCache;
    }

    public boolean isIndependence() {
        return independence;
    }

    public boolean isOnlyMemory() {
        return onlyMemory;
    }
}
