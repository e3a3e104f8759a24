/*
 * Row view for one growth record: it inflates its own layout once, and setInfo fills in height,
 * weight, age, record date and a state line. Height and weight are each shown as text and coloured
 * as null, normal or abnormal against the item's bounds. The same values go to GrowthMgr to pick
 * the state string.
 */
package com.dw.btime.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravero.webser.growth.api.GrowthData;
import com.dw.btime.engine.GrowthMgr;
import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GrowthListItemView extends RelativeLayout {
    private Context context;
    private TextView heightValue;
    private TextView weightValue;
    private TextView ageText;
    private TextView stateText;
    private TextView recordTimeText;
    private SimpleDateFormat dateFormat;
    private boolean hideState = false;

    public GrowthListItemView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.growth_list_item2, this, true);
        heightValue = (TextView) layout.findViewById(R.id.growth_hpj_value);
        weightValue = (TextView) layout.findViewById(R.id.growth_wpj_value);
        ageText = (TextView) layout.findViewById(R.id.growth_age);
        recordTimeText = (TextView) layout.findViewById(R.id.growth_recordTime);
        stateText = (TextView) layout.findViewById(R.id.growth_state);
        // One formatter is created per view and reused for every record shown in it.
        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.data_format_3));
    }
    
    /**
     * The divisions below treat the stored height as tenths of a centimetre and the weight as
     * grams. The height is truncated to whole centimetres (755 becomes 75 cm) and the weight keeps
     * its fraction (9800 becomes 9.8 kg). They are then compared with the rounded bounds. A
     * missing value counts as 0 and shows "--" in the null colour.
     */
    public void setInfo(GrowthListItem growthInfo) {
        if (growthInfo != null) {
            // growthData is read without a null check, so the item must carry a record.
            GrowthData growthData = growthInfo.growthData;
            int height = 0;
            int heightMax = 0;
            int heightMin = 0;
            int heightCm = 0;
            int weight = 0;
            float weightKg = 0;
            float weightMax = 0;
            float weightMin = 0;
            if (growthData.getHeight() != null) {
                height = growthData.getHeight();
            }
            
            // The bounds are rounded to whole centimetres by adding 0.5 and truncating: 80.6
            // becomes 81 and 80.4 becomes 80.
            heightMax = (int) (growthInfo.hMaxValue + 0.5);
            heightMin = (int) (growthInfo.hMinValue + 0.5);
            if (height > 0) {
                // The text shows the full stored height through GrowthMgr, while the colour uses
                // the truncated centimetres.
                heightValue.setText(GrowthMgr.height2String(height));
            } else {
                heightValue.setText("--");
            }
            heightCm = height / 10;
            // A missing or sub-centimetre height gives heightCm 0 and the null colour, whatever
            // the bounds are.
            if (heightCm <= 0) {
                heightValue.setTextColor(getResources().getColor(R.color.growthlist_text_null_color));
            } else if (heightCm > heightMax || heightCm < heightMin) {
                heightValue.setTextColor(getResources().getColor(R.color.growthlist_text_unnormal_color));
            } else {
                heightValue.setTextColor(getResources().getColor(R.color.growthlist_text_normal_color));
            }            
            if (growthData.getWeight() != null) {
                weight = growthData.getWeight();
            }
            // The weight bounds are rounded to one decimal: 12.34 × 10 + 0.5 = 123.9, which
            // truncates to 123 and is then divided as a float to 12.3.
            weightMax = (int) (growthInfo.wMaxValue * 10 + 0.5);
            weightMax = weightMax / 10;
            weightMin = (int) (growthInfo.wMinValue * 10 + 0.5);
            weightMin = weightMin / 10;
            if (weight > 0) {
                weightValue.setText(GrowthMgr.weight2String(weight));
            } else {
                weightValue.setText("--");
            }
            // Float division keeps the fraction, so 9850 g is 9.85 kg; against an upper bound of
            // 9.8 it is coloured abnormal.
            weightKg = weight / 1000f;
            if (weightKg <= 0) {
                weightValue.setTextColor(getResources().getColor(R.color.growthlist_text_null_color));
            } else if (weightKg > weightMax || weightKg < weightMin) {
                weightValue.setTextColor(getResources().getColor(R.color.growthlist_text_unnormal_color));
            } else {
                weightValue.setTextColor(getResources().getColor(R.color.growthlist_text_normal_color));
            }
            // This needs both the record time and the baby, and the baby's birthday is read
            // without a null check.
            if (growthData.getRecordTime() != null && growthInfo.baby != null) {
                // age in months
                float age = (growthData.getRecordTime().getTime() - growthInfo.baby.getBirthday().getTime()) / 1000L / 2.6280288E06F;
                String str = Utils.getTimeString(growthData.getRecordTime().getTime(), growthInfo.baby.getBirthday().getTime(), context);
                // When Utils gives no text, the code falls back to the month count with one
                // decimal and the month suffix string.
                if (str == null) {
                    String num = String.format("%.1f", age);
                    String month = context.getResources().getString(R.string.growth_cell_geyue);
                    str = num + month;
                }
                ageText.setText(str);
            }
            // Without a record time, the age and date views keep whatever text they already had.
            if (growthData.getRecordTime() != null) {
                recordTimeText.setText(dateFormat.format(growthData.getRecordTime()));
            }
            // Each list is filled only when its value is present, in the order value, upper bound,
            // lower bound. An absent value gives an empty list.
            List<Float> hList = new ArrayList<Float>(3);
            if (heightCm > 0) {
                hList.add((float)heightCm);
                hList.add((float)heightMax);
                hList.add((float)heightMin);
            }
            List<Float> wList = new ArrayList<Float>(3);
            if (weightKg > 0) {
                wList.add((float)weightKg);
                wList.add(weightMax);
                wList.add(weightMin);
            }
            // INVISIBLE rather than GONE keeps the state text's space in the row.
            if (hideState) {
                stateText.setVisibility(View.INVISIBLE);
            } else {
                stateText.setVisibility(View.VISIBLE);
                // A null or 0 id leaves statestr null, and setText(null) shows empty text.
                Integer strId = GrowthMgr.babyGrowthState(hList, wList);
                String statestr = null;
                if (strId != null && strId != 0) {
                    statestr = context.getResources().getString(strId);
                }
                stateText.setText(statestr);
                // The net result of these branches is that the state is coloured abnormal when a
                // present height is out of bounds or a present weight is out of bounds, and normal
                // otherwise.
                if (heightCm > heightMax || heightCm < heightMin) {
                    if (heightCm > 0) {
                        stateText.setTextColor(getResources().getColor(R.color.growthlist_text_unnormal_color));
                    } else {
                        if (weightKg > weightMax || weightKg < weightMin) {
                            if (weightKg > 0) {
                                stateText.setTextColor(getResources().getColor(R.color.growthlist_text_unnormal_color));
                            } else {
                                stateText.setTextColor(getResources().getColor(R.color.growthlist_text_normal_color));
                            }
                        } else {
                            stateText.setTextColor(getResources().getColor(R.color.growthlist_text_normal_color));
                        }
                    }
                } else {
                    if (weightKg > weightMax || weightKg < weightMin) {
                        if (weightKg > 0) {
                            stateText.setTextColor(getResources().getColor(R.color.growthlist_text_unnormal_color));
                        } else {
                            stateText.setTextColor(getResources().getColor(R.color.growthlist_text_normal_color));
                        }
                    } else {
                        stateText.setTextColor(getResources().getColor(R.color.growthlist_text_normal_color));
                    }
                }
            }
        }
    }
}
