/*
 * Renders one list row that holds up to two relatives side by side, a left half and a right half.
 * Depending on the item's type1 and type2 values, each half is shown as a full card, as a lone
 * title text, or hidden. setInfo runs the same steps for both halves: getRelativeTitle and
 * buildSpannedTitle build the styled nickname line, and getVisitText builds the single-line visit
 * text. A tap on either half reports the side and the stored position to the listener, so
 * setPosition must be called on each bind. The text spans and date formats are static, created by
 * the first constructed instance and then shared by every row.
 */
package com.dw.btime.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravero.webser.baby.api.Relative;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;

import java.text.SimpleDateFormat;

public class RelaListItemNullView extends LinearLayout {
    /**
     * Shared by every instance and built lazily in the constructor from string resources. One
     * pattern formats visit times that Utils.isLastYear flags, and the other formats the rest.
     */
    private static SimpleDateFormat lastYearFormat = null;
    private static SimpleDateFormat currentYearFormat = null;

    /**
     * isLeft is true for taps on the left card or left title text and false for the right ones.
     * position is the last value passed to setPosition.
     */
    public interface OnItemClickListener {
        public void onItemClick(boolean isLeft, int position);
    }

    private View leftView, rightView;
    private TextView leftNickText, leftCountText, leftCountComeText, leftCount100Text, leftComeText,
            rightNickText, rightCountText, rightCountComeText, rightCount100Text, rightComeText;
    private TextView leftNullText, rightNullText;
    private View leftCountView, rightCountView;
    private int position;
    private OnItemClickListener itemClickListener;
    /**
     * Index 0 styles the nickname part and index 1 the relationship part in buildSpannedTitle. The
     * spans are built once from dimension resources and reused by every row.
     */
    private static AbsoluteSizeSpan[] sizeSpans = null;
    /**
     * Uses the same index scheme as sizeSpans, with colors taken from color resources.
     */
    private static ForegroundColorSpan[] colorSpans = null;


    public RelaListItemNullView(Context context) {
        super(context);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.relationship_null_item, this, true);
        leftView = view.findViewById(R.id.left_view);
        rightView = view.findViewById(R.id.Right_view);
        leftCountView = view.findViewById(R.id.left_count1);
        rightCountView = view.findViewById(R.id.right_count2);
        leftNullText = (TextView) view.findViewById(R.id.tv_rela_null1);
        rightNullText = (TextView) view.findViewById(R.id.tv_rela_null2);
        leftNickText = (TextView) leftView.findViewById(R.id.tv_nick1);
        leftCountText = (TextView) leftView.findViewById(R.id.tv_count1);
        leftCountComeText = (TextView) leftView.findViewById(R.id.tv_count1_come);
        leftCount100Text = (TextView) leftView.findViewById(R.id.tv_count1_100);
        leftComeText = (TextView) leftView.findViewById(R.id.tv_left_come);
        rightNickText = (TextView) rightView.findViewById(R.id.tv_nick2);
        rightCountText = (TextView) rightView.findViewById(R.id.tv_count2);
        rightCount100Text = (TextView) rightView.findViewById(R.id.tv_count2_100);
        rightComeText = (TextView) rightView.findViewById(R.id.tv_right_come);
        rightCountComeText = (TextView) rightView.findViewById(R.id.tv_count2_come);

