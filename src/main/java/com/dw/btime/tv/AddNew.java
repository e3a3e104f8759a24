/*
 * Collects a post's text and picked photos, then builds an Activity with one WAITING item per
 * photo and hands it to ActivityMgr. In edit mode it only rewrites an existing post's text. Four
 * lists hold each photo's path, date, width and height at the same index; picking appends to them
 * and tapping a thumbnail removes from all four. The draft text is saved to config on pause and
 * restored for the next new post.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.NewActThumbView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes a post of a baby (extra "bid"): its text and up to nine photos picked in the media
 * picker. A post with neither is refused. With "edit_activity", the post "actId" has its text
 * changed instead. Sending uploads it; the result is RESULT_OK with the post's "actId".
 */
public class AddNew extends AddPhotoBaseActivity implements NewActThumbView.OnThumbClickListener {
    private static final int MAX_PHOTOS = 9;

    private long bid;
    private long actId;
    private boolean edit;
    private EditText desEt;
    private NewActThumbView thumbView;
    /**
     * fileNames, fileDates, widths and heights are parallel: index i in each describes the same
     * photo, so every add or remove must touch all four.
     */
    private final ArrayList<String> fileNames = new ArrayList<String>();
    private final ArrayList<Long> fileDates = new ArrayList<Long>();
    private final ArrayList<Integer> widths = new ArrayList<Integer>();
    private final ArrayList<Integer> heights = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        bid = intent.getLongExtra("bid", 0);
        actId = intent.getLongExtra("actId", 0);
        edit = intent.getBooleanExtra("edit_activity", false);
        // A missing baby ends the screen before setContentView, so desEt and thumbView stay null;
        // onDestroy and onPause check for that.
        if (BTEngine.singleton().getBabyMgr().getBaby(bid) == null) {
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
            return;
        }
        setContentView(R.layout.add_new);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(edit ? R.string.str_add_new_edit_title : R.string.str_add_new_title);
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            @Override
            public void onCancel(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_SEND);
        titleBar.setOnSendListener(new TitleBar.OnSendListener() {
            @Override
            public void onSend(View view) {
                send();
            }
        });

        desEt = findViewById(R.id.et_des);
        thumbView = findViewById(R.id.add_new_thumb);
        thumbView.setMaxPhotoCount(MAX_PHOTOS);
        thumbView.setListener(this);
        // Editing changes the text only, so the thumbnail strip is hidden; a post that cannot be
        // found ends the screen.
        if (edit) {
            Activity act = BTEngine.singleton().getActivityMgr().findActivity(bid, actId);
            if (act == null) {
                CommonUI.showTipInfo(this, R.string.err_invalid_param);
                finish();
                return;
            }
            desEt.setText(act.getDes());
            thumbView.setVisibility(View.GONE);
        } else {
            // A new post starts from the saved draft text and the still empty photo list.
            desEt.setText(BTEngine.singleton().getConfig().getActivityTextHistory());
            thumbView.setFiles(fileNames);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thumbView != null) {
            thumbView.unInit();
        }
    }

    @Override
    public boolean onAddTouch() {
        return false;
    }

    @Override
    public void onAdd() {
        // Asks the picker for the free slots only: with 3 photos held, 9 - 3 = 6 more may be
        // chosen.
        selectPhotoFromGallery(MAX_PHOTOS - fileNames.size(), true);
    }

    /** A photo of the post is taken out again. */
    @Override
    public void onThumbClick(int index) {
        // An out-of-range index is ignored; removing at the same index from all four lists keeps
        // them aligned.
        if (index >= 0 && index < fileNames.size()) {
            fileNames.remove(index);
            fileDates.remove(index);
            widths.remove(index);
            heights.remove(index);
            thumbView.setFiles(fileNames);
        }
    }

    @Override
    protected void onSelectPhotoList(ArrayList<String> names, long[] dates, int[] width, int[] height,
                                     boolean autoImport) {
        if (names == null) {
            return;
        }
        // Stops at MAX_PHOTOS even if more were picked: with 7 held and 5 picked, only the first 2
        // are added. A missing date falls back to now and a missing size to 0.
        for (int i = 0; i < names.size() && fileNames.size() < MAX_PHOTOS; i++) {
            fileNames.add(names.get(i));
            fileDates.add(dates != null && i < dates.length ? dates[i] : System.currentTimeMillis());
            widths.add(width != null && i < width.length ? width[i] : 0);
            heights.add(height != null && i < height.length ? height[i] : 0);
        }
        thumbView.setFiles(fileNames);
    }

    private void send() {
        String des = desEt.getText().toString().trim();
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        // Edit mode saves the new text on the existing post and returns RESULT_OK even when the
        // post can no longer be found.
        if (edit) {
            Activity act = mgr.findActivity(bid, actId);
            if (act != null) {
                act.setDes(des);
                mgr.editActivity(act);
            }
            finishWithResult();
            return;
        }
        if (fileNames.isEmpty() && TextUtils.isEmpty(des)) {
            CommonUI.showTipInfo(this, R.string.str_add_new_empty);
            return;
        }
        Activity act = new Activity();
        List<ActivityItem> items = new ArrayList<ActivityItem>();
        long time = 0;
        // Each photo becomes an ActivityItem whose data is its LocalFileData as JSON, with the
        // file type looked up from the path's extension.
        for (int i = 0; i < fileNames.size(); i++) {
            LocalFileData data = new LocalFileData();
            String path = fileNames.get(i);
            data.setFileType(BTEngine.singleton().getConfig().getFileTypeByExt(Utils.getFileType(path)));
            data.setFilePath(path);
            data.setWidth(widths.get(i));
            data.setHeight(heights.get(i));
            ActivityItem item = new ActivityItem();
            item.setData(GsonUtil.createGson().toJson(data));
            item.setLocal(ActivityMgr.LocalObjectStatus.WAITING);
            item.setType(0);
            items.add(item);
            // The post's time is the latest photo date; for example, dates 1000 and 5000 give
            // 5000.
            time = Math.max(time, fileDates.get(i));
        }
        long uid = BTEngine.singleton().getUserMgr().getUID();
        act.setItemList(items);
        act.setItemNum(items.size());
        // Empty text is stored as null, so a post of photos alone has no description.
        act.setDes(TextUtils.isEmpty(des) ? null : des);
        act.setBID(bid);
        act.setOwner(uid);
        act.setOwnerName(ActiListItem.getLocalCommentOwner(uid, bid));
        act.setCreateTime(new Date());
        // With no photos, time stays 0, so the post is dated now.
        act.setActiTime(new Date(time > 0 ? time : System.currentTimeMillis()));
        act.setLocal(ActivityMgr.LocalObjectStatus.WAITING);
        mgr.addActivity(act);
        // Read after addActivity; a post without an id reports actId 0.
        actId = act.getActid() != null ? act.getActid() : 0;
        finishWithResult();
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("actId", actId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The draft is kept only while the screen stays open, for example when it goes to the
        // picker. It is not saved while editing or once the screen is finishing.
        if (!edit && desEt != null && !isFinishing()) {
            BTEngine.singleton().getConfig().setActivityTextHistory(desEt.getText().toString());
        }
    }
}
