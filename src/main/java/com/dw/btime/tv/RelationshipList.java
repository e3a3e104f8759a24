/*
 * Shows a baby's relatives: a fixed header for the dad and mom slots, plus a list whose rows are
 * joined relatives followed by two-per-row placeholders for relationships nobody holds yet.
 * onCreate draws from BabyMgr's cached relative list and asks it to refresh. The
 * "/baby/relative/list/get" message then triggers refreshList, which rebuilds the items field and
 * the header views. RelativeAdapter reads that items field directly. loadHeadBitmap, onHeadLoaded,
 * refreshVisibleImages and cancelImageLoads share each relative row's state and imageLoaderTag to
 * start, finish and cancel avatar loads. Invite and detail screens open as other activities, and
 * their results trigger another refreshList.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.RelationshipCode;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.baby.api.RelativeRecommend;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTListView;
import com.dw.btime.view.Common.Item;
import com.dw.btime.view.RelaListItem;
import com.dw.btime.view.RelaListItem.RelaListNullItem;
import com.dw.btime.view.RelaListItem.RelaListRelItem;
import com.dw.btime.view.RelaListItemNullView;
import com.dw.btime.view.RelaListItemView;
import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own scroll listener so avatar loading waits while the list moves and resumes once it
 * goes idle.
 */
public class RelationshipList extends BaseActivity implements AbsListView.OnScrollListener {
    /**
     * The two row types 0 and 1 double as adapter view types, so they must stay below
     * getViewTypeCount(); TYPE_NULL marks each filled half of a placeholder row.
     */
    public static final int TYPE_RELA_VIEW             = 0;
    public static final int TYPE_NULL_VIEW             = 1;
    public static final int TYPE_RELA                  = 2;
    public static final int TYPE_NULL                  = 3;

    private TitleBar  titleBar;
    private BTListView listView;
    private RelativeAdapter adapter;

    /**
     * Taken from the "bid" extra, with 0 when the extra is absent; getBaby then decides whether
     * the screen stays open.
     */
    private long       babyId  = 0;
    private BabyData    baby    = null;
    private BabyMgr     babyMgr =BTEngine.singleton().getBabyMgr();

    private int            pendingCount = 0;
    /**
     * True between onPause and onResume; refresh errors are shown only while this is false.
     */
    private boolean        paused       = false;
    /**
     * Set by refreshList to the first dad-coded and mom-coded relatives. Null means the slot is
     * empty, which makes a header tap start an invite instead of opening details.
     */
    private Relative        dadRelative  = null;
    private Relative        momRelative  = null;
    /**
     * The current user's own entry when it is not a parent slot; refreshList moves it to the top
     * of the relative rows.
     */
    private Relative        myRelative  = null;
    /**
     * Index 0 styles the name part and index 1 the count part of the header visit text. Both
     * arrays are filled in onCreate before the first refreshList.
     */
    private ForegroundColorSpan nameSpans[] = new ForegroundColorSpan[2];
    private AbsoluteSizeSpan    sizeSpans[] = new AbsoluteSizeSpan[2];
    /**
     * The rows currently shown. refreshList replaces the whole list, and RelativeAdapter and the
     * image helpers read it. It is null before the first refresh and after onDestroy.
     */
    private List<Item>     items;
    private View           emptyView, progressView;
    private ImageView      momView, dadView;
    private View inviteView;
    private View guideInviteView;

    private ImageView      momGuardianView, dadGuardianView;
    private ImageView      meMomView, meDadView;
    private TextView       momStateView, dadStateView,momVisitTimeView,dadVisitTimeView;
    /**
     * True while the list is touched or flung; onResume skips reloading images then.
     */
    private boolean        scrolling = false;
    /**
     * Lets onHeadLoaded drop image callbacks that arrive after onDestroy.
     */
    private boolean        destroyed = false;
    private View relativeView;
    private TextView countView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;

        // Get parameters
        Intent intent = getIntent();
        // Without a known baby the screen closes before any layout is set, so the code after this
        // point can rely on baby being non-null.
        babyId = intent.getLongExtra("bid", 0);
        baby = babyMgr.getBaby(babyId);
        if (baby == null) {
            CommonUI.showTipInfo(this,R.string.err_baby_not_existed);
            finish();
            return;
        }

