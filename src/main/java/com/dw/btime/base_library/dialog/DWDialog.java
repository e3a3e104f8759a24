/*
 * Builds and shows the app's dialogs: centred confirm dialogs built from a layout or from an
 * AlertDialog, single-choice and typed list dialogs, and bottom-sheet list dialogs. Most builders
 * inflate a layout, fill its title, message and button views, and pass it to create/initDialog or
 * initBottomDialog, which size the window and wire the cancel callbacks. The show variants then
 * call show only when the context resolves to an Activity that is not finishing. Every click
 * handler dismisses the dialog before calling the caller's listener. Two pieces of static state
 * are shared: the log listener, used by logDlgView and by the proxy handler that logs button
 * clicks, and the DialogConfig.sIsShowing flag, which lets only one AlertDialog-based common
 * dialog appear at a time.
 */
package com.dw.btime.base_library.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dw.btime.base_library.R;
import com.dw.btime.base_library.adapter.BottomDialogAdapter;
import com.dw.btime.base_library.adapter.StringSimpleAdapter;
import com.dw.btime.base_library.adapter.StringSimpleAdapterV2;
import com.dw.btime.base_library.mgr.ActivityStack;
import com.dw.core.utils.ArrayUtils;
import com.dw.core.utils.ScreenUtils;
import com.dw.core.utils.ViewUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

public class DWDialog {
    /**
     * Fraction of the screen that initDialog uses for the window width, and for the height when
     * fullHeight is set. On a 1080 x 1920 screen that gives a window 810 px wide and, when
     * fullHeight is set, 1440 px high.
     */
    public final static float mWidthScale = 0.75F;

    /**
     * Process-wide sink for dialog behaviour logs. It stays null until setLogListener is called,
     * and all logging is skipped while it is null.
     */
    public static OnDlgLogListener logListener;

    public interface OnDlgLogListener {
        void log(String behavior, String logTag, HashMap<String, String> props);
    }

    public static void setLogListener(OnDlgLogListener listener) {
        logListener = listener;
    }

    public static OnDlgLogListener getLogListener() {
        return logListener;
    }

    /**
     * Wraps the type in a one-entry map keyed "type" and forwards it with the behaviour and tag.
     * The listener is read once into a local, so the null check and the call see the same value
     * even if setLogListener runs between them.
     */
    public static void logDlgView(String behavior, String logTag, int type) {
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("type", String.valueOf(type));
        OnDlgLogListener listener = logListener;
        if (listener != null) {
            listener.log(behavior, logTag, props);
        }
    }

    public interface OnDlgClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    public interface OnDlgCancelListenr {
        void onCancelClick();
    }

    public interface OnDlgShowErrorListener {
        void onDlgShowError();
    }

    public interface OnDlgDatePickerListener {
        /**
         * callback when date seted.
         *
         * @param view the picker
         * @param year year
         * @param month month
         * @param day day of month
         */
        @SuppressWarnings("deprecation")
        void onDateSeted(DatePicker view, int year, int month, int day);
    }

    @SuppressWarnings("deprecation")
    public interface OnDlgTimePickerListener {
        /**
         * callback when time seted.
         *
         * @param view the picker
         * @param hour hour of the day
         * @param minute minute
         */
        void onTimeSeted(TimePicker view, int hour, int minute);
    }

    public interface OnDlgMultiChoiceClickListener {
        void onClick(int position, boolean isChecked);
    }

    public interface OnDlgListItemClickListener {
        void onListItemClick(int position);
    }

    public interface OnDlgListItemClickListenerV2 {
        void onListItemClickWithType(int type);
    }

    public interface OnFinishRelationShipDialogListener {
        void onCloseDlg();
        void onShowDlg();
        void onClickButton();
        void onDialogShowError();
    }

    public interface OnTaskClickListener {
        void onPunchClick();

        void onResetClick();

        void onCloseClick();

        void onMoreInfoClick(String content);
    }

    /**
     * Logs positive/negative clicks before forwarding the call to the wrapped listener.
     */
    public static class DlgInvokeHandler implements InvocationHandler {
        /**
         * The real listener that each proxied call is forwarded to, plus the tag and type attached
         * to each log entry.
         */
        public Object target;
        public String logTag;
        public int type;

        public DlgInvokeHandler(Object target, int type, String logTag) {
            super();
            this.target = target;
            this.type = type;
            this.logTag = logTag;
        }

