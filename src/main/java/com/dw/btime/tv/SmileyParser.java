package com.dw.btime.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the smiley codes in a text ("[smile]") into their images, as the comment and share
 * fields show them.
 */
public class SmileyParser {
    public static final int[] DEFAULT_SMILEY_RES_IDS = {
            R.drawable.smiley_0, R.drawable.smiley_1, R.drawable.smiley_2, R.drawable.smiley_3
    };
    private static final String[] SMILEY_TEXTS = {"[smile]", "[laugh]", "[cry]", "[love]"};

    private static SmileyParser sInstance;
    private final Pattern mPattern;

    private SmileyParser() {
        StringBuilder regex = new StringBuilder();
        for (String s : SMILEY_TEXTS) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            regex.append(Pattern.quote(s));
        }
        mPattern = Pattern.compile(regex.toString());
    }

    public static synchronized SmileyParser getInstance() {
        if (sInstance == null) {
            sInstance = new SmileyParser();
        }
        return sInstance;
    }

    /** small: the images at list-text size rather than field size. */
    public CharSequence addSmileySpans(Context context, CharSequence text, boolean small) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int size = (int) (context.getResources().getDisplayMetrics().density * (small ? 16 : 22));
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            int index = indexOf(matcher.group());
            Drawable drawable = context.getResources().getDrawable(DEFAULT_SMILEY_RES_IDS[index]);
            drawable.setBounds(0, 0, size, size);
            builder.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** The code of the smiley at index, as typed into a text. */
    public CharSequence getText(int index) {
        return SMILEY_TEXTS[index];
    }

    /** The images of the smiley panel besides the smileys. */
    public static class Smileys {
        /** The panel's delete key. */
        public static int getDelWordsResource() {
            return R.drawable.smiley_del;
        }
    }

    private int indexOf(String smiley) {
        for (int i = 0; i < SMILEY_TEXTS.length; i++) {
            if (SMILEY_TEXTS[i].equals(smiley)) {
                return i;
            }
        }
        return -1;
    }
}