        setContentView(R.layout.relationship_list);

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_title_bar_title_relationship);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finishWithResult();
            }
        });
        titleBar.setOnClickTitleListener(new TitleBar.OnClickTitleListener() {
            @Override
            public void onClickTitle(View v) {
                // Tapping the title jumps back to the top of the list.
                if (listView != null) {
                    listView.setSelection(0);
                }
            }
        });

        // Only a baby right of 1 gets the invite tool and, with it, the one-time invite guide. The
        // Config flag is set right after the guide is built, so later visits never show it.
        if (Utils.getBabyRight(baby) == 1) {
            // The returned tool view is kept because isPointInInviteArea measures its on-screen
            // bounds.
            inviteView = titleBar.setRightTool(TitleBar.TOOL_INVITE,false,false);
            titleBar.setOnInviteListener(new TitleBar.OnInviteListener() {
                @Override
                public void onInvite(View v) {
                    startInvite(true,false);
                }
            });

            Config config = BTEngine.singleton().getConfig();
            if (!config.isRelativeListEntered()) {
                initInviteGuide();
                config.setRelativeListEntered(true);
            }
        }

        progressView= findViewById(R.id.progress);
        emptyView = findViewById(R.id.empty);
        TextView promt = (TextView) emptyView.findViewById(R.id.tv_empty_prompt);
        promt.setText(R.string.str_relationshiplist_empty);

        listView = (BTListView) findViewById(R.id.list);
        listView.setOnScrollListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int index, long arg3) {
                //只有headcount才是RelaListHeadItem，headCount个以后才是RelaListItem
                int position = index - listView.getHeaderViewsCount();
                // index counts header views, so one header and a tap at index 3 give position 2.
                // The adapter returns null outside its range, and only relative rows open details;
                // placeholder rows handle their own taps.
                if (adapter != null && adapter.getItem(position) != null && ((Item)adapter.getItem(position)).type == TYPE_RELA_VIEW) {
                    openItemInfo(position);
                }
            }
        });
        // The header is added before refreshList first sets the adapter, so it is in place when
        // rows appear.
        initHeader();

        // Pull-to-refresh only asks BabyMgr to reload; the list changes when the relative-list
        // message arrives.
        listView.setonRefreshListener(new BTListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Flurry.logEvent("Refresh relationship list");
                babyMgr.refreshRelativeList(babyId, false);
            }

            @Override
            public void onChanged() {
            }
        });

        // These spans must exist before refreshList runs, because buildVisitText applies them to
        // the dad and mom text.
        nameSpans[0] = new ForegroundColorSpan(
                getResources().getColor(R.color.textColor_babylist_item_name));
        nameSpans[1] = new ForegroundColorSpan(
                getResources().getColor(R.color.textColor_babylist_item_name));

        sizeSpans[0] = new AbsoluteSizeSpan(
                getResources().getDimensionPixelSize(R.dimen.textsize_rela_who));
        sizeSpans[1] = new AbsoluteSizeSpan(
                getResources()
                        .getDimensionPixelSize(R.dimen.textsize_rela_count));

        // Cached relatives are drawn at once so the screen isn't blank while the refresh below is
        // pending; the refresh's message redraws it in either case.
        List<Relative> list = babyMgr.getRelativeList(babyId);
        if (list != null && !list.isEmpty()) {
            refreshList();
        }
        babyMgr.refreshRelativeList(babyId, false);
    }




    /**
     * The guide overlay consumes every touch, so other taps do nothing while it shows. Only a
     * finger lifted inside the padded invite area hides it and opens the general invite.
     */
    private void initInviteGuide() {
        guideInviteView = findViewById(R.id.guide_invite);
        ImageView iv = (ImageView)guideInviteView.findViewById(R.id.iv_guide_invite);
        iv.setImageResource(R.drawable.ic_guide_invite);
        guideInviteView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_UP:
                        if(isPointInInviteArea((int)motionEvent.getRawX(),(int)motionEvent.getRawY())){
                            setInviteGuideVisible(false);

                            startInvite(true,false);
                        }
                        break;
                }
                return true;//不让出此事件
            }
        });
        setInviteGuideVisible(true);
    }

    /**
     * Tests raw screen coordinates against the invite tool's on-screen bounds grown by 10dp on
     * every side. For example, a view at (600, 40) measuring 80 by 80 on a 2x display gets 20px of
     * padding, giving left 580, top 20, right 700 and bottom 140. Returns false when no invite
     * tool was created.
     */
    public boolean isPointInInviteArea(int x,int y){
        Rect inviteAreaRect = new Rect();
        if (inviteView != null) {
            int[] location = new int[2];
            inviteView.getLocationOnScreen(location);
            inviteAreaRect.top = location[1] - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            inviteAreaRect.left = location[0] - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            inviteAreaRect.bottom = location[1] + inviteView.getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            inviteAreaRect.right = location[0] + inviteView.getMeasuredWidth() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            if (inviteAreaRect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Changes visibility only when it differs from the request, and ignores a guide that was never
     * initialised. setEmptyVisible, setProgressVisible and setRelativeHeadVisible follow the same
     * pattern.
     */
    private void setInviteGuideVisible(boolean visible) {
        if (guideInviteView != null) {
            if (visible) {
                if (guideInviteView.getVisibility() == View.GONE
                        || guideInviteView.getVisibility() == View.INVISIBLE)
                    guideInviteView.setVisibility(View.VISIBLE);
            } else {
                if (guideInviteView.getVisibility() == View.VISIBLE)
                    guideInviteView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the fixed header with the dad and mom avatar slots and their state, visit-time,
     * guardian and me markers, plus the recommendation entry. Tapping a filled parent slot opens
     * that relative's details; tapping an empty one starts an invite aimed at that parent.
     */
    private void initHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View headView = inflater.inflate(R.layout.relationship_head, null);

        momView = (ImageView) headView.findViewById(R.id.mom);
        dadView = (ImageView) headView.findViewById(R.id.dad);
        momStateView = (TextView) headView.findViewById(R.id.tv_mom_state);
        momVisitTimeView = (TextView)headView.findViewById(R.id.tv_mom_visit_time);
        dadStateView = (TextView) headView.findViewById(R.id.tv_dad_state);
        dadVisitTimeView = (TextView)headView.findViewById(R.id.tv_dad_visit_time);
        dadGuardianView = (ImageView) headView.findViewById(R.id.dad_guardian);
        momGuardianView = (ImageView) headView.findViewById(R.id.mom_guardian);
        meMomView = (ImageView) headView.findViewById(R.id.iv_me_mom);
        meDadView = (ImageView) headView.findViewById(R.id.iv_me_dad);
        relativeView =  headView.findViewById(R.id.relative_view);
        countView = (TextView)relativeView.findViewById(R.id.tv_count);
        relativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Flurry.logEvent("Open Relative Recommend list");
                Intent intent = new Intent(RelationshipList.this, RelativeRecListActivity.class);
                intent.putExtra("bid", babyId);
                // The result comes back under REQUEST_CODE_RELATION_ASSIST, where onActivityResult
                // redraws the list and re-evaluates this entry's visibility.
                startActivityForResult(intent, CommonUI.REQUEST_CODE_RELATION_ASSIST);
            }
        });

        if (shouldShowRelativeHint()) {
            setRelativeHeadVisible(true);
        } else {
            setRelativeHeadVisible(false);
        }

        // The dividers copy the entry's visibility only here, when the header is built.
        headView.findViewById(R.id.top_divider).setVisibility(relativeView.getVisibility());
        headView.findViewById(R.id.bottom_divider).setVisibility(relativeView.getVisibility());

        momView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!openRelativeInfo(false))
                    startInvite(false,false);


            }
        });

        dadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!openRelativeInfo(true))
                    startInvite(false,true);
            }
        });

        listView.addHeaderView(
                headView, null, false);
    }

    /**
     * The recommendation entry is shown only for a baby right of 1. Even then, it needs Config to
     * report unread added relatives for this baby, or BabyMgr to hold a non-empty recommendation
     * list.
     */
    private boolean shouldShowRelativeHint() {
        if(Utils.getBabyRight(baby) == 1){
            boolean  unReadAdd = BTEngine.singleton().getConfig().getUnreadRelativeCount(babyId)>0;

            if(unReadAdd){
                return true;
            }
            List<RelativeRecommend> recommendList = BTEngine.singleton().getBabyMgr().getRelativeRecList(babyId);
            if (recommendList != null && recommendList.size() > 0) {
                return true;
            }

        }
        return false;
    }




    /**
     * The badge shows the unread count as text, for example "3", and hides when the count is zero
     * or below.
     */
    private void updateUnreadCount() {
        if (countView != null) {
            int unreadCount = BTEngine.singleton().getConfig().getUnreadRelativeCount(babyId);
            if (unreadCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(unreadCount));
            } else {
                countView.setVisibility(View.GONE);
            }
        }
    }

    private void setRelativeHeadVisible(boolean isVisible){


        if (relativeView != null) {
            if (isVisible) {
                if (relativeView.getVisibility() == View.GONE || relativeView.getVisibility()
                        == View.INVISIBLE) {
                    relativeView.setVisibility(View.VISIBLE);
                }
            } else {
                if (relativeView.getVisibility() == View.VISIBLE) {
                    relativeView.setVisibility(View.GONE);
                }
            }
        }

        // The badge is refreshed even when the entry's visibility didn't change.
        updateUnreadCount();
    }

    /**
     * Returns false when the requested parent slot is empty, which tells the header click handler
     * to send an invite for that parent instead.
     */
    private boolean openRelativeInfo(boolean isDad) {
        if (isDad) {
            if (dadRelative != null) {
                Intent intent = new Intent(RelationshipList.this,
                        RelativeInfo.class);
                intent.putExtra("bid", babyId);
                intent.putExtra("uid",
                        dadRelative.getUID());
                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_RELATIVE_INFO);
                return true;
            }
        } else {
            if (this.momRelative != null) {
                Intent intent = new Intent(RelationshipList.this, RelativeInfo.class);
                intent.putExtra("bid", babyId);
                intent.putExtra("uid", momRelative.getUID());
                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_RELATIVE_INFO);
                return true;
            }
        }
        return false;
    }

    /**
     * position is already net of header views. Only a relative row that holds a relative opens the
     * details screen.
     */
    private boolean openItemInfo(int position) {
        Item item = (Item) adapter.getItem(position);
        if (item != null) {
            if(item.type == TYPE_RELA_VIEW){
               Relative relative = ((RelaListRelItem)item).relative;
                if (relative != null) {
                    Intent intent = new Intent(RelationshipList.this, RelativeInfo.class);
                    intent.putExtra("bid", babyId);
                    intent.putExtra("uid", relative.getUID());
                    startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_RELATIVE_INFO);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * isList true opens the general invite screen. False marks the invite as is_new_baby and says
     * whether the dad or the mom slot is being filled. Without a baby right of 1, only a tip is
     * shown.
     */
    private void startInvite(boolean isList,boolean isDad){
        if (Utils.getBabyRight(baby) == 1) {
            Intent intent = new Intent(this, SendInvite.class);
            intent.putExtra("bid", babyId);
            if(!isList){
                intent.putExtra("is_new_baby",true);
                if(isDad){
                    intent.putExtra("is_invite_dad",true);
                }else{
                    intent.putExtra("is_invite_dad",false);
                }

            }
            startActivity(intent);
        } else {
            CommonUI.showTipInfo(this, R.string.str_add_relationship_invit_error);
        }
    }
    private void showEmpty() {
        setProgressVisible(false);
        setEmptyVisible(true);
    }

    private void setEmptyVisible(boolean isVisible){
        if (emptyView != null) {
            if (isVisible) {
                if (emptyView.getVisibility() == View.GONE || emptyView.getVisibility()
                        == View.INVISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setProgressVisible(boolean isVisible){
        if (progressView != null) {
            if (isVisible) {
                if (progressView.getVisibility() == View.GONE || progressView.getVisibility()
                        == View.INVISIBLE) {
                    progressView.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }


    }

    /**
     * Resuming reloads avatars for visible rows unless a scroll is in progress; in that case the
     * idle scroll state does it later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (!scrolling) {
            refreshVisibleImages();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results change anything here.
        if (resultCode == RESULT_OK) {
            // These results can change the user's rights. So the baby is re-read and the title
            // tool rebuilt before the redraw: the invite tool with its listener for right 1,
            // otherwise no tool and no listener.
            if (requestCode == 20 || requestCode ==
                    CommonUI.REQUEST_CODE_TO_RELATIVE_INFO) {
                // These three fields are cleared here and again at the start of refreshList.
                momRelative = null;
                dadRelative = null;
                myRelative = null;
                baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
                if (titleBar != null) {
                    if (Utils.getBabyRight(baby) == 1) {
                        titleBar.setRightTool(TitleBar.TOOL_INVITE,false,false);
                        titleBar.setOnInviteListener(new TitleBar.OnInviteListener() {
                            @Override
                            public void onInvite(View v) {
                                startInvite(true,false);
                            }
                        });
                    } else {
                        titleBar.setRightTool(-1,false,false);
                        titleBar.setOnInviteListener(null);
                    }
                }
                refreshList();
            } else if (requestCode == CommonUI.REQUEST_CODE_RELATION_ASSIST) {
                refreshList();
                if (shouldShowRelativeHint()) {
                    setRelativeHeadVisible(true);
                } else {
                    setRelativeHeadVisible(false);
                }

            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back leaves through finishWithResult, so the caller receives RESULT_OK whether the key
        // or the title bar's back tool was used.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return false;
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed stops onHeadLoaded outright. Detaching the adapter and dropping items also
        // leaves any later callers with nulls to check.
        destroyed = true;
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (items != null) {
            items.clear();
            items = null;
        }
        // The cleanup of added recommendations runs on a new thread, so onDestroy returns without
        // waiting for it.
        deleteAddedRelativeRecAsync();
    }

    private void deleteAddedRelativeRecAsync() {
        new Thread() {
            @Override
            public void run() {
                BabyMgr mgr = BTEngine.singleton().getBabyMgr();
                mgr.deleteAddedRelativeRec();
            }
        }.start();
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Each relative-list response ends the pull-to-refresh unless the list reports state 3. It
        // shows an error only while the screen is in front. It always redraws from BabyMgr's
        // cache, so a failed refresh still shows the cached data.
        registerMessageReceiver("/baby/relative/list/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (listView != null) {
                    if (listView.getState() != 3) {
                        listView.onRefreshComplete();
                    }
                }
                if (!isMessageOK(msg)) {
                    if (!paused) {
                        CommonUI.showError(RelationshipList.this, msg.arg1);
                    }
                }
                refreshList();
            }
        });
    }

    /**
     * Drops null and untitled relatives and moves those with relative right 1 to the front. Each
     * such relative is inserted at index 0, so they end up reversed: [A(1), B, C(1)] becomes [C,
     * A, B]. Returns null, not an empty list, for null or empty input.
     */
    private List<Relative> filterValidRelatives(List<Relative> relatives) {
        List<Relative> filteredRelatives = null;
        if (relatives != null && relatives.size() > 0) {
            filteredRelatives = new ArrayList<>();
            for (int i = 0; i < relatives.size(); i++) {
                Relative relative = relatives.get(i);
                if (relative != null
                        && !TextUtils.isEmpty(relative.getTitle())) {
                    if (Utils.getRelativeRight(relative) == 1) {
                        filteredRelatives.add(0, relative);
                    } else {
                        filteredRelatives.add(relative);
                    }
                }
            }
        }
        return filteredRelatives;
    }

    /**
     * Builds placeholder relatives for relationships nobody in the given list holds. It uses the
     * relationship codes for the configured language, and each placeholder carries only the code's
     * title. Codes mapping to 0, 1, 4, 5, 6 and 7 never get a placeholder; 0 and 1 are the codes
     * refreshList puts in the mom and dad slots. Returns null only for a null input.
     */
    private List<Relative> buildMissingRelatives(List<Relative> relatives) {
        List<Relative> missingRelatives = null;
        if (relatives != null) {
            missingRelatives = new ArrayList<>();
            Config config = BTEngine.singleton().getConfig();
            String language = config.getLanguage();
            List<RelationshipCode> relationshipList =
                    Utils.getRelationshipListByLan(language);

            if (relationshipList != null && !relationshipList.isEmpty()) {
                for (int i = 0; i < relationshipList.size(); i++) {
                    RelationshipCode relationshipCode = relationshipList.get(i);
                    if (relationshipCode != null) {
                        int relationshipCodeId = relationshipCode.getId();
                        // Exclusion uses the code from getRelaCode, while hasRelationship matches
                        // on the raw relationship id.
                        int code = Utils.getRelaCode(relationshipCodeId);
                        if (code != 0 && code != 1 &&
                                code != 7 && code != 6
                                && code != 4 && code != 5
                                && !hasRelationship(relatives, relationshipCodeId)) {
                            Relative relative = new Relative();
                            relative.setTitle(relationshipCode.getTitle());
                            relative.setRelationship(null);
                            missingRelatives.add(relative);
                        }
                    }
                }
            }
        }
        return missingRelatives;
    }

    /**
     * Linear scan that stops at the first match; relatives without a relationship never match.
     */
    private boolean hasRelationship(List<Relative> relatives, int relationship) {
        boolean has = false;
        if (relatives != null) {
            for (int i = 0; i < relatives.size(); i++) {
                Relative relative = relatives.get(i);
                if (relative != null && relative.getRelationship() != null) {
                    if (relationship == relative.getRelationship()) {
                        has = true;
                        break;
                    }
                }
            }
        }
        return has;
    }

    @SuppressLint("SimpleDateFormat")
    private void refreshList() {
        List<Relative> relatives = babyMgr.getRelativeList(babyId);
        List<Item> nextItems = new ArrayList<Item>();

        List<Relative> filteredRelatives = filterValidRelatives(relatives);
        String dadName = getResources().getString(R.string.str_dad);
        String momName = getResources().getString(R.string.str_mom);

        int artiNum = 0;
        List<Relative> missingRelatives = new ArrayList<>();
        boolean hasMom = false, hasDad = false;
        dadRelative = null;
        momRelative = null;
        myRelative = null;
        // With no valid relatives, nextItems stays empty and no placeholders are built, so only a
        // parent slot can keep the empty prompt away.
        if (filteredRelatives != null && filteredRelatives.size() > 0) {
            for (int i = 0; i < filteredRelatives.size(); i++) {
                Relative relative = filteredRelatives.get(i);
                if (relative != null && relative.getRelationship() != null) {
                    // The first relative coded 1 takes the dad slot and the first coded 0 the mom
                    // slot. filterValidRelatives puts right-1 relatives first, so one of those
                    // wins over others with the same code. Later duplicates fall through to the
                    // list rows.
                    if (!hasDad && Utils.getRelaCode(relative.getRelationship()) == 1) {
                        hasDad = true;
                        dadRelative = relative;
                        continue;
                    }
                    if (!hasMom && Utils.getRelaCode(relative.getRelationship()) == 0) {
                        hasMom = true;
                        momRelative = relative;
                        continue;
                    }
                    // The current user's own entry is held back so it can be put first; everyone
                    // else becomes a list row.
                    if(relative != null && relative.getUID() != null && relative.getUID()==BTEngine.singleton().getUserMgr().getUID()){
                        myRelative = relative;
                    }else{
                        missingRelatives.add(relative);
                    }
                }
            }
            // Exchange sort by visit time, newest first, with a missing time counted as 0 so it
            // sinks to the end. For times 5, 9 and none, j=0 swaps 5 and 9, then keeps 9 ahead of
            // 0. j=1 keeps 5 ahead of 0, giving 9, 5, none.
            if (missingRelatives.size() > 0) {
                for (int j = 0; j < missingRelatives.size(); j++) {
                    for (int i = j + 1; i < missingRelatives.size(); i++) {
                        Relative obj1 = missingRelatives.get(j);
                        Relative obj2 = missingRelatives.get(i);
                        long visitTime1 = obj1.getVisitTime() != null ? obj1.getVisitTime().getTime() : 0;
                        long visitTime2 = obj2.getVisitTime() != null ? obj2.getVisitTime().getTime() : 0;
                        if (visitTime1 < visitTime2) {
                            Collections.swap(missingRelatives, j, i);
                        }
                    }
                }
            }
            // This is inserted after sorting, so the current user's row comes first whatever its
            // visit time.
            if(myRelative!=null){
                missingRelatives.add(0,myRelative);
            }

            // artiNum is the number of relative rows, and so also the index in nextItems where
            // placeholder rows start; the pairing loop below relies on that.
            artiNum = missingRelatives.size();
            for (int i = 0; i < artiNum; i++) {
                Relative relative = missingRelatives.get(i);
                if (relative != null) {
                    RelaListItem.RelaListRelItem information = null;
                    if (items != null) {
                        long relId = 0;
                        if (relative.getID() != null) {
                            relId = relative.getID();
                        }
                        // A matching old row is removed from items when found, so two new rows
                        // can't both match it.
                        for (int j = 0; j < items.size(); j++) {
                            Item item = items.get(j);
                            if (item != null && item.type == TYPE_RELA_VIEW) {
                                RelaListRelItem comp = (RelaListRelItem) item;
                                if (comp.relative != null && comp.relative.getID() != null &&
                                        comp.relative.getID() == relId) {
                                    information = new RelaListRelItem(TYPE_RELA_VIEW);
                                    information.relative = relative;
                                    items.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    if (information == null) {
                        information = new RelaListRelItem(TYPE_RELA_VIEW);
                        information.relative = relative;
                    }
                    nextItems.add(information);
                }
            }

            // 添加家人列表
            missingRelatives = buildMissingRelatives(missingRelatives);
            // Placeholders are shown two per row, so an odd count gets a blank Relative appended
            // to leave the last row's right half empty.
            if (missingRelatives.size() % 2 != 0) {
                Relative emptyRelative = new Relative();
                emptyRelative.setTitle(null);
                emptyRelative.setRelationship(null);
                missingRelatives.add(emptyRelative);
            }

            // Even indices start a row and odd ones fill its right half. With placeholders A, B
            // and C padded by a blank D, A and C create rows at artiNum and artiNum+1. The loop
            // after this one then puts B into the first row and D into the second, giving A|B and
            // C|D.
            List<Relative> additionNullItems = new ArrayList<>();
            for (int i = 0; i < missingRelatives.size(); i++) {
                Relative relative = missingRelatives.get(i);
                if (relative != null) {
                    if (i % 2 == 0) {
                        RelaListItem.RelaListNullItem nullInfo = null;
                        if (items != null) {
                            String existTitle = "";
                            String existedSubTitle = "";
                            String missTitle = relative.getTitle();
                            // Old placeholder rows are matched by title against either half and
                            // removed when matched; an empty title never matches.
                            for (int j = 0; j < items.size(); j++) {
                                Item item = items.get(j);
                                if(item != null && item.type == TYPE_NULL_VIEW){
                                    RelaListNullItem comp = (RelaListNullItem) item;
                                    if(comp.relative1!=null){
                                        existTitle = comp.relative1.getTitle();
                                    }
                                    if(comp.relative2!=null){
                                        existedSubTitle=comp.relative2.getTitle();
                                    }
                                    if ((!TextUtils.isEmpty(missTitle) && (missTitle.equals(existTitle) || missTitle.equals(existedSubTitle)))) {
                                        nullInfo = new RelaListNullItem(TYPE_NULL_VIEW);
                                        nullInfo.relative1 = relative;
                                        nullInfo.type1 = TYPE_NULL;

                                        items.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        if (nullInfo == null) {
                            nullInfo = new RelaListNullItem(TYPE_NULL_VIEW);
                            nullInfo.type1 = TYPE_NULL;
                            nullInfo.relative1 = relative;

                        }
                        nextItems.add(nullInfo);
                    } else {
                        additionNullItems.add(relative);
                    }

                }
            }
            for (int i = 0; i < additionNullItems.size(); i++) {
                Relative relative = additionNullItems.get(i);
                // The i-th odd placeholder belongs to the i-th placeholder row, which sits at
                // artiNum + i.
                Item item = nextItems.get(i + artiNum);
                if (item != null && item.type == TYPE_NULL_VIEW) {
                    RelaListNullItem nullInfo = (RelaListNullItem) item;
                    nullInfo.type2 = TYPE_NULL;
                    nullInfo.relative2 = relative;
                    nextItems.set(i + artiNum, nullInfo);
                }
            }

        }


        // Dad slot contents: a me marker when the dad is the current user, the visit time and
        // count text, a guardian marker for relative right 1, and the avatar.
        if (hasDad) {
            int visitNum = 0;
            boolean isMe = false;
            if (dadRelative.getVisitNum() != null) {
                visitNum = dadRelative.getVisitNum();
            }
            if(dadRelative.getUID()!=null && dadRelative.getUID()==BTEngine.singleton().getUserMgr().getUID()){
                isMe = true;
            }

            if (isMe) {
                meDadView.setImageResource(R.drawable.ic_relative_me);
                meDadView.setVisibility(View.VISIBLE);
            } else {
                meDadView.setImageResource(0);
                meDadView.setVisibility(View.GONE);
            }
            if (visitNum >= 0) {
                Date visitTime = null;
                // The current user is shown the present time; anyone else shows their stored visit
                // time, and a missing one hides the time view.
                if(dadRelative.getUID()!=null && dadRelative.getUID()==BTEngine.singleton().getUserMgr().getUID()){
                    visitTime = new Date();
                }else{
                    visitTime = dadRelative.getVisitTime();
                }

                if (visitTime != null) {
                    SimpleDateFormat dateFormat;
                    // Dates that Utils.isLastYear flags use the last-year pattern and all others
                    // the current-year pattern, both taken from string resources.
                    if (Utils.isLastYear(visitTime)) {
                        dateFormat = new SimpleDateFormat(getResources()
                                .getString(R.string.data_format_last_year));
                    } else {
                        dateFormat = new SimpleDateFormat(getResources()
                                .getString(R.string.data_format_cur_year));
                    }
                    String timeStr = getResources().getString(R.string.str_relationshiplist_visite_time
                            ,dateFormat.format(visitTime));
                    dadVisitTimeView.setText(timeStr);
                    dadVisitTimeView.setVisibility(View.VISIBLE);
                } else {
                    dadVisitTimeView.setVisibility(View.INVISIBLE);
                }
                String showStr = getResources().getString(R.string.str_add_relationship_visitnum, visitNum);
                dadStateView.setText(buildVisitText(dadName, showStr));
            } else {
                dadStateView.setTextColor(getResources().getColor(R.color.textColor_rela_dad_and_mom));
                dadStateView.setText(R.string.str_add_relationship_visitnum_0);
                dadVisitTimeView.setVisibility(View.INVISIBLE);
            }

            if (Utils.getRelativeRight(dadRelative)== 1) {
                dadGuardianView.setImageResource(R.drawable.ic_guardian);
                dadGuardianView.setVisibility(View.VISIBLE);
            } else {
                dadGuardianView.setImageResource(0);
                dadGuardianView.setVisibility(View.GONE);
            }

            RelaListRelItem relItem = new RelaListRelItem(TYPE_RELA_VIEW);
            relItem.relative = dadRelative;
            // A null bitmap means the load is pending or impossible; the default male image shows
            // until onHeadLoaded sets the result.
            Bitmap bitmap = loadHeadBitmap(relItem, true, false);
            if(dadView!=null){
                if(bitmap!=null){
                    dadView.setImageBitmap(bitmap);
                }else{
                    dadView.setImageResource(R.drawable.ic_relative_default_m);
                }
            }
        } else {
            // An empty dad slot resets every marker so nothing from an earlier refresh stays
            // visible.
            dadView.setImageResource(R.drawable.ic_relative_no_dad);
            dadStateView.setText(R.string.str_relationshiplist_no_dad);
            dadStateView.setTextColor(getResources().getColor(R.color.textColor_rela_no_mom));
            dadGuardianView.setImageResource(0);
            dadGuardianView.setVisibility(View.GONE);
            dadVisitTimeView.setVisibility(View.INVISIBLE);
            meDadView.setImageResource(0);
            meDadView.setVisibility(View.GONE);
        }

        // Same steps as the dad slot, using the mom views and the female default image.
        if (hasMom) {
            int visitNum = 0;
            boolean isMe = false;
            if (momRelative.getVisitNum() != null) {
                visitNum = momRelative.getVisitNum();
            }
            if(momRelative.getUID()!=null && momRelative.getUID()==BTEngine.singleton().getUserMgr().getUID()){
                isMe = true;
            }

            if (isMe) {
                meMomView.setImageResource(R.drawable.ic_relative_me);
                meMomView.setVisibility(View.VISIBLE);
            } else {
                meMomView.setImageResource(0);
                meMomView.setVisibility(View.GONE);
            }
            if (visitNum >= 0) {
                Date visitTime = null;
                if(momRelative.getUID()!=null && momRelative.getUID()==BTEngine.singleton().getUserMgr().getUID()){
                    visitTime = new Date();
                }else{
                    visitTime= momRelative.getVisitTime();
                }

                if (visitTime != null ) {

                    SimpleDateFormat dateFormat;
                    if (Utils.isLastYear(visitTime)) {
                        dateFormat = new SimpleDateFormat(getResources()
                                .getString(R.string.data_format_last_year));
                    } else {
                        dateFormat = new SimpleDateFormat(getResources()
                                .getString(R.string.data_format_cur_year));
                    }
                    String timeStr = getResources().getString(R.string.str_relationshiplist_visite_time
                            ,dateFormat.format(visitTime));
                    momVisitTimeView.setText(timeStr);
                    momVisitTimeView.setVisibility(View.VISIBLE);
                } else {
                    momVisitTimeView.setVisibility(View.INVISIBLE);
                }
                String showStr = getResources().getString(R.string.str_add_relationship_visitnum, visitNum);
                momStateView.setText(buildVisitText(momName, showStr));
            } else {
                momStateView.setTextColor(getResources().getColor(R.color.textColor_rela_dad_and_mom));
                momStateView.setText(R.string.str_add_relationship_visitnum_0);
                momVisitTimeView.setVisibility(View.INVISIBLE);
            }

            if (Utils.getRelativeRight(momRelative) == 1) {
                momGuardianView.setImageResource(R.drawable.ic_guardian);
                momGuardianView.setVisibility(View.VISIBLE);
            } else {
                momGuardianView.setImageResource(0);
                momGuardianView.setVisibility(View.GONE);
            }

            RelaListRelItem relItem = new RelaListRelItem(TYPE_RELA_VIEW);
            relItem.relative = momRelative;
            Bitmap bitmap = loadHeadBitmap(relItem, false, true);
            if(momView!=null){
                if(bitmap!=null){
                    momView.setImageBitmap(bitmap);
                }else{
                    momView.setImageResource(R.drawable.ic_relative_default_f);
                }
            }

        } else {
            momView.setImageResource(R.drawable.ic_relative_no_dad);
            momStateView.setText(R.string.str_relationshiplist_no_mom);
            momStateView.setTextColor(getResources().getColor(R.color.textColor_rela_no_mom));
            momGuardianView.setImageResource(0);
            momGuardianView.setVisibility(View.GONE);
            momVisitTimeView.setVisibility(View.INVISIBLE);
            meMomView.setImageResource(0);
            meMomView.setVisibility(View.GONE);
        }
        // Pending loads are cancelled against the old rows while items still holds them, since
        // their tags can't be reached after the swap.
        cancelImageLoads();
        items = nextItems;
        // The adapter is created on the first refresh only; later refreshes just notify it,
        // because it reads items directly.
        if (adapter == null) {
            adapter = new RelativeAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // A filled parent slot alone is enough to hide the empty prompt.
        if ((items != null && items.size() > 0) || hasDad || hasMom) {
            setEmptyVisible(false);
            setProgressVisible(false);
        } else {
            showEmpty();
        }
    }


    /**
     * Joins the name and count with a space and gives each part its own color and size span. For
     * name "Dad" and count "12", the text is "Dad 12". The name spans cover 0 to 4, space
     * included, and the count spans cover 4 to 6.
     */
    private CharSequence
    buildVisitText(String name, String count) {
        final int[] sStart = new int[2];
        final int[] sEnd = new int[2];
        StringBuilder sb = new StringBuilder(name + " ");
        sStart[0] = 0;
        sEnd[0] = sb.length();
        sStart[1] = sb.length();
        sb.append(count);
        sEnd[1] = sb.length();
        SpannableString spannable = new SpannableString(sb.toString());
        for (int i = 0; i < 2; i++) {
            spannable.setSpan(nameSpans[i], sStart[i], sEnd[i],
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(sizeSpans[i], sStart[i], sEnd[i],
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog id 256 is a cancelable indeterminate waiting dialog; cancelling it routes
            // through dismissWaitDialog.
            case 256: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.waiting));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissWaitDialog();
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    void dismissWaitDialog() {
        // dismissDialog throws IllegalArgumentException for an id never shown through showDialog,
        // so that exception is ignored.
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging only set scrolling; the idle state reloads visible avatars
        // once the list settles.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                refreshVisibleImages();
                break;
        }
    }



    /**
     * Resolves a relative's avatar and asks ImageLoader for a thumbnail. The current user's avatar
     * comes from their user data, anyone else's from the relative. An avatar containing "http" is
     * cached under the MD5 of uid plus URL, or under the uid if hashing fails. Anything else is
     * parsed as FileData JSON and turned into a fitted URL and a thumbnail path. Returns a bitmap
     * only when one is available at once; otherwise the result arrives in onHeadLoaded.
     */
    private Bitmap loadHeadBitmap(RelaListRelItem item, boolean isDad, boolean isMom) {
        Bitmap bitmap = null;
        Relative relative = item.relative;
        if (relative != null) {
            long relId = 0;
            if (relative.getID() != null) {
                relId = relative.getID();
            }
            String fileItem = "";
            if(relative.getUID()!=null && relative.getUID() == BTEngine.singleton().getUserMgr().getUID()){
                UserData userData = BTEngine.singleton().getUserMgr().getMyUserData();
                if(userData != null){
                    fileItem = userData.getAvatar();
                }
            }else{
                fileItem= relative.getAvatar();
            }
            if (!TextUtils.isEmpty(fileItem)) {
                int width, height;
                // List rows and the two header slots use different dimension resources, chosen by
                // the flags.
                if (!isDad && !isMom) {
                    width = getResources().getDimensionPixelSize(R.dimen.relative_item_head_width);
                    height = getResources().getDimensionPixelSize(R.dimen.relative_item_head_height);
                } else {
                    width = getResources().getDimensionPixelSize(R.dimen.relative_dad_mom_width);
                    height = getResources().getDimensionPixelSize(R.dimen.relative_dad_mom_height);
                }
                long fid = 0;
                String thumbnail = null;
                if(fileItem.contains("http")){
                    String md5_name = null;
                    try {
                        MD5Digest md5 = new MD5Digest();
                        md5_name = md5.md5crypt(relative.getUID() + fileItem);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    if(TextUtils.isEmpty(md5_name)){
                        thumbnail = Config.getSnsFilePath() + File.separator + relative.getUID() + ".jpg";
                    }else{
                        thumbnail = Config.getSnsFilePath() + File.separator + md5_name + ".jpg";
                    }
                }else{
                    FileData avatar = null;
                    Gson gson = GsonUtil.createGson();
                    try {
                        avatar =  gson.fromJson(fileItem, FileData.class);
                    } catch (Exception e) {

                    }
                    // Unparseable avatar JSON returns null here and leaves item.state as it was.
                    if (avatar == null) {
                        return null;
                    }
                    if (avatar.getFid() != null) {
                        fid = avatar.getFid();
                    }
                    String[] url = ImageUrlUtil.getFitInImageUrl(avatar, width,
                            height, true, true);
                    if (url != null) {
                        fileItem = url[0];
                        thumbnail = url[1];
                    } else {
                        thumbnail = null;
                        fileItem = null;
                    }
                }

                // An empty thumbnail path also leaves state as it was, and nothing is loaded.
                if (!TextUtils.isEmpty(thumbnail)) {
                    final long finalRelId = relId;
                    ImageLoader.OnLoadedListener listener = new ImageLoader.OnLoadedListener() {
                        @Override
                        public void onLoad(Object cookies, String fileUrl,
                                           final int position, final Bitmap bitmap) {
                            // onHeadLoaded changes views, so the result is posted to the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onHeadLoaded(finalRelId, position, isDad, isMom, bitmap);
                                }
                            });
                        }

                        @Override
                        public void onProgress(String url, int current, int total) {

                        }
                    };
                    // The listener doubles as the cancel tag that refreshVisibleImages and
                    // cancelImageLoads pass to loadCancel.
                    item.imageLoaderTag = listener;
                    bitmap = BTEngine.singleton().getImageLoader().getImageThumbnail
                            (thumbnail,
                                    fileItem,
                                    width, height,
                                    2, fid, listener,
                                    item.imageLoaderTag);
                    // State 2 follows an immediate bitmap, and state 1 a load still in flight.
                    if (bitmap != null) {
                        item.state = 2;
                    } else {
                        item.state = 1;
                    }
                }
            } else {
                // With no avatar at all, the load finishes at once with a null bitmap. A list row
                // then goes from 1 to 3 in onHeadLoaded, and a header slot gets its default image.
                item.state = 1;
                onHeadLoaded(relId, 0, isDad, isMom, null);
            }
        }
        return bitmap;
    }



    /**
     * Applies a finished avatar load. For list rows it finds the row by relative id and acts only
     * if the row is still in state 1, so a load cancelled or reset meanwhile is ignored. A bitmap
     * sets state 2 and, when the row is on screen, its head icon; a null bitmap sets state 3.
     * Header slots simply get the bitmap or their default image.
     */
    private void onHeadLoaded(long relativeId, int position, boolean isDad,boolean isMom, Bitmap bitmap) {
        if (destroyed) {
            return;
        }

        if(!isDad && !isMom){
            if (items != null && listView != null) {
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    if (item != null && item.type == TYPE_RELA_VIEW) {
                        RelaListRelItem comp = (RelaListRelItem) item;
                        Relative relative = comp.relative;
                        if (relative != null && relative.getID() != null &&
                                relative.getID() == relativeId) {
                            if (comp.state == 1) {
                                // An item counts as visible when its list position, shifted by the
                                // headers, falls within the child count. With one header, first
                                // position 0 and 6 children, items -1 to 4 qualify, and item 2 is
                                // child 3 because child 0 is the header.
                                int firstVisiblePos = listView.getFirstVisiblePosition();
                                int lastVisiblePos = listView.getChildCount();
                                int headerCount = listView.getHeaderViewsCount();
                                comp.imageLoaderTag = null;
                                if (bitmap != null) {
                                    comp.state = 2;
                                    if (i >= firstVisiblePos - headerCount &&
                                            i < (firstVisiblePos - headerCount + lastVisiblePos)) {
                                        int lvi = i - firstVisiblePos + headerCount;
                                        View v = listView.getChildAt(lvi);
                                        if (v instanceof RelaListItemView) {
                                            boolean isMan = Utils.isMan(relative);
                                            ((RelaListItemView) v).setHeadIcon(bitmap, isMan);
                                        }
                                    }
                                } else {
                                    comp.state = 3;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }else{
            if (isDad) {
                if(dadView != null){
                    if(bitmap != null){
                        dadView.setImageBitmap(bitmap);
                    }else{
                        dadView.setImageResource(R.drawable.ic_relative_default_m);
                    }
                }

            }
            if(isMom) {
                if(momView != null){
                    if(bitmap != null){
                        momView.setImageBitmap(bitmap);
                    }else{
                        momView.setImageResource(R.drawable.ic_relative_default_f);
                    }
                }
            }
        }

    }

    /**
     * On-screen relative rows not in state 1 are loaded again. Off-screen rows in state 1 are
     * reset to 0 only if loadCancel succeeds. Other off-screen rows are reset to 0, so they load
     * again when they scroll back into view.
     */
    private void refreshVisibleImages() {
        if (listView != null) {
            int headerCount = listView.getHeaderViewsCount();
            if (items != null) {
                int firstVisiblePos = listView.getFirstVisiblePosition();
                int lastVisiblePos = listView.getChildCount();
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    if (item != null && item.type == TYPE_RELA_VIEW) {
                        RelaListRelItem comp = (RelaListRelItem) item;
                        if (i >= firstVisiblePos - headerCount
                                && i < (firstVisiblePos - headerCount + lastVisiblePos)) {
                            if (comp.state != 1) {
                                loadHeadBitmap(comp, false, false);
                            }
                        } else {
                            if (comp.state == 1) {
                                if (BTEngine.singleton().getImageLoader().loadCancel(
                                        comp.imageLoaderTag)) {
                                    comp.state = 0;
                                    comp.imageLoaderTag = null;
                                }
                            } else {
                                comp.imageLoaderTag = null;
                                comp.state = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike refreshVisibleImages, this leaves the state of rows that aren't loading unchanged. It
     * runs just before refreshList drops the old rows.
     */
    private void cancelImageLoads() {
        if (items != null) {
            ImageLoader loader = BTEngine.singleton().getImageLoader();
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item != null && item.type == TYPE_RELA_VIEW) {
                    RelaListRelItem comp = (RelaListRelItem) item;
                    if (comp.state == 1) {
                        if (loader.loadCancel(comp.imageLoaderTag)) {
                            comp.state = 0;
                            comp.imageLoaderTag = null;
                        }
                    } else {
                        comp.imageLoaderTag = null;
                    }
                }
            }
        }
    }

    /**
     * Reads the activity's items field on every call, so replacing items must be followed by
     * notifyDataSetChanged or a new adapter.
     */
    class RelativeAdapter extends BaseAdapter {
        private Context context;


        public RelativeAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports 0 rows while items is null, for example after onDestroy.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return (items != null && position >= 0 && position < items.size()) ?
                    items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The row type is the view type, so every type must stay within 0 and 1 to match
            // getViewTypeCount.
            return ((Item) getItem(position)).type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;
            Item item = (Item) getItem(position);
            if (item != null) {
                // A recycled view is reused as it is; because view types follow row types, it is
                // normally of the row's class.
                if (convertView == null) {
                    if (item.type == TYPE_RELA_VIEW) {
                        v = new RelaListItemView(context);
                    }else{
                        v = new RelaListItemNullView(context);
                    }

                } else {
                    v = convertView;
                }
                if (item.type == TYPE_RELA_VIEW) {
                    RelaListRelItem info = (RelaListRelItem) item;
                    try {
                        ((RelaListItemView) v).setInfo(info);
                        // Each bind asks for the avatar again; a null bitmap is passed to
                        // setHeadIcon along with the gender from Utils.isMan.
                        Bitmap bitmap = loadHeadBitmap(info, false, false);
                        ((RelaListItemView) v).setHeadIcon(bitmap,Utils.isMan(info.relative));
                    } catch (ClassCastException e) {
                    }
                } else {
                    try {
                        ((RelaListItemNullView) v).setPosition(position);
                        ((RelaListItemNullView) v).setInfo( (RelaListNullItem) item);
                        ((RelaListItemNullView) v).setOnItemClickListener(new RelaListItemNullView.OnItemClickListener() {
                            @Override
                            public void onItemClick(boolean bLeftView, int position) {
                                // Either half of a placeholder row opens the general invite
                                // screen.
                                startInvite(true,false);
                            }

                        });

                    } catch (ClassCastException e) {
                    }
                }
            }
            return v;
        }


    }
}
