/*
 * Builds a title bar with a title text in the middle and a left and a right slot for tool buttons.
 * After inflation, onFinishInflate looks up the title view and the two slot groups. Callers pick a
 * tool type code through setLeftTool or setRightTool, which clears that slot and calls createTool.
 * createTool hands off to one helper per tool, and the helper inflates a layout, wires its click
 * to the matching listener field, tags the view with the code and adds it to the slot. enableTool,
 * selectTool and showTool later find buttons by that tag. Listener fields are read at click time,
 * so they may be set before or after their button exists.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.base_library.utils.BTLog;

public class TitleBar extends RelativeLayout {
    /**
     * Tool type codes passed to setLeftTool and setRightTool and stored as each created button's
     * view tag; enableTool, selectTool and showTool match against the same codes. TOOL_EMPTY has
     * no case in createTool, so passing it just clears the slot and returns null.
     */
    public static final int TOOL_EMPTY = 0x00;
    public static final int TOOL_BACK = 0x01;
    public static final int TOOL_NEXT = 0x02;
    public static final int TOOL_ADD = 0x03;
    public static final int TOOL_BABIES = 0x04;
    public static final int TOOL_OK = 0x05;
    public static final int TOOL_CANCEL = 0x06;
    public static final int TOOL_SAVE = 0x07;
    public static final int TOOL_DELETE = 0x08;
    public static final int TOOL_INVITE = 0x09;
    public static final int TOOL_PREV = 0x0a;
    public static final int TOOL_MORE = 0x0b;
    public static final int TOOL_SHARE = 0x0c;
    public static final int TOOL_REGISTER = 0x0d;
    public static final int TOOL_CONFIRM = 0x0e;
    public static final int TOOL_MODIFY = 0x0f;
    public static final int TOOL_BABY_LIST = 0x10;
    public static final int TOOL_SEND = 0x11;
    public static final int TOOL_CLEAN = 0x12;
    public static final int TOOL_PLAY = 0x13;
    public static final int TOOL_SEARCH = 0x14;
    public static final int TOOL_JOIN = 0x15;
    public static final int TOOL_CHACHA = 0x16;
    public static final int TOOL_DUIHAO = 0x17;

    /**
     * The title view and both slot groups stay null until onFinishInflate looks them up, so
     * setTitle, setLeftTool, setRightTool and the tool lookups must not run before inflation
     * finishes.
     */
    private TextView titleView;

    /**
     * Each slot holds the buttons added by the create helpers; the set methods remove every child
     * first, so after a set call a slot holds exactly the one new button, or nothing for an
     * unhandled type.
     */
    private ViewGroup leftGroup;
    private ViewGroup rightGroup;

    /**
     * Read on every title click rather than captured, so it may be set or replaced at any time;
     * while it is null, title clicks do nothing.
     */
    private OnClickTitleListener clickTitleListener = null;

    private void init() {
    }

    /**
     * Runs once the XML children exist, which is the earliest point findViewById can see the title
     * and the two groups. Only Resources.NotFoundException is caught and logged; the fields keep
     * whatever the lookups returned.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            titleView = (TextView) findViewById(R.id.title_bar_title);
            // The handler checks clickTitleListener when the click happens, so a later
            // setOnClickTitleListener takes effect without rewiring the title view.
            titleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickTitleListener != null) {
                        clickTitleListener.onClickTitle(v);
                    }
                }
            });
            leftGroup = (ViewGroup) findViewById(R.id.title_bar_left);
            rightGroup = (ViewGroup) findViewById(R.id.title_bar_right);
        } catch (Resources.NotFoundException e) {
            BTLog.e("btime", "Can't find necessary layout elements for TitleBar");
        }
    }

    /**
     * Children are not looked up in any constructor, only in onFinishInflate, so a TitleBar built
     * in code and never inflated from XML keeps null title and slot fields.
     */
    public TitleBar(Context context) {
        super(context);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Listener interfaces, one per tool. Every tool's click handler passes TitleBar.this rather
     * than the clicked button, so implementations receive the bar itself as the view argument.
     */
    public interface OnClickTitleListener {
        public void onClickTitle(View view);
    }

    public interface OnBackListener {
        public void onBack(View view);
    }

    /**
     * Each listener field in this class defaults to null and is read only when its button is
     * clicked; a null field makes that click a no-op, and each setter replaces any earlier
     * listener.
     */
    private OnBackListener backListener = null;

    public void setOnBackListener(OnBackListener listener) {
        backListener = listener;
    }

    public interface OnCleanListener {
        public void onClean(View view);
    }

    private OnCleanListener cleanListener = null;

    public void setOnCleanListener(OnCleanListener listener) {
        cleanListener = listener;
    }

    public interface OnPrevListener {
        public void onPrev(View view);
    }

    private OnPrevListener prevListener = null;

    public void setOnPrevListener(OnPrevListener listener) {
        prevListener = listener;
    }

    public interface OnInviteListener {
        public void onInvite(View view);
    }

    private OnInviteListener inviteListener = null;

    public void setOnInviteListener(OnInviteListener listener) {
        inviteListener = listener;
    }

    public interface OnDeleteListener {
        public void onDelete(View view);
    }

    private OnDeleteListener deleteListener = null;

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public interface OnCancelListener {
        public void onCancel(View view);
    }

    private OnCancelListener cancelListener = null;

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public interface OnSaveListener {
        public void onSave(View view);
    }

    private OnSaveListener saveListener = null;

    public void setOnSaveListener(OnSaveListener listener) {
        saveListener = listener;
    }

    public interface OnOkListener {
        public void onOk(View view);
    }

    private OnOkListener okListener = null;

    public void setOnOkListener(OnOkListener listener) {
        okListener = listener;
    }

    public interface OnNextListener {
        public void onNext(View view);
    }

    private OnNextListener nextListener = null;

    public void setOnNextListener(OnNextListener listener) {
        nextListener = listener;
    }

    public interface OnAddListener {
        public void onAdd(View view);
    }

    private OnAddListener addListener = null;

    public void setOnAddListener(OnAddListener listener) {
        addListener = listener;
    }

    public interface OnRegisterListener {
        public void onRegister(View view);
    }

    private OnRegisterListener registerListener = null;

    public void setOnRegisterListener(OnRegisterListener listener) {
        registerListener = listener;
    }

    public interface OnBabyListener {
        public void onBaby(View view);
    }

    private OnBabyListener babyListener = null;

    public void setOnBabyListener(OnBabyListener listener) {
        babyListener = listener;
    }

    public interface OnMoreListener {
        public void onMore(View view);
    }

    private OnMoreListener moreListener = null;

    public void setOnMoreListener(OnMoreListener listener) {
        moreListener = listener;
    }

    public interface OnShareListener {
        public void onShare(View view);
    }

    private OnShareListener shareListener = null;

    public void setOnShareListener(OnShareListener listener) {
        shareListener = listener;
    }

    public interface OnConfirmListener {
        public void onConfirm(View view);
    }
    private OnConfirmListener confirmListener = null;

    public void setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    public interface OnModifyListener {
        public void onModify(View view);
    }
    private OnModifyListener modifyListener = null;

    public void setOnModifyListener(OnModifyListener listener) {
        modifyListener = listener;
    }

    public interface OnBabyListListener {
        public void onBabyList(View view);
    }
    private OnBabyListListener babyListListener = null;

    public void setOnBabyListListener(OnBabyListListener listener) {
        babyListListener = listener;
    }

    public interface OnSendListener {
        public void onSend(View view);
    }
    private OnSendListener sendListener = null;

    public void setOnSendListener(OnSendListener listener) {
        sendListener = listener;
    }

    public interface OnPlayListener {
        public void onPlay(View view);
    }
    private OnPlayListener playListener = null;

    public void setOnPlayListener(OnPlayListener listener) {
        playListener = listener;
    }

    public interface OnSearchListener {
        public void onSearch(View view);
    }
    private OnSearchListener searchListener = null;

    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    public interface OnJoinListener {
        public void onJoin(View view);
    }
    private OnJoinListener joinListener = null;

    public void setOnJoinListener(OnJoinListener listener) {
        joinListener = listener;
    }

    public interface OnChachaListener {
        public void onChacha(View view);
    }
    private OnChachaListener chachaListener = null;

    public void setOnChachaListener(OnChachaListener listener) {
        chachaListener = listener;
    }

    public interface OnDuihaoListener {
        public void onDuihao(View view);
    }
    private OnDuihaoListener duihaoListener = null;

    public void setOnDuihaoListener(OnDuihaoListener listener) {
        duihaoListener = listener;
    }

    public interface OnMsgListener {
        public void onMsg(View view);
    }

    public interface OnMenuListener {
        public void onMenu(View view);
    }

    public interface OnActiListener {
        public void onActi(View view);
    }

    public void setOnClickTitleListener(OnClickTitleListener listener) {
        clickTitleListener = listener;
    }

    /**
     * Both setTitle forms write straight to titleView and need onFinishInflate to have found it;
     * this form takes a string resource id.
     */
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Returns the title text, or null when reading it throws, for example when titleView was never
     * found and is null.
     */
    public String getTitle() {
        String str = null;
        try {
            str = titleView.getText().toString();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Replaces the title's layout params with wrap-content size centered in the bar (-1 is the
     * value RelativeLayout treats as true for a rule), so the view hugs its text and the drawable
     * sits right beside it. Any earlier rules or margins on the title are dropped.
     */
    public void setTitleAndDrawableRight(String title, int drawableId) {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT, -1);
        titleView.setLayoutParams(layoutParams);
        titleView.setText(title);
        // Arguments are left, top, right, bottom resource ids, where 0 means none, so only the
        // right side gets drawableId.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    /**
     * Clearing the group first keeps one tool per slot: a second call swaps the button instead of
     * adding beside it. Returns the new button, or null for a type createTool does not handle.
     */
    public View setLeftTool(int toolType) {
        leftGroup.removeAllViews();
        return createTool(leftGroup, toolType, null, false, false);
    }

    /**
     * noText only matters for TOOL_ADD, where true picks the icon-only add layout; other types
     * ignore it.
     */
    public View setLeftTool(int toolType, boolean noText) {
        leftGroup.removeAllViews();
        return createTool(leftGroup, toolType, null, noText, false);
    }

    /**
     * showArrow is read by TOOL_BACK, which picks the arrow layout, and is passed into
     * createAddTool, which does not use it.
     */
    public View setLeftTool(int toolType, boolean noText, boolean showArrow) {
        leftGroup.removeAllViews();
        return createTool(leftGroup, toolType, null, noText, showArrow);
    }

    public View setRightTool(int toolType) {
        rightGroup.removeAllViews();
        return createTool(rightGroup, toolType, null, false, false);
    }

    /**
     * Same flags as the three-argument setLeftTool, applied to the right slot.
     */
    public View setRightTool(int toolType, boolean noText, boolean showArrow) {
        rightGroup.removeAllViews();
        return createTool(rightGroup, toolType, null, noText, showArrow);
    }

    /**
     * The title string only reaches TOOL_NEXT, where a non-empty value replaces the button label;
     * every other type ignores it.
     */
    public View setRightTool(int toolType, String title) {
        rightGroup.removeAllViews();
        return createTool(rightGroup, toolType, title, false, false);
    }

    /**
     * Dispatches on the type code to one helper per tool. Each helper inflates, wires, tags and
     * adds its view to group itself, so createTool only passes the result back. Codes without a
     * case, such as TOOL_EMPTY or anything above TOOL_DUIHAO, leave view null and add nothing.
     */
    private View createTool(ViewGroup group, int type, String nextTitle, boolean noText, boolean showArrow) {
        View view = null;
        switch (type) {
            case TOOL_BACK:
                view = createBackTool(group, showArrow);
                break;
            case TOOL_NEXT:
                view = createTextTool(group, nextTitle);
                break;
            case TOOL_ADD:
                view = createAddTool(group, noText, showArrow);
                break;
            case TOOL_BABIES:
                view = createBabyTool(group);
                break;
            case TOOL_OK:
                view = createOkTool(group);
                break;
            case TOOL_CANCEL:
                view = createCancelTool(group);
                break;
            case TOOL_SAVE:
                view = createSaveTool(group);
                break;
            case TOOL_DELETE:
                view = createDeleteTool(group);
                break;
            case TOOL_INVITE:
                view = createInviteTool(group);
                break;
            case TOOL_PREV:
                view = createPrevTool(group);
                break;
            case TOOL_MORE:
                view = createMoreTool(group);
                break;
            case TOOL_SHARE:
                view = createShareTool(group);
                break;
            case TOOL_REGISTER:
                view = createRegisterTool(group);
                break;
            case TOOL_CONFIRM:
                view = createConfirmTool(group);
                break;
            case TOOL_MODIFY:
                view = createModifyTool(group);
                break;
            case TOOL_BABY_LIST:
                view = createBabyListTool(group);
                break;
            case TOOL_SEND:
                view = createSendTool(group);
                break;
            case TOOL_CLEAN:
                view = createCleanTool(group);
                break;
            case TOOL_PLAY:
                view = createPlayTool(group);
                break;
            case TOOL_SEARCH:
                view = createSearchTool(group);
                break;
            case TOOL_JOIN:
                view = createJoinTool(group);
                break;
            case TOOL_CHACHA:
                view = createChachaTool(group);
                break;
            case TOOL_DUIHAO:
                view = createDuihaoTool(group);
                break;
        }
        return view;
    }

    /**
     * Searches the right slot first and tries the left one only when nothing matched there, so if
     * both slots hold the same tool type only the right one changes. Example: with TOOL_BACK on
     * the left and TOOL_OK on the right, enableTool(TOOL_BACK, false) scans the right group, finds
     * no tag 1, then disables the left back button.
     */
    public void enableTool(int toolId, boolean enabled) {
        if (!setToolEnabled(rightGroup, toolId, enabled))
            setToolEnabled(leftGroup, toolId, enabled);
    }

    /**
     * Returns true at the first child whose tag equals toolId, changing only that child. The tag
     * is unboxed directly, so every child in the group must carry an Integer tag as the create
     * helpers set; a child without a tag throws a NullPointerException before later children are
     * checked.
     */
    private boolean setToolEnabled(ViewGroup group, int toolId, boolean enabled) {
        int nChildren = group.getChildCount();
        for (int i = 0; i < nChildren; i++) {
            View view = group.getChildAt(i);
            if ((Integer) view.getTag() == toolId) {
                view.setEnabled(enabled);
                return true;
            }
        }
        return false;
    }

    /**
     * Same right-then-left search as enableTool, setting the view's selected state instead of its
     * enabled state.
     */
    public void selectTool(int toolId, boolean selected) {
        if (!setToolSelected(rightGroup, toolId, selected))
            setToolSelected(leftGroup, toolId, selected);
    }

    private boolean setToolSelected(ViewGroup group, int toolId, boolean selected) {
        int nChildren = group.getChildCount();
        for (int i = 0; i < nChildren; i++) {
            View view = group.getChildAt(i);
            if ((Integer) view.getTag() == toolId) {
                view.setSelected(selected);
                return true;
            }
        }
        return false;
    }

    /**
     * Same right-then-left search as enableTool, toggling visibility.
     */
    public void showTool(int toolId, boolean visible) {
        if (!setToolVisible(rightGroup, toolId, visible))
            setToolVisible(leftGroup, toolId, visible);
    }

    private boolean setToolVisible(ViewGroup group, int toolId, boolean visible) {
        int nChildren = group.getChildCount();
        for (int i = 0; i < nChildren; i++) {
            View view = group.getChildAt(i);
            if ((Integer) view.getTag() == toolId) {
                // Hidden tools become INVISIBLE rather than GONE, so the button keeps its space
                // and the rest of the bar does not shift.
                if (visible)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        return false;
    }

    /**
     * Every helper inflates with attachToRoot false and then calls addView, so the layout's own
     * layout attributes are turned into params for group while the call returns the tool view
     * instead of the group.
     */
    private View createTextTool(ViewGroup group, String nextTitle) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextListener != null)
                    nextListener.onNext(TitleBar.this);
            }
        });
        // The layout root is cast to Button here, so title_bar_next must have a Button at its
        // root; a null or empty nextTitle keeps the label from the layout.
        if (!TextUtils.isEmpty(nextTitle)) {
            ((Button) view).setText(nextTitle);
        }
        view.setTag(TOOL_NEXT);
        group.addView(view);
        return view;
    }

    /**
     * Like the other text tools, this reuses the shared title_bar_next button and differs only in
     * label, tag and which listener field it calls.
     */
    private View createJoinTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (joinListener != null)
                    joinListener.onJoin(TitleBar.this);
            }
        });
        view.setTag(TOOL_JOIN);
        group.addView(view);
        // findViewById also checks the view itself, so this finds the root button when it carries
        // btn_next; if the id is absent the null check leaves the layout's label.
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_event_topic_rl_title);
        }
        return view;
    }

    private View createRegisterTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerListener != null)
                    registerListener.onRegister(TitleBar.this);
            }
        });
        view.setTag(TOOL_NEXT);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.register);
        }
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the share string and wired to
     * shareListener.
     */
    private View createShareTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareListener != null)
                    shareListener.onShare(TitleBar.this);
            }
        });
        view.setTag(TOOL_SHARE);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.share);
        }
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the invite string and wired to
     * inviteListener.
     */
    private View createInviteTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inviteListener != null)
                    inviteListener.onInvite(TitleBar.this);
            }
        });
        view.setTag(TOOL_INVITE);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_invite);
        }
        return view;
    }

    /**
     * showArrow only picks which back layout is inflated; both variants are tagged TOOL_BACK and
     * report to backListener.
     */
    private View createBackTool(ViewGroup group, boolean showArrow) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = null;
        if (showArrow) {
            view = inflater.inflate(R.layout.title_bar_back_arrow, group, false);
        } else {
            view = inflater.inflate(R.layout.title_bar_back, group, false);
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null)
                    backListener.onBack(TitleBar.this);
            }
        });
        view.setTag(TOOL_BACK);
        group.addView(view);
        return view;
    }

    /**
     * Reuses the back button layout but relabels it and reports to babyListListener; it keeps
     * whatever drawables the back layout gives btn_back, unlike createCancelTool.
     */
    private View createBabyListTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_back, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (babyListListener != null)
                    babyListListener.onBabyList(TitleBar.this);
            }
        });
        TextView tv = (TextView) view.findViewById(R.id.btn_back);
        if (tv != null) {
            tv.setText(R.string.str_baby);
        }
        view.setTag(TOOL_BABY_LIST);
        group.addView(view);
        return view;
    }

    /**
     * Back layout relabeled with the previous string; tagged TOOL_PREV, so lookups by TOOL_BACK do
     * not reach it.
     */
    private View createPrevTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_back, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prevListener != null)
                    prevListener.onPrev(TitleBar.this);
            }
        });
        view.setTag(TOOL_PREV);
        group.addView(view);
        TextView tv = (TextView) view.findViewById(R.id.btn_back);
        if (tv != null) {
            tv.setText(R.string.str_previous);
        }
        return view;
    }

    private View createCancelTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_back, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null)
                    cancelListener.onCancel(TitleBar.this);
            }
        });
        view.setTag(TOOL_CANCEL);
        group.addView(view);
        TextView tv = (TextView) view.findViewById(R.id.btn_back);
        if (tv != null) {
            // Clearing the compound drawables and their padding leaves a text-only cancel button,
            // unlike the other tools built from the back layout.
            tv.setCompoundDrawables(null, null, null, null);
            tv.setCompoundDrawablePadding(0);
            tv.setText(R.string.str_cancel);
        }
        return view;
    }

    /**
     * Back layout relabeled with the list string and tagged TOOL_BABIES, which is separate from
     * TOOL_BABY_LIST and its listener.
     */
    private View createBabyTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_back, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (babyListener != null)
                    babyListener.onBaby(TitleBar.this);
            }
        });
        view.setTag(TOOL_BABIES);
        group.addView(view);
        TextView tv = (TextView) view.findViewById(R.id.btn_back);
        if (tv != null) {
            tv.setText(R.string.str_title_bar_lbtn_list);
        }
        return view;
    }

    /**
     * Both branches end up tagged TOOL_ADD and call addListener, so callers can switch between
     * icon and text without changing lookups or listeners.
     */
    private View createAddTool(ViewGroup group, boolean noText, boolean showArrow) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = null;
        // When noText is true, the icon-only title_bar_add layout is used. When noText is false,
        // a text button with the add label is used instead, whatever showArrow is.
        if (noText) {
            view = inflater.inflate(R.layout.title_bar_add, group, false);
        } else {
            view = inflater.inflate(R.layout.title_bar_next, group, false);
            Button tv = (Button) view.findViewById(R.id.btn_next);
            if (tv != null) {
                tv.setText(R.string.str_title_bar_rbtn_add);
            }
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addListener != null)
                    addListener.onAdd(TitleBar.this);
            }
        });
        view.setTag(TOOL_ADD);
        group.addView(view);
        return view;
    }

    /**
     * Uses its own layout and sets no text, so its look comes entirely from title_bar_more.
     */
    private View createMoreTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_more, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreListener != null)
                    moreListener.onMore(TitleBar.this);
            }
        });
        view.setTag(TOOL_MORE);
        group.addView(view);
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the search string and wired to
     * searchListener.
     */
    private View createSearchTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchListener != null)
                    searchListener.onSearch(TitleBar.this);
            }
        });
        view.setTag(TOOL_SEARCH);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_search);
        }
        return view;
    }

    /**
     * Like createMoreTool, takes its look entirely from its own layout, title_bar_play, and only
     * adds the click wiring and tag.
     */
    private View createPlayTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_play, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playListener != null)
                    playListener.onPlay(TitleBar.this);
            }
        });
        view.setTag(TOOL_PLAY);
        group.addView(view);
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the delete string and wired to
     * deleteListener.
     */
    private View createDeleteTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null)
                    deleteListener.onDelete(TitleBar.this);
            }
        });
        view.setTag(TOOL_DELETE);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_add_new_delete);
        }
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the save string and wired to
     * saveListener.
     */
    private View createSaveTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveListener != null)
                    saveListener.onSave(TitleBar.this);
            }
        });
        view.setTag(TOOL_SAVE);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_save);
        }
        return view;
    }

    /**
     * TOOL_OK and TOOL_CONFIRM below build the same kind of button with different labels, tags and
     * listeners, so each is enabled, selected or shown on its own.
     */
    private View createOkTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null)
                    okListener.onOk(TitleBar.this);
            }
        });
        view.setTag(TOOL_OK);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_title_bar_rbtn_done);
        }
        return view;
    }

    private View createConfirmTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null)
                    confirmListener.onConfirm(TitleBar.this);
            }
        });
        view.setTag(TOOL_CONFIRM);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_title_bar_rbtn_confirm);
        }
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the modify string and wired to
     * modifyListener.
     */
    private View createModifyTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modifyListener != null)
                    modifyListener.onModify(TitleBar.this);
            }
        });
        view.setTag(TOOL_MODIFY);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_title_bar_rbtn_modify);
        }
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the send string and wired to
     * sendListener.
     */
    private View createSendTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendListener != null)
                    sendListener.onSend(TitleBar.this);
            }
        });
        view.setTag(TOOL_SEND);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_send);
        }
        return view;
    }

    /**
     * Text tool on the shared next layout, relabeled with the clean string and wired to
     * cleanListener.
     */
    private View createCleanTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.title_bar_next, group, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cleanListener != null)
                    cleanListener.onClean(TitleBar.this);
            }
        });
        view.setTag(TOOL_CLEAN);
        group.addView(view);
        Button tv = (Button) view.findViewById(R.id.btn_next);
        if (tv != null) {
            tv.setText(R.string.str_clean);
        }
        return view;
    }

    private View createChachaTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Reuses the icon-only add layout, whose root must be an ImageView for this cast, and
        // swaps in its own image; the TOOL_CHACHA tag keeps it apart from TOOL_ADD in lookups.
        ImageView view = (ImageView) inflater.inflate(R.layout.title_bar_add, group, false);
        view.setImageResource(R.drawable.ic_titlebar_chacha);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chachaListener != null)
                    chachaListener.onChacha(TitleBar.this);
            }
        });
        view.setTag(TOOL_CHACHA);
        group.addView(view);
        return view;
    }

    private View createDuihaoTool(ViewGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Same pattern as createChachaTool with its own image, tag TOOL_DUIHAO and duihaoListener.
        ImageView view = (ImageView) inflater.inflate(R.layout.title_bar_add, group, false);
        view.setImageResource(R.drawable.ic_titlebar_duihao);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (duihaoListener != null)
                    duihaoListener.onDuihao(TitleBar.this);
            }
        });
        view.setTag(TOOL_DUIHAO);
        group.addView(view);
        return view;
    }
}
