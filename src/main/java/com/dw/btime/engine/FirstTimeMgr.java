/*
 * Builds the list of first-time items and keeps a keyword history. The constructor pairs entries
 * from two string arrays with sIcons by index and hands the result to the engine config. The
 * history methods store keywords through HistoryDao, passing 0 as the second argument, and keep
 * the stored list to about 20 entries.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.text.TextUtils;

import com.dw.btime.engine.dao.HistoryDao;
import com.dw.btime.tv.R;

import java.util.ArrayList;
import java.util.List;

public class FirstTimeMgr extends BaseMgr {
    /**
     * Icons by position: entry i goes with the i-th code and name, so reordering this array
     * changes which icon each item gets.
     */
    public static final int[] sIcons = new int[] {
            R.drawable.ic_ft_cry,
            R.drawable.ic_ft_lookup,
            R.drawable.ic_ft_saysome,
            R.drawable.ic_ft_laugh,
            R.drawable.ic_ft_turnover,
            R.drawable.ic_ft_call_mom,
            R.drawable.ic_ft_climb,
            R.drawable.ic_ft_piss,
            R.drawable.ic_ft_call_dad,
            R.drawable.ic_ft_sitdown,
            R.drawable.ic_ft_injecting,
            R.drawable.ic_ft_cutateeth,
            R.drawable.ic_ft_stand,
            R.drawable.ic_ft_hurt,
            R.drawable.ic_ft_take_temperature,
            R.drawable.ic_ft_walk,
            R.drawable.ic_ft_take_pills,
            R.drawable.ic_ft_eat_finger,
            R.drawable.ic_ft_jump,
            R.drawable.ic_ft_brush_teeth,
            R.drawable.ic_ft_slide,
            R.drawable.ic_ft_run,
            R.drawable.ic_ft_swim,
            R.drawable.ic_ft_count,
            R.drawable.ic_ft_wrestling,
            R.drawable.ic_ft_take_car,
            R.drawable.ic_ft_take_plane,
            R.drawable.ic_ft_sing,
            R.drawable.ic_ft_drawing,
            R.drawable.ic_ft_class,
            R.drawable.ic_ft_haircut,
            R.drawable.ic_ft_goto_park,
            R.drawable.ic_ft_birthday,
    };

    public static final int FT_PAGE_SIZE = 9;

    public FirstTimeMgr(Context context) {
        super("RPC-FirstTimeMgr");
        loadFtItems(context);
    }

    @Override
    void init(Context context) {
        super.init(context);
    }

    @Override
    void release() {
        super.release();
    }

    public List<String> getFtHistoryList() {
        return HistoryDao.Instance().queryList(20, 0);
    }

    /**
     * A null or empty keyword is ignored.
     */
    public void addFtHistory(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            HistoryDao.Instance().insert(keyword, 0);
        }
    }

    /**
     * Trims the stored history once it holds more than 20 entries: every entry is deleted and the
     * first 19 of the list are inserted again. Example: 25 entries leave 19, and exactly 20 are
     * left untouched.
     */
    public void deleteFtHistory() {
        List<String> list = HistoryDao.Instance().queryAllList(0);
        if (list != null && list.size() > 20) {
            HistoryDao.Instance().delete(0);
            list = list.subList(0, 19);
            HistoryDao.Instance().insertList(list, 0);
        }
    }

    public void clearFtHistory() {
        HistoryDao.Instance().delete(0);
    }

    /**
     * Item i is kept only when code i is non-empty, name i exists and is non-empty, and icon i
     * exists. The code array's length bounds the loop, so extra names or icons are ignored. Any
     * exception, such as an unparsable code, stops the load silently, and then no items reach the
     * config.
     */
    private void loadFtItems(Context context) {
        try {
            String[] allFtCodes = context.getResources().getStringArray(R.array.addnew_first_time_code);
            String[] allFtNames = context.getResources().getStringArray(R.array.addnew_first_time_name);
            if (allFtNames != null && allFtCodes != null) {
                ArrayList<FirstTimeItem> ftItems = new ArrayList<FirstTimeItem>();
                for (int i = 0; i < allFtCodes.length; i++) {
                    FirstTimeItem item = new FirstTimeItem();
                    boolean have = false;
                    if (!TextUtils.isEmpty(allFtCodes[i])) {
                        // Long.valueOf throws NumberFormatException on a non-numeric code, which
                        // ends the whole loop through the catch below.
                        item.ftId = Long.valueOf(allFtCodes[i]);
                        have = true;
                    }
                    boolean hasDes = false;
                    if (i >= 0 && i < allFtNames.length && !TextUtils.isEmpty(allFtNames[i])) {
                        item.des = allFtNames[i];
                        hasDes = true;
                    }
                    boolean hasIcon = false;
                    if (i >= 0 && i < sIcons.length) {
                        item.resId = sIcons[i];
                        hasIcon = true;
                    }
                    if (have && hasDes && hasIcon) {
                        ftItems.add(item);
                    }
                }
                // Called once per load with every item that passed the three checks, including
                // when the list is empty.
                BTEngine.singleton().getConfig().addFTItems(ftItems);
            }
        } catch (Exception e) {
        }
    }

}
