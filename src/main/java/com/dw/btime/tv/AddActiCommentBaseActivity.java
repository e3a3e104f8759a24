/*
 * Base activity for screens that list baby activities and let the user comment on them, react to
 * them or share them. It manages four overlays: a comment bar with a smiley panel, a per-item
 * operation bar of quick reactions, a share bar, and the soft keyboard. mReplyActId,
 * replyCommentId and mReplyTo record which activity and comment the user is acting on. Keyboard
 * callbacks and button handlers read these fields, and they are cleared when the overlays close.
 * Config holds one unsent comment draft, keyed by activity id. The protected methods that return
 * 0, null or false, or do nothing, are hooks whose values steer the branches here, such as
 * isTimeline choosing timeline behaviour.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.FirstTimeData;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.growth.api.GrowthData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.GrowthMgr;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.ActiListItemView;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.ExpressionAdapter;
import com.dw.btime.view.Indicator;
import com.dw.btime.view.KeyboardDetectorLayout;
import com.dw.btime.view.ScrollLayout;
import com.google.gson.Gson;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.text.SimpleDateFormat;

/**
 * Each implemented interface has a single purpose here. The animation callbacks finish closing the
 * share bar. Item clicks come from the smiley grids. onPuzzle receives the prepared image for a
 * Sina share. The keyboard callbacks show or hide the comment bar and scroll the list.
 */
