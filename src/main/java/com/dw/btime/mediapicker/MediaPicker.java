/*
 * Runs a picker screen for photos or videos that moves between three states: a folder list, a
 * gallery of one folder's items, and a full-screen large view of one item. currentState decides
 * which views are shown, which child gets lifecycle calls and media broadcasts, and what back
 * does. FolderListView and ImageGallery call back through the listener methods here. selectedData,
 * handed out live by getPickerData, holds the chosen items keyed by full-size URI in insertion
 * order. The result goes back through setResult: either a single path from onAdd in single-select
 * mode, or parallel path, date, width and height arrays from finishWithSelection.
 */
package com.dw.btime.mediapicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.tv.TitleBar;
import com.dw.btime.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Implements the listener interfaces so the folder list, gallery and large view can call back into
 * the activity; the animation callbacks come only from the two top-bar animation sets.
 */
public class MediaPicker extends Activity implements Animation.AnimationListener, FolderListView.OnListener,
        ImageGallery.OnPickerListener, ImageLargeView.Listener {
    /**
     * Values for currentState, saved under "state". In STATE_IN_LARGE_VIEW the large view is drawn
     * over the gallery, which stays started beneath it until onStop.
     */
    public static final int STATE_IN_FOLDER = 1;
    public static final int STATE_IN_GALLERY = 2;
    public static final int STATE_IN_LARGE_VIEW = 3;

    private FolderListView folderList = null;
    private ImageGallery gallery = null;
    /**
     * Number of folders counted when a folder was opened; with one or none, back from the gallery
     * finishes instead of returning to the folder list.
     */
    private int folderCount = 0;
    private int currentState = STATE_IN_FOLDER;
    /**
     * Created on the main thread, so the content observer's onChange runs there too.
     */
    private Handler handler = new Handler();
    private int thumbnailWidth;
    private int thumbnailHeight;

    private BroadcastReceiver receiver;
    private ContentObserver observer;

    private View pickerBar;
    private TextView selectedPhotoOk;

    private ImageLargeView largeView;
    private View largeViewGroup;
    private TextView largeViewTitle;
    private TextView largeViewOk;
    private TextView largeViewSelect;
    private View largeViewTopBar;
    private View largeViewBottomBar;
    /**
     * Whether the large-view bars are shown or being shown. It is set before a show or hide
     * animation starts so that onAnimationEnd knows the final visibility, and it is saved across
     * recreation.
     */
    private boolean barVisible = true;

    private AnimationSet topShowAnimation;
    private AnimationSet bottomShowAnimation;
    private AnimationSet topHideAnimation;
    private AnimationSet bottomHideAnimation;

    /**
     * Identity of the open folder, passed to gallery.onStart. Set by onBrowserTo and restored from
     * the saved bundle so a recreated gallery reopens the same folder.
     */
    private String path = null;
    private String bucketId = null;
    private String folderName = null;
    private int inclusion;
    /**
     * Selection keyed by full-size image URI; the LinkedHashMap keeps selection order, which
     * becomes the order of the result arrays. It is not saved, so onCreate always starts it empty.
     */
    private LinkedHashMap<Uri, Util.PickerData> selectedData = null;
    private boolean multiSelect = true;
    private boolean selectVideo = false;
    private boolean autoImport = false;
    /**
     * Selection limit in multi-select mode; 0 turns the limit check off.
     */
    private int maxPhotos = 0;
    private View noImagesView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picker);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setRightTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            @Override
            public void onCancel(View item) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View item) {
                handleBack();
            }
        });
        Intent intent = getIntent();
        // auto_import is only echoed back in the result intent; the other options shape how the
        // picker behaves.
        autoImport = intent.getBooleanExtra("auto_import", false);
        multiSelect = intent.getBooleanExtra("multi_sel", true);
        maxPhotos = intent.getIntExtra("max_photos", 0);
        selectVideo = intent.getBooleanExtra("sel_video", false);

        if (selectVideo)
            titleBar.setTitle(R.string.select_record);
        else
            titleBar.setTitle(R.string.select_photo);

        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_w);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_h);

        // Restores the browsing position only; barVisible is read later in onRestoreInstanceState.
        if (savedInstanceState != null) {
            currentState = savedInstanceState.getInt("state", STATE_IN_FOLDER);
            inclusion = savedInstanceState.getInt("inclusion", 0);
            path = savedInstanceState.getString("path");
            bucketId = savedInstanceState.getString("bucket_id");
            folderName = savedInstanceState.getString("mName");
            folderCount = savedInstanceState.getInt("folder_count", 0);
        }

        selectedData = new LinkedHashMap<>();
        pickerBar = findViewById(R.id.picker_bar);
        selectedPhotoOk = pickerBar.findViewById(R.id.selected_photo_ok);
        selectedPhotoOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithSelection();
            }
        });
        pickerBar.findViewById(R.id.selected_photo_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedPreview();
            }
        });

        folderList = findViewById(R.id.folder_list);
        folderList.setListener(this);
        folderList.setMediaPicker(this);
        folderList.setThumbnailSize(thumbnailWidth, thumbnailHeight);
        folderList.setSelectVideo(selectVideo);

        gallery = findViewById(R.id.gallery);
        gallery.setListener(this);
        gallery.setOnPickerListener(this);
        gallery.setMediaPicker(this);
        gallery.setIsMultiSelect(multiSelect);
        gallery.setThumbnailSize(thumbnailWidth, thumbnailHeight);

        largeViewGroup = findViewById(R.id.large_view_group);
        largeView = largeViewGroup.findViewById(R.id.large_view);
        largeView.setListener(this);
        largeViewTitle = largeViewGroup.findViewById(R.id.large_view_title);
        largeViewOk = largeViewGroup.findViewById(R.id.large_view_selected_photo_ok);
        largeViewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithSelection();
            }
        });
        largeViewSelect = largeViewGroup.findViewById(R.id.large_view_select);
        largeViewSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCurrentSelected();
            }
        });
        largeViewGroup.findViewById(R.id.large_view_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        largeViewTopBar = largeViewGroup.findViewById(R.id.large_view_top_bar);
        largeViewBottomBar = largeViewGroup.findViewById(R.id.large_view_bottom_bar);

        // Multi-select shows the confirm bar with the current count. Single-select hides both
        // confirm buttons because onAdd finishes on the first pick.
        if (multiSelect) {
            updateSelectionCount(false);
            pickerBar.setVisibility(View.VISIBLE);
        } else {
            pickerBar.setVisibility(View.GONE);
            largeViewOk.setVisibility(View.GONE);
        }

        // Any restored state other than the folder list shows the gallery; onStart reopens the
        // large view over it when needed.
        if (currentState == STATE_IN_FOLDER) {
            folderList.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
        } else {
            folderList.setVisibility(View.GONE);
            gallery.setVisibility(View.VISIBLE);
        }

        // Media mount and scanner broadcasts go only to the active child; in the large view they
        // are ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (currentState == STATE_IN_FOLDER) {
                    folderList.handleMediaBroadcast(intent);
                } else if (currentState == STATE_IN_GALLERY) {
                    gallery.onMediaBroadcast(intent);
                }
            }
        };
        // MediaStore changes refresh only the folder list, passing whether the media scanner is
        // still running.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (currentState == STATE_IN_FOLDER) {
                    folderList.refreshFolders(false, ImageManager.isMediaScannerScanning(getContentResolver()));
                }
            }
        };
        ImageManager.ensureOSXCompatibleFolder();
    }

    public int getState() {
        return currentState;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (currentState == STATE_IN_FOLDER) {
            folderList.onStart();
        } else {
            gallery.onStart(inclusion, path, bucketId);
            // Restoring into the large view reopens it at position 0 because the position is not
            // saved. If the gallery has no image list yet, the state falls back to the gallery.
            if (currentState == STATE_IN_LARGE_VIEW) {
                if (largeView != null) {
                    IImageList imageList = gallery.getImageList();
                    if (imageList != null) {
                        largeViewGroup.setVisibility(View.VISIBLE);
                        largeView.setImageList(imageList);
                        largeView.start(0);
                        onImageChanged(0);
                        setSystemUiVisible(false);
                    } else {
                        currentState = STATE_IN_GALLERY;
                    }
                } else {
                    currentState = STATE_IN_GALLERY;
                }
            }
        }
        // Registered here and unregistered in onStop so the pair stays balanced over every
        // start/stop cycle. The file data scheme is needed because these media broadcasts carry a
        // data URI, and a filter without a scheme would not match them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        registerReceiver(receiver, filter);
        // true also delivers changes to URIs below the external images table.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onRestoreInstanceState, so a recreated large view gets fullscreen mode and
        // the saved bar visibility back.
        if (currentState == STATE_IN_LARGE_VIEW) {
            setSystemUiVisible(false);
            if (barVisible) {
                largeViewTopBar.setVisibility(View.VISIBLE);
                largeViewBottomBar.setVisibility(View.VISIBLE);
            } else {
                largeViewTopBar.setVisibility(View.INVISIBLE);
                largeViewBottomBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart. The large view is stopped before the gallery beneath it, and leaving
        // any state but the folder list restores the system UI.
        if (currentState == STATE_IN_FOLDER) {
            folderList.onStop();
        } else {
            if (currentState == STATE_IN_LARGE_VIEW) {
                largeView.stop();
            }
            gallery.onStop();
            setSystemUiVisible(true);
        }
        unregisterReceiver(receiver);
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, getPickerData returns null.
        if (selectedData != null) {
            selectedData.clear();
            selectedData = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Read here rather than in onCreate; onResume applies it.
        barVisible = savedInstanceState.getBoolean("bar_visible", true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate and onRestoreInstanceState.
        outState.putInt("state", currentState);
        outState.putInt("inclusion", inclusion);
        outState.putString("path", path);
        outState.putString("bucket_id", bucketId);
        outState.putString("mName", folderName);
        outState.putBoolean("bar_visible", barVisible);
        outState.putInt("folder_count", folderCount);
    }

    @Override
    public void showNoImagesView() {
        // Looked up on first use and then cached; hiding before it was ever shown does nothing.
        if (noImagesView == null) {
            noImagesView = findViewById(R.id.no_images);
        }
        noImagesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoImagesView() {
        if (noImagesView != null) {
            noImagesView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a folder is opened. It records the folder and the folder count, then stops the
     * folder list and starts the gallery on that folder.
     */
    @Override
    public void onBrowserTo(int inclusion, String bucketId, String path, String name) {
        this.inclusion = inclusion;
        this.path = path;
        this.bucketId = bucketId;
        this.folderName = name;

        folderCount = folderList.getCount();

        currentState = STATE_IN_GALLERY;

        folderList.setVisibility(View.GONE);
        folderList.onStop();
        gallery.setVisibility(View.VISIBLE);
        gallery.onStart(this.inclusion, this.path, this.bucketId);
    }

    /**
     * In single-select mode the picked item is returned at once, with filename as a single String
     * rather than the list that finishWithSelection sends. In multi-select mode it returns false
     * to refuse the item when the limit is reached; otherwise it updates the label to count the
     * item being added.
     */
    @Override
    public boolean onAdd(Uri uri, Util.PickerData data) {
        if (!multiSelect) {
            Intent intent = new Intent();
            intent.putExtra("auto_import", autoImport);
            intent.putExtra("multi_sel", multiSelect);
            intent.putExtra("filename", data.dataPath);
            intent.putExtra("filedate", data.dateToken);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // For example, with maxPhotos 9 and 9 entries a tip is shown and the item is refused;
            // maxPhotos 0 skips this check.
            if (maxPhotos > 0 && selectedData.size() >= maxPhotos) {
                CommonUI.showTipInfo(this, getString(R.string.select_photo_up_to, maxPhotos));
                return false;
            }
            // true makes the label count one more than the map holds: with 2 entries and maxPhotos
            // 9 the text is formatted with 3 and 9.
            updateSelectionCount(true);
        }
        return true;
    }

    @Override
    public void onDelete(Uri uri) {
        // No adjustment here, so the label shows the map's current size.
        updateSelectionCount(false);
    }

    /**
     * A video is handed to an external viewer through ACTION_VIEW with its own MIME type; if no
     * app handles it, nothing happens. An image opens the in-app large view at that position, with
     * the bars shown.
     */
    @Override
    public void onLargeView(int position) {
        if (largeView != null) {
            IImageList imageList = gallery.getImageList();
            if (imageList != null) {
                IImage img = imageList.getImageAt(position);
                if (img != null && img instanceof VideoObject) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(img.fullSizeImageUri(), img.getMimeType());
                    try {
                        startActivity(intent);
                        // Reached only when startActivity succeeds, because the catch skips these
                        // calls.
                        Utils.sendGestureBroadcast(this, false);
                        Utils.sendAdScreenBroadcast(this, true);
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else {
                    currentState = STATE_IN_LARGE_VIEW;

                    largeViewGroup.setVisibility(View.VISIBLE);
                    barVisible = true;
                    largeViewTopBar.setVisibility(View.VISIBLE);
                    largeViewBottomBar.setVisibility(View.VISIBLE);
                    largeView.setImageList(imageList);
                    largeView.start(position);
                    onImageChanged(position);
                    setSystemUiVisible(false);
                    updateSelectionCount(false);
                }
            }
        }
    }

    /**
     * Previews only the selected items by wrapping selectedData in a SelectedImageList, starting
     * at the first one. Does nothing when the selection is empty.
     */
    private void showSelectedPreview() {
        if (largeView != null) {
            if (selectedData != null && selectedData.size() > 0) {
                SelectedImageList imageList = new SelectedImageList(getContentResolver(), selectedData);
                currentState = STATE_IN_LARGE_VIEW;

                largeViewGroup.setVisibility(View.VISIBLE);
                barVisible = true;
                largeViewTopBar.setVisibility(View.VISIBLE);
                largeViewBottomBar.setVisibility(View.VISIBLE);
                largeView.setImageList(imageList);
                largeView.start(0);
                onImageChanged(largeView.getCurrentPosition());
                setSystemUiVisible(false);
                updateSelectionCount(false);
            }
        }
    }

    /**
     * Back is always consumed and routed through handleBack; other keys return false without
     * calling super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            handled = true;
        }
        return handled;
    }

    // Restores the normal system UI when visible, otherwise goes fullscreen with dimmed bars.
    @TargetApi(11)
    @SuppressLint("InlinedApi")
    private void setSystemUiVisible(boolean visible) {
        // Below API 11 the call is skipped and the system UI is left as it is.
        if (Build.VERSION.SDK_INT >= 11) {
            if (visible) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    /**
     * Back steps up one level: large view to gallery, gallery to folder list, folder list to a
     * cancelled finish. A gallery opened with folderCount 1 or 0 cancels the picker instead of
     * showing a folder list with a single entry.
     */
    private void handleBack() {
        if (currentState == STATE_IN_FOLDER) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (currentState == STATE_IN_LARGE_VIEW) {
            largeView.stop();
            largeViewGroup.setVisibility(View.GONE);
            currentState = STATE_IN_GALLERY;
            setSystemUiVisible(true);
        } else if (folderCount <= 1) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            switchToFolders();
        }
    }

    /**
     * Reverse of onBrowserTo. The folder fields are kept, so they still name the last opened
     * folder.
     */
    private void switchToFolders() {
        currentState = STATE_IN_FOLDER;

        folderList.setVisibility(View.VISIBLE);
        folderList.onStart();
        gallery.setVisibility(View.GONE);
        gallery.onStop();
    }

    /**
     * Writes the same count-of-limit text to the picker bar and to the large-view confirm button
     * so the two always match; maxPhotos is passed even when it is 0.
     */
    private void updateSelectionCount(boolean added) {
        int count = selectedData.size();
        if (added) {
            count ++;
        }
        selectedPhotoOk.setText(getString(R.string.select_photo_format, count, maxPhotos));
        largeViewOk.setText(getString(R.string.select_photo_format, count, maxPhotos));
    }

    /**
     * Returns the live map, not a copy, so changes made through it are exactly what
     * finishWithSelection returns.
     */
    public LinkedHashMap<Uri, Util.PickerData> getPickerData() {
        return selectedData;
    }

    /**
     * Builds the four bar animations once, on the first show or hide. Each lasts 200 ms and pairs
     * a fade with a slide of one own height: the top bar moves between -1.0 (just above its place)
     * and 0, and the bottom bar between 1.0 (just below) and 0. Only the two top sets get this
     * activity as listener, so each show or hide gives one start and one end callback that covers
     * both bars.
     */
    private void initAnimations() {
        if (topShowAnimation == null) {
            topShowAnimation = new NoBoundsAnimationSet();
            AnimationSet set = topShowAnimation;
            set.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha;
            alpha = new AlphaAnimation(0.0f, 1.0f);
            set.addAnimation(alpha);
            TranslateAnimation translate;
            translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            set.addAnimation(translate);
            set.setDuration(200);
            // Show sets keep their end state. The hide sets do not, so onAnimationEnd must set the
            // bars INVISIBLE or they would snap back into view.
            set.setFillAfter(true);
            set.setAnimationListener(this);
        }

        if (bottomShowAnimation == null) {
            bottomShowAnimation = new NoBoundsAnimationSet();
            AnimationSet set = bottomShowAnimation;
            set.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha;
            alpha = new AlphaAnimation(0.0f, 1.0f);
            set.addAnimation(alpha);
            TranslateAnimation translate;
            translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            set.addAnimation(translate);
            set.setDuration(200);
            set.setFillAfter(true);
        }

        if (topHideAnimation == null) {
            topHideAnimation = new NoBoundsAnimationSet();
            AnimationSet set = topHideAnimation;
            set.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            set.addAnimation(alpha);
            TranslateAnimation translate;
            translate = new NoBoundsTranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);
            set.addAnimation(translate);
            set.setDuration(200);
            set.setAnimationListener(this);
        }

        if (bottomHideAnimation == null) {
            bottomHideAnimation = new NoBoundsAnimationSet();
            AnimationSet set = bottomHideAnimation;
            set.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            set.addAnimation(alpha);
            TranslateAnimation translate = new NoBoundsTranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            set.addAnimation(translate);
            set.setDuration(200);
        }
    }

    // Animation set that only changes the transformation matrix, never the bounds.
    static class NoBoundsAnimationSet extends AnimationSet {
        NoBoundsAnimationSet() {
            super(false);
        }
        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }
        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

    // Translate animation that only changes the transformation matrix, never the bounds.
    static class NoBoundsTranslateAnimation extends TranslateAnimation {
        public NoBoundsTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
            super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
        }
        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }
        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

    /**
     * barVisible is cleared first so the end callback leaves the bars INVISIBLE.
     */
    private void hideBars() {
        barVisible = false;
        initAnimations();
        largeViewTopBar.startAnimation(topHideAnimation);
        largeViewBottomBar.startAnimation(bottomHideAnimation);
    }

    /**
     * barVisible is set first so the end callback leaves the bars VISIBLE.
     */
    private void showBars() {
        barVisible = true;
        initAnimations();
        largeViewTopBar.startAnimation(topShowAnimation);
        largeViewBottomBar.startAnimation(bottomShowAnimation);
    }

    /**
     * Hidden bars are INVISIBLE, so they must be made VISIBLE for the show animation to be seen.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        largeViewTopBar.setVisibility(View.VISIBLE);
        largeViewBottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Settles the final visibility from barVisible. A hidden bar ends INVISIBLE rather than GONE,
     * so it keeps its layout space.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (barVisible) {
            largeViewTopBar.setVisibility(View.VISIBLE);
            largeViewBottomBar.setVisibility(View.VISIBLE);
        } else {
            largeViewTopBar.setVisibility(View.INVISIBLE);
            largeViewBottomBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * A tap on the large view toggles the bars, and barVisible picks the direction.
     */
    @Override
    public void onSingleTap() {
        if (barVisible) {
            hideBars();
        } else {
            showBars();
        }
    }

    /**
     * Sets a 1-based title, e.g. position 0 of 12 images gives "1/12". The select marker is on
     * when the current image's full-size URI is a key of selectedData.
     */
    @Override
    public void onImageChanged(int position) {
        String title = (position + 1) + "/" + largeView.getImageCount();
        largeViewTitle.setText(title);
        IImage image = largeView.getCurrentImage();
        if (image != null) {
            boolean select = selectedData.containsKey(image.fullSizeImageUri());
            largeViewSelect.setSelected(select);
        } else {
            largeViewSelect.setSelected(false);
        }
    }

    /**
     * The gallery makes the change. The marker is then read back from the map, so it shows the
     * map's state after that change.
     */
    private void toggleCurrentSelected() {
        IImage image = largeView.getCurrentImage();
        if (image != null) {
            gallery.toggleMultiSelected(image);
            boolean select = selectedData.containsKey(image.fullSizeImageUri());
            largeViewSelect.setSelected(select);
        }
    }

    /**
     * Confirms the selection. In the large view with nothing selected, the image being viewed
     * becomes the only selection; an existing file under 1024 bytes is refused with a tip and the
     * picker stays open. An empty selection also shows a tip and stays open. Otherwise the result
     * carries filename as an ArrayList, and filedate, width and height as arrays, all in the map's
     * insertion order.
     */
    private void finishWithSelection() {
        if (currentState == MediaPicker.STATE_IN_LARGE_VIEW && (selectedData == null || selectedData.isEmpty()) && largeView != null) {
            IImage image = largeView.getCurrentImage();
            if (image != null) {
                Util.PickerData data = new Util.PickerData();
                data.dataPath = image.getDataPath();
                File file = new File(data.dataPath);
                if (file.exists() && file.length() < 1024) {
                    CommonUI.showTipInfo(this, R.string.file_error);
                    return ;
                }
                data.dateToken = image.getDateTaken();
                // Quarter turns swap the dimensions, so a 4000x3000 image rotated 90 is reported
                // as 3000 wide and 4000 high.
                if (image.getDegreesRotated() == 90 || image.getDegreesRotated() == 270) {
                    data.width = image.getHeight();
                    data.height = image.getWidth();
                } else {
                    data.width = image.getWidth();
                    data.height = image.getHeight();
                }
                if (selectedData == null) {
                    selectedData = new LinkedHashMap<>();
                }
                selectedData.put(image.fullSizeImageUri(), data);
                updateSelectionCount(false);
            }
        }
        if (selectedData == null || selectedData.size() <= 0) {
            CommonUI.showTipInfo(this, R.string.import_media_select_photo_null);
            return ;
        }
        Intent intent = new Intent();
        intent.putExtra("auto_import", autoImport);
        intent.putExtra("multi_sel", multiSelect);
        ArrayList<String> paths = new ArrayList<>(selectedData.size());
        long[] dates = new long[selectedData.size()];
        int[] widths = new int[selectedData.size()];
        int[] heights = new int[selectedData.size()];
        // index advances only for non-null entries, so each array slot lines up with the same
        // position in paths.
        int index = 0;
        Collection<Util.PickerData> list = selectedData.values();
        if (list != null && !list.isEmpty()) {
            for (Util.PickerData data : list) {
                if (data != null) {
                    paths.add(data.dataPath);
                    dates[index] = data.dateToken;
                    widths[index] = data.width;
                    heights[index] = data.height;
                    index ++;
                }
            }
        }
        intent.putExtra("filedate", dates);
        intent.putExtra("width", widths);
        intent.putExtra("height", heights);
        intent.putStringArrayListExtra("filename", paths);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