        // The card and the title-only text of a side report the same side flag, so a tap is
        // handled alike whichever of the two is visible.
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(true, position);
                }
            }
        });

        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(false, position);
                }
            }
        });

        leftNullText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(true, position);
                }
            }
        });

        rightNullText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(false, position);
                }
            }
        });

        // The null checks mean only the first instance allocates the shared spans and formats.
        // Later instances reuse them, so these resource values are read only once.
        if (sizeSpans == null) {
            sizeSpans = new AbsoluteSizeSpan[2];
            sizeSpans[0] = new AbsoluteSizeSpan(getResources()
                    .getDimensionPixelSize(R.dimen.textsize_rela_list_nick));
            sizeSpans[1] = new AbsoluteSizeSpan(getResources()
                    .getDimensionPixelSize(R.dimen.textsize_rela_list_guanxi));
        }
        if (colorSpans == null) {
            colorSpans = new ForegroundColorSpan[2];
            colorSpans[0] = new ForegroundColorSpan(getResources()
                    .getColor(R.color.textColor_rela_dad_and_mom));
            colorSpans[1] = new ForegroundColorSpan(getResources()
                    .getColor(R.color.textColor_rela_no_mom));
        }

        if (lastYearFormat == null) {
            lastYearFormat = new SimpleDateFormat(getResources()
                    .getString(R.string.data_format_last_year));
        }
        if (currentYearFormat == null) {
            currentYearFormat = new SimpleDateFormat(getResources()
                    .getString(R.string.data_format_cur_year));
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Binds both halves from item. relative1 and relative2 are dereferenced whenever type1 or
     * type2 is 2 or 3, so they must be non-null for those types. Any other type value hides both
     * views of that side. Every branch sets the visibility of both the card and the title text, so
     * a recycled row shows no stale half.
     */
    public void setInfo(RelaListItem.RelaListNullItem item) {

        if (item.type1 == 2) {
            leftView.setVisibility(VISIBLE);
            leftNullText.setVisibility(GONE);
            boolean isMale = true;
            if (item.relative1.getRelationship() != null) {
                String typeStr = Utils.getGenderByRelationship(item.relative1.getRelationship());
                if (!TextUtils.isEmpty(typeStr) && "f".equals(typeStr)) {
                    isMale = false;
                }
            }
            leftNickText.setText(getRelativeTitle(item.relative1, isMale));
            int visitNum = 0;
            if (item.relative1.getVisitNum() != null) {
                visitNum = item.relative1.getVisitNum();
            }
            // Counts from 1 to 99 go to the split count view, with the number in its own text. 0,
            // negatives and 100 or more fall back to one line from getVisitText. Example: 42 shows
            // "42" beside the come label, 150 shows the visitnum string formatted with 150, and 0
            // shows the zero-visit string.
            if ((visitNum < 100) && visitNum > 0) {
                leftCountView.setVisibility(VISIBLE);
                leftCountText.setVisibility(GONE);
                // The come label gets a parenthesised "me" prefix when the relative's UID equals
                // the signed-in user's UID. A null UID never matches.
                if (item.relative1.getUID() != null &&
                        item.relative1.getUID() == BTEngine.singleton().getUserMgr().getUID()) {
                    leftCountComeText.setText("(" + getResources().getString(R.string.me) + ")" +
                            getResources()
                                    .getString(R.string.str_relationshiplist_come));
                } else {
                    leftCountComeText.setText(R.string.str_relationshiplist_come);
                }
                leftCount100Text.setText(String.valueOf(visitNum));
            } else {
                leftCountView.setVisibility(GONE);
                leftCountText.setVisibility(VISIBLE);
                leftCountText.setText(getVisitText(item.relative1));
            }
            // Visit times that Utils.isLastYear flags use the last-year pattern and all others the
            // current-year pattern. The formatted date fills the visit-time string, and with no
            // visit time the line is hidden.
            if (item.relative1.getVisitTime() != null) {
                if (Utils.isLastYear(item.relative1.getVisitTime())) {
                    leftComeText.setText(getResources()
                            .getString(R.string.str_relationshiplist_visite_time,
                                    lastYearFormat.format(item.relative1.getVisitTime())));
                } else {
                    leftComeText.setText(getResources()
                            .getString(R.string.str_relationshiplist_visite_time,
                                    currentYearFormat.format(item.relative1.getVisitTime())));
                }
                leftComeText.setVisibility(VISIBLE);
            } else {
                leftComeText.setVisibility(GONE);
            }
        } else if (item.type1 == 3) {
            leftView.setVisibility(GONE);
            leftNullText.setVisibility(VISIBLE);
            leftNullText.setText(item.relative1.getTitle());
        } else {
            leftView.setVisibility(GONE);
            leftNullText.setVisibility(GONE);
        }

        // Repeats the left-side steps for relative2 using the right-hand views.
        if (item.type2 == 2) {
            rightView.setVisibility(VISIBLE);
            rightNullText.setVisibility(GONE);
            boolean isMale = true;
            if (item.relative2.getRelationship() != null) {
                String typeStr = Utils.getGenderByRelationship(item.relative2.getRelationship());
                if (!TextUtils.isEmpty(typeStr) && "f".equals(typeStr)) {
                    isMale = false;
                }
            }
            rightNickText.setText(getRelativeTitle(item.relative2, isMale));
            int visitNum = 0;
            if (item.relative2.getVisitNum() != null) {
                visitNum = item.relative2.getVisitNum();
            }
            if ((visitNum < 100) && visitNum > 0) {
                rightCountView.setVisibility(VISIBLE);
                rightCountText.setVisibility(GONE);
                rightCount100Text.setText(String.valueOf(visitNum));
                if (item.relative2.getUID() != null &&
                        item.relative2.getUID() == BTEngine.singleton().getUserMgr().getUID()) {
                    rightCountComeText
                            .setText("(" + getResources().getString(R.string.me) + ")" +
                                    getResources()
                                            .getString(R.string.str_relationshiplist_come));
                } else {
                    rightCountComeText.setText(R.string.str_relationshiplist_come);
                }
            } else {
                rightCountView.setVisibility(GONE);
                rightCountText.setVisibility(VISIBLE);
                rightCountText.setText(getVisitText(item.relative2));
            }
            if (item.relative2.getVisitTime() != null) {
                if (Utils.isLastYear(item.relative2.getVisitTime())) {
                    rightComeText.setText(getResources()
                            .getString(R.string.str_relationshiplist_visite_time,
                                    lastYearFormat.format(item.relative2.getVisitTime())));
                } else {
                    rightComeText.setText(getResources()
                            .getString(R.string.str_relationshiplist_visite_time,
                                    currentYearFormat.format(item.relative2.getVisitTime())));
                }
                rightComeText.setVisibility(VISIBLE);
            } else {
                rightComeText.setVisibility(GONE);
            }
        } else if (item.type2 == 3) {
            rightView.setVisibility(GONE);
            // An empty title makes the text INVISIBLE rather than GONE, so it keeps its space in
            // the layout while showing nothing.
            if (TextUtils.isEmpty(item.relative2.getTitle())) {
                rightNullText.setVisibility(INVISIBLE);
            } else {
                rightNullText.setVisibility(VISIBLE);
                rightNullText.setText(item.relative2.getTitle());
            }
        } else {
            rightView.setVisibility(GONE);
            rightNullText.setVisibility(GONE);
        }

    }

    /**
     * Returns null for a null relative. The name comes from Utils.mergeOwner applied to the title.
     * The relationship label is the custom getRsName when the relationship is 1000 and that name
     * is non-empty, and otherwise comes from Utils.getTitleByRelationship. With no relationship
     * the label stays empty, so the second span covers an empty range.
     */
    private CharSequence getRelativeTitle(Relative relative, boolean defaultIsMale) {
        if (relative == null)
            return null;
        int guanxi;
        String guanxiStr = "";

        String titleStr = Utils.mergeOwner(relative.getTitle());
        if (relative.getRelationship() != null) {
            guanxi = relative.getRelationship();
            if (guanxi == 1000) {
                if (!TextUtils.isEmpty(relative.getRsName())) {
                    guanxiStr = relative.getRsName();
                } else {
                    guanxiStr = Utils.getTitleByRelationship(guanxi);
                }
            } else {
                guanxiStr = Utils.getTitleByRelationship(guanxi);
            }
        }
        return buildSpannedTitle(titleStr, guanxiStr, defaultIsMale);
    }

    /**
     * Builds the single-line visit text used when the split count view is hidden. Positive counts
     * get the count-formatted string and anything else the zero-visit string, and a null visit
     * number counts as 0. The result gets a parenthesised "me" prefix when the relative is the
     * signed-in user.
     */
    private String getVisitText(Relative relative) {
        long uid = BTEngine.singleton().getUserMgr().getUID();
        if (relative == null)
            return null;
        int visitNum = 0;
        if(relative.getVisitNum()!=null)
            visitNum = relative.getVisitNum();
        String visitStr;
        if (visitNum > 0) {
            visitStr = getResources()
                    .getString(R.string.str_add_relationship_visitnum,
                            visitNum);
        } else {
            visitStr = getResources()
                    .getString(R.string.str_add_relationship_visitnum_0);
        }
        if (relative.getUID() != null && relative.getUID() == uid) {
            visitStr = "(" + getResources().getString(R.string.me) + ")" + visitStr;
        }
        return visitStr;
    }

    /**
     * Joins title and relationship label with one space and styles the two parts with the shared
     * static spans, so a constructor must have run first. Example: title "Ann" and label "Aunt"
     * give "Ann Aunt". The index 0 spans cover 0 to 4 ("Ann " with its space) and the index 1
     * spans cover 4 to 8. SPAN_INCLUSIVE_INCLUSIVE gives text inserted at either edge the same
     * style.
     */
    private CharSequence buildSpannedTitle(String title, String guanxiStr, boolean defaultIsMale) {
        int[] spanStart = new int[2];
        int[] spanEnd = new int[2];
        StringBuilder sb = new StringBuilder(title + " ");
        spanStart[0] = 0;
        spanEnd[0] = sb.length();
        spanStart[1] = sb.length();
        sb.append(guanxiStr);
        spanEnd[1] = sb.length();

        SpannableString textSpan = new SpannableString(sb.toString());
        for (int i = 0; i < spanStart.length; i++) {
            textSpan.setSpan(colorSpans[i], spanStart[i], spanEnd[i],
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            textSpan.setSpan(sizeSpans[i], spanStart[i], spanEnd[i],
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return textSpan;
    }
}
