/*
 * Shows the user's babies as horizontally scrolling cards in a Gallery driven by a TV remote, with
 * a trailing add card that opens the invite-acceptance screen. initData shows the cached list from
 * BabyMgr and asks for a refresh. The "/baby/list/get" and "/baby/relative/remove" messages each
 * rebuild the list through updateBabyList, which reuses existing items by baby id, sorts them, may
 * promote one baby to the front and appends an InviteItem that BabyAdapter renders. The menu key
 * or a long press enters delete mode: a copy of the selected card is laid over the gallery, and
 * clicking it opens a confirmation dialog that asks BabyMgr to remove the relation. mBabyList,
 * selectedIndex, isDeleteMode and addedItem are shared by all these paths.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.base_library.base.FileItem;
import com.dw.btime.base_library.base.life.LifeApplication;
import com.dw.btime.base_library.utils.BTLog;
import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.UpdateVersionItem;
import com.dw.btime.module.qbb_fun.imageloader.DWImageUrlUtil;
import com.dw.btime.module.qbb_fun.imageloader.ImageLoaderUtil;
import com.dw.btime.util.ScaleUtils;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common.BabyItem;
import com.dw.btime.view.tv.GalleryBabyItem;
import com.dw.btime.view.tv.GalleryBabyItem_;
import com.dw.core.imageloader.request.target.SimpleITarget;
import com.dw.btime.engine.BTMessageLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;

@EActivity(R.layout.tv_babylist_activity)
public class TVBabyListActivity extends BabyListBaseActivity {
    public static final String TAG = TVBabyListActivity.class.getSimpleName();
    
    /**
     * When true, the next onResume shows the loading view, asks BabyMgr for a fresh list and
     * clears the flag again.
     */
    public boolean needRefresh = false;
    /**
     * Read from the "from_login" extra in onCreate and used once by updateBabyList to apply the
     * invite code's baby as the first baby.
     */
    public boolean fromLogin;

    /**
     * Card that was selected when DPAD down or left was pressed, so the about button's focus
     * listener can restore its focus and selected look.
     */
    public View lastSelectedView;

    @ViewById
    public Gallery gallery;
    @ViewById
    public View loadingView;
    @ViewById
    public ImageView dimView;
    @ViewById
    public ViewGroup container;

    /**
     * Passed to gallery.setSpacing as is, without going through ScaleUtils like the sizes below.
     */
    @DimensionRes(R.dimen.tv_baby_item_horizontal_space)
    public float itemHorizontalSpace;
    @ViewById(R.id.tv_mishop_first_on)
    public ImageView storeLogo;
    @ViewById(R.id.iv_logo)
    public ImageView logo;
    @ViewById(R.id.tv_about_qbb)
    public TextView aboutQbb;
    /**
     * These logo and gallery sizes are cast to int and then passed through ScaleUtils.scale in
     * initViews before being applied.
     */
    @DimensionRes
    public float logoWidth;
    @DimensionRes
    public float logoHeight;
    @DimensionRes
    public float logoTopMargin;

    @DimensionRes
    public float galleryHeight;
    @DimensionRes
    public float galleryTopMargin;
    @DimensionRes
    public float galleryBottomMargin;
    /**
     * Kept current by the gallery's selection listener; the menu key, long press and addDeleteItem
     * all act on this index rather than on a clicked position.
     */
    public int selectedIndex = 0;
    /**
     * Overlay card shown in delete mode; added to container by addDeleteItem and removed on back,
     * in onResume or when it is clicked.
     */
    public GalleryBabyItem addedItem;

    /**
     * Assigned only through setDeleteMode; while true the DPAD keys are swallowed, the menu key is
     * ignored and dimView is visible.
     */
    public boolean isDeleteMode;

    /**
     * Created on the first updateBabyList call; later calls only notify it of changes.
     */
    public BabyAdapter babyAdapter;
    /**
     * Read from the "invitecode" extra; applyFirstBabyFromInviteCode matches baby secrets against
     * it.
     */
    public String inviteCode = null;

    /**
     * Gallery 的 Adapter
     */
    public class BabyAdapter extends BaseAdapter {
        /**
         * Keeps no state of its own; every call reads the activity's mBabyList, so a rebuilt list
         * must be followed by notifyDataSetChanged, as updateBabyList does.
         */
        public BabyAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return mBabyList == null ? 0 : mBabyList.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields null, and getView then returns the card without
            // changing its content.
            return mBabyList != null && position >= 0 && position < mBabyList.size() ?
                    mBabyList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            long startTime = System.currentTimeMillis();
            // A new card is built only when the Gallery has none to recycle; recycled cards keep
            // their old content, so every field is set again below.
            if (convertView == null) {
                convertView = GalleryBabyItem_.build(TVBabyListActivity.this);
            }
            BabyItem babyItem = (BabyItem)getItem(position);
            if (babyItem != null) {
                GalleryBabyItem item = (GalleryBabyItem)convertView;
                // The InviteItem at the end of the list is drawn as the add card instead of a
                // baby.
                if (babyItem instanceof InviteItem) {
                    item.setAdd(true);
                } else {
                    item.setAdd(false);
                    item.setNickName(babyItem.nickName);
                    item.setDate(formatBirthday(babyItem.birthday));
                    item.setCount(babyItem.actiNum);

                    FileItem fileItem = null;
                    // Clears the previous bitmap first so a recycled card never shows another
                    // baby's avatar while the new one loads.
                    item.setBitmap(null, 0);
                    if (!TextUtils.isEmpty(babyItem.avatar)) {
                        // The request is sized to the avatar dimensions read in initData; when the
                        // baby has no avatar, fileItem stays null and that null is passed to the
                        // loader.
                        fileItem = new FileItem(1, 2);
                        fileItem.displayWidth = mAvatarWidth;
                        fileItem.displayHeight = mAvatarHeight;
                        fileItem.setData(babyItem.avatar);

                    }
                    ImageLoaderUtil.loadImage(TVBabyListActivity.this,
                            fileItem, item.getThumb());
                }
            }
            BTLog.i(TAG, "yl_getView time = "+(System.currentTimeMillis()-startTime) + "ms");
            return convertView;
        }
    }

    /**
     * Marker type for the trailing add card; the adapter, the click listener and addDeleteItem
     * test for it with instanceof.
     */
    public class InviteItem extends BabyItem {
        public InviteItem(int right) {
            super(right);
        }
    }

    /**
     * Stores as the config's first baby the first list item whose secret occurs inside the invite
     * code; for example a code "ab12cd" matches a secret "12". An empty code, an empty list or no
     * match leaves the config unchanged.
     */
    public final void applyFirstBabyFromInviteCode() {
        if (!TextUtils.isEmpty(inviteCode)) {
            if (mBabyList != null && !mBabyList.isEmpty()) {
                for (int i = 0; i < mBabyList.size(); i++) {
                    BabyItem item = mBabyList.get(i);
                    if (item != null && !TextUtils.isEmpty(item.secret) && inviteCode.contains(item.secret)) {
                        BTEngine.singleton().getConfig().setFirstBabyId(item.babyId);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 检查APP是否有新版本
     */
    public final void checkAppUpdate() {
        // Shows the download dialog only when the stored latest version code is above the
        // installed one and the item's new-version flag is still set; with 120 stored, 118
        // installed and the flag set, the dialog appears once.
        Config config = BTEngine.singleton().getConfig();
        UpdateVersionItem updateVersionItem;
        updateVersionItem = config.getUpdateVersionItem();
        if (updateVersionItem != null) {
            if(updateVersionItem.getLastVersionCode() > config.getVersionCode()) {
                if(updateVersionItem.isHasNewVersion()) {
                    // The flag is cleared and saved before the dialog opens, so the checkAppUpdate
                    // call in each later onResume does not show it again.
                    updateVersionItem.setHasNewVersion(false);
                    BTEngine.singleton().getConfig().setUpdateVersionItem(updateVersionItem);
                    CommonUI.showDownloadDlg(this,
                            updateVersionItem.getDownloadUrl(),
                            updateVersionItem.getDes(), false);
                }
            } else {
                // Installed version is not older than the stored one, so the flag is cleared and
                // saved.
                updateVersionItem.setHasNewVersion(false);
                BTEngine.singleton().getConfig().setUpdateVersionItem(updateVersionItem);
            }
        }
    }

    public final void openAbout() {
        startActivity(new Intent(this, About.class));
    }

    /**
     * Avatar sizes are read first because BabyAdapter and addDeleteItem use them for image
     * requests. A cached list is shown at once, otherwise the loading view; the refresh is always
     * requested and its result arrives through the "/baby/list/get" receiver.
     */
    public final void initData() {
        mAvatarWidth = (int) getResources().getDimension(R.dimen.tv_list_headicon_width);
        mAvatarHeight = (int) getResources().getDimension(R.dimen.tv_list_headicon_height);
        BabyMgr mgr = BTEngine.singleton().getBabyMgr();
        List<BabyData> babyDatas = mgr.getBabyList();
        if (babyDatas != null && !babyDatas.isEmpty()) {
            updateBabyList(babyDatas, 0, false, false);
        } else {
            setState(1, false, true);
        }
        mgr.refreshBabyList();
    }

    /**
     * Moves the item whose id equals the configured first baby id to index 0, keeping the others
     * in order: with [A, B, C] and C's id configured the list becomes [C, A, B]. An id of zero or
     * less, or no match, leaves the list as is.
     */
    public final void moveFirstBabyToTop() {
        if (mBabyList != null && !mBabyList.isEmpty()) {
            long firstBabyId = BTEngine.singleton().getConfig().getFirstBabyId();
            if (firstBabyId > 0) {
                for (int i = 0; i < mBabyList.size(); i++) {
                    BabyItem item = mBabyList.get(i);
                    if (item.babyId == firstBabyId) {
                        if (i != 0) {
                            mBabyList.remove(i);
                            mBabyList.add(0, item);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, including a cancelled add-baby screen.
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK != resultCode)
            return;
        // A timeline that reports "is_logout" sends the user to Launcher and closes this list.
        if (requestCode == CommonUI.REQUEST_CODE_TO_TIMELINE_TO_TV) {
            if (data != null) {
                boolean isLogout = data.getBooleanExtra("is_logout", false);
                if (isLogout) {
                    Intent intent = new Intent(this, Launcher.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }
        else if (requestCode == CommonUI.REQUEST_CODE_ADD_BABY) {
            // After a baby is added, its timeline opens when the returned id is positive, then the
            // list is rebuilt from BabyMgr's cache and the gallery selects that id if present.
            long babyId = 0;
            if (data != null) {
                babyId = data.getLongExtra("bid", 0L);
                if (babyId > 0) {
                    openTimeline(babyId);
                }
            }
            BabyMgr mgr = BTEngine.singleton().getBabyMgr();
            updateBabyList(mgr.getBabyList(), 0, false, false);
            selectBabyById(babyId);
        }
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back leaves delete mode and removes the overlay card instead of leaving
        // the activity.
        if (isDeleteMode) {
            setDeleteMode(false);
            if (container != null) {
                container.removeView(addedItem);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which sizes the logo and gallery with ScaleUtils.scale.
        ScaleUtils.scaleInit(this, 1280, 720, 320);
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are read here so they are set before initViews calls initData and
            // updateBabyList.
            inviteCode = intent.getStringExtra("invitecode");
            fromLogin = intent.getBooleanExtra("from_login", false);
        }
    }

    @Override
    public boolean isBabyList() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In delete mode the arrow keys are consumed so focus stays on the overlay card.
        if (isDeleteMode && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            return true;
        }
        // Remembers the selected card before focus can move to the about button, which the focus
        // listener uses to restore it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) {
            BTLog.i("QBBTV", "onKeyDown: ");
            lastSelectedView = gallery.getSelectedView();
        }

        //菜单键
        //1 最后一个条目“添加宝宝”项不适用
        //2 删除模式下再按菜单，无效
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isDeleteMode) {
                return false;
            }
            if (mBabyList != null && !mBabyList.isEmpty()) {
                // Delete mode starts only for a valid selection; when addDeleteItem is called its
                // result is returned, otherwise the key falls through to the base class.
                if (selectedIndex >= 0 && selectedIndex < mBabyList.size() - 1) {
                    BabyItem item = mBabyList.get(selectedIndex);
                    if (item != null) {
                        return addDeleteItem();
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mPause suppresses error dialogs in the "/baby/relative/remove" receiver while the
        // activity is not in front.
        mPause = true;
    }

    @Override
    public void onRegisterMessageReceiver() {
        // On a list fetch result, hides the loading view and rebuilds the list from BabyMgr's
        // cache whether or not the request succeeded; only the third argument to updateBabyList
        // differs.
        registerMessageReceiver("/baby/list/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                setState(0, false, false);
                BabyMgr mgr = BTEngine.singleton().getBabyMgr();
                List<BabyData> babyDatas = mgr.getBabyList();
                if (isMessageOK(msg)) {
                    updateBabyList(babyDatas, 0, false, false);
                } else {
                    updateBabyList(babyDatas, 0, true, false);
                }
            }
        });
        // On a remove result, an error is shown only while resumed, preferring the message text
        // from getErrorInfo and otherwise the code in arg1; the list is rebuilt either way.
        registerMessageReceiver("/baby/relative/remove", new BTMessageLooper.OnMessageListener() {

            @Override
            public void onMessage(Message msg) {
                if (!isMessageOK(msg)) {
                    if (!mPause) {
                        if (!TextUtils.isEmpty(getErrorInfo(msg))) {
                            CommonUI.showError(TVBabyListActivity.this, getErrorInfo(msg));
                        } else {
                            CommonUI.showError(TVBabyListActivity.this, msg.arg1);
                        }
                    }
                }
                BabyMgr mgr = BTEngine.singleton().getBabyMgr();
                List<BabyData> babyDatas = mgr.getBabyList();
                updateBabyList(babyDatas, 0, false, false);
                if (babyDatas != null) {
                    babyDatas.isEmpty();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyMgr mgr = BTEngine.singleton().getBabyMgr();
        mPause = false;
        if (needRefresh) {
            displayLoading();
            mgr.refreshBabyList();
            needRefresh = false;
        }
        // The overlay is removed before setDeleteMode(false) clears the flag, because the flag
        // decides whether there is an overlay to remove.
        if (isDeleteMode && container != null) {
            container.removeView(addedItem);
        }
        setDeleteMode(false);
        checkAppUpdate();
    }

    @Override
    public void setState(int state, boolean isLogin, boolean reload) {
        // Only the loading view is driven here: state 1 shows it, state 3 leaves it as it is and
        // every other state hides it.
        mState = state;
        switch (mState) {
            case 1:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case 3:
                break;
            case 2:
                loadingView.setVisibility(View.GONE);
                break;
            default:
                loadingView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public List<BabyItem> sortBabyList(List<BabyItem> babyItems) {
        List<BabyItem> babyList = new ArrayList<BabyItem>();
        if (babyItems != null) {
            for (int i = 0; i < babyItems.size(); i++) {
                BabyItem baby = babyItems.get(i);
                if (baby != null && baby.right == 1) {
                    babyList.add(baby);
                }
            }
            for (int i = 0; i < babyItems.size(); i++) {
                BabyItem baby = babyItems.get(i);
                if (baby != null && baby.right != 1) {
                    babyList.add(baby);
                }
            }
        }
        return babyList;
    }

    @Override
    public void updateBabyList(List<BabyData> datas, int pos, boolean triggerRefresh, boolean isShowPromotion) {

        List<BabyItem> babyItems = new ArrayList<BabyItem>();
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                BabyData babyData = datas.get(i);
                if (babyData == null) {
                    continue;
                }
                BabyItem item = null;
                long babyId = 0L;
                if (babyData.getBID() != null) {
                    babyId = babyData.getBID();
                }
                if (mBabyList != null) {
                    for (int j = 0; j < mBabyList.size(); j++) {
                        BabyItem babyItem = mBabyList.get(j);
                        if (babyItem != null && babyItem.babyId == babyId) {
                            babyItem.update(babyData);
                            item = babyItem;
                            // Removing the match means a second entry with the same id creates its
                            // own item instead of sharing this one; the items left in mBabyList
                            // afterwards are those absent from the new data.
                            mBabyList.remove(j);
                            break;
                        }
                    }
                }
                if (item == null) {
                    item = new BabyItem(babyData, 0,
                            pos,  0, isShowPromotion);
                }
                babyItems.add(item);
            }
        }
        // Runs before mBabyList is replaced, so it still sees the old items that were not reused.
        babyItemRecycle();
        mBabyList = sortBabyList(babyItems);
        // Applied only on the first rebuild after login, and before moveFirstBabyToTop so the
        // invite code's baby is the one moved to the front.
        if (fromLogin) {
            fromLogin = false;
            applyFirstBabyFromInviteCode();
        }
        moveFirstBabyToTop();
        // The add card is always last; the menu key's range check relies on this.
        mBabyList.add(new InviteItem(0));

        if (babyAdapter == null) {
            babyAdapter = new BabyAdapter(this);
            gallery.setAdapter(babyAdapter);
            // Only the first adapter gets an explicit selection of 0, which matches the initial
            // selectedIndex.
            gallery.setSelection(0);
        }
        else {
            babyAdapter.notifyDataSetChanged();
        }
    }

    @AfterViews
    public void initViews() {

        int channel = Utils.getChannel();
        BTLog.i(TAG, "initUI: channel" + channel);
        // Every channel other than 6000 may show a store logo; only 6001 and 6005 place it, each
        // with its own scaled margins and width, and any other value leaves it untouched.
        if(6000 != channel){
            //渠道logo
            if (storeLogo != null) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)storeLogo.getLayoutParams();
                switch (channel){
                    case 6001: {
                        lp.leftMargin = ScaleUtils.scale(30);
                        lp.topMargin = ScaleUtils.scale(30);
                        lp.width = ScaleUtils.scale(260);
                        storeLogo.setLayoutParams(lp);

                        storeLogo.setImageResource(R.drawable.tv_xiaomi_store_logo);
                        storeLogo.setVisibility(View.VISIBLE);
                    }break;

                    case 6005:{
                        lp.leftMargin = ScaleUtils.scale(53);
                        lp.topMargin = ScaleUtils.scale(53);
                        lp.width = ScaleUtils.scale(200);
                        storeLogo.setLayoutParams(lp);

                        storeLogo.setImageResource(R.drawable.tv_dangbei_first_on);
                        storeLogo.setVisibility(View.VISIBLE);
                    }break;

                    default:{
                    }break;
                }
            }
        }
        
        // 设置主界面LOGO
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // Dimension resources are cast to int and then scaled, so fractional pixels are dropped
        // before scaling.
        lp.width = ScaleUtils.scale((int) logoWidth);
        lp.height = ScaleUtils.scale((int) logoHeight);
        lp.topMargin = ScaleUtils.scale((int) logoTopMargin);
        logo.setLayoutParams(lp);

        RelativeLayout.LayoutParams galleryParams = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
        galleryParams.height = ScaleUtils.scale((int) galleryHeight);
        galleryParams.topMargin = ScaleUtils.scale((int) galleryTopMargin);
        galleryParams.bottomMargin = ScaleUtils.scale((int) galleryBottomMargin);
        gallery.setLayoutParams(galleryParams);
        gallery.setSpacing((int) itemHorizontalSpace);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index is stored before the null check, so menu and long press use the new
                // selection even when no card view exists yet.
                selectedIndex = i;
                // A gallery measured with new data reports its selection before it has a card.
                if (view == null) {
                    return;
                }
                // Only the first card sends left focus to the about button; every card sends down
                // focus to it.
                if (i == 0) {
                    aboutQbb.setFocusable(true);
                    view.setNextFocusLeftId(aboutQbb.getId());
                }
                view.setNextFocusDownId(aboutQbb.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Clicking the add card logs an analytics event and opens AcceptInvite for
        // REQUEST_CODE_ADD_BABY, handled in onActivityResult; any other card opens that baby's
        // timeline.
        gallery.setOnItemClickListener((AdapterView<?> parent, View view, final int position, long id) -> {
            Log.e(TAG, "hListViewClicked position = " + position);
            if (mBabyList != null && position < mBabyList.size() && position >= 0) {
                long babyId = 0L;
                BabyItem item = mBabyList.get(position);
                if (item != null) {
                    if (item instanceof InviteItem) {
                        Map<String, String> map = new HashMap<>();
                        map.put("From", "baby list");
                        Flurry.logEvent("Open Accept Invite", map);
                        Intent intent = new Intent(this, AcceptInvite.class);
                        intent.putExtra("from_babylist_tv", true);
                        startActivityForResult(intent, CommonUI.REQUEST_CODE_ADD_BABY);
                        return;
                    } else {
                        babyId = item.babyId;
                    }
                }
                openTimeline(babyId);
            }
        });
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "hListViewLongClicked position = " + position);
                // Uses selectedIndex rather than the pressed position, so the overlay is built for
                // the gallery's selected card; for the add card addDeleteItem returns true without
                // entering delete mode.
                if (mBabyList != null && selectedIndex < mBabyList.size() && selectedIndex >= 0) {
                    return addDeleteItem();
                }
                return false;
            }
        });

        //拦截触摸事件，loading界面显示时禁止操作
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        aboutQbb.setOnClickListener(v -> openAbout());

        aboutQbb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Starts true and is cleared the first time the button loses focus, so the hand-back
            // of focus to the gallery and the delayed return to the button happen once.
            boolean restoreFocus = true;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                BTLog.i("QBBTV", "onFocusChange: " + hasFocus);
                // Gaining focus drops the card's focus and selected look; while restoreFocus is
                // true the card and gallery request focus straight back, as runOnUiThread runs at
                // once on the UI thread.
                if (hasFocus) {
                    gallery.clearFocus();
                    if (lastSelectedView != null) {
                        lastSelectedView.clearFocus();
                        lastSelectedView.setSelected(false);
                    }

                    if (restoreFocus) {
                        runOnUiThread(() -> {
                            if (lastSelectedView != null) {
                                lastSelectedView.requestFocus();
                                lastSelectedView.setSelected(true);
                            }
                            gallery.requestFocus();
                        });
                    }
                } else {
                    // Losing focus gives the remembered card and the gallery focus again; the
                    // first time only, focus is asked back for the button 100 ms later, after
                    // which it stays on the button when focused.
                    if (lastSelectedView != null) {
                        lastSelectedView.requestFocus();
                        lastSelectedView.setSelected(true);
                    }
                    gallery.requestFocus();
                    if (restoreFocus) {
                        restoreFocus = false;
                        LifeApplication.mHandler.postDelayed(() -> aboutQbb.requestFocus(), 100);
                    }
                }
            }

        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Called last so the gallery, its listeners and its layout are in place before the first
        // list is shown.
        initData();
    }

    /**
     * Lays a copy of the selected card over the gallery at the same place and gives it focus;
     * clicking the copy opens the delete dialog. The caller must make sure selectedIndex is inside
     * mBabyList. Returns true to consume the input, including for the add card, which does not
     * enter delete mode.
     */
    public final boolean addDeleteItem() {
        final int position = selectedIndex;
        final BabyItem babyItem = mBabyList.get(position);
        if (babyItem != null) {
            if (babyItem instanceof InviteItem)
                return true;
            setDeleteMode(true);
            GalleryBabyItem item = (GalleryBabyItem) gallery.getSelectedView();
            // The copy starts with the drawing cache of the selected card's thumbnail, so no new
            // image load is needed when that cache exists.
            item.getThumb().buildDrawingCache();
            Bitmap bitmap = item.getThumb().getDrawingCache();
            addedItem = GalleryBabyItem_.build(this);
            addedItem.setBitmap(bitmap, 0);
            addedItem.setSelected(true);
            addedItem.showDelete(true);
            addedItem.setNickName(babyItem.nickName);
            String birthdayText = formatBirthday(babyItem.birthday);
            addedItem.setDate(birthdayText);
            addedItem.setCount(babyItem.actiNum);

            // Only when the baby has an avatar but no cached bitmap is one loaded, from a fit-in
            // URL sized to the avatar; URL and file name are stored on the BabyItem.
            if (!TextUtils.isEmpty(babyItem.avatar) && (bitmap == null)) {
                String[] urls = DWImageUrlUtil.getFitInImageUrl(babyItem.fileData, mAvatarWidth, mAvatarHeight,
                        true, true);
                if (urls != null) {
                    babyItem.url = urls[0];
                    babyItem.filename = urls[1];
                }
                FileItem fileItem = new FileItem(1, 2);
                fileItem.displayWidth = mAvatarWidth;
                fileItem.displayHeight = mAvatarHeight;
                fileItem.url = babyItem.url;
                ImageLoaderUtil.loadImage(TVBabyListActivity.this,
                        fileItem, new SimpleITarget<Drawable>() {
                            @Override
                            public void loadResult(Drawable resource, int displayType) {
                                addedItem.setDrawable(resource);
                            }
                        });
            }

            container.addView(addedItem);
            View target = gallery.getSelectedView();
            // The card's y is relative to the gallery, so the gallery's own y is added to place
            // the copy over the same card.
            addedItem.setX(target.getX());
            addedItem.setY(gallery.getY() + target.getY());
            addedItem.setSelectedStatus(true);
            addedItem.setFocusable(true);
            addedItem.setFocusableInTouchMode(true);
            addedItem.setClickable(true);
            addedItem.requestFocus();
            addedItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "preDeleteItem Clicked");
                    // The index is looked up again at click time because the list may have been
                    // rebuilt; a missing item gives -1 and no dialog. The overlay is removed and
                    // delete mode ended either way.
                    showDeleteDialog(mBabyList.indexOf(babyItem));
                    container.removeView(addedItem);
                    setDeleteMode(false);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise shows or hides dimView with the mode.
     */
    public final void setDeleteMode(boolean isDeleteMode) {
        if (this.isDeleteMode == isDeleteMode) {
            return;
        }
        this.isDeleteMode = isDeleteMode;
        if (dimView != null) {
            if (this.isDeleteMode) {
                dimView.setVisibility(View.VISIBLE);
            } else {
                dimView.setVisibility(View.GONE);
            }
        }
    }

    public final void showDeleteDialog(final int index) {
        // The index is checked when the dialog opens; the positive button uses the item read at
        // that time.
        if (mBabyList != null && index >= 0 && index < mBabyList.size()) {
            final BabyItem deleteItem = mBabyList.get(index);

            BTDialog.showCommonDialog(this,
                    getResources().getString(R.string.str_prompt),
                    getResources().getString(R.string.str_babylist_delete,
                            mBabyList.get(index).nickName),
                    null, true,
                    getResources().getString(R.string.str_ok),
                    getResources().getString(R.string.str_cancel),
                    new BTDialog.OnDlgClickListener() {

                        @Override
                        public void onPositiveClick() {
                            BabyMgr mgr = BTEngine.singleton().getBabyMgr();
                            long uid = BTEngine.singleton().getUserMgr().getUID();
                            mgr.removeRelative(deleteItem.babyId, uid);
                            Map<String, String> map = new HashMap<>();
                            map.put("Guardian", deleteItem.right ==
                                    1 ? "YES" : "NO");
                            Flurry.logEvent("Delete baby", map);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
        }
    }

    /**
     * The request code lets onActivityResult catch a logout reported by the timeline.
     */
    public final void openTimeline(long babyId) {

        Intent intent = new Intent(this, TVTimelineActivity_.class);
        intent.putExtra("bid", babyId);
        startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_TIMELINE_TO_TV);
    }

    /**
     * Both dates go through Utils.getCustomTimeInMillis with zero fields before the calendar
     * fields are compared. A birthday after today gives the due-time text; then come the first-day
     * and anniversary checks, exact 30 and 100 days, full months, and finally a years, months and
     * days breakdown.
     */
    public final String formatBirthday(Date birthday) {
        long customBirthdayTime = Utils.getCustomTimeInMillis(birthday, 0, 0, 0, 0);
        // 1. 今天是宝宝第一天
        // 2. 第30天，第100天按整数
        // 3. 小于100天，按精确天数显示
        Calendar customBirthdayCalendar = Calendar.getInstance();
        customBirthdayCalendar.setTimeInMillis(customBirthdayTime);
        long customNowTime = Utils.getCustomTimeInMillis(new Date(), 0, 0, 0, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(customNowTime);

        if (customBirthdayCalendar.getTimeInMillis() > cal.getTimeInMillis()) {
            return getResources().getString(R.string.str_baby_due_time);
        }

        int rdays = 0;
        int rmonths = 0;
        int ryears = 0;

        // Raw field differences; they may be negative and are corrected further down only in the
        // breakdown branch.
        rdays = cal.get(Calendar.DAY_OF_MONTH) - customBirthdayCalendar.get(Calendar.DAY_OF_MONTH);
        rmonths = cal.get(Calendar.MONTH) - customBirthdayCalendar.get(Calendar.MONTH);
        ryears = cal.get(Calendar.YEAR) - customBirthdayCalendar.get(Calendar.YEAR);
        if (ryears < 0 || (ryears == 0 && rmonths < 0) || (ryears == 0
                && rmonths == 0 && rdays <= 0)) {
            return getResources().getString(R.string.str_babylist_item_first_day);
        }

        // Reached only with ryears above zero, since same-year cases returned above, so equal
        // month and day means an anniversary of ryears years.
        if (rmonths == 0 && rdays == 0) {
            return getResources().getString(R.string.str_babylist_item_birthday_1, ryears);
        }
        int day  = Utils.calculateDay(birthday, new Date());
        if (day == 30) {
            return getResources().getString(R.string.str_babyinfo_30days);
        }
        else if (day == 100) {
            return getResources().getString(R.string.str_timelinestatis_days100);
        }
        else {
            // Full months from Utils win over the day count whenever they are above zero.
            int months = Utils.getFullMonths(birthday, new Date());
            if (months > 0) {
                return getResources().getString(R.string.str_babylist_item_full_month, months);
            }
            else {
                String text = "";
                if (day < 100) {
                    text += getResources().getString(R.string.str_babylist_item_info_5, day);
                }
                else {
                    // Borrows a month: now Mar 5 and birthday Jan 20 give rdays -15 and rmonths 2;
                    // cal moves to Feb 5, and with 28 days in February rdays becomes 28 - 20 + 5 =
                    // 13 and rmonths 1.
                    if (rdays < 0) {
                        rmonths--;
                        cal.add(Calendar.MONTH, -1);
                        if (cal.getActualMaximum(Calendar.DATE)
                                > customBirthdayCalendar.get(Calendar.DAY_OF_MONTH)) {
                            rdays = cal.getActualMaximum(Calendar.DATE) -
                                    customBirthdayCalendar.get(Calendar.DAY_OF_MONTH) +
                                    cal.get(Calendar.DATE);
                        } else {
                            rdays = cal.get(Calendar.DATE);
                        }
                    }
                    // Borrows a year: rmonths -9 becomes 3 and ryears drops by one.
                    if (rmonths < 0) {
                        rmonths += 12;
                        rmonths = rmonths % 12;
                        ryears -= 1;
                    }
                    if (ryears > 0) {
                        // Under two years everything is shown in months, for example 1 year 3
                        // months gives 15 months, with the days added when above zero.
                        if (ryears < 2) {
                            if (rdays > 0) {
                                text += getResources().getString(R.string.str_babylist_item_info_1,
                                        rmonths + ryears * 12, rdays);
                            } else {
                                text += getResources().getString(R.string.str_babylist_item_info_3,
                                        rmonths + ryears * 12);
                            }
                        } else {
                            // From two years on, months are shown when above zero, otherwise days
                            // when above zero, otherwise years alone.
                            if (rmonths > 0) {
                                text += getResources().getString(R.string.str_babylist_item_info,
                                        ryears, rmonths);
                            } else {
                                if (rdays > 0) {
                                    text += getResources().getString(R.string.str_babylist_item_info_7,
                                            ryears, rdays);
                                } else {
                                    text += getResources().getString(R.string.str_babylist_item_info_6, ryears);
                                }
                            }
                        }
                    } else {
                        // Under one year, months with days or months alone are shown; zero months
                        // leaves the text empty.
                        if (rmonths > 0 && rdays > 0) {
                            text += getResources().getString(R.string.str_babylist_item_info_1,
                                    rmonths, rdays);
                        } else if (rmonths > 0 && rdays == 0) {
                            text += getResources().getString(R.string.str_babylist_item_info_3,
                                    rmonths);
                        }
                    }
                }
                return text;
            }
        }
    }

    /**
     * Selects the first card with the given id; no match, an empty list or a missing gallery
     * leaves the selection unchanged.
     */
    public final void selectBabyById(long babyId) {
        if (mBabyList != null && !mBabyList.isEmpty() && gallery != null) {
            for (int i = 0; i < mBabyList.size(); i++) {
                BabyItem item = mBabyList.get(i);
                if (item != null && item.babyId == babyId) {
                    gallery.setSelection(i);
                    return;
                }
            }
        }
    }
}
