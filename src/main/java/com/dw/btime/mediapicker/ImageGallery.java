/*
 * A LinearLayout that hosts the GridViewSpecial thumbnail grid and acts as its Listener: it
 * answers selection and cloud queries and turns clicks and taps into selection toggles.
 * setMediaPicker must come before onStart, because the loader, the content resolver and the shared
 * selection map all come from the picker. onStart collects the folder's cloud file names and calls
 * reloadImages, which closes the old list, builds a new one for the bucket and filter, and
 * restarts the grid with the shared ImageLoader. Media broadcasts rebuild the list the same way,
 * and onStop stops the loader and grid and closes the list.
 */
package com.dw.btime.mediapicker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dw.btime.engine.dao.CloudFileDao;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.base_library.utils.BTLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class ImageGallery extends LinearLayout
        implements GridViewSpecial.Listener
{
    /**
     * Created on the thread that builds the view; the ImageLoader is given this handler.
     */
    private final Handler handler = new Handler();
    private MediaPicker mediaPicker;
    private ImageLoader imageLoader = null;
    private GridViewSpecial gridView;
    private FolderListView.OnListener folderListener = null;
    private boolean layoutComplete;
    private boolean multiSelect = true;
    private String folderFilter = null;
    /**
     * Filenames returned by CloudFileDao for the current folder; atCloud tests each image's data
     * path against this set.
     */
    private HashSet<String> cloudFileNames = null;
    /**
     * The picker's own map, keyed by full-size URI, so additions and removals here are visible to
     * the picker.
     */
    private LinkedHashMap<Uri, Util.PickerData> selectedData = null;

    /**
     * onAdd's result matters only in multi-select mode, where the item is stored only if onAdd
     * returns true.
     */
    public interface OnPickerListener {
        public boolean onAdd(Uri uri, Util.PickerData data);
        public void onDelete(Uri uri);
        void onLargeView(int position);
    };

    private OnPickerListener pickerListener = null;

    private IImageList imageList;
    private ImageManager.ImageListParam listParam;
    private int bucketId;
    private int thumbWidth;
    private int thumbHeight;
    private Dialog progressDialog;

    public ImageGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Make sure we have the right views
        try {
            gridView = (GridViewSpecial) findViewById(
                    R.id.grid);

            // Tell the GridViewSpecial how to respond to events
            gridView.setListener(this);
        } catch (Resources.NotFoundException e) {
            BTLog.e("btime", "Can't find necessary layout elements for ImageGallery");
        }
    }

    public void setListener(FolderListView.OnListener listener)
    {
        this.folderListener = listener;
    }

    public void setOnPickerListener(OnPickerListener listener)
    {
        pickerListener = listener;
    }

    /**
     * The loader is created once and kept across later calls; the selection map is replaced with
     * the picker's current one each time.
     */
    public void setMediaPicker(MediaPicker mediaPicker)
    {
        this.mediaPicker = mediaPicker;
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.mediaPicker.getContentResolver(), handler);
        }
        selectedData = mediaPicker.getPickerData();
    }

    public void setIsMultiSelect(boolean multiSelect)
    {
        this.multiSelect = multiSelect;
    }

    public void setThumbnailSize(int w, int h)
    {
        thumbWidth = w;
        thumbHeight = h;
    }

    void onMediaBroadcast(Intent intent)
    {
        final String action = intent.getAction();
        // Unmount and eject rebuild the grid from an empty list; scanner start rebuilds with a
        // progress dialog; scanner finish rebuilds and, through reloadImages, dismisses that
        // dialog.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // nothing to do
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            reloadImages(true, false);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            reloadImages(false, true);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            reloadImages(false, false);
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            reloadImages(true, false);
        }
    }

    /**
     * Each step is null-checked, so this is harmless before onStart or when called twice.
     */
    public void onStop()
    {
        if (imageLoader != null) {
            imageLoader.stop();  // hang up on any worker threads
        }
        if (gridView != null) {
            gridView.stop();
        }
        if (imageList != null) {
            imageList.close();
            imageList = null;
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Needs gridView from onFinishInflate and a picker from setMediaPicker.
     */
    public void onStart(int bucketId, String folderDirPath, String folderFilter)
    {
        gridView.requestFocus();
        this.folderFilter = folderFilter;
        this.bucketId = bucketId;

        cloudFileNames = new HashSet<String>();
        ArrayList<CloudFileDao.CloudFile> cloudFileList = CloudFileDao.Instance().queryCloudFile(folderDirPath);
        if (cloudFileList != null && cloudFileList.size() > 0) {
            for (CloudFileDao.CloudFile cloudFile: cloudFileList) {
                if (cloudFile != null && cloudFile.filename != null) {
                    cloudFileNames.add(cloudFile.filename);
                }
            }
        }

        // Assume the sd card is mounted and ready for use.  The case when it isn't is
        // handled by a listener for the relevant broadcast messages.
        final boolean mounted = true;
        final boolean scanning = ImageManager.isMediaScannerScanning(
                                     mediaPicker.getContentResolver());
        reloadImages(!mounted, scanning);
    }

    public void selectChanged()
    {
        if (gridView != null) {
            gridView.invalidate();
        }
    }

    public IImageList getImageList()
    {
        return imageList;
    }

    // This is used to handle changes in the disk mount state
    private void reloadImages(boolean unmounted, boolean scanning)
    {
        // The grid is stopped before the list is closed, so it no longer draws from the old list.
        gridView.stop();
        if (imageList != null) {
            imageList.close();
            imageList = null;
        }

        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // The dialog is indeterminate and cancelable; it is cancelled again on the next reload or
        // onStop.
        if (scanning) {
            progressDialog = ProgressDialog.show(
                    getContext(), null,
                    getResources().getString(R.string.wait_scanning),
                    true, true);
        }
        // An unmounted state yields an empty list parameter; otherwise the bucket and filter from
        // onStart select the images.
        listParam = buildListParam(!unmounted);
        imageList = ImageManager.makeImageList(mediaPicker.getContentResolver(), listParam);
        imageList.openCursor();
        gridView.setImageList(imageList);
        gridView.setLoader(imageLoader);
        gridView.start();
        if (folderListener != null) {
            // The empty-state view is shown or hidden by the count of the list just opened.
            if (imageList.getCount() > 0) {
                folderListener.hideNoImagesView();
            } else {
                folderListener.showNoImagesView();
            }
        }
    }

    private ImageManager.ImageListParam buildListParam(boolean mounted)
    {
        ImageManager.ImageListParam params = (!mounted
                ? ImageManager.getEmptyImageListParam()
                : ImageManager.getImageListParam(
                        ImageManager.DataLocation.EXTERNAL, bucketId, 2,
                        folderFilter));
        return params;
    }

    /**
     * Scales the mini thumbnail to cover width x height, centred and cropped. For example, a
     * 200x100 source into 100x100: 200 * 100 > 100 * 100, so scale = 1.0, tx = (100 - 200) / 2 =
     * -50, and the sides are cut off. Returns null when the image or its thumbnail is null, and
     * recycles the source.
     */
    public static Bitmap makeMiniThumbBitmap(int width, int height, IImage image)
    {
        if (image == null) {
            return null;
        }
        Bitmap source = image.miniThumbBitmap();
        if (source == null) {
            return null;
        }

        int source_height = source.getHeight();
        int source_width = source.getWidth();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Matrix matrix = new Matrix();
        float scale;
        float tx;
        float ty;

        if (source_width * height > width * source_height) {
            scale = (float) height / (float) source_height;
            tx = (width - source_width * scale) * 0.5f;
            ty = 0.0f;
        } else {
            scale = (float) width / (float) source_width;
            tx = 0.0f;
            ty = (height - source_height * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        // Offsets are rounded to whole pixels before translating.
        matrix.postTranslate((int) (tx + 0.5f), (int) (ty + 0.5f));

        Paint paint = new Paint();
        canvas.drawBitmap(source, matrix, paint);
        source.recycle();
        return result;
    }

    /**
     * Removes an already selected image and reports onDelete; otherwise builds its data and
     * reports onAdd. Files that exist with fewer than 1024 bytes are refused with a tip. Those
     * early returns skip the grid invalidate.
     */
    public void toggleMultiSelected(IImage image)
    {
        if (selectedData.containsKey(image.fullSizeImageUri())) {
            Util.PickerData data = selectedData.remove(image.fullSizeImageUri());
            if (pickerListener != null) {
                pickerListener.onDelete(image.fullSizeImageUri());
            }
        } else {
            if (atCloud(image) && multiSelect) {
                // With no picker the state counts as 0, so the cloud notice is shown.
                int state = mediaPicker != null ? mediaPicker.getState() : 0;
                if (state != 3) {
                    CommonUI.showCustomThemeMessage(getContext(), R.string.file_at_cloud, 0);
                }
            }
            if (multiSelect) {
                Util.PickerData data = new Util.PickerData();
                data.dataPath = image.getDataPath();
                File file = new File(data.dataPath);
                if (file.exists() && file.length() < 1024) {
                    CommonUI.showTipInfo(getContext(), R.string.file_error);
                    return;
                }
                data.dateToken = image.getDateTaken();
                // For 90 or 270 degree rotation the stored width and height are swapped to
                // describe the image as displayed.
                if (image.getDegreesRotated() == 90 || image.getDegreesRotated() == 270) {
                    data.width = image.getHeight();
                    data.height = image.getWidth();
                } else {
                    data.width = image.getWidth();
                    data.height = image.getHeight();
                }
                if (pickerListener.onAdd(image.fullSizeImageUri(), data)) {
                    selectedData.put(image.fullSizeImageUri(), data);
                }
            } else {
                // Single-select only reports the image to the listener and never stores it in
                // selectedData.
                Util.PickerData data = new Util.PickerData();
                data.dataPath = image.getDataPath();
                data.dateToken = image.getDateTaken();
                File file = new File(data.dataPath);
                if (file.exists() && file.length() < 1024) {
                    CommonUI.showTipInfo(getContext(), R.string.file_error);
                    return;
                }
                pickerListener.onAdd(image.fullSizeImageUri(), data);
            }
        }
        gridView.invalidate();
    }

    @Override
    public void onImageClicked(int rel_pos)
    {
        // Out-of-range positions are ignored; a valid one is marked pressed before toggling.
        if (rel_pos >= 0 && rel_pos < imageList.getCount()) {
            gridView.setPressedIndex(rel_pos);
            final IImage image = imageList.getImageAt(rel_pos);
            toggleMultiSelected(image);
        }
    }

    @Override
    public void onImageTapped(int rel_pos)
    {
        // A tap clears the pressed highlight with -1 before toggling.
        gridView.setPressedIndex(-1);
        final IImage image = imageList.getImageAt(rel_pos);
        toggleMultiSelected(image);
    }

    @Override
    public boolean isSelected(IImage image)
    {
        return selectedData.containsKey(image.fullSizeImageUri());
    }

    @Override
    public boolean atCloud(IImage image)
    {
        return cloudFileNames != null ? cloudFileNames.contains(image.getDataPath()) : false;
    }

    @Override
    public void onLargeView(int rel_pos)
    {
        if (pickerListener != null) {
            pickerListener.onLargeView(rel_pos);
        }
    }

    @Override
    public void onLayoutComplete(boolean changed)
    {
        layoutComplete = true;
    }

    @Override
    public void onScroll(float scrollPercent) {}
}
