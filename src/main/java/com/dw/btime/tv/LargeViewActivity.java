/*
 * Shows photos and videos full screen in a LargeView pager. Intent extras choose the source: local
 * file names (merged with an activity's items when editing), event or forum files, one activity's
 * items, or, in album review, every matching item across the baby's activity lists, with more
 * pages fetched from the cloud on demand. onCreate builds the list and sets position. LargeView
 * then calls back on layout, page change, tap, load progress and end-of-list, and those callbacks
 * keep position, the "n/total" title and the description in step. Message receivers handle
 * activity get, delete, update and like replies, rebuilding the list or showing errors and setting
 * dataUpdated, which finishWithResult hands back to the caller. In media-picker mode a set of file
 * JSON strings records the selection and survives recreation through the saved-instance bundle.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.ActivityListRes;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.event.api.EventPost;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.EventMgr;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.LargeView;
import com.dw.btime.view.TextViewEx;
import com.dw.btime.view.VideoActionBar;
import com.google.gson.Gson;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class LargeViewActivity extends BaseActivity implements Animation.AnimationListener,
        LargeView.Listener, LargeView.OnMoreListener, VideoActionBar.OnVideoActionBarClickListener{
    private ProgressBar progressBar;
    /**
     * Shared engine manager used for every activity lookup by baby id and activity id in this
     * screen.
     */
    private ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
    /**
     * The single activity being viewed outside album review; it stays null in album review, event
     * and forum modes, and refreshActionBar, shareToSina and onVideoAction read it only when
     * albumReview is false.
     */
    private Activity activity = null;
    /**
     * Only checked for existence in onCreate; a missing post closes the screen.
     */
    private EventPost eventPost = null;
    private LargeView largeView;
    private TextView titleText;
    private TextViewEx descText;
    private View topBar;
    private View selectedBar;
    private View progressView;
    private View rootView;
    private VideoActionBar videoActionBar;

    /**
     * Whether the top bar and the bottom bar (description, or the selection bar in picker mode)
     * should end up shown; it is saved across recreation and read by onAnimationEnd and onResume
     * to set final visibility.
     */
    private boolean barVisible = true;
    /**
     * Set on the first layout callback from LargeView; deleteCurrentFile does nothing until then.
     */
    private boolean layoutComplete = false;
    private Animation descHideAnim;
    private AnimationSet topShowAnim;
    private AnimationSet bottomShowAnim;
    private AnimationSet topHideAnim;
    private AnimationSet bottomHideAnim;

    /**
     * Zero-based index of the page on screen. It comes from the intent, may be recomputed while
     * items are collected, is updated by onPhotoChanged and is saved for restore.
     */
    private int position = 0;
    private boolean localFile = false;
    private boolean editActivity = false;
    private boolean albumReview = false;
    private boolean mediaPicker = false;
    private boolean fromEvent = false;
    private boolean fromForum = false;
    private boolean fromMall = false;
    private boolean needCheckMax = false;
    private boolean multiSelect = true;
    private boolean isFav = false;
    private int maxPhotos = 0;
    private boolean viewSelectedFile = false;
    private TextView selectedCountText;
    private TextView selectButton;
    /**
     * JSON strings of the files picked in media-picker mode, kept in the order they were added;
     * returned to the caller under "selected_file".
     */
    private LinkedHashSet<String> selectedFiles;
    /**
     * Paths shown in local-file mode; deleteCurrentFile removes entries in place and
     * finishWithResult returns the list as it stands.
     */
    private ArrayList<String> localFileNames = null;
    private List<String> pickerFiles;
    private long babyId = 0;
    private long actId = 0;
    /**
     * In edit mode, the activity items whose file names match local files; they fill the first
     * actiItems.size() pages and the remaining local names follow them. Other modes build a local
     * list and leave this field null.
     */
    private List<ActivityItem> actiItems = null;
    
    /**
     * Id returned by the last requestMoreActivity call; the "/acti/get" receiver ignores replies
     * with any other id, and 0 never matches.
     */
    private int requestId = 0;
    /**
     * True between onPause and onResume; suppresses layout requests and error tips while the
     * screen is hidden.
     */
    private boolean paused = false;
    /**
     * Set whenever a reply changes the underlying data; returned as "data_updated" and kept across
     * recreation.
     */
    private boolean dataUpdated = false;

    /**
     * Only LOAD_STATE_IDLE or LOAD_STATE_LOADING; requestMoreActivities starts a fetch only when
     * idle, so at most one is outstanding.
     */
    private int loadState;
    /**
     * Time of the last onMore that started a fetch; addActivities keeps chaining fetches only
     * within 10 seconds of it.
     */
    private long lastMoreTime = 0;
    /**
     * Activity id whose description is on screen; onPhotoChanged reloads the description only when
     * the new page belongs to a different activity.
     */
    private long curActId = 0;
    /**
     * year, month and albumType select which manager list is shown in album review; year and month
     * both -1 select the local-and-last-upload list instead of a month list.
     */
    private int year = 0;
    private int month = 0;
    private int albumType = 0;
    private final static int LOAD_STATE_IDLE        =   0;
    private final static int LOAD_STATE_LOADING     =   3;
    private boolean backPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepares the SNS agency's Weibo share API with this activity; onActivityResult later
        // forwards auth results to the SNS handlers.
        BTEngine.singleton().getAgencySNS().initWeiboShareAPI(this);
        // Item to open at. collectItems matches a positive value by item id and treats zero or a
        // negative value as a negated index within the activity.
        long itemId = 0;
        Intent intent = getIntent();
        localFile = intent.getBooleanExtra("view_local_file", false);
        editActivity = intent.getBooleanExtra("edit_activity", false);
        fromEvent = intent.getBooleanExtra("from_event", false);
        fromForum = intent.getBooleanExtra("from_forum", false);
        fromMall = intent.getBooleanExtra("is_from_mall", false);
        needCheckMax = intent.getBooleanExtra("need_check_max", false);
        position = intent.getIntExtra("position", 0);
        // Local-file mode needs at least one file name; with none the screen closes before any
        // layout is set.
        if(localFile) {
            localFileNames = intent.getStringArrayListExtra("filename");
            if(localFileNames == null || localFileNames.size() <= 0) {
                finish();
                return;
            }
            // Editing also needs the owning activity, taken either from the object the caller
            // stored in config (frommsg) or by looking it up by baby and activity id; without it
            // the screen closes.
            if(editActivity) {
                babyId = intent.getLongExtra("bid", 0);
                actId = intent.getLongExtra("actId", 0);
                boolean fromMsg = intent.getBooleanExtra("frommsg", false);
                itemId = intent.getLongExtra("itemId", 0);
                if(fromMsg) {
                    activity = (Activity) BTEngine.singleton().getConfig().getSelObject();
                }else{
                    activity = activityMgr.findActivity(babyId, actId);
                }
                if(activity == null) {
                    finish();
                    return;
                }
            }
        }else{
            // Remote content: read the filters used by album review and the ids used to find the
            // starting item.
            albumReview = intent.getBooleanExtra("album_review", false);
            isFav = intent.getBooleanExtra("is_fav", false);
            babyId = intent.getLongExtra("bid", 0);
            actId = intent.getLongExtra("actId", 0);
            boolean fromMsg = intent.getBooleanExtra("frommsg", false);
            itemId = intent.getLongExtra("itemId", 0);
            year = intent.getIntExtra("year", 0);
            month = intent.getIntExtra("month", 0);
            // The default 7 sets both bits collectItems tests (7 & 1 == 1 and 7 & 2 == 2), so
            // photos and videos both pass.
            albumType = intent.getIntExtra("album_type", 7);
            if(!albumReview) {
                if(fromEvent) {
                    // Posts in the "owned" scope are looked up with topic id 0; any other scope
                    // uses the given topic id. A missing post shows a tip and closes.
                    long topicId = intent.getLongExtra("event_topic_id", -1);
                    long postId = intent.getLongExtra("event_post_id", -1);
                    String scope = intent.getStringExtra("scope");
                    EventMgr mgr = BTEngine.singleton().getEventMgr();
                    if("owned".equals(scope)) {
                        eventPost = mgr.getEventPost("owned", 0, postId);
                    }else{
                        eventPost = mgr.getEventPost(scope, topicId, postId);
                    }
                    if(eventPost == null) {
                        CommonUI.showTipInfo(this, R.string.str_event_topic_not_exist);
                        finish();
                        return;
                    }
                } else if(!fromForum) {
                    if(fromMsg) {
                        activity = (Activity) BTEngine.singleton().getConfig().getSelObject();
                    }else{
                        activity = activityMgr.findActivity(babyId, actId);
                    }
                    if(activity == null) {
                        finish();
                        return;
                    }
                }
            } else {
                // Picker inside album review: reads selection limits and the optional list of
                // already chosen files to view.
                mediaPicker = intent.getBooleanExtra("media_picker", false);
                if(mediaPicker) {
                    multiSelect = intent.getBooleanExtra("multi_sel", true);
                    maxPhotos = intent.getIntExtra("max_photos", 0);
                    viewSelectedFile = intent.getBooleanExtra("view_selected_file", false);
                    pickerFiles = intent.getStringArrayListExtra("filename");
                    // The saved bundle takes precedence over the intent, so selections made before
                    // a recreate are not replaced by the caller's initial set.
                    if(savedInstanceState != null) {
                        selectedFiles = (LinkedHashSet<String>) savedInstanceState.getSerializable("large_view.selected_file");
                    }else{
                        selectedFiles = (LinkedHashSet<String>) intent.getSerializableExtra("selected_file");
                    }
                    // From here selectedFiles is non-null in picker mode, so the contains, size
                    // and add calls elsewhere can run on it.
                    if(selectedFiles == null) {
                        selectedFiles = new LinkedHashSet<String>();
                    }
                    // Viewing only the selected files is meaningless with an empty list, so the
                    // screen closes.
                    if(viewSelectedFile && (pickerFiles == null || pickerFiles.size() <= 0)) {
                        finish();
                        return;
                    }
                }
            }
        }

        setContentView(R.layout.large_view);
        rootView = findViewById(R.id.root);
        topBar = findViewById(R.id.top_bar);
        View backButton = topBar.findViewById(R.id.btn_back);
        // Back button returns the same result as the back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
        View deleteButton = topBar.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCurrentFile();
            }
        });
        // Delete is offered only for local files; deleteCurrentFile also returns early in any
        // other mode.
        if(localFile) {
            deleteButton.setVisibility(View.VISIBLE);
        }else{
            deleteButton.setVisibility(View.GONE);
        }
        View moreButton = topBar.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDesc();
            }
        });
        // The more button toggles between description and action bar, so it is hidden in the modes
        // that have no activity description.
        if(localFile || mediaPicker ||fromEvent || fromForum) {
            moreButton.setVisibility(View.GONE);
        }else{
            moreButton.setVisibility(View.VISIBLE);
        }
        View openCommentButton = topBar.findViewById(R.id.btn_comment);
        openCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComment();
            }
        });
        // The comment button is shown only in album review outside the picker.
        if(albumReview && !mediaPicker) {
            openCommentButton.setVisibility(View.VISIBLE);
        }else{
            openCommentButton.setVisibility(View.GONE);
        }

        selectedCountText = (TextView) findViewById(R.id.large_view_selected_photo_ok);
        // Confirms the selection. If nothing was selected, the current page's file becomes the
        // selection, so confirming without tapping select still returns one file. The result
        // carries ok=true.
        selectedCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedFiles == null || selectedFiles.isEmpty()) {
                    if (selectedFiles == null) {
                        selectedFiles = new LinkedHashSet<>();
                    }
                    String f = largeView.getCurrentFileJsonData();
                    if(f != null && !selectedFiles.contains(f)) {
                        selectedFiles.add(f);
                    }
                    updateSelectedCount();
                }
                Intent intent = new Intent();
                intent.putExtra("selected_file", selectedFiles);
                intent.putExtra("ok", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        selectButton = (TextView) findViewById(R.id.large_view_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectToggle();
            }
        });
        selectedBar = findViewById(R.id.large_view_selected_photo_bar);
        // Picker mode shows the select toggle and the count; selectedBar visibility itself is set
        // by onResume and the bar animations.
        if (mediaPicker) {
            selectButton.setVisibility(View.VISIBLE);
            updateSelectedCount();
        } else {
            selectButton.setVisibility(View.GONE);
        }
        titleText = (TextView) topBar.findViewById(R.id.title);

        descText = (TextViewEx) findViewById(R.id.acti_des);
        descText.setMovementMethod(ScrollingMovementMethod.getInstance());
        descText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(albumReview) {
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressView = findViewById(R.id.progress);
        
        // Starts with the cloud-loading indicator hidden.
        setLoadState(LOAD_STATE_IDLE);

        // Screen pixel size caps decoded photo size in LargeView.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;  
        int h = dm.heightPixels;
        largeView = (LargeView) findViewById(R.id.large_view);
        largeView.setPhotoMaxSize(w, h);
        largeView.setListener(this);
        largeView.setOnMoreListener(this);

        // When the description fade ends, the action bar is shown, so toggleDesc swaps the
        // description for the action bar.
        descHideAnim = AnimationUtils.loadAnimation(this, R.anim.timebar_translate_alpha_fade);
        descHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                refreshActionBar();
            }
        });

        // Fills LargeView from the source chosen above; each branch must match how
        // deleteCurrentFile rebuilds the list.
        if(!albumReview) {
            if(localFile) {
                if(editActivity) {
                    // Edit mode keeps type-0 items whose FileData JSON yields a fit-in URL (at
                    // picker thumbnail size) whose file name matches one of the local names.
                    // position takes the current actiItems size when the target item id is met,
                    // before that item's file check.
                    List<ActivityItem> items = activity.getItemList();
                    actiItems = new ArrayList<ActivityItem>();
                    if(items != null) {
                        Gson gson = GsonUtil.createGson();
                        int width = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_w);
                        int height = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_h);
                        for(int i = 0; i < items.size(); i++) {
                            ActivityItem item = items.get(i);
                            if(item != null && item.getType() != null) {
                                if(item.getType() == 0) {
                                    if(item.getItemid() != null && item.getItemid() == itemId) {
                                        position = actiItems.size();
                                    }
                                    if(!TextUtils.isEmpty(item.getData())) {
                                        FileData fileData = null;
                                        // A malformed data string is logged and leaves fileData
                                        // null for the URL helper.
                                        try {
                                            fileData = gson.fromJson(item.getData(), FileData.class);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        String[] urls = ImageUrlUtil.getFitinImageUrl(fileData, width, height, !ImageUrlUtil.isGIF(fileData));
                                        if(urls != null) {
                                            if (containsFile(localFileNames, urls[1])) {
                                                actiItems.add(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The first actiItems.size() names stand for the matched items and the rest
                    // are shown as extra local files; for example 5 names with 3 matches pass
                    // subList(3, 5), the last two names.
                    largeView.setActiItemsAndLocalFiles(
                            actiItems, localFileNames.subList(actiItems.size(), localFileNames.size()));
                } else if (fromEvent) {
                    largeView.setEventSelectedFiles(localFileNames);
                }else if (fromForum) {
                    largeView.setCloudFiles(localFileNames, 0);
                } else {
                    largeView.setLocalFiles(localFileNames);
                }
            } else if (!fromEvent && !fromForum) {
                // Plain activity view shows the activity's type-0 items and opens at the one whose
                // id equals itemId. This list is local, so the actiItems field stays null.
                List<ActivityItem> items = activity.getItemList();
                List<ActivityItem> actiItems = new ArrayList<ActivityItem>();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        ActivityItem item = items.get(i);
                        if (item != null && item.getType() != null) {
                            if (item.getType() == 0) {
                                if (item.getItemid() != null && item.getItemid() == itemId) {
                                    position = actiItems.size();
                                }
                                actiItems.add(item);
                            }
                        }
                    }
                }
                largeView.setActivityItems(actiItems);
                // Recording the shown activity stops the first onPhotoChanged from redoing the
                // same description.
                curActId = actId;
                setDesc(activity);
            }
        } else {
            // Album review shows either the picker's chosen files as cloud files or every matching
            // item from the manager lists.
            if(mediaPicker && viewSelectedFile) {
                largeView.setCloudFiles(pickerFiles, 0);
            }else{
                loadActivity(actId, itemId, isFav);
            }
        }
        // A saved position overrides the computed one; LargeView scrolls there in
        // onLayoutComplete.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("large_view.scroll_position", 0);
        }
        // Title is one-based: position 0 of 12 photos reads "1/12".
        String desc = (position + 1) + "/" + largeView.getPhotoCount();
        titleText.setText(desc);
    }

    /**
     * Collects album-review items, which may also reset position, and hands them to LargeView. It
     * then picks the activity for the description: the one with the given id if the manager has
     * it, otherwise the first activity of the same list collectItems used. The field curActId is
     * updated to match, and the parameter shadows it.
     */
    private void loadActivity(long curActId, long itemId, boolean isFav){
        List<ActivityItem> items = collectItems(curActId, itemId, isFav);
        largeView.setActivityItems(items);
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        Activity activity = activityMgr.findActivity(babyId, curActId);
        if(activity == null) {
            List<Activity> actList;
            if(isFav) {
                actList = activityMgr.getFavActivityList(babyId);
            }else{
                // Same list choice as collectItems, so the fallback activity belongs to the list
                // on screen.
                if (year == -1 && month == -1) {
                    actList = activityMgr.getLocalAndLastUploadActivityList(babyId, albumType);
                } else {
                    actList = activityMgr.getActivityList(babyId, year, month, albumType);
                }
            }
            if(actList != null && actList.size() > 0) {
                activity = actList.get(0);
                if(activity.getActid() != null) {
                    this.curActId = activity.getActid();
                }
            }
        }else{
            this.curActId = curActId;
        }
        setDesc(activity);
    }

    private void openComment() {
    }

    /**
     * Matches by file name only, so paths in different folders with the same name count as equal;
     * empty paths in the list are skipped.
     */
    private boolean containsFile(List<String> list, String file) {
        if(list != null) {
            for(int i = 0; i < list.size(); i++) {
                String path = list.get(i);
                if(!TextUtils.isEmpty(path) && Utils.getFileNameByPath(path).equals(Utils.getFileNameByPath(file))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases LargeView's resources and drops queued progress messages so the handler does
        // not act on views after destruction.
        if (largeView != null) {
            largeView.recycle();
        }
        if (handler != null) {
            handler.removeMessages(MSG_PROGRESS);
            handler.removeMessages(MSG_COMPLETED);
        }
        // Clears and drops the edit-mode item list.
        if(actiItems != null) {
            actiItems.clear();
            actiItems = null;
        }
    }
    
    @Override
    public void onRegisterMessageReceiver() {
        // Reply to a more-activities fetch. Only the reply to the latest request clears the
        // loading state and is applied.
        registerMessageReceiver("/acti/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                Bundle bundle = message.getData();
                int rId = bundle.getInt("requestId", 0);
                if (rId != 0 && rId == requestId) {
                    setLoadState(LOAD_STATE_IDLE);
                    if (isMessageOK(message)) {
                        dataUpdated = true;
                        boolean refresh = bundle.getBoolean("refresh", false);
                        ActivityListRes res = (ActivityListRes) message.obj;
                        List<Activity> actList = res.getList();
                        // A refresh rebuilds the whole list from the manager and restarts at page
                        // 0; otherwise only the returned activities are appended.
                        if (refresh) {
                            position = 0;
                            List<ActivityItem> actiItems = collectItems(0, 0, isFav);
                            largeView.setActivityItems(actiItems);
                            // Layout is requested only while visible; onResume restarts LargeView
                            // otherwise.
                            if (!paused) {
                                largeView.requestLayout();
                            }
                            String desc = (position + 1) + "/" + largeView.getPhotoCount();
                            titleText.setText(desc);
                        } else {
                            addActivities(actList);
                        }
                    } else if (isMessageError(message)) {
                        if(!paused) {
                            CommonUI.showError(LargeViewActivity.this, message.arg1);
                        }
                    }
                }
            }
        });
        // Result of a delete started from the action bar; the wait dialog from deleteCurrentPhoto
        // is hidden first.
        registerMessageReceiver("/acti/del", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                hideWaitDialog();
                if (isMessageOK(message)) {
                    // Album review re-anchors on a neighbour: the previous item when the current
                    // page is the last (position 4 of 5 pages), else the next. loadActivity then
                    // reloads the lists and collectItems puts position on that item. With no
                    // neighbour both ids stay 0.
                    if (albumReview) {
                        dataUpdated = true;
                        largeView.stop();
                        long actId = 0;
                        long itemId = 0;
                        LargeView.MediaItem item;
                        if (position >= largeView.getPhotoCount() - 1) {
                            item = largeView.getPrevItem();
                        } else {
                            item = largeView.getNextItem();
                        }
                        if(item != null) {
                            actId = item.actId;
                            itemId = item.itemId;
                        }
                        loadActivity(actId, itemId, isFav);
                        largeView.start();
                        // Nothing left to show closes the screen with the result.
                        if(largeView.getPhotoCount() <= 0) {
                            finishWithResult();
                        }else{
                            if(titleText != null) {
                                String desc;
                                // If position now points past the end, the title shows the last
                                // page, for example "3/3".
                                if(position >= largeView.getPhotoCount()) {
                                    desc = largeView.getPhotoCount() + "/" + largeView.getPhotoCount();
                                }else {
                                    desc = (position + 1) + "/" + largeView.getPhotoCount();
                                }
                                titleText.setText(desc);
                            }
                        }
                    } else {
                        // Outside album review the whole activity view ends, telling the caller
                        // with act_delete=true.
                        Intent intent = new Intent();
                        intent.putExtra("act_delete", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    CommonUI.showError(LargeViewActivity.this, message.arg1);
                }
            }
        });
        // Update replies are handled like deletes in album review.
        registerMessageReceiver("/acti/update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                hideWaitDialog();
                Bundle bundle = message.getData();
                if (isMessageOK(message)) {
                    if (albumReview) {
                        dataUpdated = true;
                        largeView.stop();
                        LargeView.MediaItem item;
                        long actId = 0;
                        long itemId = 0;
                        if (position >= largeView.getPhotoCount() - 1) {
                            item = largeView.getPrevItem();
                        } else {
                            item = largeView.getNextItem();
                        }
                        if(item != null) {
                            actId = item.actId;
                            itemId = item.itemId;
                        }
                        loadActivity(actId, itemId, isFav);
                        largeView.start();
                        if(largeView.getPhotoCount() <= 0) {
                            finishWithResult();
                        }else{
                            if(titleText != null) {
                                String desc;
                                if(position >= largeView.getPhotoCount()) {
                                    desc = largeView.getPhotoCount() + "/" + largeView.getPhotoCount();
                                }else {
                                    desc = (position + 1) + "/" + largeView.getPhotoCount();
                                }
                                titleText.setText(desc);
                            }
                        }
                    } else {
                        // Outside album review the activity is reloaded by the id in the reply and
                        // its photo items are collected again.
                        long actId = bundle.getLong("actid", 0);
                        activity = activityMgr.findActivity(babyId, actId);
                        List<ActivityItem> items = activity.getItemList();
                        List<ActivityItem> actiItems = null;
                        if (items != null) {
                            for (int i = 0; i < items.size(); i++) {
                                ActivityItem item = items.get(i);
                                if (item != null && item.getType() != null) {
                                    if (item.getType() == 0) {
                                        if (actiItems == null) {
                                            actiItems = new ArrayList<ActivityItem>();
                                        }
                                        actiItems.add(item);
                                    }
                                }
                            }
                        }
                        // position is clamped into the new list: 3 items with position 3 becomes
                        // 2, and an empty-start value below 0 becomes 0. No photo items left
                        // closes the screen.
                        if (actiItems != null) {
                            if (position >= actiItems.size()) {
                                position = actiItems.size() - 1;
                            }
                            if (position < 0) {
                                position = 0;
                            }
                            largeView.stop();
                            largeView.setActivityItems(actiItems);
                            largeView.start();
                            if (titleText != null) {
                                String desc = (position + 1) + "/" + largeView.getPhotoCount();
                                titleText.setText(desc);
                            }
                        }else {
                            finish();
                        }
                    }
                }
            }
        });
        // Favourite add and remove replies: success shows a tip, failure shows the server's error
        // text if any, else the error code.
        registerMessageReceiver("/acti/item/like/add", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                if (isMessageOK(message)) {
                    dataUpdated = true;
                    CommonUI.showTipInfo(LargeViewActivity.this, R.string.favorite_add);
                } else {
                    String errorInfo = getErrorInfo(message);
                    if(!TextUtils.isEmpty(errorInfo)) {
                        CommonUI.showError(LargeViewActivity.this, errorInfo);
                    } else {
                        CommonUI.showError(LargeViewActivity.this, message.arg1);
                    }
                }
            }
        });
        registerMessageReceiver("/acti/item/like/del", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                if (isMessageOK(message)) {
                    dataUpdated = true;
                    CommonUI.showTipInfo(LargeViewActivity.this, R.string.favorite_remove);
                } else {
                    String errorInfo = getErrorInfo(message);
                    if(!TextUtils.isEmpty(errorInfo)) {
                        CommonUI.showError(LargeViewActivity.this, errorInfo);
                    } else {
                        CommonUI.showError(LargeViewActivity.this, message.arg1);
                    }
                }
            }
        });
    }
    
    @Override
    public void onResume() {
        // Restarts LargeView and reapplies bar visibility without animation, since barVisible may
        // have been restored while the views kept their layout defaults.
        super.onResume();
        paused = false;
        largeView.start();
        if(barVisible) {
            topBar.setVisibility(View.VISIBLE);
            if(mediaPicker) {
                selectedBar.setVisibility(View.VISIBLE);
            }
        }else{
            topBar.setVisibility(View.INVISIBLE);
            descText.setVisibility(View.INVISIBLE);
            selectedBar.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops LargeView while hidden; paused suppresses layout requests and error tips.
        paused = true;
        largeView.stop();
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the bar flag and update flag; position and the selection are read from the same
        // bundle in onCreate.
        barVisible = savedInstanceState.getBoolean("large_view.bar_visible", true);
        dataUpdated = savedInstanceState.getBoolean("large_view.scroll_updated", false);
    }
    
    @Override 
    protected void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate and onRestoreInstanceState.
        outState.putBoolean("large_view.bar_visible", barVisible);
        outState.putInt("large_view.scroll_position", position);
        outState.putBoolean("large_view.scroll_updated", dataUpdated);
        outState.putSerializable("large_view.selected_file", selectedFiles);
    }
    
    @Override
    public void onLayoutComplete(boolean changed) {
        // Runs on each layout pass, re-scrolling to position, and from then on allows local
        // deletes.
        layoutComplete = true;
        largeView.scrollToImage(position);
    }
    
    @Override
    public void onPhotoChanged(int index) {
        // Keeps position and the one-based title in step with the page LargeView shows.
        position = index;
        String desc = (position + 1) + "/" + largeView.getPhotoCount();
        titleText.setText(desc);

        // In picker mode the select toggle reflects whether this page's file is already selected.
        if(mediaPicker) {
            String fileData = largeView.getCurrentFileJsonData();
            if(fileData != null && selectedFiles.contains(fileData)) {
                selectButton.setSelected(true);
            }else{
                selectButton.setSelected(false);
            }
        }
        // For remote items, crossing into another activity's page loads that activity's
        // description and updates actId, which favourites and video playback use.
        if(!localFile) {
            LargeView.MediaItem item = largeView.getCurrentItem();
            if(item != null && curActId != item.actId) {
                curActId = item.actId;
                Activity curActivity = BTEngine.singleton().getActivityMgr().findActivity(babyId, item.actId);
                setDesc(curActivity);
                if(curActivity != null && curActivity.getActid() != null) {
                    actId = curActivity.getActid();
                }
            }
        }
    }

    /**
     * The description is shown only when the activity has non-empty text and the picker is off;
     * otherwise it is cleared, which also keeps showBars and onAnimationEnd from showing it.
     */
    private void setDesc(Activity activity) {
        if (activity!=null && !TextUtils.isEmpty(activity.getDes()) && !mediaPicker) {
            updateDesc(activity);
            if(barVisible) {
                descText.setVisibility(View.VISIBLE);
            }else {
                descText.setVisibility(View.INVISIBLE);
            }
        } else {
            descText.setText("");
            descText.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void onClick(int index, boolean video) {
        // A tap on a video plays it. In event and forum views a tap closes the screen instead of
        // showing the bars. Otherwise it toggles the bars.
        if(video) {
            LargeView.MediaItem item = largeView.getCurrentItem();
            if(item != null) {
                playVideoItem(item);
            }
        } else if (fromEvent || fromForum) {//点击查看大图不用弹出topBar(actionBar)
            finishWithResult();
        } else {
            if (barVisible) {
                hideBars();
            } else {
                showBars();
            }
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back acts on key-up only after a key-down in this activity, so a key-up whose press
        // began elsewhere is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            finishWithResult();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Records the press and lets the base class handle the key-down.
            backPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Weibo SSO handler and the Tencent API, which complete logins
        // started from the share actions.
        SsoHandler ssoHandler = BTEngine.singleton().getAgencySNS().getSsoHandler();
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        Tencent tencent = BTEngine.singleton().getAgencySNS().getTencent();
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateDesc(Activity activity) {
        try {
            // Scrolls the description back to the top before replacing it, so a long earlier text
            // does not leave the new one scrolled.
            descText.scrollTo(0, 0);
            CharSequence text = SmileyParser.getInstance().addSmileySpans(this, activity.getDes().trim(), false);
            descText.setText(text);
        } catch (StringIndexOutOfBoundsException e) {
            descText.setText(activity.getDes().trim());
        } catch (Exception e) {            
        }
    }
    
    private void playVideoItem(LargeView.MediaItem item) {
        // Only type-1 items with file data are played, using the current actId and babyId.
        if (item!=null && item.type==1 && item.fileData!=null) {
            playVideo(actId, babyId, item.local, item.fileData);
        }
    }
    
    /**
     * Appends the items of newly fetched activities (type null, 0 or 1), stamping each with its
     * activity id so a page can be traced back to its activity.
     */
    private void addActivities(List<Activity> actList) {
        List<ActivityItem> newItems = new ArrayList<ActivityItem>();
        if (actList != null) {
            for (Activity act : actList) {
                List<ActivityItem> items = act.getItemList();
                if (items != null) {
                    for (ActivityItem item : items) {
                        if (item != null && (item.getType() == null || item.getType() == 0
                                || item.getType() == 1)) {
                            item.setActid(act.getActid());
                            newItems.add(item);
                        }
                    }
                }
            }
        }
        
        if (newItems.size() > 0) {
            largeView.addActivityItems(newItems);
            if (!paused) {
                largeView.requestLayout();
            }
            // position moves forward by one while it is below the new count, and the title is
            // refreshed.
            if (position < largeView.getPhotoCount()) {
                position++;
            }

            String desc = (position + 1) + "/" + largeView.getPhotoCount();
            titleText.setText(desc);
        } else {
            // A fetch that brought no usable items starts another one if the cloud has more and
            // the last onMore was under 10 seconds ago: a reply 3000 ms after onMore fetches
            // again, one at 12000 ms does not.
            if ((System.currentTimeMillis() - lastMoreTime < 10000L) && BTEngine.singleton().getActivityMgr().hasMoreActivityOnCloud(babyId, year, month, albumType)) {
                requestMoreActivities();
            }
        }
    }
    
    /**
     * Flattens the chosen activity list into pages. The picker skips local activities and local
     * items, favourites mode keeps only favoured items, a null type counts as 0, and albumType
     * bits decide which types pass.
     */
    private List<ActivityItem> collectItems(long actId, long itemId, boolean fav) {
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        List<Activity> actList;
        if(fav) {
            actList = activityMgr.getFavActivityList(babyId);
        }else{
            if (year == -1 && month == -1) {
                actList = activityMgr.getLocalAndLastUploadActivityList(babyId, albumType);
            } else {
                actList = activityMgr.getActivityList(babyId, year, month, albumType);
            }
        }
        
        List<ActivityItem> items = new ArrayList<ActivityItem>();
        if (actList != null) {
            for (Activity act : actList) {
                if (mediaPicker && ActivityMgr.isLocal(act)) {
                    continue;
                }
                List<ActivityItem> actiItems = act.getItemList();
                if (actiItems != null) {
                    for (int i=0; i<actiItems.size(); i++) {
                        ActivityItem item = actiItems.get(i);
                        if (item != null && item.getItemid() != null) {
                            long id = item.getItemid();
                            // An activity without an id is checked for favour under id 0.
                            if((!fav || activityMgr.isFavor(babyId, act.getActid() == null ? 0L : act.getActid(), id)) && (!mediaPicker || !ActivityMgr.isLocal(item))) {
                                int type = (item.getType() == null) ? 0 : item.getType();
                                // album type bit 1: photos, bit 2: videos
                                if ((((albumType & 1) == 1) && type == 0)
                                        || (((albumType & 2) == 2) && type == 1)) {
                                    // In the target activity, a positive itemId matches by item
                                    // id; otherwise the item at index -itemId is chosen, so itemId
                                    // -2 picks the third item and 0 the first. position is the
                                    // index in the flattened list.
                                    if (act.getActid() != null && act.getActid() == actId) {
                                        if (itemId > 0) {
                                            if (item.getItemid() != null && item.getItemid() == itemId) {
                                                position = items.size();
                                            }
                                        } else if (i == -itemId) {
                                            position = items.size();
                                        }
                                    }
                                    // Stamps the activity id so LargeView items and later lookups
                                    // know their owner.
                                    item.setActid(act.getActid());
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * The picker returns its selection with ok=false (left without confirming); other modes return
     * the local file names as they stand, possibly shortened by deletes. data_updated is always
     * included.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        if (mediaPicker) {
            intent.putExtra("selected_file", selectedFiles);
            intent.putExtra("ok", false);
        } else {
            intent.putStringArrayListExtra("filename", localFileNames);
        }
        intent.putExtra("data_updated", dataUpdated);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Asks before deleting; the message follows the item type (0 photo text, 1 video text,
     * otherwise empty), and confirming starts deleteCurrentPhoto.
     */
    private void confirmDelete() {
        LargeView.MediaItem item = largeView.getCurrentItem();
        if (item == null) {
            return;
        }
        String content = "";
        if (item.type == 0) {
            content = getResources().getString(R.string.str_del_photo);
        } else if (item.type == 1) {
            content = getResources().getString(R.string.str_del_video);
        }
        BTDialog.showCommonDialog(LargeViewActivity.this,
                getResources().getString(R.string.str_prompt),
                content,
                null, true,
                getResources().getString(R.string.str_ok),
                getResources().getString(R.string.str_cancel),
                new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        deleteCurrentPhoto();
                    }
                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * The action bar is created once over rootView and reused; the favour state is refreshed only
     * when the favour button is shown.
     */
    private void showActionBar(boolean deleteVisible, boolean favorVisible) {
        if (videoActionBar == null) {
            videoActionBar = new VideoActionBar(this, rootView);
            videoActionBar.setListener(this);
        }
        videoActionBar.setDeleteTvVisible(deleteVisible);
        videoActionBar.setFavorBtnVisible(favorVisible);

        if(favorVisible) {
            boolean isFavor = isCurrentFavor();
            videoActionBar.setFavorBtnState(isFavor);
        }

        videoActionBar.showActionBar();
    }

    /**
     * In album review the permissions come from the current page's activity; otherwise from the
     * single activity. Without a current item nothing is shown.
     */
    private void refreshActionBar(){
        if(largeView == null) {
            return;
        }
        Activity activity = null;
        if (albumReview) {
            LargeView.MediaItem item = largeView.getCurrentItem();
            if (item == null) {
                return;
            }
            activity = activityMgr.findActivity(babyId, item.actId);
        } else {
            activity = this.activity;
        }
        boolean deleteVisible = isAllowActivityDel(activity);
        boolean favorVisible = isAllowActivityFavor(activity);

        if(deleteVisible){
            showActionBar(true, favorVisible);
        }else {
            showActionBar(false, favorVisible);
        }
    }

    /**
     * Runs Weibo authorisation, then shares on success. Inside the callback a local isVideo
     * shadows the parameter and is recomputed from the current page or activity, as in
     * onVideoAction.
     */
    private void shareToSina(final boolean isVideo, final int style) {
        BTEngine.singleton().getAgencySNS().authFromSina(this, isVideo, style, new AgencySNS.OnSinaAuthListener() {
            @Override
            public void onAuth(int result, String token, String uid, String expires) {
                if (result == 0 && largeView != null) {
                    Activity act;
                    boolean isVideo = false;
                    if (albumReview) {
                        LargeView.MediaItem item = largeView.getCurrentItem();
                        if (item == null) {
                            return;
                        }
                        isVideo = (item.type == 1);
                        act = activityMgr.findActivity(babyId, item.actId);
                    } else {
                        // Outside album review the share counts as video when the activity has any
                        // type-1 item.
                        isVideo = Utils.getActiItem(activity.getItemList(),
                                1) != null;
                        act = activity;
                    }
                    if (isVideo) {
                        BTEngine.singleton().getAgencySNS().sendActiToSina(LargeViewActivity.this,
                                act, largeView.getCurrentFilePath(), null, null, babyId);
                    } else {
                        BTEngine.singleton().getAgencySNS().sendImageToSina(LargeViewActivity.this,
                                largeView.getCurrentFilePath());
                    }
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 256 is the indeterminate wait dialog shown by showWaitDialog.
            case 256:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.waiting));
                dlg.setIndeterminate(true);
                dlg.setCancelable(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 256:
                // Each time it is shown the dialog is made non-cancelable, overriding the setting
                // made at creation.
                dialog.setCancelable(false);
                break;
        default:
            break;
        }
    }

    protected void hideWaitDialog() {
        // dismissDialog throws IllegalArgumentException for a dialog never shown; catching it lets
        // replies hide the dialog whether or not it was opened.
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    protected void showWaitDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {
        }
    }

    private void saveCurrentMedia() {
        // Saves the current page with the video or photo saver according to its type.
        LargeView.MediaItem item = largeView.getCurrentItem();
        if (item != null) {
            if (item.type == 1) {
                saveVideo(item.local, item.fileData);
            } else {
                savePhoto(item.local, item.fileData);
            }
        }
    }

    /**
     * Removes the current local file from the list. With one file left the list is emptied and the
     * screen closes with the result.
     */
    private void deleteCurrentFile(){
        if(!layoutComplete || !localFile) {
            return;
        }
        if(localFileNames.size() == 1) {
            localFileNames.clear();
            finishWithResult();
            finish();
        }else{
            // position is clamped before removal and again after, so removing the last of 4 files
            // (index 3) leaves position 2 and the title "3/3".
            if(position >= localFileNames.size()) {
                position = localFileNames.size() - 1;
            }
            if(position < 0) {
                position = 0;
            }
            localFileNames.remove(position);
            // In edit mode the first pages are activity items, so the item at the same index is
            // dropped to keep names and items aligned.
            if(editActivity) {
                if(position >= 0 && position < actiItems.size()) {
                    actiItems.remove(position);
                }
            }
            if(position >= localFileNames.size()) {
                position = localFileNames.size() - 1;
            }
            // LargeView is stopped while its list is replaced in the same form onCreate used, then
            // restarted.
            largeView.stop();
            if(editActivity) {
                largeView.setActiItemsAndLocalFiles(actiItems, localFileNames.subList(actiItems.size(), localFileNames.size()));
            } else if (fromEvent) {
                largeView.setEventSelectedFiles(localFileNames);
            }else {
                largeView.setLocalFiles(localFileNames);
            }
            largeView.start();
            String desc = (position + 1) + "/" + largeView.getPhotoCount();
            titleText.setText(desc);
        }
    }

    /**
     * Builds the bar animations on first use: show fades in while sliding from one own height
     * above (top) or below (bottom), hide does the reverse, each over 200 ms with this activity as
     * listener.
     */
    private void initAnimations() {
        if (topShowAnim == null) {
            topShowAnim = new TransformAnimationSet();
            topShowAnim.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
            topShowAnim.addAnimation(alpha);
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0);
            topShowAnim.addAnimation(anim);
            topShowAnim.setDuration(200);
            topShowAnim.setAnimationListener(this);
        }
        if (bottomShowAnim == null) {
            bottomShowAnim = new TransformAnimationSet();
            bottomShowAnim.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
            bottomShowAnim.addAnimation(alpha);
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0);
            bottomShowAnim.addAnimation(anim);
            bottomShowAnim.setDuration(200);
            bottomShowAnim.setAnimationListener(this);
        }
        
        if (topHideAnim == null) {
            topHideAnim = new TransformAnimationSet();
            topHideAnim.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
            topHideAnim.addAnimation(alpha);
            SlideTranslateAnimation anim = new SlideTranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1);
            topHideAnim.addAnimation(anim);
            topHideAnim.setDuration(200);
            topHideAnim.setAnimationListener(this);
        }
        
        if (bottomHideAnim == null) {
            bottomHideAnim = new TransformAnimationSet();
            bottomHideAnim.setInterpolator(new AccelerateInterpolator());
            AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
            bottomHideAnim.addAnimation(alpha);
            SlideTranslateAnimation anim = new SlideTranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1);
            bottomHideAnim.addAnimation(anim);
            bottomHideAnim.setDuration(200);
            bottomHideAnim.setAnimationListener(this);
        }
    }
    
    private static boolean isVisible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }
    
    /**
     * The flag is set first because onAnimationEnd reads it to set final visibility. Only bars
     * that are visible are animated: the selection bar in picker mode, the description otherwise.
     */
    private void hideBars() {
        barVisible = false;
        initAnimations();
        topBar.clearAnimation();
        selectedBar.clearAnimation();
        descText.clearAnimation();
        if (isVisible(topBar)) {
            topBar.startAnimation(topHideAnim);
        }

        if(mediaPicker) {
            if (isVisible(selectedBar)) {
                selectedBar.startAnimation(bottomHideAnim);
            }
        }else{
            if (isVisible(descText)) {
                descText.startAnimation(bottomHideAnim);
            }
        }
    }

    /**
     * A visible description fades out and the action bar appears when the fade ends; a hidden
     * description opens the action bar at once.
     */
    private void toggleDesc() {
        if(descText != null) {
            if (isVisible(descText)) {
                barVisible = false;
                descText.clearAnimation();
                descText.startAnimation(descHideAnim);
                descText.setVisibility(View.INVISIBLE);
            } else {
                refreshActionBar();
            }
        }
    }
    
    /**
     * Mirror of hideBars. The description animates in only when it has text, so an empty one is
     * not shown.
     */
    private void showBars() {
        barVisible = true;
        initAnimations();
        topBar.clearAnimation();
        selectedBar.clearAnimation();
        descText.clearAnimation();
        if (!isVisible(topBar)) {
            topBar.startAnimation(topShowAnim);
        }
        if(mediaPicker) {
            if (!isVisible(selectedBar)) {
                selectedBar.startAnimation(bottomShowAnim);
            }
        }else{
            if (!isVisible(descText) && !TextUtils.isEmpty(descText.getText().toString())) {
                descText.startAnimation(bottomShowAnim);
            }
        }
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }
    
    /**
     * Shared by all four bar animations: since they change only drawing, this sets the real
     * visibility once they end, following barVisible.
     */
    @Override
    public void onAnimationEnd(Animation arg0) {
        if (barVisible) {
            topBar.setVisibility(View.VISIBLE);
            if(mediaPicker) {
                selectedBar.setVisibility(View.VISIBLE);
            }else {
                if (!TextUtils.isEmpty(descText.getText().toString())) {
                    descText.setVisibility(View.VISIBLE);
                } else {
                    descText.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            topBar.setVisibility(View.INVISIBLE);
            if(mediaPicker) {
                selectedBar.setVisibility(View.INVISIBLE);
            }else {
                descText.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    
    /**
     * For the current non-video page, a progress report for its own path is posted to the handler,
     * which shows the spinner on the handler's thread.
     */
    @Override
    public void onProgress(String url, int total, int index) {
        if (largeView != null) {
            LargeView.MediaItem item = largeView.getCurrentItem();
            if (item != null) {
                if (item != null && item.type != 1
                        && url.equals(largeView.getCurrentFilePath()) && handler != null) {
                    Message msg = handler.obtainMessage(MSG_PROGRESS);
                    msg.arg1 = total;
                    msg.arg2 = index;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void onLoad(String url) {
        // Load finished for the current page's path: the spinner is hidden through the handler.
        if (url.equals(largeView.getCurrentFilePath()) && handler != null) {
            Message msg = handler.obtainMessage(MSG_COMPLETED);
            handler.sendMessage(msg);
        }
    }

    private static final int MSG_PROGRESS = 1;
    private static final int MSG_COMPLETED = 2;

    /**
     * Turns progress and completion messages into spinner visibility changes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS: {
                    showLoading(true);
                    break;
                }
                case MSG_COMPLETED: {
                    showLoading(false);
                    break;
                }
            }
        }
    };

    /**
     * Shows or hides the spinner only when its visibility actually changes.
     */
    private void showLoading(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                if (progressBar.getVisibility() == View.INVISIBLE || progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }else {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void startScroll() {
        // Scrolling to another page hides any spinner left from the previous page.
        showLoading(false);
    }

    @Override
    public void onMore() {
        // The list of chosen files is fixed, so reaching its end fetches nothing.
        if(viewSelectedFile) {
            return;
        }
        if(BTEngine.singleton().getActivityMgr().hasMoreActivityOnCloud(babyId, year, month, albumType)) {
            // The time is recorded so addActivities can keep fetching while new pages bring no
            // media.
            lastMoreTime = System.currentTimeMillis();
            requestMoreActivities();
        }
    }

    private void requestMoreActivities() {
        // Fetches only in album review, not for the -1/-1 list, and only when idle; the returned
        // id is matched by the "/acti/get" receiver.
        if(albumReview && (year != -1 || month != -1) && loadState == LOAD_STATE_IDLE) {
            requestId = BTEngine.singleton().getActivityMgr().requestMoreActivity(babyId, "baby", year, month, albumType);
            setLoadState(LOAD_STATE_LOADING);
        }
    }

    private void setLoadState(int loadState) {
        // The loading view follows the state: visible only while LOADING.
        this.loadState = loadState;
        if(loadState == LOAD_STATE_LOADING) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }
    private void deleteCurrentPhoto() {
        LargeView.MediaItem item = largeView.getCurrentItem();
        if (item != null && item.fileData != null) {
            // The wait dialog is shown only when a delete or update request was started; its reply
            // hides it.
            if (deleteOrUpdatePhotoActivity((FileData)item.fileData, babyId, item.actId)) {
                showWaitDialog();
            }
        }
    }

    /**
     * Shows the count alone when there is no limit (maxPhotos 0 or less), otherwise count and
     * limit.
     */
    private void updateSelectedCount() {
        int count = selectedFiles.size();
        if(maxPhotos <= 0) {
            selectedCountText.setText(getString(R.string.select_photo_format_1, count));
        }else{
            selectedCountText.setText(getString(R.string.select_photo_format, count, maxPhotos));
        }
    }

    /**
     * Toggles the current page's file in the selection. Mall pickers first reject photos under 800
     * px wide. With needCheckMax and maxPhotos 9, a tenth selection shows a tip instead.
     * Single-select replaces the selection and returns it at once with ok=true.
     */
    private void onSelectToggle() {
        String currentFileData = largeView.getCurrentFileJsonData();
        final int minWidth = 800;
        if(currentFileData != null) {
            if (fromMall && Utils.checkPhotoSizeInvalid(currentFileData, minWidth)) {
                CommonUI.showTipInfo(this, R.string.str_mall_customize_photo_too_small);
                return;
            }
            if(selectedFiles.contains(currentFileData)) {
                selectedFiles.remove(currentFileData);
                selectButton.setSelected(false);
                updateSelectedCount();
            }else if(multiSelect){
                if(needCheckMax) {
                    if (maxPhotos > selectedFiles.size()) {
                        selectButton.setSelected(true);
                        selectedFiles.add(currentFileData);
                        updateSelectedCount();
                    } else {
                        CommonUI.showTipInfo(this, getString(R.string.select_photo_up_to, maxPhotos));
                    }
                }else {
                    selectButton.setSelected(true);
                    selectedFiles.add(currentFileData);
                    updateSelectedCount();
                }
            }else{
                selectedFiles.clear();
                selectedFiles.add(currentFileData);
                Intent intent = new Intent();
                intent.putExtra("selected_file", selectedFiles);
                intent.putExtra("ok", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Handles action-bar buttons by code. The activity is resolved as in refreshActionBar, and the
     * baby's nickname, or empty text when the baby is not found, is passed as the share title.
     */
    @Override
    public void onVideoAction(int action) {
        if(largeView == null) {
            return;
        }
        Activity act;
        boolean isVideo = false;
        if (albumReview) {
            LargeView.MediaItem item = largeView.getCurrentItem();
            if (item == null) {
                return;
            }
            isVideo = (item.type == 1);
            act = activityMgr.findActivity(babyId, item.actId);
        } else {
            isVideo = Utils.getActiItem(activity.getItemList(),
                    1) != null;
            act = activity;
        }
        BabyData babyData = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        String view = "";
        if (babyData != null) {
            view = babyData.getNickName();
        }
        switch (action) {
            // Codes 0 and 1 make the same calls, differing only in the last argument; videos are
            // sent with the activity URL, photos with the file path.
            case 0:
                if(isVideo) {
                    BTEngine.singleton().getAgencySNS().sendActVideoMessage(view, "", largeView.getCurrentFilePath(), Utils.getActiUrl(act), 0);
                }else{
                    BTEngine.singleton().getAgencySNS().sendMessageToWX(view, "", largeView.getCurrentFilePath(), "", 0);
                }
                break;
            case 1:
                if(isVideo) {
                    BTEngine.singleton().getAgencySNS().sendActVideoMessage(view, "", largeView.getCurrentFilePath(), Utils.getActiUrl(act), 1);
                }else{
                    BTEngine.singleton().getAgencySNS().sendMessageToWX(view, "", largeView.getCurrentFilePath(), "", 1);
                }
                break;
            // Videos are shared with the activity URL and the current file URL; photos as a file
            // path.
            case 2:
                if(isVideo) {
                    BTEngine.singleton().getAgencySNS().shareToQQ(this, Utils.getActiUrl(act),
                            getResources().getString(R.string.str_title_bar_title_addnew),
                            getCurrentFileUrl(),
                            getResources().getString(R.string.str_share_qqzone_title_1), false, null);
                }else{
                    BTEngine.singleton().getAgencySNS().shareToQQ(this, "", "", largeView.getCurrentFilePath(), "", true, null);
                }
                break;
            case 3:
                // When getSinaState returns 2 the item is sent directly; otherwise login runs
                // first through shareToSina.
                if (Utils.getSinaState() == 2) {
                    if(isVideo) {
                        BTEngine.singleton().getAgencySNS().sendActiToSina(this,
                                act, largeView.getCurrentFilePath(), null, null, babyId);
                    }else{
                        BTEngine.singleton().getAgencySNS().sendImageToSina(this, largeView.getCurrentFilePath());
                    }
                } else {
                    shareToSina(false, 0);
                }
                break;
            case 4:
                // Shares the activity URL and its photo URL.
                BTEngine.singleton().getAgencySNS().shareToQzone(this, "", Utils.getActiUrl(act), "", Utils.getActPhotoUrl(act), null, false);
                break;
            case 5:
                onFavorClick();
                break;
            case 6:
                saveCurrentMedia();
                break;
            case 7:
                confirmDelete();
                break;
        }
    }

    private void onFavorClick(){
        // Items still local cannot be favoured, so a tip is shown instead.
        if(isCurrentLocal()) {
            CommonUI.showTipInfo(this, R.string.str_show_isuploading_toast);
        }else{
            if(isCurrentFavor()){
                removeFavor();
            }else{
                addFavor();
            }
        }
    }

    /**
     * Favours the current item under the current actId, passing the activity's time in
     * milliseconds, or 0 when the activity or its time is missing.
     */
    private void addFavor(){
        long itemId = 0;
        long time = 0;
        LargeView.MediaItem item = largeView.getCurrentItem();
        if(item != null) {
            itemId = item.itemId;
            Activity activity = BTEngine.singleton().getActivityMgr().findActivity(babyId, actId);
            if(activity != null && activity.getActiTime() != null) {
                time = activity.getActiTime().getTime();
            }
        }
        BTEngine.singleton().getActivityMgr().addFavorFiles(babyId, actId, itemId, time);
    }

    private void removeFavor(){
        long itemId = getCurrentItemId();
        BTEngine.singleton().getActivityMgr().deleteFavorFiles(babyId, actId, itemId);
    }

    /**
     * Item id of the current page, or 0 when there is none.
     */
    private long getCurrentItemId(){
        long itemId = 0;
        LargeView.MediaItem item = largeView.getCurrentItem();
        if(item != null) {
            itemId = item.itemId;
        }
        return itemId;
    }

    /**
     * Favour state of the current page under the current actId.
     */
    private boolean isCurrentFavor(){
        return BTEngine.singleton().getActivityMgr().isFavor(babyId, actId, getCurrentItemId());
    }

    private boolean isCurrentLocal(){
        LargeView.MediaItem item = largeView.getCurrentItem();
        if(item == null) {
            return false;
        }else{
            return item.local;
        }
    }

    /**
     * Local items give their file path; remote items give the second URL returned by
     * ImageUrlUtil.getFileUrl, or null when none.
     */
    private String getCurrentFileUrl(){
        String url = null;
        LargeView.MediaItem item = largeView.getCurrentItem();
        if(item != null) {
            if(item.local) {
                LocalFileData fileData = (LocalFileData) item.fileData;
                url = fileData.getFilePath();
            }else{
                FileData fileData = (FileData) item.fileData;
                String[] urls = ImageUrlUtil.getFileUrl(fileData);
                if(urls != null) {
                    url = urls[1];
                }
            }
        }
        return url;
    }
    
    /**
     * Animation set built without a shared interpolator that reports changing only the
     * transformation matrix, not the view bounds, which the framework uses when deciding what to
     * invalidate.
     */
    static class TransformAnimationSet extends AnimationSet {
        TransformAnimationSet() {
            super(false);
        }
        
        @Override
        public boolean willChangeBounds() {
            return false;
        }
        
        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }
    }
    
    /**
     * Translate animation that reports changing only the transformation matrix, not the bounds,
     * used for sliding bars out.
     */
    static class SlideTranslateAnimation extends TranslateAnimation {
        public SlideTranslateAnimation(int fromXType, float fromXValue,
                int toXType, float toXValue, int fromYType, float fromYValue,
                int toYType, float toYValue) {
            super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }
        
        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }
    }
}