        /**
         * Every method called on the proxy passes through here, including Object methods such as
         * toString. Only onPositiveClick and onNegativeClick are logged, matched by name, and the
         * call is then made on target with the same arguments whatever its name.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("type", String.valueOf(type));
            if (method.getName().equals("onPositiveClick")) {
                if(getLogListener() != null)
                    getLogListener().log("bhv_Dlg_Pos_Click", logTag, props);
            } else if (method.getName().equals("onNegativeClick")) {
                if(getLogListener() != null)
                    getLogListener().log("bhv_Dlg_Nev_Click", logTag, props);
            }
            return method.invoke(target, args);
        }
    }

    /**
     * Returns a proxy that implements every interface the listener's class implements, so it can
     * stand in for the listener while DlgInvokeHandler logs each button click. The listener must
     * be non-null, because its class supplies both the class loader and the interface list.
     */
    public static OnDlgClickListener getOnDlgClickListener(
            OnDlgClickListener listener, String tag, int type) {
        DlgInvokeHandler handler = new DlgInvokeHandler(listener, type, tag);
        return (OnDlgClickListener) Proxy.newProxyInstance(listener.getClass().getClassLoader(), listener
                .getClass().getInterfaces(), handler);
    }

    /**
     * Restyles an AlertDialog: it looks up the platform title divider by resource name and colours
     * it, and it gives both buttons and the list view the custom holo selector. Each part is
     * skipped when it is absent, and any exception is printed and ignored.
     */
    public static void changeTitleDividerColor(AlertDialog dialog) {
        if (dialog != null) {
            try {
                int divierId = dialog.getContext().getResources().
                        getIdentifier("android:id/titleDivider", null, null);
                final View divider = dialog.findViewById(divierId);
                if (divider != null) {
                    divider.setBackgroundColor(dialog.getContext().getResources().
                            getColor(R.color.color_yellow_1));
                }
                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
                }
                btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (btn != null) {
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
                }
                ListView listView = dialog.getListView();
                if (listView != null) {
                    listView.setSelector(R.drawable.btn_custom_holo_alert);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the common window setup to a dialog. It sets cancelability for both the back key and
     * outside touches, adds a cancel callback, and sets a content view that is 75% of the screen
     * width high either wrap-content or 75% of the screen height. The cancel listener fires only
     * on a cancel, not on the dismiss that follows a button click.
     */
    public static void initDialog(Context mContext, boolean cancel,
                                   View view, boolean fullHeight, final
                                   OnDlgCancelListenr mCancelListener, Dialog dialog) {
        dialog.setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(cancel);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCancelListener != null) {
                    mCancelListener.onCancelClick();
                }
            }
        });