public class AddActiCommentBaseActivity extends BTUrlBaseActivity implements
        Animation.AnimationListener, AdapterView.OnItemClickListener, AgencySNS.onPuzzleImageListener,
        KeyboardDetectorLayout.IKeyboardChanged {
    protected TextView mCommentTv;
    protected TextView mEditTv;
    private View shareBar;
    private View shareBg;
    private View shareContent;
    protected View mOperBar;
    protected View mOperBg;
    protected ImageButton mLolBtn;
    protected ImageButton mHappyBtn;
    protected ImageButton mBudBtn;
    protected ImageButton mLikeBtn;
    protected ImageButton mShareBtn;

    protected SmileyParser mSmileyParser;
    protected View mExpression;
    protected ScrollLayout mScrollView;
    protected View mCommentBar;
    protected View mCommentBg;
    protected EditText mCommentEt;
    protected ImageView mShowExpIv;

    private Animation shareBgShowAnim;
    private Animation shareBgHideAnim;
    private Animation shareContentShowAnim;
    private Animation shareContentHideAnim;
    private Animation operDisappearAnim;
    /**
     * Id of the activity that the operation bar, comment bar and share targets act on. 0 means
     * none. The share handlers, the edit button and keyboard scrolling all look it up, so it must
     * be set before those run.
     */
    protected long mReplyActId;
    /**
     * Owner id of the comment being replied to. It is set together with replyCommentId when
     * replying and cleared by resetReplyTarget.
     */
    protected long mReplyTo;
    /**
     * Id of the comment being replied to. The keyboard-shown callback uses it to find the comment
     * view to scroll into sight.
     */
    private long replyCommentId;
    protected String mReplyName;
    /**
     * Scroll distance computed when the keyboard appears and passed to scrollToPosition. It is set
     * back to 0 when the keyboard hides without the smiley panel open.
     */
    private int scrollOffset;
    /**
     * Height difference compared with 100 by the smiley toggle. Above 100, the keyboard is treated
     * as on screen.
     */
    protected int mHeightDiff = 0;
    /**
     * True while the smiley panel is open, or about to open in place of the keyboard.
     * onKeyboardHidden reads it to decide whether the comment bar stays.
     */
    protected boolean mExpressionShow = false;
    protected boolean mIsCreating = false;

    /**
     * Two text colour spans, filled from colour resources in onCreate, for styling reply text.
     */
    protected ForegroundColorSpan[] mReplyColorSpans = new ForegroundColorSpan[2];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the Weibo share API on the shared AgencySNS before any share button can be
        // pressed, then builds both reply colour spans.
        AgencySNS agencySNS = BTEngine.singleton().getAgencySNS();
        agencySNS.initWeiboShareAPI(this);
        mReplyColorSpans[0] = new ForegroundColorSpan(getResources().getColor(R.color.text_color_comment_owner));
        mReplyColorSpans[1] = new ForegroundColorSpan(getResources().getColor(R.color.textColor_babylist_item_name));
    }

    /**
     * Finds the share bar views and gives each share target a click handler that shares
     * mReplyActId's activity and then closes the bar. The trailing unregisterWeixinReceiver call
     * loads the show and hide animations. This method must therefore run before
     * setShareBarVisible, or the bar would animate with null animations.
     */
    protected void initShareBar() {
        shareBar = findViewById(R.id.acti_share_bar);
        shareBg = shareBar.findViewById(R.id.acti_bg);
        shareContent = shareBar.findViewById(R.id.acti_share_content);
        
        final AgencySNS agencySNS = BTEngine.singleton().getAgencySNS();
        TextView wchat = (TextView)shareBar.findViewById(R.id.tv_wchat);
        wchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 0 here and the 1 in the next handler pass through shareToWeixin unchanged as
                // its SendMessage argument to AgencySNS.
                shareToWeixin(0);
                setShareBarVisible(false);
            }
            
        });
        TextView wchatTimeline = (TextView) shareBar.findViewById(R.id.tv_wchat_timeline);
        wchatTimeline.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                shareToWeixin(1);
                setShareBarVisible(false);
            }
        });
        
        TextView qq = (TextView) shareBar.findViewById(R.id.tv_qq);
        qq.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // shareToQqOrQzone sends type 4 to shareToQQ and type 3 to shareToQzone.
                shareToQqOrQzone(4);
                setShareBarVisible(false);
            }
        });
        
        TextView qzone = (TextView) shareBar.findViewById(R.id.tv_qzone);
        qzone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                shareToQqOrQzone(3);
                setShareBarVisible(false);
            }
        });
        
        TextView sina = (TextView) shareBar.findViewById(R.id.tv_sina);
        sina.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the activity has an item of type 0, an image is downloaded first and a wait
                // dialog shown. The Sina post is then sent later from onPuzzle, which hides the
                // dialog. Otherwise the post is sent at once with no prepared image. If the
                // activity is not found, nothing is sent but the bar still closes.
                Activity act = BTEngine.singleton().getActivityMgr().findActivity(getCurrentBid(), mReplyActId);
                if (act != null) {
                    boolean shouldDownload = Utils.getActiItem(act.getItemList(), 0) != null;
                    if (shouldDownload) {
                        Utils.downloadImage(act, AddActiCommentBaseActivity.this);
                        showWaitDialog();
                    } else {
                        agencySNS.sendActiToSina(AddActiCommentBaseActivity.this, act, getImageSharePath(mReplyActId), 
                                null, null, getCurrentBid());
                    }
                }
                setShareBarVisible(false);
            }
        });
        
        TextView tencent = (TextView) shareBar.findViewById(R.id.tv_tencent);
        // INVISIBLE rather than GONE, so the button's space in the layout is kept.
        tencent.setVisibility(View.INVISIBLE);
        
        // A touch anywhere on the bar closes it on ACTION_DOWN. Returning true consumes every
        // touch, so the list underneath never receives them while the bar is up.
        shareBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setShareBarVisible(false);
                    break;
                default:
                    break;
                }
                return true;
            }
        });
        
        unregisterWeixinReceiver();
    }
    
    /**
     * @Description back key
     **/
    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        // Back while the share bar is open only closes it. Otherwise the key goes to the base class.
        if (key == KeyEvent.KEYCODE_BACK) {
            if (shareBar != null && shareBar.getVisibility() == View.VISIBLE) {
                setShareBarVisible(false);
                return false;
            }
        }
        return super.onKeyUp(key, event);
    }
    
    /**
     * Opening hides the main bottom bar and the keyboard, then starts the fade-in and slide-in
     * animations only if the bar is not already visible, so repeated calls do not restart them.
     * Closing sets the background and content to GONE with hide animations but leaves shareBar
     * itself VISIBLE. onAnimationEnd hides it and restores the bottom bar once
     * shareContentHideAnim finishes.
     */
    protected void setShareBarVisible(boolean visible) {
        if (visible) {
            // This runs even when shareBar is null, so the bottom bar is hidden whenever opening
            // is requested.
            setMainBottomBarVisiable(false);
        }
        if (shareBar != null) {
            if (visible) {
                if (shareBar.getVisibility() == View.INVISIBLE || shareBar.getVisibility() == View.GONE) {
                    hideSoftKeyBoard(mCommentEt);
                    if (shareBg != null) {
                        shareBg.startAnimation(shareBgShowAnim);
                        shareBg.setVisibility(View.VISIBLE);
                    }
                    if (shareContent != null) {
                        shareContent.startAnimation(shareContentShowAnim);
                        shareContent.setVisibility(View.VISIBLE);
                    }
                    shareBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (shareBar.getVisibility() == View.VISIBLE) {
                    if (shareBg != null) {
                        shareBg.startAnimation(shareBgHideAnim);
                        shareBg.setVisibility(View.GONE);
                    }
                    if (shareContent != null) {
                        shareContent.startAnimation(shareContentHideAnim);
                        shareContent.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Loads the four share bar animations. Only the content hide animation gets this activity as
     * its listener, which is how onAnimationEnd knows the close has finished.
     */
    private void unregisterWeixinReceiver() {
        shareBgShowAnim = AnimationUtils.loadAnimation(
                AddActiCommentBaseActivity.this, R.anim.forum_bar_bg_fadein);
        shareBgHideAnim = AnimationUtils.loadAnimation(
                AddActiCommentBaseActivity.this, R.anim.forum_bar_bg_fadeout);
        shareContentShowAnim = AnimationUtils.loadAnimation(
                AddActiCommentBaseActivity.this, R.anim.forum_bar_show_anim);
        shareContentHideAnim = AnimationUtils.loadAnimation(
                AddActiCommentBaseActivity.this, R.anim.forum_bar_hide_anim);
        shareContentHideAnim.setAnimationListener(this);
    }
    
    /**
     * Wires the comment bar: send goes to the addComment hook, the smiley toggle switches between
     * the panel and the keyboard, and the text is capped at 140 characters. Touching the field
     * opens keyboard input, and touching the dim background closes everything. The cursor starts
     * hidden and is shown only while the keyboard is up.
     */
    protected void initCommentBar() {
        mCommentBar = findViewById(R.id.comment_bar);
        mCommentBg = findViewById(R.id.comment_bg);
        View sendBtn = mCommentBar.findViewById(R.id.send);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                addComment();
            }
        });
        mShowExpIv = (ImageView) mCommentBar.findViewById(R.id.iv_keyboard);
        mShowExpIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the panel is already open, the toggle closes it and brings the keyboard
                // back.
                if (mExpressionShow) {
                    setExpressionVisible(false);
                    showSoftKeyBoard(mCommentEt);
                } else {
                    // With the keyboard treated as down (difference of 100 or less), the panel
                    // opens directly. With it up, only the keyboard is hidden. mExpressionShow is
                    // set true in both cases so that onKeyboardHidden keeps the comment bar open
                    // instead of closing it.
                    if (mHeightDiff <= 100) {
                        setExpressionVisible(true);
                    } else {
                        hideSoftKeyBoard(mCommentEt);
                    }
                    mExpressionShow = true;
                }
            }
        });
        mCommentEt = (EditText) mCommentBar.findViewById(R.id.comment);
        mCommentEt.setHint(R.string.input_comment);
        setCommentCursorVisible(false);
        mCommentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Example: pasting text that brings the length to 145 keeps the first 140
                // characters, puts the cursor after them and shows the limit tip.
                int limitCount = 140;
                if (s.length() > limitCount) {
                    String newText = s.subSequence(0, limitCount).toString();
                    // setText calls this watcher again, but the new length is 140, so the branch
                    // is not taken a second time.
                    mCommentEt.setText(newText);
                    mCommentEt.setSelection(newText.length());
                    CommonUI.showTipInfo(AddActiCommentBaseActivity.this, R.string.str_comment_text_count_limit);
                }
            }
        });
        mCommentEt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN on the comment field itself closes the smiley panel, makes sure
                // the bar is showing and asks for the keyboard.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v.getId() == R.id.comment) {
                        setExpressionVisible(false);
                        setCommentBarVisible(true);
                        showSoftKeyBoard(mCommentEt);
                    }
                }
                // Returning false lets the EditText handle the touch as usual, placing the cursor
                // and taking focus.
                return false;
            }
        });
        
        // A tap on the dim background hides the keyboard and the smiley panel. In timeline mode
        // the typed text is saved as a draft for mReplyActId. Otherwise the bar is simply hidden
        // and the text is left in the field.
        mCommentBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    hideSoftKeyBoard(mCommentEt);
                    setExpressionVisible(false);
                    if (isTimeline()) {
                        hideCommentBarSaveComment(true, mReplyActId);
                    } else {
                        setCommentBarVisible(false);
                    }
                    break;
                }
                default:
                    break;
                }
                return true;
            }
        });
    }

    /**
     * Clears both reply-target fields but not mReplyActId, which has its own reset.
     */
    private void resetReplyTarget() {
        mReplyTo = 0;
        replyCommentId = 0;
    }
    
    private void resetReplyActId() {
        mReplyActId = 0;
    }

    /**
     * Showing opens the panel only when it is not already visible, hiding the keyboard first so
     * the two do not overlap. Hiding always clears mExpressionShow, even when the panel was
     * already gone. When mExpression is null, nothing changes, including the flag.
     */
    protected void setExpressionVisible(boolean visible) {
        if (mExpression != null) {
            if (visible) {
                if (mExpression.getVisibility() == View.INVISIBLE || mExpression.getVisibility() == View.GONE) {
                    hideSoftKeyBoard(mCommentEt);
                    mExpression.setVisibility(View.VISIBLE);
                    mExpressionShow = true;
                }
            } else {
                if (mExpression.getVisibility() == View.VISIBLE) {
                    mExpression.setVisibility(View.GONE);
                }
                mExpressionShow = false;
            }
            updateExpressionState();
        }
    }
    
    /**
     * The order matters. In timeline mode, showing a hidden bar clears the text field, so the
     * draft must be restored after the bar is shown or the restored text would be wiped.
     */
    protected void showCommentBarRestoreComment(long actId) {
        setCommentBarVisible(true);
        restoreComment(actId);
    }
    
    /**
     * 恢复ActId对应的评论。
     */
    protected void restoreComment(long actId) {
        // The draft box holds one activity id and its text. If the stored id differs from actId,
        // the stored draft is cleared and the field is left as it is. If the ids match but no text
        // is stored, the field is also left unchanged.
        Config config = BTEngine.singleton().getConfig();
        if (config.getLastCommentActIdFromDraftBox() != actId) {
            resetSavedComment();
            return;
        }
        String s = config.getLastCommentContentFromDraftBox();
        if (null == s) {
            return;
        }
        // Stored text is plain, so smiley codes are turned back into image spans before display.
        CharSequence text = SmileyParser.getInstance().addSmileySpans(this, s, false);
        mCommentEt.setText(text);
        CharSequence charSequence = mCommentEt.getText();
        if (charSequence instanceof Spannable) {
            Spannable spanText = (Spannable)charSequence;
            // Places the cursor after the restored text so that typing continues at the end.
            Selection.setSelection(spanText, charSequence.length());
        }
    }
    
    /**
     * 重置之前保存的评论数据
     */
    protected void resetSavedComment() {
        // Writes only when a draft is actually stored. Storing id 0 with null text is how "no
        // draft" is recorded, so an id of 0 means there is nothing to clear.
        if (0 == BTEngine.singleton().getConfig().getLastCommentActIdFromDraftBox()) {
            return;
        }
        saveComment(0, null);
    }

    /**
     * 保存ActId对应的评论。
     */
    protected void saveComment(long actId, String comment) {
        // Overwrites the single draft slot. A draft for another activity is lost.
        Config config = BTEngine.singleton().getConfig();
        config.saveLastCommentActIdToDraftBox(actId);
        config.saveLastCommentContentToDraftBox(comment);
    }
    
    /**
     * 隐藏mCommentBar，并保存评论。
     * 
     * @param bSavecomment
     *            是否保存评论。
     */
    protected void hideCommentBarSaveComment(boolean bSavecomment, long actId) {
        // 若mCommentBg不可见，则什么也不做。
        if (null != mCommentBg
                && View.VISIBLE != mCommentBg.getVisibility()) {
            return;
        }
        // When mCommentBg is null, the guard above does not return and the bar is still hidden and
        // the draft still handled.
        setCommentBarVisible(false);
        if (bSavecomment) {
            // 保存评论。
            String comment = mCommentEt.getText().toString();
            // Empty text is not saved, so an earlier draft for the same activity stays in place.
            if (comment.length() > 0) {
                saveComment(actId, comment);
            }
        } else {
            // 重置之前保存的评论数据
            resetSavedComment();
        }
    }
    
    /**
     * The background layer is shown or hidden in every mode. The bar itself, its text reset and
     * the main bottom bar are handled only when isTimeline is true. Each change happens only if
     * the current visibility differs, so repeated calls are harmless.
     */
    protected void setCommentBarVisible(boolean visible) {
        if (mCommentBg != null) {
            if (visible) {
                if (mCommentBg.getVisibility() == View.INVISIBLE || mCommentBg.getVisibility() == View.GONE) {
                    mCommentBg.setVisibility(View.VISIBLE);
                }
            } else {
                if (mCommentBg.getVisibility() == View.VISIBLE) {
                    mCommentBg.setVisibility(View.GONE);
                }
            }
        }
        if (isTimeline()) {
            if (mCommentBar != null) {
                if (visible) {
                    if (mCommentBar.getVisibility() == View.INVISIBLE || mCommentBar.getVisibility() == View.GONE) {

                        if (mCommentEt != null) {
                            // Opening a hidden bar in timeline mode starts from an empty field.
                            // Callers that want a draft restore it afterwards.
                            mCommentEt.setText("");
                        }
                        mCommentBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mCommentBar.getVisibility() == View.VISIBLE) {
                        if (mCommentEt != null) {
                            // Closing restores the default hint, replacing any "reply to name:"
                            // hint set by showCommentOper.
                            mCommentEt.setHint(R.string.input_comment);
                        }

                        mCommentBar.setVisibility(View.GONE);
                    }
                }
            }
            if (visible) {
                setMainBottomBarVisiable(false);
            } else {
                // mHandler comes from the base class and is created here if it does not exist yet.
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                // message 0 shows the main bottom bar again, see onHandleMsg
                Message msg = mHandler.obtainMessage(0);
                // Message 0 shows the main bottom bar after 100 ms instead of at once, giving the
                // comment bar and keyboard time to leave the screen first.
                mHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    private void updateExpressionState() {

    }

    private int getCommentBarHeight() {

        // Returns 0 when the bar is null or not yet measured, so the scroll offsets in
        // onKeyboardShown then leave out the bar's height.
        return mCommentBar == null ? 0 : mCommentBar.getMeasuredHeight();
    }

    /**
     * Builds one GridView page per group of smileys in the ScrollLayout, each with this activity
     * as item listener. The page indicator is kept in step through the page-selected callback.
     */
    protected void initSmiley() {
        mSmileyParser = SmileyParser.getInstance();
        mExpression = (View) findViewById(R.id.expression_bar);
        final Indicator indicator = (Indicator) findViewById(R.id.exp_indicator);
        ImageView divider = (ImageView) mExpression.findViewById(R.id.divider);
        divider.setVisibility(View.INVISIBLE);
        mScrollView = (ScrollLayout) findViewById(R.id.sv_expression);
        // each page holds 17 smileys plus a delete key
        int facePager = (int) Math.ceil(SmileyParser.DEFAULT_SMILEY_RES_IDS.length / 17.0);
        // Example: with 40 smiley resources there are ceil(40 / 17.0) = 3 pages. The first two
        // hold 17 smileys each and the last holds 6.
        for (int i = 0; i < facePager; i++) {
            GridView gridView = (GridView) LayoutInflater.from(this).inflate(R.layout.expression_grid, null);
            gridView.setAdapter(new ExpressionAdapter(this, SmileyParser.DEFAULT_SMILEY_RES_IDS, i));
            gridView.setOnItemClickListener(this);
            mScrollView.addView(gridView);
        }
        mScrollView.setPageCount(facePager);
        mScrollView.setPageSelectListener(new ScrollLayout.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int page) {
                indicator.setCurrentPage(page, R.drawable.page_indicator_focused, R.drawable.page_indicator_unfocused);

            }
        });
        indicator.setPageCount(
                facePager,
                R.drawable.page_indicator_focused,
                R.drawable.page_indicator_unfocused,
                getResources().getDimensionPixelSize(
                        R.dimen.indicator_left_margin));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onExpressionItemClick(parent, view, position, id);
    }

    /**
     * Handles both a smiley tap and the delete key, rebuilding the whole text each time and
     * setting it back with smiley spans. selection is the cursor position to restore afterwards,
     * and -1 means leave the cursor alone.
     */
    private void onExpressionItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mCommentEt == null) {
            return;
        }
        String str = null;
        int selection = -1;
        int curScreen = mScrollView.getCurScreen();
        // the cell after the last smiley of a page is the delete key
        if (position == 17
                || (curScreen == mScrollView.getPageCount() - 1 && position == SmileyParser.DEFAULT_SMILEY_RES_IDS.length
                        % 17)) {
            // Following the 40-smiley example, the last page holds 40 % 17 = 6 smileys, so
            // position 6 there, and position 17 on a full page, is the delete key. With empty text
            // the tap does nothing.
            str = mCommentEt.getText().toString();
            if (str == null || str.length() == 0)
                return;
            selection = mCommentEt.getSelectionStart();
            // The cursor is at the very start, so there is nothing before it to delete.
            if (selection == 0) {
                return;
            } else if (1 == selection) {
                // With the cursor after the first character, that character is dropped from the
                // string and the cursor moves to 0.
                str = str.substring(1, str.length());
                selection--;
            } else if (selection > 1) {
                // Example: the cursor at 5, with Utils.isEmoji accepting the characters at 3 to 5,
                // removes both and moves the cursor to 3. Otherwise only the character at 4 is
                // removed and the cursor moves to 4.
                String subStr = str.substring(selection - 2, selection);
                if (Utils.isEmoji(subStr)) {
                    str = mCommentEt.getEditableText().delete(selection - 2, selection).toString();
                    selection -= 2;
                } else {
                    str = mCommentEt.getEditableText().delete(selection - 1, selection).toString();
                    selection--;
                }
            }
        } else {
            // Inserts the smiley's text code at the cursor, or appends it when the cursor is at
            // the end. The cursor is then placed just after the inserted code.
            int cursor = mCommentEt.getSelectionStart();
            // Grid position and page give the absolute smiley index. See getSmileyIndex.
            int imageIndex = getSmileyIndex(curScreen, position);
            String faceText = mSmileyParser.getText(imageIndex).toString();
            String preStr = mCommentEt.getText().toString();
            if (cursor >= 0 && cursor != preStr.length()) {
                str = preStr.substring(0, cursor) + faceText + preStr.substring(cursor, preStr.length());
            } else {
                str = preStr + faceText;
            }
            if (str == null || str.length() == 0)
                return;
            selection = cursor + faceText.length();
        }
        CharSequence textcs = mSmileyParser.addSmileySpans(this, str, false);
        if (textcs != null) {
            try {
                mCommentEt.setText(textcs);
            } catch (StringIndexOutOfBoundsException e) {
                // If setting the span text throws StringIndexOutOfBoundsException, the plain text
                // without spans is used instead. Any other exception is ignored and the field
                // keeps its old content.
                mCommentEt.setText(str);
            } catch (Exception e) {

            }
            // Focus is requested again so the field stays active and the cursor can be placed.
            mCommentEt.requestFocus();
            if (selection >= 0) {
                mCommentEt.setSelection(selection);
            }
        }
    }

    private int getSmileyIndex(int screenIndex, int position) {
        // Example: position 3 on page 2 gives 2 * 17 + 3 = 37. The delete key is never passed
        // here.
        return screenIndex * 17 + position;
    }

    /**
     * Fades the whole operation bar from opaque to clear over 300 ms after a 200 ms delay, running
     * alongside the tapped button's own disappear animation.
     */
    private void fadeOutOperBar() {
        if (mOperBar != null) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setStartOffset(200L);
            anim.setDuration(300L);
            mOperBar.startAnimation(anim);
        }
    }

    /**
     * Finds the operation bar views and attaches handlers. Each of the four reaction buttons fades
     * the bar, plays the shared disappear animation on itself and, when that animation ends, calls
     * addQuickLike with its own type and closes the bar. Share, comment and edit close the bar and
     * move on to the share bar, the comment bar or the editActivity hook.
     */
    protected void initOperBar() {
        mOperBar = (View) findViewById(R.id.oper_bar);
        mOperBg = findViewById(R.id.oper_bg);
        mLolBtn = (ImageButton) mOperBar.findViewById(R.id.btn_lol);
        mHappyBtn = (ImageButton) mOperBar.findViewById(R.id.btn_happy);
        mBudBtn = (ImageButton) mOperBar.findViewById(R.id.btn_bud);
        mLikeBtn = (ImageButton) mOperBar.findViewById(R.id.btn_like);
        mShareBtn = (ImageButton) mOperBar.findViewById(R.id.btn_share);
        mCommentTv = (TextView) mOperBar.findViewById(R.id.tv_comment);
        mEditTv = (TextView) mOperBar.findViewById(R.id.tv_edit);
        // One Animation object is shared by all five buttons. Each click installs a fresh listener
        // on it, replacing the previous one, so only the last tapped button's action runs.
        operDisappearAnim = AnimationUtils.loadAnimation(this, R.anim.timeline_disappear_anim);

        if (mLolBtn != null) {
            mLolBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fadeOutOperBar();
                    operDisappearAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The reaction is sent only after the animation ends, and the bar then
                            // closes with the reply act id reset. The other reaction buttons below
                            // differ only in the type passed: 4, 1 and 2.
                            addQuickLike(3);
                            setOperBarVisible(false, true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                    });
                    mLolBtn.startAnimation(operDisappearAnim);
                }
            });
        }

        if (mHappyBtn != null) {
            mHappyBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fadeOutOperBar();
                    operDisappearAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            addQuickLike(4);
                            setOperBarVisible(false, true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                    });
                    mHappyBtn.startAnimation(operDisappearAnim);
                }
            });
        }

        if (mBudBtn != null) {
            mBudBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fadeOutOperBar();
                    operDisappearAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            addQuickLike(1);
                            setOperBarVisible(false, true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                    });
                    mBudBtn.startAnimation(operDisappearAnim);
                }
            });
        }

        if (mLikeBtn != null) {
            mLikeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fadeOutOperBar();
                    operDisappearAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            addQuickLike(2);
                            setOperBarVisible(false, true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                    });
                    mLikeBtn.startAnimation(operDisappearAnim);
                }
            });
        }
        
        if (mShareBtn != null) {
            mShareBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fadeOutOperBar();
                    operDisappearAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The bar closes without resetting mReplyActId, because the share
                            // targets still need it to find the activity.
                            setOperBarVisible(false, false);
                            // For an activity that is only stored locally, a tip is shown and the
                            // share bar is not opened.
                            if (registerWeixinReceiver()) {
                                CommonUI.showTipInfo(AddActiCommentBaseActivity.this, R.string.str_act_share_dis_tip);
                                return;
                            }
                            setShareBarVisible(true);
                            
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            
                        }
                        
                    });
                    mShareBtn.startAnimation(operDisappearAnim);
                }
            });
        }

        if (mCommentTv != null) {
            mCommentTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the comment bar for mReplyActId. In timeline mode it restores any
                    // draft saved for that activity.
                    if (mCommentEt != null) {
                        mCommentEt.requestFocus();
                    }
                    showSoftKeyBoard(mCommentEt);
                    
                    if (isTimeline()) {
                        showCommentBarRestoreComment(mReplyActId);
                    } else {
                        setCommentBarVisible(true);
                    }

                    // false keeps mReplyActId, which the comment being written refers to.
                    setOperBarVisible(false, false);
                }
            });
        }
        
        if(mEditTv != null) {
            mEditTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The edit hook receives the current act id before the bar closes and resets
                    // it.
                    editActivity(mReplyActId);
                    setOperBarVisible(false, true);    
                }
            });
        }

        if (mOperBg != null) {
            mOperBg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Tapping outside the buttons closes the bar and resets the act id.
                            // Returning true keeps the touch from reaching the list below.
                            setOperBarVisible(false, true);
                            break;
                        }
                        default:
                            break;
                    }
                    return true;
                }
    
            });
        }
    }

    /**
     * Returns true only when the activity for mReplyActId is found and ActivityMgr.isLocal reports
     * it local. The share button then refuses to open the share bar.
     */
    private boolean registerWeixinReceiver() {
        Activity activity = BTEngine.singleton().getActivityMgr().findActivity(getCurrentBid(), mReplyActId);
        if (activity != null) {
            return ActivityMgr.isLocal(activity);
        }
        return false;
    }

    /**
     * Hidden means INVISIBLE rather than GONE, so the other buttons keep their positions in the
     * bar.
     */
    private void setEditTvVisible(boolean visible) {
        if (mEditTv != null) {
            if (visible) {
                if (mEditTv.getVisibility() == View.GONE || mEditTv.getVisibility() == View.INVISIBLE) {
                    mEditTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (mEditTv.getVisibility() == View.VISIBLE) {
                    mEditTv.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Default hooks return null. shareToQqOrQzone then falls back to a fixed logo URL, and the
     * other share calls receive a null image path.
     */
    protected String getImageSharePath(long actId) {
        return null;
    }

    protected String getImageShareUrl(long actId) {
        return null;
    }
    
    protected void editActivity(long actId) {
    }
    
    /**
     * Positions the bar vertically centred on the tapped row, with the status bar height removed
     * from the screen y. Example: listY 600, bar height 60, reply row height 40 and status bar 50
     * give a top margin of 600 - (60 - 40) / 2 - 50 = 540. The edit button is shown only for
     * activities Utils.isActiEditable accepts.
     */
    protected void showOperBar(long bid, long actId, int position, int listY) {
        if (mOperBar != null) {
            int operHeight = getResources().getDimensionPixelSize(R.dimen.time_line_oper_bar_height);
            int itemReplyHeight = getResources().getDimensionPixelSize(R.dimen.time_line_item_reply_height);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mOperBar.getLayoutParams();
            if (lp == null) {
                // With no layout params yet, new ones are created and set. Otherwise the existing
                // params are changed in place.
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, operHeight);
                lp.topMargin = listY - (operHeight - itemReplyHeight) / 2
                        - Utils.getStatusBarHeight(this);
                mOperBar.setLayoutParams(lp);
            } else {
                lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                lp.height = operHeight;
                lp.topMargin = listY - (operHeight - itemReplyHeight) / 2
                        - Utils.getStatusBarHeight(this);
            }
            Activity activity = BTEngine.singleton().getActivityMgr().findActivity(bid, actId);
            boolean editable = Utils.isActiEditable(activity);
            if (editable) {
                setEditTvVisible(true);
            } else {
                setEditTvVisible(false);
            }
            setOperBarVisible(true, true);
        }
    }
    
    /**
     * Loads a new animation for the bar and for each button on every opening. Each button has its
     * own animation resource, so they can enter one after another.
     */
    private void showOperBarAnimations() {
        if (mOperBar != null) {
            Animation operBarShowAnim = AnimationUtils.loadAnimation(this, R.anim.timeline_oper_bar_show_anim);
            mOperBar.startAnimation(operBarShowAnim);
        }
        
        if (mLolBtn != null) {
            Animation lolAnim = AnimationUtils.loadAnimation(this, R.anim.timeline_lol_anim);
            mLolBtn.startAnimation(lolAnim);
        }
        
        if (mHappyBtn != null) {
            Animation happyAnim = AnimationUtils.loadAnimation(this, R.anim.timeline_happy_anim);
            mHappyBtn.startAnimation(happyAnim);
        }
        
        if (mBudBtn != null) {
            Animation budAnim = AnimationUtils.loadAnimation(this, R.anim.timeline_bud_anim);
            mBudBtn.startAnimation(budAnim);
        }
        
        if (mLikeBtn != null) {
            Animation likeAnim = AnimationUtils.loadAnimation(this, R.anim.timeline_like_anim);
            mLikeBtn.startAnimation(likeAnim);
        }
        
        if (mShareBtn != null) {
            Animation shareAnim = AnimationUtils.loadAnimation(this, R.anim.timeline_share_anim);
            mShareBtn.startAnimation(shareAnim);
        }
    }
    
    /**
     * The background and the bar are toggled separately and only when their visibility differs.
     * Opening plays the entry animations. Closing resets mReplyActId only when
     * needResetReplyTarget is true, which lets the comment and share paths keep the activity they
     * act on.
     */
    protected void setOperBarVisible(boolean visible, boolean needResetReplyTarget) {
        if (mOperBg != null) {
            if (visible) {
                if (mOperBg.getVisibility() == View.GONE || mOperBg.getVisibility() == View.INVISIBLE) {
                    // The first time the bar opens, a flag in Config records that the like bar has
                    // been used.
                    Config config = BTEngine.singleton().getConfig();
                    if(!config.isLikeBarClicked())
                        config.setIsLikeBarClicked(true);
                    mOperBg.setVisibility(View.VISIBLE);
                }
            } else {
                if (mOperBg.getVisibility() == View.VISIBLE) {
                    mOperBg.setVisibility(View.GONE);
                }
            }
        }
        if (mOperBar != null) {
            if (visible) {
                if (mOperBar.getVisibility() == View.GONE || mOperBar.getVisibility() == View.INVISIBLE) {
                    showOperBarAnimations();
                    mOperBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (mOperBar.getVisibility() == View.VISIBLE) {
                    if(needResetReplyTarget){
                        resetReplyActId();
                    }
                    mOperBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hooks with no behaviour here. Send and the quick reactions call them, with the reaction type
     * coming from the tapped button.
     */
    protected void addComment() {
        
    }

    protected void addQuickLike(int type) {
        
    }

    /** Called when the large-font setting changed; the lists resize their texts. */
    protected void onFontChanged() {
    }

    /**
     * With a comment, the menu depends on who owns it. The user's own comments can always be
     * deleted. Another user's comment either opens a reply when bReply is true, or offers copy,
     * plus delete when babyRight is 1, plus full text when the comment is too long. With no
     * comment, the bar opens for a new comment on actId.
     */
    protected void showCommentOper(final ActiListItem.ActCommentItem comment, final long actId, final long bid, boolean bReply) {
        if (comment != null) {
            int babyRight = Utils.getBabyRight(BTEngine.singleton().getBabyMgr().getBaby(bid));
            final String[] options;
            final String deleteText = getResources().getString(R.string.str_add_new_delete);
            final String copyText = getResources().getString(R.string.str_copy);
            final String expandText = getResources().getString(R.string.full_text);
            if (comment.owner == BTEngine.singleton().getUserMgr().getUID()) {
                // A comment of type 1 offers only delete, with no copy or expand.
                if (comment.commentType == 1) {
                    options = new String[] { deleteText };
                } else {
                    if (comment.isToolong) {
                        options = new String[] { copyText, deleteText, expandText };
                    } else {
                        options = new String[] { copyText, deleteText };
                    }
                }
            } else if (bReply) {
                // Opens the comment bar for the comment's activity, restoring its draft, before
                // the hint and reply fields are set. In timeline mode, opening a hidden bar resets
                // the text but not the hint, so the reply hint set below remains.
                if (mCommentEt != null) {
                    mCommentEt.requestFocus();
                }
                showSoftKeyBoard(mCommentEt);
                showCommentBarRestoreComment(comment.actid);
                setOperBarVisible(false, false);
                // The reply target is recorded only when the owner has a name. Otherwise the bar
                // opens as a plain comment on the activity.
                if (!TextUtils.isEmpty(comment.ownerName)) {
                    mCommentEt.setHint(getResources().getString(R.string.str_comment_submit)+comment.ownerName+":");
                    mReplyTo = comment.owner;
                    replyCommentId = comment.cid;
                    mReplyActId = comment.actid;
                    mReplyName = comment.ownerName;
                }
                return;
            } else {
                if (comment.commentType == 0) {
                    if (babyRight == 1) {
                        if (comment.isToolong) {
                            options = new String[] { copyText, deleteText, expandText };
                        } else {
                            options = new String[] { copyText, deleteText };
                        }
                    } else {
                        if (comment.isToolong) {
                            options = new String[] { copyText, expandText };
                        } else {
                            options = new String[] { copyText };
                        }
                    }
                } else {
                    // Comments of types other than 0 from other users get no options array.
                    options = null;
                }
            }
            
            // Values are copied into finals for the dialog callback. Copy uses the displayed text,
            // while full text shows oriText in the overlay hook.
            final String text = comment.text.toString();
            final long commentId = comment.cid;
            final long commentActId = comment.actid;
            final String oriText = comment.oriText;
            BTDialog.showListDialog(this, 0, options, true, new BTDialog.OnDlgListItemClickListener() {
                @Override
                public void onListItemClick(int which) {
                    if (which >= 0 || which < options.length) {
                        String option = options[which];
                        if (deleteText.equals(option)) {
                            Activity act = BTEngine.singleton().getActivityMgr().findActivity(getCurrentBid(), commentActId);
                            if (act != null) {
                                // Deletion is looked up under getCurrentBid rather than the
                                // comment's bid. A wait dialog covers the request, and the year,
                                // month and timeline mode go to ActivityMgr.deleteComment.
                                showWaitDialog();
                                BTEngine.singleton().getActivityMgr().deleteComment(act, commentId, getYear(), getMonth(), isTimeline());
                            }
                        } else if (copyText.equals(option)) {
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(text);
                            CommonUI.showTipInfo(AddActiCommentBaseActivity.this, R.string.str_article_copy);
                        } else if (expandText.equals(option)) {
                            setCommentOverlayVisible(true, oriText);
                        }
                    }
                }
            });
        } else {
            // No comment means a new comment on actId, which becomes the reply act id so that the
            // draft and keyboard scrolling use it.
            mReplyActId = actId;
            if (mCommentEt != null) {
                mCommentEt.requestFocus();
            }
            showSoftKeyBoard(mCommentEt);
            showCommentBarRestoreComment(mReplyActId);
            setOperBarVisible(false, false);
        }
    }

    /**
     * Builds a summary for the current activity and shares it to QQ (type 4) or Qzone (type 3),
     * with the baby's nickname as title. Other types build the summary but send nothing.
     */
    private void shareToQqOrQzone(int type) {
        Activity act = BTEngine.singleton().getActivityMgr().findActivity(getCurrentBid(), mReplyActId);
        if (act != null) {
            BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(getCurrentBid());
            String babyName = "";
            if (baby != null) {
                babyName = baby.getNickName();
            }
            StringBuilder sb = new StringBuilder();
            // Utils.isSt returns growth data for a growth record. The summary then describes
            // height and weight on the record date, formatted with the date pattern from CommonUI.
            GrowthData growth = Utils.isSt(act);
            String summary = "";
            if (growth != null) {
                SimpleDateFormat df = new SimpleDateFormat(CommonUI.getDataFormat(this));
                String time = df.format(growth.getRecordTime());
                int height = 0;
                int weight = 0;
                if (growth.getHeight() != null) {
                    height = growth.getHeight();
                }
                if (growth.getWeight() != null) {
                    weight = growth.getWeight();
                }
                // Example: height 0 and weight positive falls to the weight-only string. Height
                // positive and weight 0 uses the height-only string. When neither is positive, the
                // weight string is still used, with weight 0.
                if (height > 0 && weight > 0) {
                    String h = GrowthMgr.height2String(height);
                    String w = GrowthMgr.weight2String(weight);
                    summary = getString(R.string.growth_description_str_w_a_h, h, w, time);
                } else if (height > 0) {
                    String h = GrowthMgr.height2String(height);
                    summary = getString(R.string.growth_description_str_h, h, time);
                } else {
                    String w = GrowthMgr.weight2String(weight);
                    summary = getString(R.string.growth_description_str_w, w, time);
                }

            } else {
                // A non-growth activity with an item of type 7 whose JSON data parses to
                // FirstTimeData gets that description combined with the activity's own. Missing or
                // empty data uses the activity description alone.
                ActivityItem itemEntry = Utils.getActiItem(act.getItemList(), 7);
                if (itemEntry != null) {
                    String data = itemEntry.getData();
                    Gson gson = GsonUtil.createGson();
                    if (!TextUtils.isEmpty(data)) {
                        FirstTimeData ftData = gson.fromJson(data, FirstTimeData.class);
                        if (ftData != null) {
                            String ftTitle = ftData.getDes();
                            summary = getString(R.string.str_share_ft_content, ftTitle, act.getDes());
                        } else {
                            summary = act.getDes();
                        }
                    } else {
                        summary = act.getDes();
                    }
                } else {
                    summary = act.getDes();
                }
            }

            // When the baby is known, a non-empty age tag from birthday and activity time is
            // wrapped in the tag string plus a space and placed before the summary. An empty tag
            // adds nothing.
            if (baby != null) {
                String age = Utils.getShareTag(this, baby.getBirthday(), act.getActiTime());
                if (!TextUtils.isEmpty(age)) {
                    age = getResources().getString(R.string.str_share_tag, age) + " ";
                }
                summary = age + summary;
            }
            // An empty summary is replaced by a default title string, so the share text is never
            // empty.
            if (TextUtils.isEmpty(summary)) {
                summary = getString(R.string.str_share_sina_title_1);
            }
            sb.append(summary);
            AgencySNS agencySNS = BTEngine.singleton().getAgencySNS();
            // QQ gets the activity URL and an image URL, with the fixed logo used when
            // getImageShareUrl returns null. Qzone gets the activity's photo URL.
            if (type == 4) {
                agencySNS.shareToQQ(this, Utils.getActiUrl(act), babyName, getImageShareUrl(mReplyActId) == null
                        ? "http://share.example/img/logo.120x120.png" : getImageShareUrl(mReplyActId), sb.toString(), false, null);
            } else if (type == 3) {
                agencySNS.shareToQzone(this, babyName, Utils.getActiUrl(act), sb.toString(),
                        Utils.getActPhotoUrl(act), null, false);
            }
        }
    }
    
    /**
     * Builds the same summary as the QQ share, then chooses the message kind by item content, in
     * priority order. Any item of type 0 makes a web page message, else type 1 a video message,
     * else type 2 a music message, else a plain text message. SendMessage is passed through to
     * every send call.
     */
    private void shareToWeixin(int SendMessage) {
        Activity act = BTEngine.singleton().getActivityMgr().findActivity(getCurrentBid(), mReplyActId);
        if (act != null) {
            BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(getCurrentBid());
            String babyName = "";
            if (baby != null) {
                babyName = baby.getNickName();
            }
            StringBuilder sb = new StringBuilder();
            GrowthData growth = Utils.isSt(act);
            String summary = "";
            if (growth != null) {
                SimpleDateFormat df = new SimpleDateFormat(CommonUI.getDataFormat(this));
                String time = df.format(growth.getRecordTime());
                int height = 0;
                int weight = 0;
                if (growth.getHeight() != null) {
                    height = growth.getHeight();
                }
                if (growth.getWeight() != null) {
                    weight = growth.getWeight();
                }
                if (height > 0 && weight > 0) {
                    String h = GrowthMgr.height2String(height);
                    String w = GrowthMgr.weight2String(weight);
                    summary = getString(R.string.growth_description_str_w_a_h, h, w, time);
                } else if (height > 0) {
                    String h = GrowthMgr.height2String(height);
                    summary = getString(R.string.growth_description_str_h, h, time);
                } else {
                    String w = GrowthMgr.weight2String(weight);
                    summary = getString(R.string.growth_description_str_w, w, time);
                }

            } else {
                ActivityItem itemEntry = Utils.getActiItem(act.getItemList(), 7);
                if (itemEntry != null) {
                    String data = itemEntry.getData();
                    Gson gson = GsonUtil.createGson();
                    if (!TextUtils.isEmpty(data)) {
                        FirstTimeData ftData = gson.fromJson(data, FirstTimeData.class);
                        if (ftData != null) {
                            String ftTitle = ftData.getDes();
                            summary = getString(R.string.str_share_ft_content, ftTitle, act.getDes());
                        } else {
                            summary = act.getDes();
                        }
                    } else {
                        summary = act.getDes();
                    }
                } else {
                    summary = act.getDes();
                }
            }

            if (baby != null) {
                String age = Utils.getShareTag(this, baby.getBirthday(), act.getActiTime());
                if (!TextUtils.isEmpty(age)) {
                    age = getResources().getString(R.string.str_share_tag, age) + " ";
                }
                summary = age + summary;
            }
            if (TextUtils.isEmpty(summary)) {
                summary = getString(R.string.str_share_sina_title_1);
            }
            sb.append(summary);
            
            boolean isWebPage = false;
            int count = Utils.getActiItemCount(act.getItemList(), 0);
            if (count > 0)
                isWebPage = true;

            boolean isVideo = false;
            count = Utils.getActiItemCount(act.getItemList(), 1);
            if (count > 0) {
                isVideo = true;
            }
            
            boolean isMusic = false;
            count = Utils.getActiItemCount(act.getItemList(), 2);
            if (count > 0) {
                isMusic = true;
            }
            
            String url= "";
            // Music messages use the first URL from the first type-2 item's file data as their
            // extra URL.
            if(isMusic){
                url= getActiFirstImageUrl(act);
            }
            AgencySNS agencySNS = BTEngine.singleton().getAgencySNS();
            if(isWebPage){
                agencySNS.sendActWebPageMessage(babyName, sb.toString(), getImageSharePath(mReplyActId), Utils.getActiUrl(act), isMusic, isVideo, SendMessage);
            }else if (isVideo) {
                agencySNS.sendActVideoMessage(babyName, sb.toString(), getImageSharePath(mReplyActId), Utils.getActiUrl(act), SendMessage);
            }else if(isMusic){
                agencySNS.sendActMusicMessage(babyName, sb.toString(), Utils.getActiUrl(act), url, SendMessage);
            }
            else{
                agencySNS.sendMessageToWX(babyName, sb.toString(), null, null, SendMessage);
            }
        }
    }
    
    /**
     * Returns the first URL ImageUrlUtil gives for the first type-2 item's FileData, or null when
     * there is no such item, the JSON fails to parse, or no paths come back.
     */
    private String getActiFirstImageUrl(Activity act) {
        String url = null;
        
        if (act != null) {
            ActivityItem actItem = Utils.getActiItem(act.getItemList(), 2);
            
            if (actItem != null) {
                FileData fd = null;
                try {
                    fd = GsonUtil.createGson().fromJson(actItem.getData(),
                            FileData.class);
                } catch (Exception e) {
                    // A parse failure is treated the same as having no file data.
                    fd = null;
                }
                if (fd != null) {
                    String[] paths = ImageUrlUtil.getFileUrl(fd);
                    if (paths != null) {
                        url = paths[0];
                    }
                }
            }
        }

        return url;
    }
    
    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was forced open. A null field is ignored.
     */
    public void hideSoftKeyBoard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showSoftKeyBoard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 is a plain show request, which the input method may decline if the field
            // lacks focus. That is why callers request focus first.
            imm.showSoftInput(editText, 0);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
        super.onActivityResult(requestCode, resultCode, data);  
        // Forwards the result to the Weibo SSO handler and the Tencent client when they exist, so
        // their login or share callbacks can finish.
        SsoHandler ssoHandler = BTEngine.singleton().getAgencySNS().getSsoHandler();
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        
        Tencent tencent = BTEngine.singleton().getAgencySNS().getTencent();
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }  
    
    /**
     * Default hooks return 0. These values feed findActivity and deleteComment, so a subclass must
     * override them for lookups to find anything.
     */
    protected int getYear() {
        return 0;
    }
    
    protected int getMonth() {
        return 0;
    }
    
    protected long getCurrentBid() {
        return 0;
    }
    
    protected void notifyDataChanged() {
    }
    
    /**
     * Message 0, posted after the timeline comment bar closes, brings back the main bottom bar.
     */
    @Override
    protected void onHandleMsg(Message msg) {
        switch (msg.what) {
        case 0:
            setMainBottomBarVisiable(true);
            break;
        default:
            break;
        }
    }
    
    /**
     * false by default, so the timeline-only branches in this class, such as draft saving and
     * bottom bar handling, are skipped.
     */
    protected boolean isTimeline() {
        return false;
    }
    
    protected ActiListItem.ActCommentItem getActCommentItem(long cid, long actId) {
        return null;
    }
    
    protected ActiListItem getActItemById(long actId) {
        return null;
    }
    
    protected void setMainBottomBarVisiable(boolean visible){
        
    }
    
    protected void scrollToPosition(final int position, final int y) {
        
    }
    
    protected ActiListItemView getActiListItemView(long actId) {
        return null;
    }

    protected View getCommentView(long cid){
        return null;
    }
    
    protected void setCommentOverlayVisible(boolean visible, String content) {
        
    }
    
    /**
     * @return left, top, right and bottom of the comment bar
     */
    protected int[] getCommentBarLocation() {
        // Returns the bar's left, top, right and bottom in its parent's coordinates. All four are
        // 0 when the bar is null.
        int[] location = new int[4];
        if (mCommentBar != null) {
            location[0] = mCommentBar.getLeft();
            location[1] = mCommentBar.getTop();
            location[2] = mCommentBar.getRight();
            location[3] = mCommentBar.getBottom();
        }
        return location;
    }
    
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Computes how far to scroll so the target stays above the keyboard and comment bar. In
        // timeline mode the item view gives the y of replyCommentId. Otherwise the comment view's
        // screen bottom is used. If no view is found, the previous scrollOffset is reused.
        if (isTimeline()) {
            ActiListItemView view = getActiListItemView(mReplyActId);
            if (view != null) {
                scrollOffset = view.getScrollToY(replyCommentId) - keyboardHeight + getCommentBarHeight();
            }
        } else {
            View view = getCommentView(replyCommentId);
            if(view != null){
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int y = location[1];
                // Example: a view at screen y 1200 with height 80, status bar 50, keyboard 700 and
                // bar height 100 gives 1200 + 80 - 50 - 700 + 100 = 630.
                scrollOffset = y + view.getMeasuredHeight() - Utils.getStatusBarHeight(this) - keyboardHeight + getCommentBarHeight();
            }
        }
        setCommentCursorVisible(true);
        setCommentBarVisible(true);
        scrollToPosition(0, scrollOffset);
    }

    @Override
    public void onKeyboardHidden() {
        // If the keyboard closed to make room for the smiley panel, the comment bar stays.
        // Otherwise the bar closes and the scroll offset, reply target and reply act id are all
        // cleared. The cursor is hidden in both cases.
        if (mExpressionShow) {
            setCommentBarVisible(true);
        } else {
            setCommentBarVisible(false);
            scrollOffset = 0;
            resetReplyTarget();
            resetReplyActId();
        }
        setCommentCursorVisible(false);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the end of the share content hide animation counts. It completes the close started
        // in setShareBarVisible by hiding the whole bar and bringing back the main bottom bar.
        if(animation != null && animation.equals(shareContentHideAnim)) {
            setMainBottomBarVisiable(true);
            if (shareBar != null) {
                shareBar.setVisibility(View.GONE);
            }
            
        }
        
    }
    
    /**
     * Cursor visibility follows the keyboard: shown in onKeyboardShown and hidden in
     * onKeyboardHidden and at setup.
     */
    private void setCommentCursorVisible(boolean visible) {
        if (mCommentEt != null) {
            if (visible) {
                mCommentEt.setCursorVisible(true);
            } else {
                mCommentEt.setCursorVisible(false);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        
    }
    
    @Override
    public void onPuzzle(String pzImgPath, Bitmap bitmap) {
        // Callback after the Sina image download started in the share bar. It closes the wait
        // dialog, then sends the post with the prepared image path and bitmap if the activity is
        // still found.
        hideWaitDialog();
        Activity act = BTEngine.singleton().getActivityMgr().findActivity(getCurrentBid(), mReplyActId);
        if (act != null) {
            BTEngine.singleton().getAgencySNS().sendActiToSina(AddActiCommentBaseActivity.this, act, getImageSharePath(mReplyActId), 
                    pzImgPath, bitmap, getCurrentBid());
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Dialog id 256 builds an indeterminate, non-cancelable progress dialog showing the
        // waiting message. Other ids are left to the base class.
        case 256:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.waiting));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
}
