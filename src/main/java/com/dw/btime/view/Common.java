package com.dw.btime.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.vaccine.api.BabyVaccineItem;
import com.bravero.webser.vaccine.api.VaccineInfo;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;

import java.util.Date;
import java.util.List;

/**
 * Items that the app's lists and galleries hold, and helpers they share.
 */
public class Common {

    /** A list entry; type tells the kinds of entry of one list apart. */
    public static class Item {
        public int type;

        public Item(int type) {
            this.type = type;
        }
    }

    /** A baby as the baby lists show it. */
    public static class BabyItem extends Item {
        public long babyId;
        public String nickName;
        public Date birthday;
        public int actiNum;
        public int right;
        public String secret;
        /** The avatar's file data as JSON, or null. */
        public String avatar;
        /** The avatar parsed from its JSON; null when there is none. */
        public FileData fileData;
        /** The avatar's address and cache file, once worked out. */
        public String url;
        public String filename;

        public BabyItem(int type) {
            super(type);
        }

        /** pos, state and showPromotion are the list's; the baby list shows none of them. */
        public BabyItem(BabyData baby, int type, int pos, int state, boolean showPromotion) {
            super(type);
            update(baby);
        }

        public void update(BabyData baby) {
            babyId = baby.getBID() != null ? baby.getBID() : 0L;
            nickName = baby.getNickName();
            birthday = baby.getBirthday();
            actiNum = baby.getActiNum() != null ? baby.getActiNum() : 0;
            right = baby.getRight() != null ? baby.getRight() : 0;
            secret = baby.getSecret();
            if (!TextUtils.equals(avatar, baby.getAvatar())) {
                avatar = baby.getAvatar();
                fileData = null;
                url = null;
                filename = null;
                if (!TextUtils.isEmpty(avatar)) {
                    try {
                        fileData = GsonUtil.createGson().fromJson(avatar, FileData.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The size {width, height} a baby's cover is shown at: the screen's width and, for the
     * picture's width x height (0 when unknown), its height; a square otherwise.
     */
    public static int[] getCoverDisplaySize(int screenWidth, int width, int height) {
        if (width > 0 && height > 0) {
            return new int[]{screenWidth, screenWidth * height / width};
        }
        return new int[]{screenWidth, screenWidth};
    }

    /** The views of a list's "more" row. */
    public static class MoreItemHolder {
        public View progressBar;
        public View more;
        public View loading;
    }

    /**
     * A vaccine as the vaccine list shows it: a catalog vaccine (id 0) or a record of the baby's,
     * which takes its name and schedule from the catalog entry of its vaccId, or from its own
     * vaccInfo JSON when it is a custom one (vaccId 0).
     */
    public static class VaccineItem extends Item {
        public long id;
        public long bid;
        public int vaccId;
        public String name;
        public String desc;
        public String prec;
        public int vaccType;
        public int times;
        /** Months after birth. */
        public int startTime;
        public int status = CommonUI.VaccineStatus.VACCINE_STATE_NONE;
        public Date vaccDate;
        public boolean isPassed;
        public boolean isCurrent;

        public VaccineItem(VaccineInfo info, int type, long bid) {
            super(type);
            this.bid = bid;
            setInfo(info);
        }

        public VaccineItem(BabyVaccineItem item, int type, List<VaccineInfo> vaccineList) {
            super(type);
            if (item.getVaccId() != null && vaccineList != null) {
                for (VaccineInfo info : vaccineList) {
                    if (info != null && item.getVaccId().equals(info.getId())) {
                        setInfo(info);
                        break;
                    }
                }
            }
            update(item);
        }

        private void setInfo(VaccineInfo info) {
            vaccId = info.getId() != null ? info.getId() : 0;
            name = info.getName();
            desc = info.getDesc();
            prec = info.getPrec();
            vaccType = info.getType() != null ? info.getType() : 0;
            times = info.getTimes() != null ? info.getTimes() : 0;
            startTime = info.getStartTime() != null ? info.getStartTime() : 0;
        }

        public void update(BabyVaccineItem item) {
            id = item.getId() != null ? item.getId() : 0;
            bid = item.getBid() != null ? item.getBid() : 0;
            if (item.getVaccId() != null) {
                vaccId = item.getVaccId();
            }
            status = item.getStatus() != null ? item.getStatus() : CommonUI.VaccineStatus.VACCINE_STATE_NONE;
            vaccDate = item.getVaccDate();
            if (!TextUtils.isEmpty(item.getVaccInfo())) {
                VaccineInfo custom = GsonUtil.createGson().fromJson(item.getVaccInfo(), VaccineInfo.class);
                if (custom != null) {
                    name = custom.getName();
                    desc = custom.getDesc();
                    if (custom.getType() != null) vaccType = custom.getType();
                    if (custom.getTimes() != null) times = custom.getTimes();
                    if (custom.getStartTime() != null) startTime = custom.getStartTime();
                }
            }
        }
    }

    /** The name of a day of the week, 0 being Sunday. */
    public static String toLocalWeek(Context context, int dayOfWeek) {
        String[] names = context.getResources().getStringArray(R.array.tv_week_days);
        return names[dayOfWeek % names.length];
    }
}