        // The size comes from the context's display metrics: a widthPixels of 1080 gives a width
        // of 810. When fullHeight is false the height stays WRAP_CONTENT.
        Resources resources = mContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Window win = dialog.getWindow();
        // When the dialog has no window, nothing is sized and no content view is set.
        if (win != null) {
            int width = (int) (displayMetrics.widthPixels * mWidthScale);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (fullHeight) {
                height = (int) (displayMetrics.heightPixels * mWidthScale);
            }
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    width, height);
            // The no-title feature must be requested before any content is set, which is why
            // requestFeature comes before setContentView. The background colour has alpha 0, so
            // the layout's own background is what shows.
            win.requestFeature(Window.FEATURE_NO_TITLE);
            win.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
            win.setContentView(view, lp);
        }
    }

    /**
     * create DWBaseDialog if view is not null.<br/>
     *
     * @param mContext    context
     * @param cancel      cancelable.
     * @param view        view contains all content.
     * @param fullHeight  window height is set to 75% of the screen height if true.
     * @param cancelListener callback for cancel click.
     * @return the dialog, or null if view is null
     */
    public static DWBaseDialog create(Context mContext, boolean cancel,
                                      View view, boolean fullHeight,
                                      OnDlgCancelListenr cancelListener) {
        if (view == null) {
            return null;
        }
        DWBaseDialog dialog = new DWBaseDialog(mContext,
                R.style.bt_custom_dialog);
        initDialog(mContext, cancel, view, fullHeight, cancelListener, dialog);
        return dialog;
    }

    /**
     * Same as the five-argument create, with no cancel callback.
     */
    public static DWBaseDialog create(Context mContext, boolean cancel,
                                      View view, boolean fullHeight) {
        return create(mContext, cancel, view, fullHeight, null);
    }

    /**
     * Shows a dialog titled with the prompt string, using the bt_custom_hdialog layout. Passing
     * the layout as an int id selects the layout-based showCommonDialog overload, and the dialog
     * it returns is discarded.
     */
    public static void showCommonHDialog(Context context, int msgResId,
                                         boolean cancel, int posResId, int nevResId, final OnDlgClickListener cl) {
        showCommonDialog(context, R.string.str_prompt, msgResId,
                R.layout.bt_custom_hdialog, cancel, posResId, nevResId, cl);
    }

    /**
     * Builds a dialog anchored to the bottom of the screen: full screen width, wrap-content
     * height, a transparent background and the action-bar animation. Unlike create, it sets the
     * content view through the dialog itself and requests no title feature. The dismiss listener
     * fires on every dismissal, including those caused by item clicks.
     */
    public static DWBaseDialog initBottomDialog(Context context, boolean cancel, View view, final DialogInterface.OnDismissListener mDismissListener,
                                                final OnDlgShowErrorListener showErrorlistener) {
        if (view == null) {
            return null;
        }

        DWBaseDialog dialog = new DWBaseDialog(context, R.style.bt_custom_dialog);
        dialog.setContentView(view);

        //设置点击外部是否取消
        dialog.setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(cancel);

        dialog.setOnDismissListener(mDismissListener);

        // Once the dialog is shown, a decor view with height 0 is treated as a failed show: the
        // dialog is dismissed and showErrorlistener is notified.
        dialog.setOnShowListener(dialogInterface -> {
            final Window mWindow = dialog.getWindow();
            if(mWindow != null && mWindow.getDecorView().getHeight() == 0){
                dialog.dismiss();
                if(showErrorlistener != null){
                    showErrorlistener.onDlgShowError();
                }
            }
        });

        //设置window
        final Window win = dialog.getWindow();
        if (win != null) {
            WindowManager.LayoutParams layoutParams = win.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.BOTTOM;
            win.setAttributes(layoutParams);
            //清除默认背景色
            win.setBackgroundDrawableResource(R.color.transparent);
            win.setWindowAnimations(R.style.action_bar_anim);
        }
        return dialog;
    }

    /**
     * Prepares an inflated list-dialog layout and returns its ListView. When grey is true the
     * divider under the title is hidden and the title uses the normal text colour; otherwise the
     * divider shows and the title is black. A titleId of 0 or less then hides both the title and
     * the divider, whatever grey was.
     */
    public static ListView setupListDlg(View rawView, int titleId, boolean grey, Context mContext) {
        if (rawView == null) {
            return null;
        }
        TextView titleTv = (TextView) rawView.findViewById(R.id.title_tv);
        ImageView lineIv = (ImageView) rawView.findViewById(R.id.line);
        if (grey) {
            lineIv.setVisibility(View.GONE);
            titleTv.setTextColor(mContext.getResources().getColor(R.color.text_normal));
        } else {
            lineIv.setVisibility(View.VISIBLE);
            titleTv.setTextColor(mContext.getResources().getColor(R.color.color_black_1));
        }

        ListView listview = (ListView) rawView.findViewById(R.id.list);
        if (titleId > 0) {
            titleTv.setText(titleId);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
            lineIv.setVisibility(View.GONE);
        }
        return listview;
    }

    /**
     * String-title variant of the method above. A null or empty title hides both the title and the
     * divider, and the non-grey title colour is text_primary instead of color_black_1.
     */
    public static ListView setupListDlg(View rawView, String title, boolean grey, Context mContext) {
        if (rawView == null) {
            return null;
        }
        TextView titleTv = (TextView) rawView.findViewById(R.id.title_tv);
        ImageView lineIv = (ImageView) rawView.findViewById(R.id.line);
        if (grey) {
            lineIv.setVisibility(View.GONE);
            titleTv.setTextColor(mContext.getResources().getColor(R.color.text_normal));
        } else {
            lineIv.setVisibility(View.VISIBLE);
            titleTv.setTextColor(mContext.getResources().getColor(R.color.text_primary));
        }

        ListView listview = (ListView) rawView.findViewById(R.id.list);
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
            lineIv.setVisibility(View.GONE);
        }
        return listview;
    }

    /**
     * Shows a list dialog built from the config; returns null when there is nothing to show.
     */
    public static DWBaseDialog showListDialogV2(Context context, final ListDialogConfig config, final OnDlgListItemClickListenerV2 listener) {
        if (config == null)
            return null;
        final String title = config.getTitle();
        boolean cancel = config.isCanCancel();
        final List<ListDialogConfig.DialogItem> items = config.getList();
        if (items == null || items.size() == 0)
            return null;
        // An Application context cannot host a dialog window, so the top activity from
        // ActivityStack is used instead. If there is no top activity, nothing is built.
        if (context instanceof Application) {
            context = ActivityStack.getTopActivity();
            if (context == null) {
                return null;
            }
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // exceedMax is true when the items plus one extra row would be taller than the screen. In
        // that case create gets a fixed window height of 75% of the screen, and bottom padding is
        // added.
        boolean exceedMax = isScaled(context, items.size());

        View viewTemp = layoutInflater.inflate(R.layout.bt_custom_list_dialog, null);
        int padding = context.getResources().
                getDimensionPixelSize(R.dimen.bt_dialog_list_padding);
        // For example, 3 items with an empty title get no padding at all, while 3 items with a
        // title get padding only at the top.
        if (exceedMax) {
            viewTemp.setPadding(0, padding, 0, padding);
        } else if (TextUtils.isEmpty(title)) {
            viewTemp.setPadding(0, 0, 0, 0);
        } else {
            viewTemp.setPadding(0, padding, 0, 0);
        }
        final ListView listview = setupListDlg(viewTemp, title, false, context);
        final DWBaseDialog dialog = DWDialog.create(context, cancel, viewTemp, exceedMax);
        if (dialog == null || listview == null) return null;

        listview.setDividerHeight(1);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // The handler dismisses first, then reports the tapped item's type from the config
                // rather than its position, then detaches the adapter.
                dialog.dismiss();
                ListDialogConfig.DialogItem item = items.get(position);
                if (listener != null) {
                    listener.onListItemClickWithType(item.getType());
                }
                listview.setAdapter(null);
            }
        });

        StringSimpleAdapter adapter = new StringSimpleAdapter(items, layoutInflater, !TextUtils.isEmpty(title));
        listview.setAdapter(adapter);
        // The dialog is shown only when the context is an Activity, or a ContextWrapper whose
        // direct base is an Activity, and that Activity is not finishing. Only one level of
        // wrapping is unwrapped. In every other case the dialog is returned unshown.
        if (!dialog.isShowing()) {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                Context bcontext = ((ContextWrapper) context).getBaseContext();
                if (bcontext instanceof Activity) {
                    activity = (Activity) bcontext;
                }
            }
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
        return dialog;
    }

    /**
     * Variant of showListDialogV2 with three differences: it measures overflow with the no-title
     * item height, adds padding only when the list overflows, and renders rows through
     * StringSimpleAdapterV2. The flow, the click handling and the show rules are otherwise the
     * same.
     */
    public static DWBaseDialog showListDialogV3(Context context, final ListDialogConfig config, final OnDlgListItemClickListenerV2 listener) {
        if (config == null)
            return null;
        final String title = config.getTitle();
        boolean cancel = config.isCanCancel();
        final List<ListDialogConfig.DialogItem> items = config.getList();
        if (items == null || items.size() == 0)
            return null;
        if (context instanceof Application) {
            context = ActivityStack.getTopActivity();
            if (context == null) {
                return null;
            }
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        int height = context.getResources().
                getDimensionPixelSize(R.dimen.bt_dialog_list_no_title_item_height);
        boolean exceedMax = isScaled(context, items.size(), height);

        View viewTemp = layoutInflater.inflate(R.layout.bt_custom_list_dialog, null);
        int padding = context.getResources().
                getDimensionPixelSize(R.dimen.bt_dialog_list_padding);
        if (exceedMax) {
            viewTemp.setPadding(0, padding, 0, padding);
        } else {
            viewTemp.setPadding(0, 0, 0, 0);
        }
        final ListView listview = setupListDlg(viewTemp, title, false, context);
        final DWBaseDialog dialog = DWDialog.create(context, cancel, viewTemp, exceedMax);
        if (dialog == null || listview == null) return null;

        listview.setDividerHeight(1);
        listview.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            dialog.dismiss();
            ListDialogConfig.DialogItem item = items.get(position);
            if (listener != null) {
                listener.onListItemClickWithType(item.getType());
            }
            listview.setAdapter(null);
        });

        StringSimpleAdapterV2 adapter = new StringSimpleAdapterV2(items, layoutInflater);
        listview.setAdapter(adapter);
        if (!dialog.isShowing()) {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                Context bcontext = ((ContextWrapper) context).getBaseContext();
                if (bcontext instanceof Activity) {
                    activity = (Activity) bcontext;
                }
            }
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
        return dialog;
    }

    /**
     * Overflow test that uses the standard list item height dimension.
     */
    public static boolean isScaled(Context mContext, int length) {
        int dlgItemHeight = mContext.getResources().
                getDimensionPixelSize(R.dimen.bt_dialog_list_item_height);
        return isScaled(mContext, length, dlgItemHeight);
    }

    /**
     * Compares itemHeight × (length + 1) with the screen height in pixels. With 150 px rows on a
     * 1920 px screen, 12 items give 150 × 13 = 1950, which is greater, so the result is true; 11
     * items give 1800, so the result is false.
     */
    public static boolean isScaled(Context mContext, int length, int itemHeight) {
        boolean isScaled = false;
        // scale when the items plus one row would be taller than the screen.
        if ((itemHeight * (length + 1))
                > mContext.getResources().getDisplayMetrics().heightPixels) {
            isScaled = true;
        }
        return isScaled;
    }

    /**
     * View holder cached in each single-choice row's tag, so getView can skip the view lookups
     * when a row is recycled.
     */
    public static class SingleHolder {
        public RadioButton radio;
        public TextView titleTv;
    }

    /**
     * Adapter for the single-choice dialog: one radio row per string, with the row at
     * selectedIndex checked. A value of -1, or any index outside the array, leaves every radio
     * unchecked.
     */
    public static class SingleAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public String[] items;
        public int selectedIndex = -1;

        public SingleAdapter(String[] items, LayoutInflater inflater,
                             int selectedIndex) {
            super();
            this.items = items;
            this.inflater = inflater;
            this.selectedIndex = selectedIndex;
        }

        /**
         * Only stores the index. Callers must then call notifyDataSetChanged to refresh the
         * radios, as showSingleChoiceDialog does.
         */
        public void setSelected(int selected) {
            selectedIndex = selected;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            // Null items or an out-of-range position return null, which getView turns into an
            // empty label.
            if (items == null || (position < 0 || position >= items.length)) {
                return null;
            }
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Two view types keep the last row's bottom layout from being recycled into other
         * positions, and the reverse. With 4 items, position 3 is type 1 and positions 0 to 2 are
         * type 0.
         */
        @Override
        public int getItemViewType(int position) {
            return position == getCount() - 1 ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String text = (String) getItem(position);
            if (TextUtils.isEmpty(text)) {
                text = "";
            }

            View view = convertView;
            SingleHolder holder = null;
            // A new row is inflated only when there is no view to recycle. The layout chosen here
            // matches getItemViewType, so a recycled view always has the right layout for its
            // position.
            if (view == null) {
                if (position == getCount() - 1) {
                    view = inflater.inflate(R.layout.bt_custom_single_choice_list_item_bottom, parent, false);
                } else {
                    view = inflater.inflate(R.layout.bt_custom_single_choice_list_item, parent, false);
                }
                holder = new SingleHolder();
                holder.radio = (RadioButton) view.findViewById(R.id.bt_radio);
                holder.titleTv = (TextView) view.findViewById(R.id.title_tv);
                view.setTag(holder);
            }

            // The holder is read back from the tag on every call, which covers both new and
            // recycled rows.
            holder = (SingleHolder) view.getTag();
            if (holder != null) {
                holder.titleTv.setText(text);

                // The radio is set explicitly in both branches, because a recycled row may still
                // carry the checked state of the row it showed before.
                if (position == selectedIndex) {
                    holder.radio.setChecked(true);
                } else {
                    holder.radio.setChecked(false);
                }
            }

            return view;
        }

    }
    /**
     * Convenience overload with no cancel callback.
     */
    public static DWBaseDialog showCommonDialog(Context context, String title, String msg, int layoutID, boolean cancel,
                                                String pos, String nev, OnDlgClickListener listener) {
        return showCommonDialog(context, title, msg, layoutID, cancel, pos, nev, listener, null);
    }

    /**
     * Builds the dialog with createCommonDialog, then shows it only when the context is an
     * Activity, or directly wraps one, that is not finishing. With a null context, or a dialog
     * that is already showing, the dialog is returned as it is. The result may therefore be a
     * dialog that was never shown.
     */
    public static DWBaseDialog showCommonDialog(Context context, String title, String msg, int layoutID, boolean cancel,
                                                String pos, String nev, OnDlgClickListener listener, OnDlgCancelListenr cancelListenr) {
        DWBaseDialog dialog = createCommonDialog(context, title, msg, layoutID, cancel, pos, nev, listener, cancelListenr);
        if (dialog == null) return null;
        if (null == context) {
            return dialog;
        }
        if (dialog.isShowing()) {
            return dialog;
        }
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context bcontext = ((ContextWrapper) context).getBaseContext();
            if (bcontext instanceof Activity) {
                activity = (Activity) bcontext;
            }
        }
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Inflates the given layout, which must contain title_tv, msg_tv, confirm_tv and cancel_tv,
     * and fills them from strings. An empty title or message keeps the layout's own text, while an
     * empty button label hides that button. Each button dismisses the dialog before calling the
     * matching listener method. mCancelListener is wired through create and fires only on a
     * cancel.
     */
    public static DWBaseDialog createCommonDialog(Context context, String title, String msg, int layoutID, boolean cancel,
                                                  String pos, String nev, OnDlgClickListener listener, final OnDlgCancelListenr
                                                          mCancelListener) {
        View view = LayoutInflater.from(context).inflate(layoutID, null);
        TextView titleTv = view.findViewById(R.id.title_tv);
        TextView msgTv = view.findViewById(R.id.msg_tv);
        TextView posTv = view.findViewById(R.id.confirm_tv);
        TextView nevTv = view.findViewById(R.id.cancel_tv);

        if (!TextUtils.isEmpty(title)) {
            titleTv.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
            titleTv.setText(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            msgTv.setTextColor(ContextCompat.getColor(context, R.color.text_normal));
            msgTv.setText(msg);
        }

        if (!TextUtils.isEmpty(pos)) {
            posTv.setText(pos);
            posTv.setVisibility(View.VISIBLE);
        } else {
            posTv.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(nev)) {
            nevTv.setText(nev);
            nevTv.setVisibility(View.VISIBLE);
        } else {
            nevTv.setVisibility(View.GONE);
        }

        final DWBaseDialog dialog = DWDialog.create(context, cancel, view, false, mCancelListener);
        if (dialog == null) {
            return null;
        }

        posTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });
        nevTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onNegativeClick();
                }
            }
        });

        return dialog;
    }

    /**
     * Confirm-to-exit variant built on the bt_custom_hdialog layout. It hides the title, sets 24
     * dp of top padding, colours the confirm button with the normal text colour and the cancel
     * button blue, and shows the dialog at once, without the Activity checks that showCommonDialog
     * makes. It has no cancel callback: cancel only controls whether the back key and outside
     * touches dismiss it.
     */
    public static DWBaseDialog showOrderConfirmExitDialog(Context context, String msg, boolean cancel, String pos,
                                                          String nev, final OnDlgClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.bt_custom_hdialog, null);
        view.setPadding(view.getPaddingStart(), ScreenUtils.dp2px(context, 24.0F), view.getPaddingEnd(),
                view.getPaddingBottom());
        ViewUtils.setViewGone((TextView) view.findViewById(R.id.title_tv));
        TextView msgTv = view.findViewById(R.id.msg_tv);
        TextView posTv = view.findViewById(R.id.confirm_tv);
        posTv.setTextColor(view.getResources().getColor(R.color.text_normal));
        TextView nevTv = view.findViewById(R.id.cancel_tv);
        nevTv.setTextColor(view.getResources().getColor(R.color.color_blue_4));

        if (!TextUtils.isEmpty(msg)) {
            msgTv.setText(msg);
        }

        if (!TextUtils.isEmpty(pos)) {
            posTv.setText(pos);
            posTv.setVisibility(View.VISIBLE);
        } else {
            posTv.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(nev)) {
            nevTv.setText(nev);
            nevTv.setVisibility(View.VISIBLE);
        } else {
            nevTv.setVisibility(View.GONE);
        }

        final DWBaseDialog dialog = DWDialog.create(context, cancel, view, false, null);
        if (dialog == null) {
            return null;
        }

        posTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });
        nevTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onNegativeClick();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * AlertDialog-based common dialog guarded by the static DialogConfig.sIsShowing flag. A call
     * returns at once while the flag is set. The flag is set right after show, and it is cleared
     * on cancel, on either button and on dismiss. A resource id of 0 or less leaves out the title,
     * the message or that button.
     */
    @SuppressWarnings({"deprecation", "all"})
    public static void showCommonDialog(Context context, int titleResId, int msgResId,
                                         View customView, boolean cancel, int posResId, int nevResId,
                                         final OnDlgClickListener listener) {

        if(DialogConfig.sIsShowing){
            return;
        }
        AlertDialog.Builder mBuilder;

        // API 14 and above use the custom holo alert theme, and the dialog's divider and buttons
        // are restyled when it is shown.
        if (Build.VERSION.SDK_INT >= 14) {
            mBuilder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
        } else {
            mBuilder = new AlertDialog.Builder(context);
        }

        if (titleResId > 0) {
            mBuilder.setTitle(titleResId);
        }
        if (msgResId > 0) {
            mBuilder.setMessage(msgResId);
        }
        if (customView != null) {
            mBuilder.setView(customView);
        }
        mBuilder.setCancelable(cancel);
        mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // The flag is cleared here, in the two button handlers and on dismiss.
                DialogConfig.sIsShowing = false;
            }
        });

        if (posResId > 0) {
            mBuilder.setPositiveButton(posResId,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DialogConfig.sIsShowing = false;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (listener != null) {
                                listener.onPositiveClick();
                            }
                        }
                    });
        } else {
            mBuilder.setPositiveButton(null,
                    null);
        }
        if (nevResId > 0) {
            mBuilder.setNegativeButton(nevResId,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DialogConfig.sIsShowing = false;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (listener != null) {
                                listener.onNegativeClick();
                            }
                        }
                    });
        } else {
            mBuilder.setNegativeButton(null,
                    null);
        }
        // The flag is set only after show returns. If create or show throws, the exception is
        // printed and the flag stays false, so later calls are not blocked.
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                AlertDialog dialog = mBuilder.create();
                // changeTitleDividerColor needs the dialog's buttons and views, which exist once
                // the dialog is shown, so it runs from the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog) dialog);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DialogConfig.sIsShowing = false;
                    }
                });
                dialog.show();
                DialogConfig.sIsShowing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mBuilder.show();
            DialogConfig.sIsShowing = true;
        }
    }

    /**
     * Resource-id variant of createCommonDialog. An id of 0 or less leaves the title or message as
     * laid out, and hides a button. Errors during inflation and binding are printed and swallowed.
     * If inflation failed, the view is null, create returns null and so does this method; if
     * binding failed part-way, the partly filled view is still used, and the click wiring checks
     * each button for null.
     */
    public static DWBaseDialog createCommonDialog(Context context, int titleResId, int msgResId, int layoutID, boolean cancel,
                                                  int posResId, int nevResId, final OnDlgClickListener listener) {
        TextView posTv = null;
        TextView nevTv = null;
        View view = null;
        try {
            view = LayoutInflater.from(context).inflate(layoutID, null);
            TextView titleTv = view.findViewById(R.id.title_tv);
            TextView msgTv = view.findViewById(R.id.msg_tv);
            posTv = view.findViewById(R.id.confirm_tv);
            nevTv = view.findViewById(R.id.cancel_tv);

            if (titleResId > 0) {
                titleTv.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                titleTv.setText(titleResId);
            }

            if (msgResId > 0) {
                msgTv.setTextColor(ContextCompat.getColor(context, R.color.text_normal));
                msgTv.setText(msgResId);
            }

            if (posResId > 0) {
                posTv.setText(posResId);
                posTv.setVisibility(View.VISIBLE);
            } else {
                posTv.setVisibility(View.GONE);
            }

            if (nevResId > 0) {
                nevTv.setText(nevResId);
                nevTv.setVisibility(View.VISIBLE);
            } else {
                nevTv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final DWBaseDialog dialog = DWDialog.create(context, cancel, view, false);
        if (dialog == null) {
            return null;
        }
        if (posTv != null) {
            posTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                }
            });
        }
        if (nevTv != null) {
            nevTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Applies the same show rules as the string-based showCommonDialog to the dialog built from
     * resource ids.
     */
    public static DWBaseDialog showCommonDialog(Context context, int titleResId, int msgResId, int layoutID, boolean cancel,
                                                int posResId, int nevResId, final OnDlgClickListener listener) {
        DWBaseDialog dialog = createCommonDialog(context, titleResId, msgResId, layoutID, cancel, posResId, nevResId, listener);
        if (dialog == null) return null;
        if (null == context) {
            return dialog;
        }
        if (dialog.isShowing()) {
            return dialog;
        }
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context bcontext = ((ContextWrapper) context).getBaseContext();
            if (bcontext instanceof Activity) {
                activity = (Activity) bcontext;
            }
        }
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Fragment entry point. It does nothing for a null fragment; otherwise it passes the
     * fragment's host activity as the context. The dialog that is created is not returned.
     */
    public static void showListDialogV2(Fragment fragment, ListDialogConfig dialogConfig, final OnDlgListItemClickListenerV2 listener) {
        if (fragment == null) {
            return;
        }
        showListDialogV2(fragment.getActivity(), dialogConfig, listener);
    }

    /**
     * Single-choice dialog over a string array, with curSelect pre-checked and a grey title.
     * Unlike the list dialogs, it does not replace an Application context with the top activity,
     * and it shows the dialog without checking the Activity's state. A tap dismisses the dialog,
     * moves the check to the tapped row and reports that row's position.
     */
    public static DWBaseDialog showSingleChoiceDialog(Context context, int titleResId, String[] items, int curSelect, boolean cancel, final OnDlgListItemClickListener listener) {
        if (items == null || items.length == 0) {
            return null;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        boolean exceedMax = isScaled(context, items.length);
        View viewTemp = layoutInflater.inflate(R.layout.bt_custom_list_dialog, null);
        int padding = context.getResources().
                getDimensionPixelSize(R.dimen.bt_dialog_list_padding);
        if (exceedMax) {
            viewTemp.setPadding(0, padding, 0, padding);
        } else {
            viewTemp.setPadding(0, padding, 0, 0);
        }
        final ListView listview = setupListDlg(viewTemp, titleResId, true, context);
        final DWBaseDialog dialog = DWDialog.create(context, cancel, viewTemp, exceedMax);
        if (dialog == null || listview == null) return null;
        listview.setDividerHeight(0);

        final SingleAdapter adapter = new SingleAdapter(items, layoutInflater, curSelect);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                dialog.dismiss();
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onListItemClick(position);
                }
            }
        });
        listview.setAdapter(adapter);
        dialog.show();
        return dialog;
    }

    /**
     * Bottom list dialog with the cancel row shown.
     */
    public static void showBottomListDialogV2(Context context, final ListDialogConfig dialogConfig,
                                              final OnDlgListItemClickListenerV2 listener){
        showBottomListDialogV2(context, dialogConfig, listener, true);
    }

    /**
     * The boolean here is passed on as showCancel, which controls the cancel row. Whether the
     * dialog can be cancelled still comes from the config.
     */
    public static void showBottomListDialogV2(Context context, final ListDialogConfig dialogConfig,
                                              final OnDlgListItemClickListenerV2 listener,
                                              final boolean cancel){
        showBottomListDialogV2(context, dialogConfig, listener, null, cancel, null);
    }

    /**
     * Bottom list dialog with a dismiss listener and the cancel row shown.
     */
    public static void showBottomListDialogV2(Context context, final ListDialogConfig dialogConfig, final OnDlgListItemClickListenerV2 listener,
                                              final DialogInterface.OnDismissListener dismissListener){
        showBottomListDialogV2(context, dialogConfig, listener, dismissListener, true, null);
    }

    /**
     * Bottom-sheet list dialog. It does nothing for a null config, an empty item list, or an
     * Application context with no top activity. The bt_bottom_dialog_list layout supplies the
     * list, the divider and the cancel row, and cancelability comes from the config. Taps report
     * the item's type, the dialog is shown only on a live Activity, and nothing is returned to the
     * caller.
     */
    public static void showBottomListDialogV2(Context context, final ListDialogConfig dialogConfig, final OnDlgListItemClickListenerV2 listener,
                                              final DialogInterface.OnDismissListener dismissListener,
                                              final boolean showCancel, final OnDlgShowErrorListener showErrorListener) {
        if (dialogConfig == null){
            return;
        }

        final DWBaseDialog dialog;
        final boolean cancel = dialogConfig.isCanCancel();
        final List<ListDialogConfig.DialogItem> items = dialogConfig.getList();
        if (ArrayUtils.isEmpty(items)){
            return;
        }
        if (context instanceof Application) {
            context = ActivityStack.getTopActivity();
            if (context == null) {
                return;
            }
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.bt_bottom_dialog_list, null);
        final ListView listview = (ListView)view.findViewById(R.id.list);
        final View view_div = view.findViewById(R.id.view_div);
        final View tv_cancel = view.findViewById(R.id.tv_cancel);
        // initBottomDialog wires dismissListener, so it also fires after a tap on the cancel row
        // or on an item. showErrorListener is notified if the window shows with zero height.
        dialog = DWDialog.initBottomDialog(context, cancel, view, dismissListener, showErrorListener);
        if (dialog == null || listview == null) return;
        // A hidden cancel row gets no click listener. When the row is shown, a tap on it only
        // dismisses the dialog and does not call the item listener.
        if (!showCancel){
            ViewUtils.setViewGone(view_div);
            ViewUtils.setViewGone(tv_cancel);
        }else {
            ViewUtils.setViewVisible(view_div);
            ViewUtils.setViewVisible(tv_cancel);
            tv_cancel.setOnClickListener(v -> dialog.dismiss());
        }

        listview.setDividerHeight(1);
        // Same item handling as the centred list dialogs: dismiss, report the item's type, then
        // detach the adapter.
        listview.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            dialog.dismiss();
            ListDialogConfig.DialogItem item = items.get(position);
            if (listener != null) {
                listener.onListItemClickWithType(item.getType());
            }
            listview.setAdapter(null);
        });

        BottomDialogAdapter adapter = new BottomDialogAdapter(items);
        listview.setAdapter(adapter);
        // Same Activity resolution as the other show paths: the dialog is not shown on a finishing
        // Activity or on a context that does not resolve to an Activity.
        if (!dialog.isShowing()) {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                Context bcontext = ((ContextWrapper) context).getBaseContext();
                if (bcontext instanceof Activity) {
                    activity = (Activity) bcontext;
                }
            }
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
    }


}
