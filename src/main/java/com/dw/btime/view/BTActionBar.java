/*
 * Shows a bottom popup grid of timeline actions and reports show, hide and the chosen action to
 * one listener. The content view and adapter are built once in the constructor; the PopupWindow is
 * created lazily by showActionBar and dropped by hideActionBar, so the next show builds a new one.
 * actionBarShown tracks visibility across explicit hides and dismissals by outside touch or Back,
 * and the dismiss listener checks it so onHide fires once per hide.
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

public class BTActionBar {
    private PopupWindow popupWindow;

    private boolean actionBarShown = false;

    private Context context;

    private GridView gridView;

    private View barView;

    private View anchorView;

    private ActionBarAdapter adapter;

    /**
     * Grid labels loaded in initResources; their count sets the adapter's item count.
     */
    private String[] titles = null;

    /**
     * Top icons indexed by ActionType value, which is also the grid position; the six slots cover
     * ACTION_TAKE_PHOTO through ACTION_WEIGHT_HEIGHT.
     */
    private int[] icons = new int[6];

    private OnActionBarClickListener clickListener;

    /**
     * initResources runs first because the adapter built next reads titles and icons when the grid
     * binds its rows.
     */
    public BTActionBar(Context context, View anchor) {
        this.context = context;
        this.anchorView = anchor;

        //init data
        initResources(context);
        adapter = new ActionBarAdapter();

        //init view
        barView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.timeline_action_bar, null);
        gridView = (GridView) barView.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(parent, view, position, id);
            }
        });

        // The control button hides the bar through hideActionBar, so the listener gets onHide
        // before the window is dismissed.
        View actionControl = barView.findViewById(R.id.btn_action_control);
        actionControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionBar();
            }
        });
    }

    private void initResources(Context context) {
        icons[ActionType.ACTION_TAKE_PHOTO] = R.drawable.btn_action_take_photo;
        icons[ActionType.ACTION_AUDIO] = R.drawable.btn_action_audio;
        icons[ActionType.ACTION_ADD_PHOTO] = R.drawable.btn_action_add_photo;
        icons[ActionType.ACTION_RANDOM] = R.drawable.btn_action_random;
        icons[ActionType.ACTION_WEIGHT_HEIGHT] = R.drawable.btn_action_st;
        // Below API level 10 the video slot, position 1, shows the expression icon and a different
        // title array; handleItemClick maps that position to ACTION_EXPRESSION to match.
        if (Build.VERSION.SDK_INT < 10) {
            icons[ActionType.ACTION_VIDEO] = R.drawable.btn_action_expression;
            titles = context.getResources().getStringArray(R.array.action_bar_title_1);
        } else {
            icons[ActionType.ACTION_VIDEO] = R.drawable.btn_action_video;
            titles = context.getResources().getStringArray(R.array.action_bar_title);
        }

    }

    private PopupWindow createPopupWindow(Context context) {
        PopupWindow popupWindow = new PopupWindow(context);

        // A background must be set for outside touches and Back to dismiss a PopupWindow on older
        // platform releases; an empty BitmapDrawable meets that.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setContentView(barView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.action_bar_anim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // Runs for every dismissal. After hideActionBar the flag is already false, so only
        // dismissals by outside touch, Back or uninit raise onHide here; in the outside-touch and
        // Back cases the popupWindow field stays set and the next show reuses it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setPopupShown(true);
                if (actionBarShown) {
                    actionBarShown = false;
                    if (clickListener != null) {
                        clickListener.onHide();
                    }
                }
            }
        });
        return popupWindow;
    }

    private void setPopupShown(boolean shown) {
    }

    /**
     * onShow fires before the window appears, and nothing happens when it is already showing.
     */
    public void showActionBar() {
        if (popupWindow == null) {
            popupWindow = createPopupWindow(context);
        }
        if (!popupWindow.isShowing()) {
            if (clickListener != null) {
                clickListener.onShow();
            }
            actionBarShown = true;
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            setPopupShown(false);
        }
    }

    /**
     * The flag is cleared before dismiss so the dismiss listener does not call onHide a second
     * time.
     */
    public void hideActionBar() {
        if (popupWindow != null && popupWindow.isShowing()) {
            if (clickListener != null) {
                clickListener.onHide();
            }
            actionBarShown = false;
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public void setActionBarListener(OnActionBarClickListener listener) {
        this.clickListener = listener;
    }

    public boolean isActionBarShow() {
        return actionBarShown;
    }

    /**
     * Grid position equals the ActionType value, so each case reports the position itself; the one
     * exception is position 1 below API level 10, reported as ACTION_EXPRESSION (6). Positions
     * without a case report nothing, and the bar is hidden after every click.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        int pos = position;
        if (Build.VERSION.SDK_INT < 10 && position == 1) {
            pos = ActionType.ACTION_EXPRESSION;
        }
        switch (pos) {
        case ActionType.ACTION_TAKE_PHOTO:
            if (clickListener != null) {
                clickListener.onAction(ActionType.ACTION_TAKE_PHOTO);
            }
            break;
        case ActionType.ACTION_ADD_PHOTO:
            if (clickListener != null) {
                clickListener.onAction(ActionType.ACTION_ADD_PHOTO);
            }
            break;
        case ActionType.ACTION_VIDEO:
            if (clickListener != null) {
                clickListener.onAction(ActionType.ACTION_VIDEO);
            }
            break;
        case ActionType.ACTION_AUDIO:
            if (clickListener != null) {
                clickListener.onAction(ActionType.ACTION_AUDIO);
            }
            break;
        case ActionType.ACTION_WEIGHT_HEIGHT:
            if (clickListener != null) {
                clickListener.onAction(ActionType.ACTION_WEIGHT_HEIGHT);
            }
            break;
        case ActionType.ACTION_RANDOM:
            if (clickListener != null) {
                clickListener.onAction(ActionType.ACTION_RANDOM);
            }
            break;
        case ActionType.ACTION_EXPRESSION:
            if (clickListener != null) {
                clickListener.onAction(ActionType.ACTION_EXPRESSION);
            }
            break;
        default:
            break;
        }
        hideActionBar();
    }

    class ActionBarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titles == null ? 0 : titles.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions outside the title array, which setText shows as empty
            // text.
            return (titles == null || position < 0 || position >= titles.length) ? null : titles[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionBarItemHolder holder;
            View view = null;
            if (convertView == null) {
                holder = new ActionBarItemHolder();
                view = LayoutInflater.from(context).inflate(R.layout.action_bar_item, null);
                holder.label = (TextView) view.findViewById(R.id.tv_action);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ActionBarItemHolder) view.getTag();
            }
            String title = (String) getItem(position);
            holder.label.setText(title);
            // The top drawable comes from icons at the same position, so the title array and icons
            // must stay in the same order.
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
            return view;
        }
    }

    /**
     * Action codes passed to onAction; values 0 to 5 double as grid positions and icons indexes.
     */
    public static final class ActionType {

        public static final int ACTION_TAKE_PHOTO = 0;

        public static final int ACTION_VIDEO = 1;

        public static final int ACTION_AUDIO = 2;

        public static final int ACTION_ADD_PHOTO = 3;

        public static final int ACTION_RANDOM = 4;

        public static final int ACTION_WEIGHT_HEIGHT = 5;

        public static final int ACTION_EXPRESSION = 6;

        public static final int ACTION_FIRST_TIME = 7;
    }

    class ActionBarItemHolder {
        TextView label;
    }

    /**
     * onShow and onHide bracket each visible period; onAction is called before the bar hides
     * itself.
     */
    public interface OnActionBarClickListener {
        void onShow();

        void onHide();

        void onAction(int action);

    }

    /**
     * Detaches the adapter and closes any open window without going through hideActionBar; the
     * dismiss listener clears actionBarShown.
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
    }
}
