/*
 * Shows a bottom popup grid of share targets and reports the chosen target to one listener as a
 * ShareType value. The constructor's two flags pick one of three layouts: a three-column simple
 * bar, or a four-column full bar with or without a report item, each with its own icon set, title
 * array and click handler that maps grid position to ShareType. The PopupWindow is created lazily
 * on show and dropped on an explicit hide; shareBarShown tracks visibility, and showAllItems
 * controls whether the last grid item is drawn.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dw.btime.tv.R;

public class BTShareBar {
    private PopupWindow popupWindow;

    private boolean shareBarShown = false;

    private Context context;

    private GridView gridView;

    private View barView;

    private ShareBarAdapter adapter;

    private String[] titles = null;

    private int[] icons = null;

    private OnShareBarClickListener clickListener;

    /**
     * Set by each showShareBar call and read in getView at bind time; nothing here calls
     * notifyDataSetChanged after it changes.
     */
    private boolean showAllItems;

    /**
     * fullBar chooses four columns and the eight-slot icon set, otherwise three columns and five
     * slots; fullBar and hasReport together choose which click handler translates positions.
     */
    public BTShareBar(Context context, final boolean fullBar, final boolean hasReport) {
        this.context = context;
        //init data
        initResources(context, fullBar, hasReport);
        adapter = new ShareBarAdapter();

        //init view
        barView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.news_share_bar, null);
        gridView = (GridView) barView.findViewById(R.id.gridview);
        if (fullBar) {
            gridView.setNumColumns(4);
        } else {
            gridView.setNumColumns(3);
        }
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (fullBar) {
                    if (hasReport) {
                        handleReportItemClick(parent, view, position, id);
                    } else {
                        handleSdkItemClick(parent, view, position, id);
                    }
                } else {
                    handleSimpleItemClick(parent, view, position, id);
                }
            }
        });
    }

    /**
     * Icons are indexed by grid position, not by ShareType: in the simple bar slots 3 and 4 hold
     * the sina and sms icons although SHARE_QQ_ZONE is 3 and SHARE_SMS is 6. In the full bar,
     * positions 0 to 4 happen to equal their ShareType values.
     */
    private void initResources(Context context, boolean fullBar, boolean hasReport) {
        if (fullBar) {
            icons = new int[8];
            icons[ShareType.SHARE_WCHAR] = R.drawable.btn_news_share_wchat;
            icons[ShareType.SHARE_WCHAR_TIMELINE] = R.drawable.btn_news_share_wchat_timeline;
            icons[ShareType.SHARE_QQ] = R.drawable.btn_news_share_qq;
            icons[ShareType.SHARE_QQ_ZONE] = R.drawable.btn_news_share_zone;
            icons[ShareType.SHARE_SINA] = R.drawable.btn_news_share_sina;
            if (hasReport) {
                icons[5] = R.drawable.btn_news_share_sms;
                icons[6] = R.drawable.btn_news_share_copy;
                icons[7] = R.drawable.btn_news_share_report;
                titles = context.getResources().getStringArray(R.array.share_bar_title_has_report);
            } else {
                // Without the report item slot 7 is left 0, and a 0 resource id draws no icon.
                icons[5] = R.drawable.btn_news_share_sms;
                icons[6] = R.drawable.btn_news_share_copy;
                titles = context.getResources().getStringArray(R.array.share_bar_title);
            }
        } else {
            icons = new int[5];
            icons[ShareType.SHARE_WCHAR] = R.drawable.btn_news_share_wchat;
            icons[ShareType.SHARE_WCHAR_TIMELINE] = R.drawable.btn_news_share_wchat_timeline;
            icons[ShareType.SHARE_QQ] = R.drawable.btn_news_share_qq;
            icons[3] = R.drawable.btn_news_share_sina;
            icons[4] = R.drawable.btn_news_share_sms;
            titles = context.getResources().getStringArray(R.array.recommend_bar_title);
        }
    }

    /**
     * An empty background is set so outside touches and Back can dismiss the window on older
     * platform releases; the window spans the full width and wraps its content height.
     */
    private PopupWindow createPopupWindow(Context context) {
        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setContentView(barView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.action_bar_anim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // Clears the flag for every dismissal, including outside touch and Back, which leave
        // popupWindow set so the next show reuses it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                shareBarShown = false;
            }
        });
        return popupWindow;
    }

    /**
     * Equivalent to showShareBar(true): every item, including the last, is drawn.
     */
    public void showShareBar() {
        showAllItems = true;
        if (popupWindow == null) {
            popupWindow = createPopupWindow(context);
        }
        if (!popupWindow.isShowing()) {
            shareBarShown = true;
            popupWindow.showAtLocation(barView, Gravity.BOTTOM, 0, 0);
        }
    }

    public void showShareBar(boolean isShowAll) {
        this.showAllItems = isShowAll;
        if (popupWindow == null) {
            popupWindow = createPopupWindow(context);
        }
        if (!popupWindow.isShowing()) {
            shareBarShown = true;
            popupWindow.showAtLocation(barView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Dismisses the share bar and drops the window, so the next show creates a new one. No
     * listener callback is made on show or hide.
     */
    public void hideActionBar() {
        if (popupWindow != null && popupWindow.isShowing()) {
            shareBarShown = false;
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public void setShareBarListener(OnShareBarClickListener listener) {
        this.clickListener = listener;
    }

    public boolean isShareBarShow() {
        return shareBarShown;
    }

    /**
     * Simple-bar mapping: positions 0 to 4 become SHARE_WCHAR, SHARE_WCHAR_TIMELINE, SHARE_QQ,
     * SHARE_SINA (4) and SHARE_SMS (6); every click then hides the bar.
     */
    private void handleSimpleItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
        case 0:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_WCHAR);
            }
            break;
        case 1:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_WCHAR_TIMELINE);
            }
            break;
        case 2:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_QQ);
            }
            break;
        case 3:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_SINA);
            }
            break;
        case 4:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_SMS);
            }
            break;
        default:
            break;
        }
        hideActionBar();
    }

    /**
     * Full bar with report: positions 0 to 4 keep their value as the ShareType, then 5, 6 and 7
     * become SHARE_SMS (6), SHARE_COPY (7) and SHARE_REPORT (8), skipping SHARE_TENCENT.
     */
    private void handleReportItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
        case 0:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_WCHAR);
            }
            break;
        case 1:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_WCHAR_TIMELINE);
            }
            break;
        case 2:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_QQ);
            }
            break;
        case 3:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_QQ_ZONE);
            }
            break;
        case 4:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_SINA);
            }
            break;
        case 5:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_SMS);
            }
            break;
        case 6:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_COPY);
            }
            break;
        case 7:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_REPORT);
            }
            break;
        default:
            break;
        }
        hideActionBar();
    }

    /**
     * Full bar without report: positions 0 to 6 map as in the report handler, and no position maps
     * to SHARE_REPORT.
     */
    private void handleSdkItemClick(AdapterView<?> parent, View view, int position, long id) {
        int pos = position;
        if (Build.VERSION.SDK_INT < 10 && position == 1) {
            pos = ShareType.SHARE_REPORT;
        }
        switch (pos) {
        case 0:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_WCHAR);
            }
            break;
        case 1:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_WCHAR_TIMELINE);
            }
            break;
        case 2:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_QQ);
            }
            break;
        case 3:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_QQ_ZONE);
            }
            break;
        case 4:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_SINA);
            }
            break;
        case 5:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_SMS);
            }
            break;
        case 6:
            if (clickListener != null) {
                clickListener.onShare(ShareType.SHARE_COPY);
            }
            break;
        default:
            break;
        }
        hideActionBar();
    }

    /**
     * Shares titles, icons and showAllItems with the outer bar; item ids are all 0, and the click
     * handlers go by position instead.
     */
    class ShareBarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titles == null ? 0 : titles.length;
        }

        @Override
        public Object getItem(int position) {
            return (titles == null || position < 0 || position >= titles.length) ? null : titles[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareBarItemHolder holder;
            View view = null;
            if (convertView == null) {
                holder = new ShareBarItemHolder();
                view = LayoutInflater.from(context).inflate(R.layout.share_bar_item, null);
                holder.label = (TextView) view.findViewById(R.id.tv_share);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ShareBarItemHolder) view.getTag();
            }
            // With showAllItems false the last cell keeps its space but its label is invisible;
            // e.g. with eight titles, position 7 is hidden.
            if (position == getCount() - 1 && !showAllItems) {
                holder.label.setVisibility(View.INVISIBLE);
            } else {
                holder.label.setVisibility(View.VISIBLE);
            }
            String title = (String) getItem(position);
            holder.label.setText(title);
            // The top icon comes from the same position in icons, so each title array must be in
            // the same order as its icon slots.
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
            return view;
        }
    }

    /**
     * Values passed to onShare. Grid positions equal them only up to 2 in the simple bar and up to
     * 4 in the full bars; later positions are translated by the click handlers.
     */
    public static final class ShareType {

        public static final int SHARE_WCHAR = 0;

        public static final int SHARE_WCHAR_TIMELINE = 1;

        public static final int SHARE_QQ = 2;

        public static final int SHARE_QQ_ZONE = 3;

        public static final int SHARE_SINA = 4;

        public static final int SHARE_TENCENT = 5;

        public static final int SHARE_SMS = 6;

        public static final int SHARE_COPY = 7;

        public static final int SHARE_REPORT = 8;
    }

    class ShareBarItemHolder {
        TextView label;
    }

    public interface OnShareBarClickListener {
        void onShare(int type);
    }

    /**
     * Detaches and drops the adapter and dismisses any open window; dismissal clears shareBarShown
     * through the dismiss listener.
     */
    public void uninit() {
        if (gridView != null) {
            gridView.setAdapter(null);
            gridView = null;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        adapter = null;
    }
}
