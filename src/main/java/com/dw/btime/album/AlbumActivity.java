/*
 * Shows a baby's album in two views that viewMode switches between: a statistics list (viewMode 1)
 * and a media grid for one period (viewMode 2). Only the visible view receives resume and pause.
 * Picking a period in the list calls onBrowserTo, which opens the grid, and handleBack returns
 * from the grid to the list. With "media_picker" set, chosen paths gather in selectedFiles, which
 * LargeViewActivity can edit and return under request 10, and they go back to the caller as a
 * "filename" list. Mall launches also write their position to MallMgr. Outside the picker,
 * imported media become local Activity records and set updated.
 */
package com.dw.btime.album;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.MallMgr;
import com.dw.btime.tv.AddPhotoBaseActivity;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.Flurry;
import com.dw.btime.tv.Help;
import com.dw.btime.tv.LargeViewActivity;
import com.dw.btime.tv.R;
import com.dw.btime.tv.SelectBabyActivity;
import com.dw.btime.tv.TitleBar;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.BTDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class AlbumActivity extends AddPhotoBaseActivity implements
        AlbumListView.OnAlbumUpdateListener, AlbumListView.OnClickThumbnailListener,
        AlbumListView.OnSelectedListener, AlbumStatisListView.OnBrowserToListener,
        AlbumStatisListView.OnShowEmptyViewListener, AlbumStatisListView.OnShowProgressListener {
    private TitleBar titleBar;
    private View rightToolView;
    private AlbumListView albumListView;
    private AlbumStatisListView albumStatisListView;

    /**
     * Period and media type the grid was last opened with: year and month 0 mean all media, and
     * -1/-1 means last-upload content, as updateTitle maps them.
     */
    private int year, month, type;
    /**
     * Set to the browsed type in onBrowserTo and reset to 7 in showAlbumList.
     */
    private int viewType = 7;
    // 1: album statistics list is shown, 2: media grid of one album is shown
    private int viewMode = 1;
    /**
     * Raised whenever media were added or changed here or in the large viewer; handleBack turns it
     * into RESULT_OK instead of RESULT_CANCELED, and it survives recreation through the saved
     * state.
     */
    private boolean updated = false;
    private View progressView;
    /**
     * Tracks whether the activity is between onPause and onResume.
     */
    private boolean paused = false;
    private long babyId;
    private View emptyView;
    private TextView guideTipView;
    /**
     * Defaults used for a non-picker launch; in picker mode onCreate overwrites them from the
     * intent extras.
     */
    private boolean multiSelect = true, fromMall = false, mediaPicker = false;
    /**
     * When true, onSelected refuses to add a file once selectedFiles already holds maxPhotos
     * entries.
     */
    private boolean needCheckMax = false;
    /**
     * maxPhotos of 0 or less means no limit is shown in the picker bar; mediaType defaults to 7
     * and is passed to the statistics list.
     */
    private int maxPhotos = 0, mediaType;
    /**
     * Starts true, but a picker launch replaces it with the "need_mall_select_dlg" extra, which
     * defaults to false.
     */
    private boolean needMallSelectDialog = true;
    /**
     * LinkedHashSet keeps the order files were picked in, so the returned list follows selection
     * order, and it ignores repeated picks of the same path. The whole set is replaced when
     * LargeViewActivity returns a selection.
     */
    private LinkedHashSet<String> selectedFiles = new LinkedHashSet<String>();
    /**
     * Stays null unless a mall launch passes a non-empty "last_select_file" list; handed to the
     * grid as the earlier selection.
     */
    private LinkedHashSet<String> lastSelectedFiles = null;
    /**
     * Scroll positions of the statistics list and of the grid, restored only from a mall launch.
     */
    private int lastStatusPos, lastAlbumPos;
    private TextView selectedOkView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Thumbnail sizing is derived from the physical screen, independent of the activity's
        // current orientation.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Swap so screenWidth is always the longer side and screenHeight the shorter.
        if (screenWidth <= screenHeight) {
            int t = screenWidth;
            screenWidth = screenHeight;
            screenHeight = t;
        }
        int column = getResources().getInteger(R.integer.album_thumbnial_column);
        // A resource value of 0 or less would divide by zero below, so it falls back to 4 columns.
        if (column <= 0) {
            column = 4;
        }
        // Edge of a square thumbnail is the short side divided by the column count, capped at 240
        // px. For example, on 1920x1080 with 4 columns: 1080/4 = 270, capped to 240; columnNum =
        // 1920/240 = 8; minLoadMediaNum = 8*4 = 32.
        int len = screenHeight / column;
        if (len > 240) {
            len = 240;
        }
        int columnNum = screenWidth / len;
        int minLoadMediaNum = columnNum * column;

        setContentView(R.layout.album);

        emptyView = findViewById(R.id.empty);
        Intent intent = getIntent();
        // 0 when absent; a mall launch with no baby (0 or less) opens the baby selector at the end
        // of onCreate.
        babyId = intent.getLongExtra("bid", 0);

        mediaPicker = intent.getBooleanExtra("media_picker", false);
        if (mediaPicker) {
            mediaType = intent.getIntExtra("media_type", 7);
            multiSelect = intent.getBooleanExtra("multi_sel", true);
            maxPhotos = intent.getIntExtra("max_photos", 0);
            fromMall = intent.getBooleanExtra("is_from_mall", false);
            needCheckMax = intent.getBooleanExtra("need_check_max", false);
            needMallSelectDialog = intent.getBooleanExtra("need_mall_select_dlg"
                    , false);
            // A mall launch reopens where the previous mall pick left off: period, type, scroll
            // positions, view mode and earlier selection all come from last_select_* extras.
            if (fromMall) {
                year = intent.getIntExtra("last_select_year", 0);
                month = intent.getIntExtra("last_select_month", 0);
                type = intent.getIntExtra("last_select_type", 7);
                lastStatusPos = intent.getIntExtra("last_select_status_pos", 0);
                lastAlbumPos = intent.getIntExtra("last_select_album_pos", 0);
                viewMode = intent.getIntExtra("last_select_view", 1);
                ArrayList<String> list = intent.getStringArrayListExtra(
                        "last_select_file");
                if (list != null && !list.isEmpty()) {
                    // The set is created only when a non-empty list arrives, so the grid receives
                    // null otherwise.
                    if (lastSelectedFiles == null) {
                        lastSelectedFiles = new LinkedHashSet<String>();
                    }
                    for (int i = 0; i < list.size(); i++) {
                        lastSelectedFiles.add(list.get(i));
                    }
                }
            }
        } else {
            mediaType = 7;
        }

        TextView guide = (TextView) emptyView.findViewById(R.id.tv_guide);
        // The guide link on the empty view appears only for a mall picker, the same condition
        // setGuideTipVisible uses.
        if (shouldShowGuide()) {
            guide.setVisibility(View.VISIBLE);
            guide.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openHelp();
                }

            });
        } else {
            guide.setVisibility(View.GONE);
        }
        guideTipView = (TextView) findViewById(R.id.tv_guide_tip);
        guideTipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openHelp();
            }

        });
        // After recreation, saved period and view mode win over the intent values. The selection
        // is restored only in picker mode, and an empty set replaces a missing entry so later
        // calls never see null.
        if (savedInstanceState != null) {
            month = savedInstanceState.getInt("month", 0);
            year = savedInstanceState.getInt("year", 0);
            type = savedInstanceState.getInt("type", 7);
            viewMode = savedInstanceState.getInt("current_view", 1);
            if (mediaPicker) {
                babyId = savedInstanceState.getLong("bid", babyId);
                selectedFiles = (LinkedHashSet<String>) savedInstanceState.getSerializable("selected_files");
                if (selectedFiles == null) {
                    selectedFiles = new LinkedHashSet<String>();
                }
            }
        } else {
            // Fresh non-mall start: period cleared to all and type set to 7. Mall launches keep
            // the values read from the intent.
            if (!fromMall) {
                month = 0;
                year = 0;
                type = 7;
            }
        }

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        // Tapping the title scrolls whichever view is showing back to its top.
        titleBar.setOnClickTitleListener(new TitleBar.OnClickTitleListener() {

            @Override
            public void onClickTitle(View v) {
                if (viewMode == 2) {
                    if (albumListView != null) {
                        albumListView.toTop();
                    }
                } else {
                    if (albumStatisListView != null) {
                        albumStatisListView.toTop();
                    }
                }
            }

        });
        // rightToolView stays null in picker mode and when the baby right is neither 0 nor 1,
        // which is why showAlbumList and onBrowserTo check it before toggling visibility.
        rightToolView = null;
        if (mediaPicker) {
            titleBar.setRightTool(TitleBar.TOOL_CANCEL);
            titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {

                @Override
                public void onCancel(View v) {
                    // In mall mode, cancelling still records the current view, period and both
                    // scroll positions in MallMgr before closing.
                    if (fromMall) {
                        saveMallState(babyId, viewMode, albumListView.getYear(),
                                albumListView.getMonth(), albumListView.getType(),
                                albumStatisListView.getListFirstVisibleItem(),
                                albumListView.getListFirstVisibleItem());
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                }

            });
        } else {
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {

                @Override
                public void onBack(View v) {
                    handleBack();
                }

            });
            int right = Utils.getBabyRight(BTEngine.singleton().getBabyMgr().getBaby(babyId));
            // The import button is added only when Utils.getBabyRight returns 1 or 0 for this
            // baby.
            if (right == 1 || right == 0) {
                rightToolView = titleBar.setRightTool(TitleBar.TOOL_SHARE);
                Button rtv = (Button) rightToolView.findViewById(R.id.btn_next);
                if (rtv != null) {
                    rtv.setText(R.string.str_import);
                }
                titleBar.setOnShareListener(new TitleBar.OnShareListener() {

                    @Override
                    public void onShare(View v) {
                        showImportDialog();
                    }

                });
            }
        }

        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);
        albumListView = (AlbumListView) findViewById(R.id.gallery);
        // The grid shows local media only outside the picker, and its items are selectable only
        // inside it.
        albumListView.setShowLocalMedia(!mediaPicker);
        albumListView.setSelectable(mediaPicker);
        albumListView.setLastSelectPos(lastAlbumPos);
        albumListView.setIsFromMall(fromMall);
        albumListView.setLastSelectedFiles(lastSelectedFiles);
        albumListView.setActivity(this);
        albumListView.setThumbnailSize(len, len);
        albumListView.setMinLoadMediaNum(minLoadMediaNum);
        albumListView.setBabyId(babyId);
        albumListView.setOnAlbumUpdateListener(this);
        albumListView.setOnShowEmptyViewListener(this);
        albumListView.setOnShowProgressListener(this);
        albumListView.setOnClickThumbnailListener(this);
        albumListView.setOnSelectedListener(this);

        albumStatisListView = (AlbumStatisListView) findViewById(R.id.album_list);
        albumStatisListView.setActivity(this);
        albumStatisListView.setLastSelectPos(lastStatusPos);
        albumStatisListView.setMediaType(mediaType);
        albumStatisListView.showLastUpload(mediaPicker ? false : true);
        albumStatisListView.setBabyId(babyId);
        albumStatisListView.setOnShowEmptyViewListener(this);
        albumStatisListView.setOnShowProgressListener(this);
        albumStatisListView.setOnBrowserToListener(this);
        // The starting view follows viewMode, which may come from saved state or a mall launch.
        // The grid starts with the stored period and the name "baby", the list with zero period
        // and -1 counts.
        if (viewMode == 2) {
            albumStatisListView.setVisibility(View.GONE);
            albumListView.setVisibility(View.VISIBLE);
            albumListView.onStart(year, month, type, 0, "baby");
        } else {
            albumStatisListView.setVisibility(View.VISIBLE);
            albumListView.setVisibility(View.GONE);
            albumStatisListView.onStart(0, 0, -1, -1);
        }

        View pickerBar = findViewById(R.id.picker_bar);
        selectedOkView = (TextView) pickerBar.findViewById(R.id.selected_photo_ok);
        selectedOkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmSelection();
            }

        });
        pickerBar.findViewById(R.id.selected_photo_preview).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                previewSelected();
            }

        });
        // The bar with the count, confirm and preview buttons is shown only for a multi-select
        // picker.
        if (mediaPicker && multiSelect) {
            pickerBar.setVisibility(View.VISIBLE);
            updateSelectedCount();
        } else {
            pickerBar.setVisibility(View.GONE);
        }

        // Title and left tool are set last because both depend on the viewMode settled above.
        updateTitle(year, month, type, false);
        updateLeftTool();
        // A mall picker cannot work without a baby, so the selector opens at once; its result is
        // handled in onActivityResult.
        if (fromMall) {
            if (babyId <= 0) {
                openBabySelector();
            }
        }
    }

    private boolean shouldShowGuide() {
        return mediaPicker && fromMall;
    }

    private void openHelp() {
        Intent intent = new Intent(this, Help.class);
        intent.putExtra("webview_url", "http://help.example/cnt0/html/0/18/index.html");
        startActivity(intent);
    }
    private void showImportDialog() {
        BTDialog.showListDialog(this, R.string.import_media, getResources().getStringArray(R.array.import_media_3),
                true, new BTDialog.OnDlgListItemClickListener() {

                    @Override
                    public void onListItemClick(int which) {
                        // Entry 0 imports up to 50 photos from the gallery; entry 1 picks a video.
                        if (which == 0) {
                            importPhotoFromGallery(50);
                            Flurry.logEvent("Import Multi photo");
                        } else if (which == 1) {
                            selectVideoFromGallery();
                        }
                    }
                });
    }

    @Override
    protected void onCaptureVideo(String filePath, String thumb, Uri uri, int width, int height,
                               long createTime, int duration) {
        // Wraps the captured video in a new local Activity holding one item of type 1, whose data
        // is the LocalFileData serialized to JSON with Gson. It is registered through
        // ActivityMgr.addActivity and updated is raised.
        if (!TextUtils.isEmpty(filePath)) {
            Activity activity = new Activity();
            ArrayList<ActivityItem> itemList = new ArrayList<ActivityItem>();
            ActivityItem item = new ActivityItem();
            LocalFileData data = new LocalFileData();
            String fileType = Utils.getFileType(filePath);
            data.setFileType(BTEngine.singleton().getConfig().getFileTypeByExt(fileType));
            data.setFilePath(filePath);
            data.setOriFilename(thumb);
            data.setDuration(duration);
            data.setWidth(width);
            data.setHeight(height);
            data.setOriFilename(thumb);
            item.setData(GsonUtil.createGson().toJson(data));
            item.setActid(null);
            item.setLocal(1);
            item.setType(1);
            itemList.add(item);
            if (itemList.size() > 0) {
                activity.setItemNum(itemList.size());
                activity.setItemList(itemList);
            }
            activity.setPrivacy(null);

            // Visibility comes from Utils.getActVisibleByType with 0 for this baby.
            activity.setVisible(Utils.getActVisibleByType(0, babyId));
            activity.setDes(null);
            // Activity time is the video's capture time; creation time is now.
            activity.setActiTime(new Date(createTime));
            activity.setCreateTime(new Date(System.currentTimeMillis()));
            activity.setBID(babyId);
            activity.setOwner(BTEngine.singleton().getUserMgr().getUID());
            activity.setOwnerName(ActiListItem.getLocalCommentOwner(BTEngine.singleton().getUserMgr().getUID(), babyId));
            activity.setLocal(1);
            BTEngine.singleton().getActivityMgr().addActivity(activity);
            updated = true;
            // Only the statistics list is refreshed, and only while it is the visible view.
            if (viewMode == 1) {
                albumStatisListView.updateAllList();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both views are torn down whichever one is showing.
        if (albumListView != null) {
            albumListView.onDestroy();
        }
        if (albumStatisListView != null) {
            albumStatisListView.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Only the visible view is resumed; the hidden one was stopped when the views were
        // switched.
        if (viewMode == 2) {
            if (albumListView != null) {
                albumListView.onResume();
            }
        } else {
            if (albumStatisListView != null) {
                albumStatisListView.onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (viewMode == 2) {
            if (albumListView != null) {
                albumListView.onPause();
            }
        } else {
            if (albumStatisListView != null) {
                albumStatisListView.onPause();
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // updated is read back in onRestoreInstanceState; the other keys are read in onCreate.
        outState.putBoolean("updated", updated);
        outState.putInt("current_view", viewMode);
        outState.putLong("bid", babyId);
        outState.putInt("month", month);
        outState.putInt("year", year);
        outState.putInt("type", type);
        outState.putSerializable("selected_files", selectedFiles);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        updated = savedInstanceState.getBoolean("updated", false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10 is LargeViewActivity, started from onClickThumbnail and previewSelected.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK && data != null) {
                if (mediaPicker) {
                    // The viewer returns the whole edited selection, which replaces the local set;
                    // a missing extra becomes an empty set.
                    selectedFiles = (LinkedHashSet<String>)data.getSerializableExtra("selected_file");
                    if (selectedFiles == null) {
                        selectedFiles = new LinkedHashSet<String>();
                    }
                    // "ok" means the user confirmed inside the viewer, so the picker finishes at
                    // once. Otherwise the grid is redrawn so its check marks and the count match
                    // the returned set.
                    if (data.getBooleanExtra("ok", false)) {
                        confirmSelection();
                    } else {
                        albumListView.notifyDataSetChanged();
                        updateSelectedCount();
                    }
                }
                // The grid reloads only while it is the visible view.
                if (data.getBooleanExtra("data_updated", false)) {
                    updated = true;
                    if (viewMode == 2) {
                        albumListView.updateAllList();
                    }
                }
            }
        } else if (requestCode == 38) {
            // A successful result for request 38 only raises updated.
            if (resultCode == RESULT_OK) {
                updated = true;
            }
        } else if (requestCode == CommonUI.REQUEST_CODE_SELECT_BABY) {
            if (resultCode == RESULT_OK && data != null) {
                // The baby selector reports cancel, back or a chosen bid. Cancel always closes the
                // picker and, for the mall, resets its stored state to: no baby, list view, period
                // 0, type 1, positions 0. Back closes it only when no baby was chosen yet.
                boolean isCancel = data.getBooleanExtra("is_cancel", false);
                boolean isBack = data.getBooleanExtra("is_back", false);
                if (isCancel) {
                    if (fromMall) {
                        saveMallState(0, 1, 0, 0, 1, 0, 0);
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                } else if (isBack) {
                    if (babyId <= 0) {
                        if (fromMall) {
                           saveMallState(0, 1, 0, 0, 1, 0, 0);
                        }
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else {
                    long bid = data.getLongExtra("bid", 0);
                    // A bid that is 0 or equal to the current baby changes nothing. A new baby is
                    // handed to both views, and the statistics list restarts from its initial
                    // state.
                    if (bid != 0 && babyId != bid) {
                        babyId = bid;
                        albumListView.setBabyId(babyId);
                        albumStatisListView.setBabyId(babyId);
                        albumStatisListView.onStart(0, 0, -1, -1);
                    }
                }
            }
        }
    }

    /**
     * Stores the selection context in the engine's MallMgr. Note the argument order — bid, view,
     * year, month, type, list position, grid position — when calling it.
     */
    private void saveMallState(long bid, int view, int year, int mon, int type, int statusPos, int albumPos) {
        MallMgr mallMgr = BTEngine.singleton().getMallMgr();
        mallMgr.setLastSelectBid(bid);
        mallMgr.setLastSelMon(mon);
        mallMgr.setLastSelYear(year);
        mallMgr.setLastSelType(type);
        mallMgr.setLastStatusPos(statusPos);
        mallMgr.setLastSelView(view);
        mallMgr.setLastAlbumPos(albumPos);
    }

    private void handleBack() {
        // From the list the activity finishes with a result based on updated; from the grid, back
        // returns to the list instead.
        if (viewMode == 1) {
            if (updated) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            showAlbumList();
        }
    }

    private void showAlbumList() {
        // Period and counts are read from the grid before it is stopped, then passed to the
        // statistics list's onStart.
        int photoNum = albumListView.getPhotoNum();
        int videoNum = albumListView.getVideoNum();
        int year = albumListView.getYear();
        int month = albumListView.getMonth();
        viewType = 7;
        showEmptyView(false, false);
        // viewMode must change before updateTitle, which otherwise would still pick a grid title.
        viewMode = 1;
        albumStatisListView.setVisibility(View.VISIBLE);
        albumStatisListView.onStart(year, month, photoNum, videoNum);
        albumListView.setVisibility(View.GONE);
        albumListView.onStop();
        if (rightToolView != null) {
            rightToolView.setVisibility(View.VISIBLE);
        }
        updateTitle(0, 0, 0, false);
        updateLeftTool();
    }

    private void setEmptyVisible(boolean on, boolean anim) {
        Utils.setEmptyViewVisible(emptyView, this, on, anim);
    }

    private void setGuideTipVisible(boolean on) {
        if (guideTipView != null) {
            if (on && shouldShowGuide()) {
                // Visibility changes only when it actually differs, and the tip is shown only for
                // a mall picker.
                if (guideTipView.getVisibility() == View.INVISIBLE || guideTipView.getVisibility() == View.GONE) {
                    guideTipView.setVisibility(View.VISIBLE);
                }
            } else {
                if (guideTipView.getVisibility() == View.VISIBLE) {
                    guideTipView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onSelectPhotoList(ArrayList<String> filePathList, long[] createTimeList
            , int[] widthList, int[] heightList, boolean cut) {
        if (filePathList != null && filePathList.size() > 0) {
            HashMap<String, String> lmap = new HashMap<String, String>();
            lmap.put("From", "import");
            Flurry.logEvent("Select photo", lmap);
            // createActivities returns non-null on success; only then is updated raised and the
            // visible list refreshed.
            if (createActivities(babyId, filePathList, createTimeList, widthList,
                    heightList) != null) {
                updated = true;
                if (viewMode == 1) {
                    albumStatisListView.updateAllList();
                }
            }
        }
    }

    @Override
    public void onAlbumUpdate() {
        updated = true;
    }

    private void updateTitle(int year, int month, int type, boolean isFav) {
        // Grid titles: favorites when isFav; -1/-1 is last-upload content; 0/0 is all photos for
        // type 1 and all videos for any other type; otherwise the year and month are formatted
        // into the title. The list view always shows the album title.
        if (viewMode == 2) {
            if (isFav) {
                titleBar.setTitle(R.string.favorite);
            } else if (year == -1 && month == -1) {
                titleBar.setTitle(R.string.album_last_upload_content);
            } else if (year == 0 && month == 0) {
                if (type == 1) {
                    titleBar.setTitle(R.string.album_all_photo);
                } else {
                    titleBar.setTitle(R.string.album_all_video);
                }
            } else {
                titleBar.setTitle(getString(R.string.album_year_month_title, year, month));
            }
        } else {
            titleBar.setTitle(R.string.str_baby_album);
        }
    }

    private void updateLeftTool() {
        // Only the picker swaps the left tool: back in the grid, the baby list in the list view.
        // Outside the picker, the back tool set in onCreate stays.
        if (mediaPicker) {
            if (viewMode == 2) {
                titleBar.setLeftTool(TitleBar.TOOL_BACK);
                titleBar.setOnBackListener(new TitleBar.OnBackListener() {

                    @Override
                    public void onBack(View v) {
                        handleBack();
                    }

                });
            } else {
                titleBar.setLeftTool(TitleBar.TOOL_BABY_LIST);
                titleBar.setOnBabyListListener(new TitleBar.OnBabyListListener() {

                    @Override
                    public void onBabyList(View v) {
                        openBabySelector();
                    }

                });
            }
        }
    }

    private void openBabySelector() {
        Intent intent = new Intent(this, SelectBabyActivity.class);
        intent.putExtra("is_from_mall", fromMall);
        startActivityForResult(intent, CommonUI.REQUEST_CODE_SELECT_BABY);
    }

    @Override
    public void onBrowserTo(int year, int month, int type, long size, String name) {
        // Switches to the grid: the list is stopped, the grid started with the chosen period,
        // type, size and name, and the import button hidden. The name "babyLiked" marks the
        // favorites album.
        viewMode = 2;
        this.year = year;
        this.month = month;
        this.type = type;
        viewType = type;
        albumStatisListView.setVisibility(View.GONE);
        albumStatisListView.onStop();
        albumListView.setVisibility(View.VISIBLE);
        albumListView.onStart(year, month, type, size, name);
        if (rightToolView != null) {
            rightToolView.setVisibility(View.GONE);
        }
        updateTitle(year, month, type, "babyLiked".equals(name));
        updateLeftTool();
    }

    @Override
    public void onLastUploadRecorder() {
        // Opens the grid with -1/-1, which updateTitle shows as last-upload content, using type 3.
        onBrowserTo(-1, -1, 3,
                0L, "baby");
    }

    @Override
    public void showProgress(boolean on) {
        progressView.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showEmptyView(boolean on, boolean anim) {
        // The guide tip and the empty view are never shown together.
        if (on) {
            setGuideTipVisible(false);
        } else {
            setGuideTipVisible(true);
        }
        setEmptyVisible(on, anim);
    }

    @Override
    public void onClickThumbnail(long msgId, long itemId, int year, int month,
            int type, String name) {
        // The viewer is started with request 10. In picker mode it also gets the current selection
        // and the limits, so it can edit the selection and send it back through onActivityResult.
        Intent intent = new Intent(this, LargeViewActivity.class);
        intent.putExtra("bid", babyId);
        intent.putExtra("actId", msgId);
        intent.putExtra("itemId", itemId);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("album_type", type);
        intent.putExtra("album_review", true);
        if ("babyLiked".equals(name))
            intent.putExtra("is_fav", true);
        else
            intent.putExtra("is_fav", false);
        if (mediaPicker) {
            intent.putExtra("media_picker", mediaPicker);
            intent.putExtra("multi_sel", multiSelect);
            intent.putExtra("max_photos", maxPhotos);
            intent.putExtra("selected_file", selectedFiles);
            intent.putExtra("is_from_mall", fromMall);
            intent.putExtra("need_check_max", needCheckMax);
        }
        startActivityForResult(intent, 10);
    }

    @Override
    public boolean onSelected(String filepath, boolean add) {
        // Returning false tells the grid the file was not selected. A mall pick is refused when
        // Utils.checkPhotoSizeInvalid flags it against 800.
        if (add) {
            if (fromMall && Utils.checkPhotoSizeInvalid(filepath, 800)) {
                CommonUI.showTipInfo(this, R.string.str_mall_customize_photo_too_small);
                return false;
            } else {
                if (multiSelect) {
                    // Re-adding a file already in the set changes nothing but still returns true.
                    if (!selectedFiles.contains(filepath)) {
                        if (needCheckMax) {
                            // For example, with maxPhotos 3 and three files chosen, 3 <= 3 shows
                            // the limit tip and refuses the fourth.
                            if (maxPhotos <= selectedFiles.size()) {
                                CommonUI.showTipInfo(this, getString(R.string.select_photo_up_to, maxPhotos));
                                return false;
                            } else {
                                selectedFiles.add(filepath);
                                updateSelectedCount();
                            }
                        } else {
                            selectedFiles.add(filepath);
                            updateSelectedCount();
                        }
                    }
                } else {
                    // Single selection returns the one path at once. finish() does not end this
                    // method, so the mall state is still saved afterwards.
                    ArrayList<String> list = new ArrayList<String>(1);
                    list.add(filepath);
                    Intent data = new Intent();
                    data.putStringArrayListExtra("filename", list);
                    setResult(RESULT_OK, data);
                    finish();
                    if (fromMall) {
                        saveMallState(babyId, viewMode, albumListView.getYear(),
                                albumListView.getMonth(), albumListView.getType(),
                                albumStatisListView.getListFirstVisibleItem(),
                                albumListView.getListFirstVisibleItem());
                    }
                }
            }
        } else {
            // Removal always reports success, even for a path that was not selected.
            selectedFiles.remove(filepath);
            updateSelectedCount();
        }
        return true;
    }

    @Override
    public boolean isSelected(String filepath) {
        return selectedFiles.contains(filepath) ? true : false;
    }

    private void updateSelectedCount() {
        int len = selectedFiles.size();
        // Without a limit only the count is shown; with one, the count is shown against maxPhotos,
        // e.g. 2 of 5.
        if (maxPhotos <= 0) {
            selectedOkView.setText(getString(R.string.select_photo_format_1, len));
        } else {
            selectedOkView.setText(getString(R.string.select_photo_format, len, maxPhotos));
        }
    }

    private void confirmSelection() {
        // For the mall, state is saved even when the dialog below keeps the picker open.
        if (fromMall) {
            saveMallState(babyId, viewMode, albumListView.getYear(),
                    albumListView.getMonth(), albumListView.getType(),
                    albumStatisListView.getListFirstVisibleItem(),
                    albumListView.getListFirstVisibleItem());
        }
        // A mall pick with fewer files than maxPhotos asks first, if the dialog is enabled.
        // Otherwise the selection returns with RESULT_OK, and an empty selection returns RESULT_OK
        // without a "filename" extra.
        if (fromMall && maxPhotos > selectedFiles.size() && needMallSelectDialog) {
            showNotAllSelectedDialog();
        } else {
            Intent data = new Intent();
            if (selectedFiles.size() > 0) {
                ArrayList<String> list = new ArrayList<String>(selectedFiles);
                data.putStringArrayListExtra("filename", list);
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void showNotAllSelectedDialog() {
        BTDialog.OnDlgClickListener clickListener = new BTDialog.OnDlgClickListener() {

            // Confirming returns the current selection, just as confirmSelection does without the
            // dialog.
            @Override
            public void onPositiveClick() {
                Intent data = new Intent();
                if (selectedFiles.size() > 0) {
                    ArrayList<String> list = new ArrayList<String>(selectedFiles);
                    data.putStringArrayListExtra("filename", list);
                }
                setResult(RESULT_OK, data);
                finish();
            }

            // Declining leaves the picker open so the user can keep selecting.
            @Override
            public void onNegativeClick() {

            }

        };
        BTDialog.showCommonDialog(this, R.string.str_prompt, R.string.str_mall_customize_select_not_all_prompt,
                null, true, R.string.yes, R.string.str_mall_customize_select_contiue, clickListener);
    }

    private void previewSelected() {
        // Does nothing with an empty selection. The viewer receives the selection both as a set
        // and as the "filename" list, with view_selected_file set, and answers through request 10.
        if (selectedFiles.size() > 0) {
            Intent intent = new Intent(this, LargeViewActivity.class);
            intent.putExtra("album_review", true);
            intent.putExtra("media_picker", mediaPicker);
            intent.putExtra("multi_sel", multiSelect);
            intent.putExtra("max_photos", maxPhotos);
            intent.putExtra("view_selected_file", true);
            intent.putExtra("selected_file", selectedFiles);
            ArrayList<String> list = new ArrayList<String>(selectedFiles);
            intent.putStringArrayListExtra("filename", list);
            startActivityForResult(intent, 10);
        }
    }
}
