/*
 * Fills one row of a vaccine list from a Common.VaccineItem: a display name, a time text, a status
 * badge and an optional tip. The constructor inflates the row layout once and caches its four text
 * views and the badge padding, and setInfo can then be called again and again to rebind the same
 * row. Each status branch in setInfo sets the name icon and the tip visibility itself, so nothing
 * left over from an earlier item shows through. The two private helpers build the name text and
 * the whole-day countdown that the current-item tip uses.
 */
package com.dw.btime.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VaccineListItemView extends LinearLayout {

    private Context context;

    private TextView nameView;
    private TextView timeView;
    private TextView statusView;
    private TextView tipView;

    /**
     * Read from dimension resources in the constructor and applied again after each background
     * change in setInfo.
     */
    private int statusPaddingLeft = 0;
    private int statusPaddingTop = 0;

    public VaccineListItemView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.vaccine_item, this, true);

        nameView = (TextView) view.findViewById(R.id.vaccine_name);
        timeView = (TextView) view.findViewById(R.id.vaccine_time);
        statusView = (TextView) view.findViewById(R.id.vaccine_statue);
        tipView = (TextView) view.findViewById(R.id.vaccine_tip);

        statusPaddingLeft = this.context.getResources().getDimensionPixelSize(R.dimen.vacc_item_status_padding_left);
        statusPaddingTop = this.context.getResources().getDimensionPixelSize(R.dimen.vacc_item_status_padding_top);

    }

    /**
     * A null item leaves the row as it was. When vaccDate is missing, the time comes from
     * startTime: values up to 24 are shown through str_vaccine_time_1 as they are, and larger
     * values go to str_vaccine_time_2 after integer division by 12, so 30 becomes 2 and 36 becomes
     * 3. A date, when present, is formatted with the pattern from CommonUI.getDataFormat.
     */
    @SuppressLint("SimpleDateFormat")
    public void setInfo(Common.VaccineItem vaccineItem) {
        if(vaccineItem != null){
            nameView.setText(getDisplayName(vaccineItem));

            if (vaccineItem.vaccDate == null) {
                if (vaccineItem.startTime <= 24) {
                    timeView.setText(context.getResources().getString(R.string.str_vaccine_time_1, vaccineItem.startTime));
                } else {
                    timeView.setText(context.getResources().getString(R.string.str_vaccine_time_2, vaccineItem.startTime / 12));
                }
            } else {
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between calls.
                SimpleDateFormat sdf = new SimpleDateFormat(CommonUI.getDataFormat(context));
                timeView.setText(sdf.format(vaccineItem.vaccDate));
            }

            if (vaccineItem.status == CommonUI.VaccineStatus.VACCINE_STATE_COMPLETEED) {
                statusView.setText(R.string.str_vaccine_status_compelete);
                statusView.setBackgroundResource(R.drawable.bg_vaccinated);
                nameView.setTextColor(getContext().getResources().getColor(R.color.textColor_vacc_completed));
                timeView.setTextColor(getContext().getResources().getColor(R.color.textColor_vacc_completed));
                // Clears any current-item icon that an earlier call may have left on a reused row.
                nameView.setCompoundDrawables(null, null, null, null);

                tipView.setVisibility(View.GONE);
            } else {
                nameView.setTextColor(Color.BLACK);
                statusView.setText(R.string.str_vaccine_status_uncompelete);
                statusView.setBackgroundResource(R.drawable.bg_unvaccinate);

                if (vaccineItem.isPassed) {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(R.string.str_vaccine_statues_passed);
                    tipView.setTextColor(Color.RED);

                    nameView.setCompoundDrawables(null, null, null, null);
                } else if (vaccineItem.isCurrent) {
                    Drawable curIcon = getResources().getDrawable(R.drawable.ic_vacc_current);
                    // setCompoundDrawables draws nothing for a drawable without bounds, so the
                    // bounds are set to the icon's minimum size first.
                    curIcon.setBounds(0, 0, curIcon.getMinimumWidth(), curIcon.getMinimumHeight());
                    nameView.setCompoundDrawables(curIcon, null, null, null);

                    if (vaccineItem.vaccDate == null) {
                        tipView.setText(R.string.str_vaccine_list_prompt);
                    } else {
                        // getDaysUntil returns 0 for today or any past date. So 0 selects days_3,
                        // 1 selects days_2, 2 to 7 selects days_1 with the count (5 days shows 5),
                        // and anything over 7 selects days_0.
                        int curDays = getDaysUntil(vaccineItem.vaccDate);

                        if (curDays == 0) {
                            tipView.setText(R.string.str_vaccine_statues_days_3);
                        } else if (curDays == 1) {
                            tipView.setText(R.string.str_vaccine_statues_days_2);
                        } else if (curDays > 1 && curDays <= 7) {
                            tipView.setText(getResources().getString(R.string.str_vaccine_statues_days_1, curDays));
                        } else {
                            tipView.setText(R.string.str_vaccine_statues_days_0);
                        }
                    }

                    tipView.setTextColor(getResources().getColor(R.color.textColor_vacc_name_cur));
                    tipView.setVisibility(View.VISIBLE);
                } else {
                    nameView.setCompoundDrawables(null, null, null, null);
                    tipView.setVisibility(View.GONE);
                }

                timeView.setTextColor(getContext().getResources().getColor(R.color.textColor_vacc_date));
            }

            // setBackgroundResource can replace the view's padding with the drawable's own, so the
            // cached padding is put back after each badge change.
            statusView.setPadding(statusPaddingLeft, statusPaddingTop, statusPaddingLeft, statusPaddingTop);

        }
    }

    /**
     * Both dates go through Utils.getCustomTimeInMillis with the same zero arguments, so like
     * values are compared. A positive difference is divided down to whole days and truncated, so
     * 36 hours gives 1. A null date, today or an earlier date gives 0.
     */
    private int getDaysUntil(Date date) {
        int days = 0;
        if (date != null) {
            long nowTime = Utils.getCustomTimeInMillis(new Date(), 0, 0, 0, 0);
            long endTime = Utils.getCustomTimeInMillis(date, 0, 0, 0, 0);
            if (endTime > nowTime) {
                days = (int) ((endTime - nowTime) / 1000 / 60 / 60 / 24);
            }
        }
        return days;
    }

    /**
     * A positive times count is formatted into str_vaccine_times together with the name. Zero or a
     * negative count returns the bare name, and a null item gives an empty string.
     */
    private String getDisplayName(Common.VaccineItem vaccineItem){
        if(vaccineItem == null)
            return "";

        if(vaccineItem.times > 0){
            return getResources().getString(R.string.str_vaccine_times, vaccineItem.name, vaccineItem.times);
        }
        return vaccineItem.name;
    }
}
