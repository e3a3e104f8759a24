/*
 * Shows one baby's activity timeline on a TV screen as a single-row horizontal gallery, with a
 * slide-in year/month calendar for jumping to a month. loadBabyData shows any cached activities
 * and media statistics at once, then asks for a full refresh. Replies arrive on the "/acti/get"
 * and "/acti/album/statis/get" receivers, which route them by request id to loadActivities
 * (replace), applyActivityList (prepend) or onMoreActivity (append). The year/month cursor, the
 * year tree behind the calendar and the activity list parallel to items are held on the lazily
 * obtained TVActivityMgr. D-pad left and right at the gallery's ends page to the adjacent month,
 * and mergeDays then gives each item its age or festival label.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.base_library.base.FileItem;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.base_library.utils.DWCommonUtils;
import com.dw.btime.base_library.utils.DWNetWorkUtils;
import com.bravero.webser.activity.api.ActivityListRes;
import com.bravero.webser.activity.api.ActivityStatis;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.TVActivityMgr;
import com.dw.btime.module.qbb_fun.imageloader.DWImageUrlUtil;
import com.dw.btime.module.qbb_fun.imageloader.ImageLoaderUtil;
import com.dw.btime.util.DateUtils;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ScaleUtils;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.Common;
import com.dw.btime.view.tv.CalendarChild;
import com.dw.btime.view.tv.CalendarChild_;
import com.dw.btime.view.tv.CalendarGroup;
import com.dw.btime.view.tv.CalendarGroup_;
import com.dw.btime.view.tv.CalendarHeader;
import com.dw.btime.view.tv.GalleryMediaItem;
import com.dw.btime.view.tv.GalleryMediaItem_;
import com.dw.btime.view.tv.LoadingImageView;
import com.dw.btime.view.tv.MyExpandableListView;
import com.dw.core.imageloader.request.target.ITarget;
import com.dw.core.imageloader.request.target.SimpleITarget;
import com.dw.btime.engine.BTMessageLooper;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.androidannotations.annotations.res.DimensionRes;
import org.bangbang.support.v4.widget.AdapterView;
import org.bangbang.support.v4.widget.HGridView;

@EActivity(R.layout.tv_timeline_activity)
public class TVTimelineActivity extends BaseActivity {
    /**
     * Log tag used by the calendar group expand, collapse and nothing-selected listeners.
     */
    public static final String TAG = TVTimelineActivity.class.getSimpleName();
    /**
     * Single-row horizontal grid whose adapter is TimeLineAdapter over items; its selection drives
     * the paging flags and the calendar indices.
     */
    @ViewById
    public HGridView gallery;
    /**
     * Takes focus whenever the calendar closes; hidden when a month loads empty outside the
     * calendar-jump path.
     */
    @ViewById
    public ImageView coverImage;
    /**
     * Shown only while state is STATE_LOADING, as set by setState.
     */
    @ViewById
    public View loadingView;
    /**
     * Bound to the back_tv view: it shows the baby's nickname, and clicking it finishes the
     * screen.
     */
    @ViewById(R.id.back_tv)
    public TextView nicknameText;
    /**
     * Shown when a loaded month or a returned list has no activities; initViews sets its width to
     * 800 scaled units.
     */
    @ViewById(R.id.iv_empty)
    public ImageView emptyView;
    /**
     * Hidden by hideRunnable, which scheduleHideControls posts to run five seconds later.
     */
    @ViewById
    public TextView tipText;
    /**
     * Spinner container; every request helper turns it on, and the "/acti/get" receiver turns it
     * off on each message.
     */
    @ViewById
    public LinearLayout loadingLayout;
    @ViewById
    public LoadingImageView loadingImage;
    /**
     * Shows a loading state from the moment the calendar opens until the statistics reply is
     * handled.
     */
    @ViewById
    public CalendarHeader calendarHeader;
    /**
     * Calendar panel; when animated, its final visibility is set by the slide animation listeners
     * rather than at the call site.
     */
    @ViewById
    public RelativeLayout calendarLayout;
    /**
     * Only its top padding is adjusted here; the calendar adapter and listeners are attached to
     * timeList.
     */
    @ViewById
    public MyExpandableListView calendarList;
    /**
     * Expandable adapter over the manager's year tree; created in initViews, and re-created by
     * updateCalendarView if null.
     */
    public CalendarAdapter calendarAdapter;
    /**
     * Raw dimension values; initViews casts each to int and passes it through ScaleUtils.scale
     * before applying it.
     */
    @DimensionRes
    public float thumbWidth;
    @DimensionRes
    public float thumbHeight;
    @DimensionRes
    public float backTopMargin;
    @DimensionRes(R.dimen.tv_back_height)
    public float backHeight;
    @DimensionRes(R.dimen.tv_back_width)
    public float backWidth;
    @DimensionRes
    public float headerHeight;
    @DimensionRes
    public float galleryHeight;
    @DimensionRes
    public float galleryTopMargin;
    @DimensionRes
    public float galleryBottomMargin;
    @DimensionRes
    public float loadingWidth;
    /**
     * Overlay faded in and out together with the calendar panel.
     */
    @ViewById
    public ImageView calendarShadow;
    /**
     * Year/month list inside the calendar; groups are years and children are months.
     */
    @ViewById(R.id.timeList)
    public MyExpandableListView timeList;
    /**
     * Its end listener, set in setupAnimations, leaves the calendar and shadow visible.
     */
    @AnimationRes
    public Animation slideInAnim;
    @AnimationRes
    public Animation slideOutAnim;
    /**
     * Alpha animations built in setupAnimations and used only on calendarShadow.
     */
    public Animation fadeInAnim;
    public Animation fadeOutAnim;

    /**
     * Only STATE_NORMAL lets left and right start paging; STATE_LOADING is the only value that
     * shows loadingView.
     */
    private final int STATE_NORMAL = 0;
    private final int STATE_LOADING = 1;
    private final int STATE_LOADING_COMPLETE = 2;
    private final int STATE_LOADING_MORE = 3;
    /**
     * Baby id, taken from the saved state or the "bid" intent extra (0 if neither), and replaced
     * in onResume if the config's last-viewed baby differs.
     */
    public long bid = 0L;
    public BabyData baby = null;
    /**
     * When true, refreshAdapter notifies the adapter even without its delay flag;
     * scheduleHideControls clears it after a load.
     */
    public boolean needsRedraw = false;
    public Handler handler;
    /**
     * Hides tipText if it is still visible; onDestroy removes it from the handler.
     */
    public Runnable hideRunnable;
    /**
     * Id of the last requestMoreActivity or refreshActivityList call; a matching "/acti/get" reply
     * is appended through onMoreActivity.
     */
    public int refreshRequestId = 0;
    /**
     * Id of the last requestLastActivity call; a matching "/acti/get" reply is prepended through
     * applyActivityList.
     */
    public int moreRequestId = 0;
    /**
     * Set when a statistics refresh is started; the statistics receiver acts only while it is
     * true, and the activity receiver hides controls only once it is false.
     */
    public boolean isRefreshing = false;
    /**
     * Set when a list refresh is sent; the first "/acti/get" message matching neither paging id
     * consumes it and reloads the month from cache.
     */
    public boolean needRefresh = false;
    /**
     * While true, error replies are not shown to the user; onResume resets it to false.
     */
    public boolean hasError = false;
    /**
     * Set by successful refresh replies and cleared, together with needsRedraw, in
     * scheduleHideControls.
     */
    public boolean dataLoaded = false;
    /**
     * When set, the next d-pad or back key is swallowed and the flag cleared, so exactly one key
     * press is ignored.
     */
    public boolean keyConsumed = false;
    /**
     * True when the first gallery item is selected or right after a calendar pick; a left key then
     * calls loadPreviousMonth, and an empty prepend reply steps one month further back.
     */
    public boolean canLoadNext = false;
    /**
     * True when the last gallery item is selected or a loaded month has a single activity; a right
     * key then calls loadNextMonth, and an empty append reply steps further ahead.
     */
    public boolean canLoadPrevious = false;
    /**
     * One of the STATE_ constants, written only by setState.
     */
    public int state;
    /**
     * Selected gallery item; its time anchors month paging, and it is the item opened by
     * onTVMediaClick.
     */
    public ActiListItem currentItem;
    /**
     * Gallery data; kept in the same order as the manager's mActList.
     */
    public List<Common.Item> items = null;
    /**
     * Mirrors the gallery's focus, so a left key pages only while the gallery is focused.
     */
    public boolean mergeEnabled = true;
    /**
     * Non-zero while a baby-list refresh started by handleBabyListError is pending, which stops
     * duplicate refreshes and filters the "/baby/list/get" reply.
     */
    public int babyListRequestId = 0;
    /**
     * Reference date for the day counts and anniversaries in mergeDays; falls back to the current
     * time when the baby has none.
     */
    public Date birthday;
    /**
     * True while the calendar list's selection is on its first row and that row is a year group;
     * an up key is swallowed then.
     */
    public boolean loadFailed = false;
    /**
     * Set by refreshActivities after a calendar pick; if that month loads empty, loadActivities
     * shows a tip and reopens the calendar once.
     */
    public boolean pendingNoData = false;
    /**
     * Whether the calendar panel is logically open; toggleCalendarView changes it before any
     * animation finishes.
     */
    public boolean calendarShown = false;
    /**
     * Set by locateSelection and by calendar child clicks; used to preselect the calendar row when
     * it opens.
     */
    public int yearIndex = 0; //当前时间年对应的索引位置
    public int monthIndex = 0; //当前时间月对应的索引位置
    /**
     * Cached by getActivityMgr; always read through that method so it exists.
     */
    public TVActivityMgr activityMgr;
    /**
     * Created the first time a list is shown; loadBabyData resets it to null along with items.
     */
    public TimeLineAdapter adapter;

    public long getCurrentBid() {
        return bid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the design reference used by every later ScaleUtils.scale call in initViews, so it
        // must run before the views are sized.
        ScaleUtils.scaleInit(this, 1280, 720, 320);
        Bundle icicle = savedInstanceState;
        // A restored instance's bid wins over the intent extra.
        if (icicle != null) {
            bid = icicle.getLong("bid", 0L);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                bid = intent.getLongExtra("bid", 0L);
            }
        }

        final BTEngine engine = BTEngine.singleton();
        baby = engine.getBabyMgr().getBaby(bid);
        // Without a baby nothing can be shown, so the screen shows a tip and finishes; the return
        // skips the remaining setup.
        if (baby == null) {
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
            return;
        }

        birthday = baby.getBirthday();
        if (birthday == null) {
            birthday = new Date();
        }
        // Recording this baby as last viewed keeps the comparison in onResume from reloading the
        // same baby.
        engine.getConfig().setLastViewBaby(bid);

        setupAnimations();

        // onDestroy nulls this handler; scheduleHideControls re-creates it if needed.
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (tipText.getVisibility() == View.VISIBLE) {
                    tipText.setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The year tree and activity list are stored on the manager rather than on this activity,
        // so they are emptied and nulled when the screen is destroyed.
        if (getActivityMgr().mYearDatas != null) {
            getActivityMgr().mYearDatas.clear();
            getActivityMgr().mYearDatas = null;
        }
        if (getActivityMgr().mActList != null) {
            getActivityMgr().mActList.clear();
            getActivityMgr().mActList = null;
        }
        // Removes any pending hide so it cannot run after the views are gone.
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            handler = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every arm first checks keyConsumed; returning true keeps the key from the default focus
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (keyConsumed) {
                    keyConsumed = false;
                    return true;
                }
                //月份过少不可选择第一项
                if (calendarShown && calendarAdapter != null && calendarAdapter.getGroupCount() == 1) {
                    // With a single year group in the calendar, a down key is swallowed instead of
                    // moving focus.
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (keyConsumed) {
                    keyConsumed = false;
                    return true;
                }
                // loadFailed marks the calendar's top group row as selected, so an up key is
                // swallowed there.
                if (calendarShown && loadFailed) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (keyConsumed) {
                    keyConsumed = false;
                    return true;
                }

                if (calendarShown) {
                    return true;
                }
                // Left at the first gallery item while the gallery is focused pages back a month,
                // but only from STATE_NORMAL; the key is consumed even when a load is already
                // running, so focus does not jump.
                if (mergeEnabled) {
                    if (canLoadNext) {
                        if (state == STATE_NORMAL) {
                            loadPreviousMonth(false);
                        }
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (keyConsumed) {
                    keyConsumed = false;
                    return true;
                }
                if (calendarShown) {
                    return true;
                }

                // Right pages forward only when the last item is selected, nothing is loading and
                // the gallery has focus; otherwise the key falls through to the default handling.
                if (canLoadPrevious && state == STATE_NORMAL && gallery.isFocused()) {
                    loadNextMonth(false);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (keyConsumed) {
                    keyConsumed = false;
                    return true;
                }

                // The first back press closes an open calendar and returns focus to the cover;
                // only a back press with the calendar closed finishes the screen.
                if (calendarShown) {
                    //隐藏日历选择视图
                    toggleCalendarView(false, true);
                    coverImage.requestFocus();
                    return true;
                }

                finishActivity();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void setupAnimations() {
        // The panel is hidden on slide-out only when the animation ends, so it stays drawn while
        // it slides away.
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                calendarLayout.setVisibility(View.VISIBLE);
                calendarShadow.setVisibility(View.VISIBLE);
            }
        });

        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                calendarLayout.setVisibility(View.GONE);
                calendarShadow.setVisibility(View.GONE);
            }
        });

        // 250 ms fades built in code, run on the shadow in step with the slide animations.
        fadeInAnim = new AlphaAnimation(0f, 1f);
        fadeInAnim.setDuration(250);
        fadeOutAnim = new AlphaAnimation(1f, 0f);
        fadeOutAnim.setDuration(250);
    }

    /**
     * Stores the state checked by onKeyDown before paging; loadingView is shown only for
     * STATE_LOADING and hidden for every other value.
     */
    public final void setState(int s, boolean force, boolean force_ui) {
        state = s;
        if (s == STATE_LOADING) {
            loadingView.setVisibility(View.VISIBLE);
        } else if (s == STATE_LOADING_COMPLETE) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts or stops the spinner's animation together with its container's visibility.
     */
    public final void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingImage.start();
        } else {
            loadingImage.stop();
        }

        loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears items and the adapter first, so a previous baby's gallery is not shown while this one
     * loads.
     */
    public final void loadBabyData() {
        BTEngine engine = BTEngine.singleton();
        items = null;
        adapter = null;
        gallery.setAdapter(null);

        if (baby != null && !TextUtils.isEmpty(baby.getNickName())) {
            nicknameText.setText(baby.getNickName());
        }
        ActivityMgr am = engine.getActivityMgr();
        // These cached results only decide whether a list can be shown at once; the list itself is
        // re-read by loadActivities for the current cursor.
        List<Activity> activities = am.getActivityList(bid, 0, 0);
        List<ActivityStatis> statis = am.getMediaStatisList(bid, true, true);
        // Shows cached data immediately only when both activities and statistics are present;
        // otherwise the screen waits in STATE_LOADING for the refresh reply.
        if (activities != null && !activities.isEmpty() && statis != null && !statis.isEmpty()) {
            setState(STATE_LOADING_COMPLETE, false, true);
            loadActivities(false);
        } else {
            setState(STATE_LOADING, false, true);
        }

        // Both flags are set so that the activity receiver reloads and the statistics receiver
        // acts on the replies this refresh produces.
        am.refreshAll(bid, "baby");
        isRefreshing = true;
        needRefresh = true;
        engine.getBabyMgr().updateVisitNum(bid);
    }

    /**
     * Used after a calendar pick; the request id is not stored, so the reply reaches the
     * needRefresh branch of "/acti/get", which reloads the chosen month from cache.
     */
    public final void refreshActivities() {
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        setLoadingVisible(true);
        activityMgr.refreshActivityList(baby.getBID(), "baby",
                getActivityMgr().mYearToFindMoreData, getActivityMgr().mMonthToFindMoreData);
        needRefresh = true;
        // Clears the full-page flag, so the next left page steps to an earlier month instead of
        // re-requesting this one.
        getActivityMgr().mHasLastMoreActi = false;
        pendingNoData = true;
    }

    /**
     * Asks for activities before the cursor month; storing the id in moreRequestId routes the
     * reply to applyActivityList, which prepends it.
     */
    public final void requestLastActivities(boolean delete) {
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        moreRequestId = activityMgr.requestLastActivity(baby.getBID(), "baby",
                getActivityMgr().mCurYear, getActivityMgr().mCurMonth, delete);
        setState(STATE_LOADING_MORE, false, false);
        setLoadingVisible(true);
    }

    /**
     * Asks for more activities of the find-more month; storing the id in refreshRequestId routes
     * the reply to onMoreActivity, which appends it.
     */
    public final void requestMoreActivities() {
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        refreshRequestId = activityMgr.requestMoreActivity(baby.getBID(), "baby",
                getActivityMgr().mYearToFindMoreData, getActivityMgr().mMonthToFindMoreData);
        setState(STATE_LOADING_MORE, false, false);
        setLoadingVisible(true);
    }

    /**
     * Starts a fresh list request for the find-more month; because its id matches
     * refreshRequestId, the reply is appended by onMoreActivity, and needRefresh stays set for a
     * later message.
     */
    public final void refreshAllActivities() {
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        needRefresh = true;
        getActivityMgr().mHasLastMoreActi = false;
        refreshRequestId = activityMgr.refreshActivityList(baby.getBID(), "baby",
                getActivityMgr().mYearToFindMoreData, getActivityMgr().mMonthToFindMoreData);
        setState(STATE_LOADING_MORE, false, false);
        setLoadingVisible(true);
    }

    /**
     * The month label toggles the calendar, the calendar image only closes it, and the analytics
     * event is logged only on opening.
     */
    @Click({R.id.back_tv, R.id.month, R.id.calendar_img})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_tv:
                finishActivity();
                break;
            case R.id.month:
                if (!calendarShown) {
                    Flurry.logEvent("Open Calendar");
                }
                toggleCalendarView(!calendarShown, true);
                break;
            case R.id.calendar_img:
                if (calendarShown) {
                    toggleCalendarView(false, true);
                    coverImage.requestFocus();
                }
                break;
        }
    }

    public final void toggleCalendarView(boolean show, boolean animated) {
        // Returning on no change stops a repeated call from restarting animations or sending a
        // second statistics refresh.
        if (calendarShown == show) return;

        calendarShown = show;

        if (animated) {
            // Views are made visible before the slide-in starts so it is drawn; on hiding,
            // visibility is left to the slide-out listener.
            if (show) {
                calendarShadow.setVisibility(View.VISIBLE);
                calendarLayout.setVisibility(View.VISIBLE);
                timeList.setSelectedChild(yearIndex, monthIndex, true);
                calendarShadow.startAnimation(fadeInAnim);
                calendarLayout.startAnimation(slideInAnim);
            } else {
                calendarShadow.startAnimation(fadeOutAnim);
                calendarLayout.startAnimation(slideOutAnim);
            }
        } else {
            // Without animation, any running animation is cleared first so its end listener cannot
            // override the visibility set here.
            calendarShadow.clearAnimation();
            calendarShadow.setVisibility(show ? View.VISIBLE : View.GONE);

            calendarLayout.clearAnimation();
            calendarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (show) {
            // Each opening refreshes the media statistics; the reply rebuilds the year tree
            // through updateCalendarView.
            BTEngine.singleton().getActivityMgr().refreshMediaStatis(bid, true, true, true);

            calendarHeader.showLoading(true);
            isRefreshing = true;
            needRefresh = true;
            timeList.requestFocus();
            //去掉默认展开项，设置当前时间选中项
            timeList.collapseAllGroups();
            // Starts from all years collapsed and moves the selection to the current yearIndex and
            // monthIndex.
            timeList.setSelectedChildEx(yearIndex, monthIndex);
        }
    }

    /**
     * Rebuilds the year tree from cached statistics and then binds or notifies the adapter, which
     * reads that tree directly.
     */
    public final void updateCalendarView() {

        final List<ActivityStatis> statisData = BTEngine.singleton().getActivityMgr().getMediaStatisList(bid, true, true);
        updateMediaStatis(statisData);
        if (calendarAdapter == null) {
            calendarAdapter = new CalendarAdapter(this);
            timeList.setAdapter(calendarAdapter);
        } else {
            calendarAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds the manager's year-to-month tree from media statistics; the current year is obtained
     * by formatting now as "yyyy", and 1970 is used if parsing fails.
     */
    public final void updateMediaStatis(List<ActivityStatis> mediaStatisList) {
        int curYear = 1970;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        String curTime = formatter.format(new Date());
        if (!TextUtils.isEmpty(curTime)) {
            try {
                curYear = Integer.valueOf(curTime);
            } catch (NumberFormatException e) {
                curYear = 1970;
            }
        }
        if (mediaStatisList != null && !mediaStatisList.isEmpty()) {
            // The tree is cleared in place only when new statistics exist; an empty or null list
            // leaves the existing tree untouched.
            if (getActivityMgr().mYearDatas != null) getActivityMgr().mYearDatas.clear();
            for (int i = 0; i < mediaStatisList.size(); i++) {
                ActivityStatis statis = mediaStatisList.get(i);
                if (statis.getDate() == null) continue;
                // The segment array holds the year at index 0 and the month at index 1; a month of
                // zero or less marks a statistic for the whole year.
                int[] datas = Utils.getDateSegmentTV(statis.getDate());

                // skip years that are not positive or lie in the future
                if (datas == null || datas.length == 0 ||
                        (datas[0] <= 0 || datas[0] > curYear)) {
                    continue;
                }

                TVActivityMgr.YearData yearData = findYearData(datas[0]);
                boolean dirty = false;
                // A month is kept only if its photo, video and audio counts sum above zero; for
                // example, a month with count 5 but zero in all three media counts is left out.
                if (yearData == null) {
                    dirty = true;
                    yearData = new TVActivityMgr.YearData();
                    yearData.year = datas[0];
                    if (datas[1] > 0) {
                        yearData.monthList = new ArrayList<TVActivityMgr.MonthData>();
                        TVActivityMgr.MonthData newMonthData = new TVActivityMgr.MonthData();
                        newMonthData.month = datas[1];
                        if (statis.getCount() != null) {
                            newMonthData.cnt = statis.getCount();
                        }
                        if (statis.getPhotoNum() != null) {
                            newMonthData.photoCnt = statis.getPhotoNum();
                        }
                        if (statis.getVideoNum() != null) {
                            newMonthData.videoCnt = statis.getVideoNum();
                        }
                        if (statis.getAudioNum() != null) {
                            newMonthData.audioCnt = statis.getAudioNum();
                        }
                        if (newMonthData.photoCnt + newMonthData.videoCnt + newMonthData.audioCnt > 0) {
                            yearData.monthList.add(newMonthData);
                        }
                    } else {
                        if (statis.getCount() != null) {
                            yearData.count = statis.getCount();
                        }
                    }
                } else {
                    // For a year already in the tree, a month is added only if it is not yet
                    // present, so duplicate months keep the first statistics seen, and whole-year
                    // statistics are ignored.
                    if (datas[1] > 0) {
                        if (yearData.monthList == null)
                            yearData.monthList = new ArrayList<TVActivityMgr.MonthData>();
                        TVActivityMgr.MonthData newMonthData = findMonthData(yearData, datas[1]);
                        if (newMonthData == null) {
                            newMonthData = new TVActivityMgr.MonthData();
                            newMonthData.month = datas[1];
                            if (statis.getCount() != null) {
                                newMonthData.cnt = statis.getCount();
                            }
                            if (statis.getPhotoNum() != null) {
                                newMonthData.photoCnt = statis.getPhotoNum();
                            }
                            if (statis.getVideoNum() != null) {
                                newMonthData.videoCnt = statis.getVideoNum();
                            }
                            if (statis.getAudioNum() != null) {
                                newMonthData.audioCnt = statis.getAudioNum();
                            }
                            if (newMonthData.photoCnt + newMonthData.videoCnt + newMonthData.audioCnt > 0) {
                                yearData.monthList.add(newMonthData);
                            }
                        }
                    }
                }
                // New years are appended in input order, so the calendar's group order follows the
                // order of the statistics list.
                if (getActivityMgr().mYearDatas == null) {
                    getActivityMgr().mYearDatas = new ArrayList<TVActivityMgr.YearData>();
                }
                if (dirty) {
                    getActivityMgr().mYearDatas.add(yearData);
                }
            }
        }
    }

    /**
     * Linear search returning the first year entry with that year, or null when the tree is empty
     * or has no match.
     */
    public final TVActivityMgr.YearData findYearData(int year) {
        if (getActivityMgr().mYearDatas == null || getActivityMgr().mYearDatas.isEmpty()) return null;
        for (int i = 0; i < getActivityMgr().mYearDatas.size(); i++) {
            TVActivityMgr.YearData yearData = getActivityMgr().mYearDatas.get(i);
            if (yearData.year == year) return yearData;
        }

        return null;
    }

    /**
     * Linear search returning the first month entry with that month, or null when there is none.
     */
    public final TVActivityMgr.MonthData findMonthData(TVActivityMgr.YearData yearData, int month) {
        if (yearData == null || yearData.monthList == null || yearData.monthList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < yearData.monthList.size(); i++) {
            TVActivityMgr.MonthData md = yearData.monthList.get(i);
            if (md.month == month) {
                return md;
            }
        }
        return null;
    }

    /**
     * Returning to STATE_NORMAL re-enables left and right paging; the tip hides five seconds
     * later.
     */
    public final void scheduleHideControls() {
        int oldState = state;
        setState(STATE_NORMAL, false, false);

        if (handler == null) handler = new Handler();
        handler.postDelayed(hideRunnable, 5 * 1000);
        // After a finished load, or when leaving STATE_LOADING, the load and redraw flags are
        // cleared.
        if (dataLoaded || oldState == STATE_LOADING) {
            dataLoaded = false;
            needsRedraw = false;
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        super.onRegisterMessageReceiver();

        // Replies are routed in order: moreRequestId means prepend, refreshRequestId means append,
        // otherwise a pending needRefresh means reload from cache; any other message is ignored,
        // though the spinner has already been hidden.
        registerMessageReceiver("/acti/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                Bundle bundle = message.getData();
                int requestId = bundle.getInt("requestId", 0);
                setLoadingVisible(false);
                if (moreRequestId != 0 && moreRequestId == requestId) {
                    setState(STATE_NORMAL, false, false);
                    ActivityListRes res = (ActivityListRes) message.obj;
                    if (res != null) {
                        List<Activity> activities = res.getList();
                        int count = bundle.getInt("count", 0);
                        // On an error, network failures show a generic error and other failures go
                        // to handleMessage; the list is still passed on, so a null list with
                        // canLoadNext set continues to the month before.
                        if (!isMessageOK(message)) {
                            if (!hasError) {
                                if (DWNetWorkUtils.isNetworkError(message.arg1)) {
                                    CommonUI.showError(TVTimelineActivity.this, message.arg1);
                                } else {
                                    handleMessage(message);
                                }
                            }
                        } else {
                            // A reply at least as long as the requested count is treated as a full
                            // page, so the next left page re-requests the same month; for example,
                            // count 20 with 20 items sets the flag, and 12 items clears it.
                            if (activities != null && Utils.networkIsAvailable(TVTimelineActivity.this)) {
                                if (activities.size() >= count) {
                                    getActivityMgr().mHasLastMoreActi = true;
                                } else {
                                    getActivityMgr().mHasLastMoreActi = false;
                                }
                            }
                        }
                        applyActivityList(activities);
                    }
                } else if (refreshRequestId != 0 && refreshRequestId == requestId) {
                    setState(STATE_NORMAL, false, false);
                    ActivityListRes res = (ActivityListRes) message.obj;
                    if (res != null) {
                        List<Activity> activities = res.getList();
                        int count = bundle.getInt("count", 0);
                        if (!isMessageOK(message)) {
                            if (!hasError) {
                                if (DWNetWorkUtils.isNetworkError(message.arg1)) {
                                    CommonUI.showError(TVTimelineActivity.this, message.arg1);
                                } else {
                                    handleMessage(message);
                                }
                            }
                        } else {
                            // The same full-page rule as above, here setting the flag that lets
                            // loadNextMonth re-request the same month.
                            if (activities != null && Utils.networkIsAvailable(TVTimelineActivity.this)) {
                                if (activities.size() >= count) {
                                    getActivityMgr().mHasMoreActi = true;
                                } else {
                                    getActivityMgr().mHasMoreActi = false;
                                }
                            }
                        }
                        onMoreActivity(activities);
                    }
                } else if (needRefresh) {
                    needRefresh = false;
                    ActivityListRes res = (ActivityListRes) message.obj;
                    if (res != null) {
                        List<Activity> activities = res.getList();
                        int count = bundle.getInt("count", 0);
                        if (isMessageOK(message)) {
                            dataLoaded = true;

                            loadActivities(false);
                            if (activities != null && Utils.networkIsAvailable(TVTimelineActivity.this)) {
                                if (activities.size() >= count) {
                                    getActivityMgr().mHasMoreActi = true;
                                } else {
                                    getActivityMgr().mHasMoreActi = false;
                                }
                            }
                        } else if (isMessageError(message)) {
                            if (!hasError) {
                                if (DWNetWorkUtils.isNetworkError(message.arg1)) {
                                    CommonUI.showError(TVTimelineActivity.this, message.arg1);
                                } else {
                                    handleMessage(message);
                                }
                            }
                        }
                    }
                    // Controls are hidden only when the statistics refresh has also finished;
                    // otherwise the statistics receiver does it.
                    if (!isRefreshing) {
                        scheduleHideControls();
                    }
                } else {
                    return;
                }
            }
        });
        // Acts only on a reply to a refresh started here, and clears isRefreshing so that only one
        // reply is handled per refresh.
        registerMessageReceiver("/acti/album/statis/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                if (!isRefreshing)
                    return;

                isRefreshing = false;
                calendarHeader.showLoading(false);
                if (isMessageOK(message)) {
                    dataLoaded = true;

                    // Re-reads the baby after the refresh and rebuilds the calendar from the new
                    // statistics.
                    baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
                    updateCalendarView();
                } else if (isMessageError(message)) {
                    if (!hasError) {
                        if (DWNetWorkUtils.isNetworkError(message.arg1)) {
                            CommonUI.showError(TVTimelineActivity.this, message.arg1);
                        } else {
                            handleMessage(message);
                        }
                    }
                }
                // Together with the check in "/acti/get", this makes scheduleHideControls run
                // after whichever of the two replies arrives last.
                if (!needRefresh) {
                    scheduleHideControls();
                }
            }
        });

        // Only the reply to this screen's own baby-list refresh is handled; if the baby no longer
        // exists the screen finishes, and the pending id is reset either way.
        registerMessageReceiver("/baby/list/get", msg -> {
            Bundle bundle = msg.getData();
            int requestId = bundle.getInt("requestId", 0);
            if (requestId == 0 || requestId != babyListRequestId) {
                return;
            }
            if (isMessageOK(msg)) {
                if (!BTEngine.singleton().getBabyMgr().checkBabyExist(bid)) {
                    DWCommonUtils.showError(TVTimelineActivity.this,
                            getString(R.string.err_baby_not_existed));
                    finish();
                }
            }
            babyListRequestId = 0;
        });

        // On logout, returns an "is_logout" result to the caller and finishes.
        registerMessageReceiver("/user/logout", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                CommonUI.showTipInfo(TVTimelineActivity.this, R.string.str_settings_logout_successfully);
                final Intent ret = new Intent();
                ret.putExtra("is_logout", true);
                setResult(RESULT_OK, ret);
                finish();
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another screen may have changed the last-viewed baby in the config; if so, this screen
        // switches to that baby and reloads, or finishes when it no longer exists.
        long lastBid = BTEngine.singleton().getConfig().getLastViewBaby();
        if (bid != lastBid) {
            this.bid = lastBid;
            baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
            if (baby == null) {
                CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
                finish();
                return;
            }
            BTEngine.singleton().getConfig().setLastViewBaby(bid);
            birthday = baby.getBirthday();
            if (birthday == null) {
                birthday = new Date();
            }
            loadBabyData();
        }
        hasError = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back on re-creation.
        outState.putLong("bid", bid);
    }

    @AfterViews
    public void initViews() {
        // Loading starts before the views are resized; the sizes below are design values scaled by
        // ScaleUtils.
        loadBabyData();
        RelativeLayout.LayoutParams emptyParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        emptyParams.width = ScaleUtils.scale(800);
        emptyView.setLayoutParams(emptyParams);
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        imgParams.width = ScaleUtils.scale((int) thumbWidth);
        imgParams.height = ScaleUtils.scale((int) thumbHeight);
        coverImage.setLayoutParams(imgParams);
        RelativeLayout.LayoutParams nicknameLayoutParams = (RelativeLayout.LayoutParams) nicknameText.getLayoutParams();
        nicknameLayoutParams.width = ScaleUtils.scale((int) backWidth);
        nicknameLayoutParams.height = ScaleUtils.scale((int) backHeight);
        nicknameLayoutParams.topMargin = ScaleUtils.scale((int) backTopMargin);
        nicknameLayoutParams.leftMargin = ScaleUtils.scale(60);
        nicknameText.setLayoutParams(nicknameLayoutParams);
        RelativeLayout.LayoutParams loadingLayoutParams = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
        loadingLayoutParams.width = ScaleUtils.scale((int) loadingWidth);
        loadingLayout.setLayoutParams(loadingLayoutParams);
        RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) calendarHeader.getLayoutParams();
        headerParams.height = ScaleUtils.scale((int) headerHeight);
        calendarHeader.setLayoutParams(headerParams);
        // A negative top padding of 12 scaled units pulls the list's first row upward.
        calendarList.setPadding(0, -ScaleUtils.scale(12), 0, 0);
        nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(38));
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(20));
        coverImage.setFocusableInTouchMode(false);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
        lp.height = ScaleUtils.scale((int) galleryHeight);
        lp.topMargin = ScaleUtils.scale((int) galleryTopMargin);
        lp.bottomMargin = ScaleUtils.scale((int) galleryBottomMargin);

        gallery.setNumRows(1);
        gallery.setSelector(R.drawable.tv_gallery_item_bkg_normal);

        // Each selection moves the calendar indices to the item's month and recomputes the edge
        // flags: position 0 sets canLoadNext, and the last position sets canLoadPrevious; with a
        // single item both are true.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                currentItem = (ActiListItem) adapter.getItem(position);

                updateDateLabels(currentItem.time);
                if (position == 0) {
                    canLoadNext = true;
                } else {
                    canLoadNext = false;
                }
                if (adapter != null) {
                    if (position == adapter.getCount() - 1) {
                        canLoadPrevious = true;
                    } else {
                        canLoadPrevious = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The clicked position is kept on the manager, so onActivityResult can reselect the same
        // item after the large view returns.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentItem = (ActiListItem) adapter.getItem(position);
                getActivityMgr().actiPosition = position;
                onTVMediaClick();
            }
        });

        gallery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mergeEnabled = hasFocus;
            }
        });
        calendarAdapter = new CalendarAdapter(this);

        // A month pick moves both the current cursor and the find-more cursor to that year and
        // month, reloads through refreshActivities and closes the calendar; canLoadNext is set so
        // a left key can page back at once.
        timeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                yearIndex = groupPosition;
                monthIndex = childPosition;
                TVActivityMgr.YearData yearData = getActivityMgr().mYearDatas.get(groupPosition);
                if (yearData != null) {
                    getActivityMgr().mCurYear = yearData.year;
                    getActivityMgr().mYearToFindMoreData = getActivityMgr().mCurYear;
                }
                if (yearData.monthList != null && !yearData.monthList.isEmpty()) {
                    TVActivityMgr.MonthData monthData = yearData.monthList.get(childPosition);
                    getActivityMgr().mCurMonth = monthData.month;
                    getActivityMgr().mMonthToFindMoreData = getActivityMgr().mCurMonth;
                }
                refreshActivities();
                toggleCalendarView(false, true);

                coverImage.requestFocus();
                canLoadNext = true;
                return true;
            }
        });

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) calendarLayout.getLayoutParams();
        params.width = ScaleUtils.scale(410);
        timeList.setAdapter(calendarAdapter);
        // The expanded flag stored on each year entry selects the group indicator drawn by
        // getGroupView.
        timeList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Log.e(TAG, "onGroupCollapse p = " + groupPosition);
                if (getActivityMgr().mYearDatas == null) return;
                TVActivityMgr.YearData yearData = getActivityMgr().mYearDatas.get(groupPosition);
                yearData.expanded = false;
            }
        });
        timeList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                Log.e(TAG, "onGroupExpand p = " + groupPosition);
                if (getActivityMgr().mYearDatas == null || getActivityMgr().mYearDatas.isEmpty() || getActivityMgr().mYearDatas.get(groupPosition) == null)
                    return;
                TVActivityMgr.YearData yearData = getActivityMgr().mYearDatas.get(groupPosition);

                yearData.expanded = true;
            }
        });

        // Records whether the calendar selection sits on the first row and that row is a year
        // group, which onKeyDown uses to block the up key.
        timeList.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 && view != null && (view instanceof CalendarGroup)) {
                    loadFailed = true;
                } else {
                    loadFailed = false;
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                Log.e(TAG, "onNothingSelected parent = " + parent);
            }
        });
        // Preselects the row at yearIndex and monthIndex, both 0 on first start.
        timeList.setSelectedChildEx(yearIndex, monthIndex);
    }

    /**
     * Reads the manager's year tree on every call, so notifyDataSetChanged reflects a tree rebuilt
     * by updateMediaStatis.
     */
    public class CalendarAdapter extends BaseExpandableListAdapter {

        public CalendarAdapter(Context context) {
            super();
        }

        @Override
        public int getGroupCount() {
            return getActivityMgr().mYearDatas != null ? getActivityMgr().mYearDatas.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Out-of-range groups and years without months report zero children.
            return (getActivityMgr().mYearDatas != null && groupPosition >= 0 &&
                    groupPosition < getActivityMgr().mYearDatas.size() && getActivityMgr().mYearDatas.get(groupPosition).monthList != null) ?
                    getActivityMgr().mYearDatas.get(groupPosition).monthList.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (getActivityMgr().mYearDatas != null && groupPosition >= 0 &&
                    groupPosition < getActivityMgr().mYearDatas.size()) ?
                    getActivityMgr().mYearDatas.get(groupPosition) : null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            TVActivityMgr.YearData data;
            if (getActivityMgr().mYearDatas != null && groupPosition >= 0 &&
                    groupPosition < getActivityMgr().mYearDatas.size()) {
                data = getActivityMgr().mYearDatas.get(groupPosition);
                if (data != null && data.monthList != null && childPosition >= 0 &&
                        childPosition < data.monthList.size()) {
                    return data.monthList.get(childPosition);
                }
            }
            return null;
        }

        /**
         * Ids are not stable and all ids are 0, so the list tracks rows by position only.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses the row view when given one and fills it with the month number and its photo,
         * video and audio counts.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CalendarChild child = null;
            if (convertView == null) {
                child = CalendarChild_.build(TVTimelineActivity.this);
            } else {
                child = (CalendarChild) convertView;
            }

            TVActivityMgr.MonthData md = getActivityMgr().mYearDatas.get(groupPosition).
                    monthList.get(childPosition);

            CalendarChild.ChildInfo ci = new CalendarChild.ChildInfo(md.month, md.photoCnt, md.videoCnt, md.audioCnt);
            child.setChildInfo(ci);

            return child;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CalendarGroup group = null;
            if (convertView == null) {
                group = CalendarGroup_.build(TVTimelineActivity.this);
            } else {
                group = (CalendarGroup) convertView;
            }

            TVActivityMgr.YearData data = getActivityMgr().mYearDatas.get(groupPosition);
            // The total shown is the year's own count, or, when that is not positive, the sum of
            // its months' counts; for example, count 0 with months of 3 and 4 shows 7.
            int n = 0;
            if (data != null) {
                n = data.count;
                if (n <= 0 && data.monthList != null && !data.monthList.isEmpty()) {
                    for (int i = 0; i < data.monthList.size(); i++) {
                        n += data.monthList.get(i).cnt;
                    }
                }
            }
            group.setGroupIndicator(getActivityMgr().mYearDatas.get(groupPosition).expanded ?
                    R.drawable.tv_calendar_group_expanded : R.drawable.tv_calendar_group_collapsed);
            CalendarGroup.GroupInfo gi = new CalendarGroup.GroupInfo(getActivityMgr().mYearDatas.get(groupPosition).year, n);
            group.setGroupInfo(gi);
            return group;
        }
    }

    /**
     * Formats the date with a resource pattern and takes characters 0 to 3 as the year and 5 to 6
     * as the month, so the pattern must place them at those offsets; leading zeros are stripped
     * before parsing.
     */
    @SuppressLint("SimpleDateFormat")
    public final void updateDateLabels(Date date) {
        if (date != null) {
            String pattern = getResources().getString(
                    R.string.data_format_last_year_1);
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            String dateString = dateFormat.format(date);
            String year = dateString.substring(0, 4);
            String month = dateString.substring(5, 7);
            if (!TextUtils.isEmpty(month)) {
                month = month.replaceFirst("^0*", "");
            }
            int yearInt = 0;
            if (!TextUtils.isEmpty(year)) {
                yearInt = Integer.parseInt(year);
            }
            int monthInt = 0;
            if (!TextUtils.isEmpty(month)) {
                monthInt = Integer.parseInt(month);
            }
            locateSelection(yearInt, monthInt);
        }
    }

    /**
     * Scans every year and month, and the last match wins; if nothing matches, yearIndex and
     * monthIndex keep their previous values.
     */
    public final void locateSelection(int year, int month) {
        if (getActivityMgr().mYearDatas == null || getActivityMgr().mYearDatas.isEmpty()) return;

        for (int i = 0; i < getActivityMgr().mYearDatas.size(); i++) {
            TVActivityMgr.YearData yearData = getActivityMgr().mYearDatas.get(i);
            if (yearData != null && yearData.year == year) {
                if (yearData.monthList != null && !yearData.monthList.isEmpty()) {
                    for (int j = 0; j < yearData.monthList.size(); j++) {
                        TVActivityMgr.MonthData md = yearData.monthList.get(j);
                        if (md != null && md.month == month) {
                            yearIndex = i;
                            monthIndex = j;
                        }
                    }
                }
            }
        }
    }

    public final void finishActivity() {
        finish();
    }

    /**
     * Notifies only when an adapter exists, and clears needsRedraw only in that case.
     */
    public final void refreshAdapter(boolean delay) {
        if (needsRedraw || delay) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                needsRedraw = false;
            }
        }
    }

    /**
     * Error code 1005 is handled by re-checking the baby list instead of showing a message; every
     * other error shows the server's error text.
     */
    public final void handleMessage(Message message) {
        if (!handleBabyListError(message)) {
            String err = getErrorInfo(message);
            DWCommonUtils.showError(this, err);
        }
    }

    public final boolean handleBabyListError(Message message) {
        // A baby-list refresh is started only if none is pending; the code counts as handled
        // either way.
        if (message.arg1 == 1005) {
            if (babyListRequestId == 0) {
                //更新列表，在后台检查bid的baby是否删除掉
                BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
                babyListRequestId = babyMgr.refreshBabyList();
            }
            return true;
        }
        return false;
    }

    /**
     * Request code 10 matches the large-view launch in onTVMediaClick; the gallery is rebuilt from
     * the manager's list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {
                    List<Common.Item> toItems = new ArrayList<>();
                    // Existing items are reused by activity id: each match is updated and removed
                    // from the old list, so every old item is reused at most once, and unmatched
                    // activities get new items.
                    if (getActivityMgr().mActList != null && !getActivityMgr().mActList.isEmpty()) {
                        for (int i = 0; i < getActivityMgr().mActList.size(); i++) {
                            Activity act = getActivityMgr().mActList.get(i);
                            if (act == null)
                                continue;
                            ActiListItem item = null;
                            if (items != null) {
                                long id = 0;
                                if (act.getActid() != null) {
                                    id = act.getActid();
                                }
                                for (int j = 0; j < items.size(); j++) {
                                    if (items.get(j).type == 0) {
                                        ActiListItem aItem = (ActiListItem) items.get(j);
                                        if (aItem.actId == id) {
                                            aItem.update(act, baby, this);
                                            items.remove(j);
                                            item = aItem;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (item == null) {
                                item = new ActiListItem(this, baby, act, 0);
                            }
                            toItems.add(item);
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    items = toItems;
                    if (!toItems.isEmpty()) {
                        // Restores the selection to the position stored when the item was clicked.
                        currentItem = (ActiListItem) toItems.get(getActivityMgr().actiPosition);
                    }
                    mergeDays();
                    if (adapter == null) {
                        adapter = new TimeLineAdapter(this);
                        gallery.setAdapter(adapter);
                    } else {
                        refreshAdapter(true);
                    }
                    gallery.setSelection(getActivityMgr().actiPosition);
                    gallery.requestFocus();
                }
                break;
        }

    }

    /**
     * The manager is fetched and initialised once per activity instance, on first use.
     */
    public final TVActivityMgr getActivityMgr() {
        if (activityMgr == null) {
            activityMgr = TVActivityMgr.getInstance(this);
            activityMgr.initData();
        }
        return activityMgr;
    }

    public final boolean hasAudioDataOf(ActiListItem item) {
        return (item != null && item.audioData != null);
    }

    /**
     * Type 0 is the only item type the gallery adapter builds views for.
     */
    public final boolean isPhotoType(int type) {
        return type == 0;
    }

    /**
     * Reads the activity's items list directly, so any reassignment of items is seen on the next
     * notify.
     */
    public class TimeLineAdapter extends BaseAdapter {

        public Context context;

        public TimeLineAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (items == null || position < 0 || position >= items.size()) ? null :
                    items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Common.Item item = (Common.Item) getItem(position);
            if (item == null) {
                return null;
            }

            View view = null;
            if (convertView == null) {
                // Only type 0 items get a new GalleryMediaItem view.
                switch (item.type) {
                    case 0:
                        convertView = GalleryMediaItem_.build(context);
                        break;
                }
            }

            view = convertView;
            switch (item.type) {
                case 0:
                    final ActiListItem actiItem = (ActiListItem) item;
                    final GalleryMediaItem galleryItem = (GalleryMediaItem) view;
                    // A video shows its cover in slot 0, an audio item shows its first photo when
                    // it has one, and a photo item loads every photo into its own slot.
                    if (actiItem.video != null) {
                        galleryItem.setInfo(actiItem);
                        loadImage(actiItem, 0, true, new SimpleITarget<Drawable>() {
                            @Override
                            public void loadResult(Drawable bitmap, int w) {
                                // Bitmap drawables are passed as bitmaps; any other drawable is
                                // passed as it is.
                                if (bitmap instanceof BitmapDrawable) {
                                    galleryItem.setBitmap(((BitmapDrawable) bitmap).getBitmap(), 0);
                                } else {
                                    galleryItem.setDrawable(bitmap, 0);
                                }
                            }
                        });
                    } else if (hasAudioDataOf(actiItem)) {
                        galleryItem.setInfo(actiItem);
                        if (actiItem.photoList != null && !actiItem.photoList.isEmpty() &&
                                actiItem.photoList.get(0) != null) {
                            loadImage(actiItem, 0, true, new SimpleITarget<Drawable>() {
                                @Override
                                public void loadResult(Drawable bitmap, int w) {
                                    if (bitmap instanceof BitmapDrawable) {
                                        galleryItem.setBitmap(((BitmapDrawable) bitmap).getBitmap(), 0);
                                    } else {
                                        galleryItem.setDrawable(bitmap, 0);
                                    }
                                }
                            });
                        }
                    } else if (actiItem.photoList != null && !actiItem.photoList.isEmpty()) {
                        galleryItem.setInfo(actiItem);
                        for (int i = 0; i < actiItem.photoList.size(); ++i) {
                            // The final copy of the loop index lets each callback fill its own
                            // slot.
                            final int photoIndex = i;
                            if (actiItem.photoList.get(photoIndex) != null) {
                                loadImage(actiItem, photoIndex, true, new SimpleITarget<Drawable>() {
                                    @Override
                                    public void loadResult(Drawable bitmap, int w) {
                                        if (bitmap instanceof BitmapDrawable) {
                                            galleryItem.setBitmap(((BitmapDrawable) bitmap).getBitmap(), photoIndex);
                                        } else {
                                            galleryItem.setDrawable(bitmap, photoIndex);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    break;
            }

            return view;
        }

        public class ItemType {
            public static final int PHOTO = 0;
            public static final int VIDEO = 1;
            public static final int AUDIO = 2;
        }
    }

    public void onTVMediaClick() {
        // Starts from the activity id and builds the large-view intent, then adds video or photo
        // and audio data to it.
        long activityID = currentItem.actId;
        Intent intent = TVLargeViewActivity.newIntent(this, getCurrentBid(), activityID);
        if (currentItem != null) {
            if (currentItem.actiType == 1 && currentItem.video != null) {
                // The file data is parsed from its stored JSON on first use, as local or remote
                // file data depending on the local flag.
                if (currentItem.video.fileData == null) {
                    Gson tGson = GsonUtil.createGson();
                    try {
                        if (currentItem.video.local) {
                            currentItem.video.fileData = tGson.fromJson(currentItem.video.gsonData, LocalFileData.class);
                        } else {
                            currentItem.video.fileData = tGson.fromJson(currentItem.video.gsonData, FileData.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (currentItem.video.fileData == null) {
                    return;
                }
                boolean haveFile = false;
                String localUrl = null;
                String url = null;
                // A local video needs an existing file; a remote one yields a URL at index 0 and a
                // local cache path at index 1, and counts as present when that cache file exists.
                if (currentItem.video.local) {
                    LocalFileData lfd = (LocalFileData) currentItem.video.fileData;
                    localUrl = lfd.getFilePath();
                    if (TextUtils.isEmpty(localUrl)) {
                        return;
                    }
                    if (new File(localUrl).exists()) {
                        haveFile = true;
                    } else {
                        localUrl = null;
                    }
                } else {
                    FileData fd = (FileData) currentItem.video.fileData;
                    String[] fileInfo = DWImageUrlUtil.getFileUrl(fd);
                    if (fileInfo != null) {
                        localUrl = fileInfo[1];
                        url = fileInfo[0];
                        if (new File(localUrl).exists()) {
                            haveFile = true;
                        }
                    }
                }
                // Gives up unless there is an existing local file or a remote URL to play.
                if ((localUrl == null && url == null) || (!haveFile && url == null)) {
                    return;
                }
                // On device models flagged by isCantPlayVideo, the video is handed to an external
                // viewer, preferring the local file; a failure to start it is ignored, and the
                // large view is still opened afterwards.
                if (Utils.isCantPlayVideo(Build.MODEL)) {
                    Intent intentI = new Intent(Intent.ACTION_VIEW);
                    Uri videoUri = null;
                    String mimeType = null;
                    if (new File(localUrl).exists()) {
                        videoUri = Uri.fromFile(new File(localUrl));
                        mimeType = Utils.getMimeType(localUrl);
                    } else if (!TextUtils.isEmpty(url)) {
                        videoUri = Uri.parse(url);
                        mimeType = Utils.getMimeType(url);
                    } else {
                        return;
                    }
                    intentI.setDataAndType(videoUri, mimeType);
                    intentI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intentI);
                    } catch (Exception e) {

                    }
                } else {
                    Uri videoUri = null;
                    String mimeType = null;
                    if (haveFile) {
                        videoUri = Uri.fromFile(new File(localUrl));
                        mimeType = Utils.getMimeType(localUrl);
                    } else {
                        videoUri = Uri.parse(url);
                        mimeType = Utils.getMimeType(url);
                    }
                    // Otherwise the large view gets the video's URI and MIME type, using the local
                    // file when it exists and the remote URL when it does not.
                    intent.setDataAndType(videoUri, mimeType);
                }
            } else {
                // Collects each photo's cached file path in order, using an empty string for
                // missing photos or paths.
                ArrayList<String> filenames = null;
                if (currentItem.photoList != null && currentItem.photoList.size() > 0) {
                    for (int i = 0; i < currentItem.photoList.size(); i++) {
                        ActiListItem.ItemPhoto itemPhoto = currentItem.photoList.get(i);
                        String cf = "";
                        if (itemPhoto != null) {
                            long id = itemPhoto.id;
                            if (i == 0) {
                                activityID = id;
                            }
                            if (!TextUtils.isEmpty(itemPhoto.cachedFile)) {
                                cf = itemPhoto.cachedFile;
                            }
                        }
                        if (filenames == null) {
                            filenames = new ArrayList<String>();
                        }
                        filenames.add(cf);
                    }
                }
                if (filenames != null) {
                    intent.putStringArrayListExtra("filename", filenames);
                }
                // Audio extras carry a local path or a remote URL with its cache path, plus the
                // duration as a long.
                if (currentItem.audioData != null) {
                    String audioURL = null;
                    String audioFile = null;
                    long audioDuration = 0L;
                    if (currentItem.localAudio) {
                        LocalFileData lfd = (LocalFileData) currentItem.audioData;
                        audioFile = lfd.getFilePath();
                        if (lfd.getDuration() != null)
                            audioDuration = lfd.getDuration().intValue();
                    } else {
                        FileData fd = (FileData) currentItem.audioData;
                        String[] fileInfo = DWImageUrlUtil.getFileUrl(fd);
                        if (fd != null && fd.getDuration() != null)
                            audioDuration = fd.getDuration().intValue();
                        if (fileInfo != null) {
                            audioFile = fileInfo[1];
                            audioURL = fileInfo[0];
                        }
                    }
                    intent.putExtra("audio_file", audioFile);
                    intent.putExtra("audio_url", audioURL);
                    intent.putExtra("audio_duration", audioDuration);
                }

            }
        }
        // Its result returns with request code 10 to onActivityResult.
        startActivityForResult(intent, 10);
    }

    /**
     * Returns without loading when the item has no video or the photo index is out of range, or
     * when the file data cannot be parsed.
     */
    public void loadImage(final ActiListItem item, int photoIndex, boolean small, final ITarget<Drawable> callback) {

        if (item.actiType == 1) {
            if (item.video == null)
                return;
        } else {
            if (item.photoList.size() <= 0 || photoIndex >= item.photoList.size())
                return;
        }

        ActiListItem.ItemPhoto iPhoto;
        if (item.actiType == 1)
            iPhoto = item.video;
        else
            iPhoto = item.photoList.get(photoIndex);

        if (iPhoto.fileData == null) {
            Gson tGson = GsonUtil.createGson();
            try {
                if (iPhoto.local) {
                    iPhoto.fileData = tGson.fromJson(iPhoto.gsonData, LocalFileData.class);
                } else {
                    iPhoto.fileData = tGson.fromJson(iPhoto.gsonData, FileData.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (iPhoto.fileData == null) {
                return;
            }
        }
        // When small is set and the source is larger than the display box, a fit-out size is
        // computed from the source width and height.
        int displayWidth = iPhoto.displayWidth;
        int displayHeight = iPhoto.displayHeight;
        if (small) {
            FileData fileData = (FileData) iPhoto.fileData;
            int width = 0;
            int height = 0;
            if (fileData.getHeight() != null) {
                height = fileData.getHeight();
            }
            if (fileData.getWidth() != null) {
                width = fileData.getWidth();
            }
            long fileid = 0;
            if (fileData.getFid() != null) {
                fileid = fileData.getFid();
            }
            if (width > 0 && height > 0 && (width > iPhoto.displayWidth || height > iPhoto.displayHeight)) {
                int[] size = Utils.getFitOutSize(width, height, iPhoto.displayWidth, iPhoto.displayHeight);
                displayWidth = size[0];
                displayHeight = size[1];
            }
        }
        FileData fileData = (FileData) iPhoto.fileData;
        long startPos = 0;
        if (fileData.getFid() != null) {
            startPos = fileData.getFid();
        }
        // The URL helper returns the remote URL at index 0 and the local file path at index 1;
        // without a local path, nothing is loaded.
        String[] fileInfo = DWImageUrlUtil.getFitinImageUrl(fileData, displayWidth, displayHeight, true);
        String localUrl = null;
        String url = null;
        if (fileInfo != null) {
            localUrl = fileInfo[1];
            url = fileInfo[0];
        }
        String filename = localUrl;
        if (filename == null) {
            return;
        }

        // A photo already marked loaded with the same file is skipped; a different file resets its
        // load state so it is loaded again.
        if (iPhoto.loadState == 1) {
            if (filename.equals(iPhoto.cachedFile)) {
                return;
            } else {
                iPhoto.loadTag = null;
                iPhoto.loadState = 0;
            }
        }
        iPhoto.cachedFile = filename;
        iPhoto.url = url;

        // The request uses the photo's URL and its display box.
        FileItem fileItem = new FileItem(1, 1);
        fileItem.url = iPhoto.url;
        fileItem.displayWidth = iPhoto.displayWidth;
        fileItem.displayHeight = iPhoto.displayHeight;

        ImageLoaderUtil.loadImage(this, fileItem, callback);
    }

    /**
     * An empty reply while the last item is selected calls loadNextMonth with true, stepping
     * further ahead instead of showing nothing.
     */
    public void onMoreActivity(List<Activity> activities) {
        if ((activities == null || activities.isEmpty())
                && canLoadPrevious) {
            loadNextMonth(true);
            return;
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        if (getActivityMgr().mActList == null) {
            getActivityMgr().mActList = new ArrayList<>();
        }
        // New activities are added after the existing items and at the same indices in mActList;
        // for example, with 10 items and 5 new ones, they take positions 10 to 14.
        int start = 0;
        int index = 0;
        if (items.size() > 0) {
            start = items.size();
        }
        index = start;
        if (index < 0) {
            index = 0;
        }
        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                Activity act = activities.get(i);
                getActivityMgr().mActList.add(index, act);
                ActiListItem item = new ActiListItem(this, baby, act, 0);
                items.add(index, item);
                index++;
            }
        }
        mergeDays();
        if (adapter == null) {
            adapter = new TimeLineAdapter(this);
            gallery.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Selects the first appended item, so the view moves to where the new month begins.
        if (activities != null && !activities.isEmpty()) {
            gallery.setSelection(start);
            currentItem = (ActiListItem) adapter.getItem(start);
        }
        if (!Utils.networkIsAvailable(this)) {
            CommonUI.showOffLinePrompt(this);
        }
    }

    // prepends the received activities to the current list
    public final void applyActivityList(List<Activity> activities) {
        // An empty reply while the first item is selected calls loadPreviousMonth with true,
        // stepping one more month back.
        if ((activities == null || activities.isEmpty())
                && canLoadNext) {
            loadPreviousMonth(true);
            return;
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        if (getActivityMgr().mActList == null) {
            getActivityMgr().mActList = new ArrayList<>();
        }
        ArrayList<Common.Item> toItems = new ArrayList<>();
        ArrayList<Activity> toActs = new ArrayList<>();
        if (activities != null && !activities.isEmpty()) {
            // New activities are sorted by the manager, then the old items and activities are
            // appended after them, keeping the two lists parallel.
            activities = getActivityMgr().sortActivityList(activities);
            for (int i = 0; i < activities.size(); i++) {
                Activity act = activities.get(i);
                toItems.add(new ActiListItem(this, baby, act, 0));
                toActs.add(act);
            }
        }
        if (items.size() > 0) {
            toItems.addAll(items);
        }
        if (getActivityMgr().mActList.size() > 0) {
            toActs.addAll(getActivityMgr().mActList);
        }
        items = toItems;
        getActivityMgr().mActList = toActs;
        mergeDays();
        if (adapter == null) {
            adapter = new TimeLineAdapter(this);
            gallery.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Selects the last prepended item, next to the previous first item; for example, with 4
        // new items the selection is index 3 and the old first item is at index 4.
        if (activities != null && !activities.isEmpty()) {
            gallery.setSelection(activities.size() - 1);
            currentItem = (ActiListItem) adapter.getItem(activities.size() - 1);
        }
        if (!Utils.networkIsAvailable(this)) {
            CommonUI.showOffLinePrompt(this);
        }
    }

    /**
     * Rebuilds the gallery from the cached activities for the manager's current year and month.
     */
    public final void loadActivities(boolean recreateAdapter) {
        if (baby == null) {
            return;
        }
        List<Activity> activityList = BTEngine.singleton().getActivityMgr()
                .getActivityList(bid, getActivityMgr().mCurYear, getActivityMgr().mCurMonth);
        List<Common.Item> toItems = new ArrayList<>();
        List<Activity> toActs = new ArrayList<>();
        if (activityList != null && !activityList.isEmpty()) {
            // A single activity is both first and last, so canLoadPrevious is set without waiting
            // for a selection change.
            if (activityList.size() == 1) {
                canLoadPrevious = true;
            } else {
                canLoadPrevious = false;
            }
            emptyView.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
            int size = activityList.size();
            for (int i = 0; i < size; i++) {
                Activity act = activityList.get(i);
                if (act == null)
                    continue;
                ActiListItem item = null;
                // Existing items with the same activity id are updated in place and removed from
                // the old list, so each is reused at most once.
                if (items != null) {
                    long id = 0;
                    if (act.getActid() != null) {
                        id = act.getActid();
                    }
                    for (int j = 0; j < items.size(); j++) {
                        if (items.get(j).type == 0) {
                            ActiListItem aItem = (ActiListItem) items.get(j);
                            if (aItem.actId == id) {
                                aItem.update(act, baby, this);
                                items.remove(j);
                                item = aItem;
                                break;
                            }
                        }
                    }
                }
                if (item == null) {
                    item = new ActiListItem(this, baby, act, 0);
                }
                toItems.add(item);
                toActs.add(act);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            // After a calendar pick that finds nothing, a tip is shown and the calendar reopens
            // once; any other empty load hides the cover.
            if (pendingNoData) {
                CommonUI.showTipInfo(this, R.string.tv_timeline_no_data_tips);
                toggleCalendarView(true, true);
                pendingNoData = false;
            } else {
                coverImage.setVisibility(View.GONE);
            }
        }
        items = toItems;
        getActivityMgr().mActList = toActs;
        if (!toItems.isEmpty()) {
            currentItem = (ActiListItem) toItems.get(0);
        }
        mergeDays();
        // The existing adapter is notified unless recreation is asked for or no adapter exists
        // yet.
        if (!recreateAdapter && adapter != null) {
            refreshAdapter(true);
        } else {
            adapter = new TimeLineAdapter(this);
            gallery.setAdapter(adapter);
        }
        if (!Utils.networkIsAvailable(this)) {
            CommonUI.showOffLinePrompt(this);
        }
    }

    /**
     * Passes the selected item's time to the manager before its cursor fields are read.
     */
    public final void loadPreviousMonth(boolean sameDay) {
        Date date = currentItem.time;
        getActivityMgr().getChoosedItemDate(date);
        // After a full page for this month, the same month is requested again, and the flag is
        // cleared so this happens only once per page.
        if (getActivityMgr().mHasLastMoreActi) {
            getActivityMgr().mHasLastMoreActi = false;
            requestLastActivities(false);
        } else {
            //find lastdata;
            int[] next = getActivityMgr().findLastMonth(getActivityMgr().mCurYear, getActivityMgr().mCurMonth);
            // When true (the call after an empty reply), a second step back is taken; a result
            // month of zero or less means no earlier month exists.
            if (sameDay && next[1] > 0) {
                next = getActivityMgr().findLastMonth(next[0], next[1]);
            }
            if (next[1] > 0) {
                getActivityMgr().mCurYear = next[0];
                getActivityMgr().mCurMonth = next[1];
                // Moves the calendar indices to the new month before asking for its activities.
                locateSelection(getActivityMgr().mCurYear, getActivityMgr().mCurMonth);
                requestLastActivities(true);
            } else {
                CommonUI.showTipInfo(this, R.string.tv_timeline_first_acti);
            }
        }
    }

    /**
     * Mirrors loadPreviousMonth going forward: a full page re-requests, otherwise it steps to the
     * next month with data, once more when called after an empty reply.
     */
    public final void loadNextMonth(boolean sameDay) {
        Date date = currentItem.time;
        getActivityMgr().getChoosedItemDate(date);
        if (getActivityMgr().mHasMoreActi) {
            getActivityMgr().mHasMoreActi = false;
            requestMoreActivities();
        } else {
            //find thisdata next Month;
            int[] next = getActivityMgr().findNextMonth(getActivityMgr().mCurYear, getActivityMgr().mCurMonth);
            if (sameDay && next[1] > 0) {
                next = getActivityMgr().findNextMonth(next[0], next[1]);
            }
            if (next[1] > 0) {
                getActivityMgr().mCurYear = next[0];
                getActivityMgr().mCurMonth = next[1];
                // The find-more cursor is moved too, because refreshAllActivities requests that
                // month.
                getActivityMgr().mYearToFindMoreData = getActivityMgr().mCurYear;
                getActivityMgr().mMonthToFindMoreData = getActivityMgr().mCurMonth;
                refreshAllActivities();
            } else {
                CommonUI.showTipInfo(this, R.string.tv_timeline_last_acti);
            }
        }
    }

    /**
     * Sets each photo-type item's day count from birthday and a label; any exception ends the pass
     * silently, leaving later items with their old labels.
     */
    public void mergeDays() {

        try {
            if (items != null) {
                boolean actShowDays = BTEngine.singleton().getConfig().isActShowDays();
                for (int i = 0; i < items.size(); i++) {
                    if (isPhotoType(items.get(i).type)) {
                        ActiListItem item = (ActiListItem) items.get(i);
                        if (item == null || item.time == null) {
                            continue;
                        }
                        int days = Utils.calculateDay(birthday, item.time);
                        item.days = days;
                        if (days >= 1) {
                            // 小于2岁显示多少天，大于2岁显示时间如：生日，节日
                            if (days > 730 && !actShowDays) {
                                // Past 730 days, unless the config asks for day counts, the label
                                // is a full-month label, then a festival, then the weekday.
                                item.festival = Utils.getFullMonths(this, birthday, item.time);
                                if (item.festival == null) {
                                    item.festival = getDateFestival(birthday, item.time);
                                }
                                if (item.festival == null) {
                                    Calendar c = DateUtils.calendarInstance();
                                    c.setTime(item.time);
                                    // Calendar weekdays are numbered from 1 for Sunday, so
                                    // subtracting 1 gives the zero-based index passed to
                                    // toLocalWeek.
                                    String weekStr = Common.toLocalWeek(this, c.get(Calendar.DAY_OF_WEEK) - 1);
                                    item.festival = weekStr;
                                }
                            } else {
                                // Days 30 and 100 get fixed labels; otherwise a full-month label,
                                // a festival or the day count is used, and counts above 9999 show
                                // "9999+".
                                if (days == 30) {
                                    item.festival = getString(R.string.str_babyinfo_30days);
                                } else if (days == 100) {
                                    item.festival = getString(R.string.str_timelinestatis_days100);
                                } else {
                                    item.festival = Utils.getFullMonths(this, birthday, item.time);
                                    if (item.festival == null) {
                                        item.festival = getDateFestival(birthday, item.time);
                                        if (item.festival == null) {
                                            if (days < 100) {
                                                item.festival = getString(R.string.str_timelinestatis_days, days);
                                            } else {
                                                if (days <= 9999) {
                                                    item.festival = getString(R.string.str_timelinestatis_days, days);
                                                } else {
                                                    item.festival = "9999+";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Items on or before the birthday (fewer than 1 day) get a festival or
                            // the weekday.
                            item.festival = getDateFestival(birthday, item.time);
                            if (item.festival == null) {
                                Calendar c = DateUtils.calendarInstance();
                                c.setTime(item.time);
                                String weekStr = Common.toLocalWeek(this, c.get(Calendar.DAY_OF_WEEK) - 1);
                                item.festival = weekStr;
                            }
                        }
                        items.set(i, item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks in order: solar birthday, lunar birthday, solar festival, lunar festival, Father's
     * Day, Mother's Day, lunar special date, then lunar New Year's Eve, and returns null when none
     * apply.
     */
    public final String getDateFestival(Date birthday, Date thatDay) {
        if (birthday == null || thatDay == null)
            return null;
        Calendar birthC = DateUtils.calendarInstance();
        birthC.setTime(birthday);
        int birthY = birthC.get(Calendar.YEAR);
        int birthD = birthC.get(Calendar.DAY_OF_MONTH);
        int birthM = 1 + birthC.get(Calendar.MONTH);
        // The same Calendar is reused, so from here on it holds thatDay, which the Father's Day,
        // Mother's Day and next-day checks rely on.
        birthC.setTime(thatDay);
        int thatY = birthC.get(Calendar.YEAR);
        int thatD = birthC.get(Calendar.DAY_OF_MONTH);
        int thatM = 1 + birthC.get(Calendar.MONTH);
        // The same month and day in a later year is a birthday, labelled with the age in years;
        // for example, three years after the birth year passes 3.
        if (thatM == birthM && thatD == birthD && thatY > birthY) {
            return getString(R.string.date_birth, thatY - birthY);
        }
        long[] lunarBirthDay = DateUtils.calLunarDate(birthY, birthM, birthD);
        long[] lunarThatDay = DateUtils.calLunarDate(thatY, thatM, thatD);
        if (lunarBirthDay != null && lunarThatDay != null) {
            // The lunar arrays hold year, month and day at indices 0, 1 and 2; a lunar birthday
            // needs the same lunar month and day in a later lunar year.
            if (lunarBirthDay[1] == lunarThatDay[1] && lunarBirthDay[2] == lunarThatDay[2] && lunarThatDay[0] > lunarBirthDay[0]) {
                return getString(R.string.lunar_birth);
            }
        }
        String festival = DateUtils.getSolarFestival(this, thatY, thatM, thatD);
        if (festival != null) {
            return festival;
        }
        if (lunarThatDay != null) {
            festival = DateUtils.getLunarFestival(this, lunarThatDay);
            if (festival != null) {
                return festival;
            }
        }
        if (DateUtils.isFatherDay(birthC)) {
            return getString(R.string.father_day);
        }
        if (DateUtils.isMotherDay(birthC)) {
            return getString(R.string.mother_day);
        }
        festival = DateUtils.getLunarSpecialDate(this, thatY, thatM, thatD);
        if (festival != null) {
            return festival;
        }
        // Late in the twelfth lunar month, the day is New Year's Eve when the next day is the
        // first day of the first lunar month.
        if (lunarThatDay != null && lunarThatDay[1] == 12 && lunarThatDay[2] >= 28) {
            birthC.add(Calendar.DATE, 1);
            long[] lunarNext = DateUtils.calLunarDate(birthC.get(Calendar.YEAR),
                    birthC.get(Calendar.MONTH) + 1,
                    birthC.get(Calendar.DAY_OF_MONTH));
            if (lunarNext != null && lunarNext[1] == 1 && lunarNext[2] == 1) {
                return DateUtils.getChuxi(this);
            }
        }
        return null;
    }


}
