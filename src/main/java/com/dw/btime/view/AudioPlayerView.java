package com.dw.btime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;

/**
 * The audio of a post: a play or stop mark and the length or the position reached, in seconds.
 * The play state is the audio player's: 1 playing, others stopped.
 */
public class AudioPlayerView extends LinearLayout {
    private final ImageView stateIcon;
    private final TextView timeText;
    private boolean isActivity;
    private int duration;
    private int state;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(true);
        stateIcon = new ImageView(context);
        timeText = new TextView(context);
        addView(stateIcon);
        addView(timeText);
        stateChanged(0);
    }

    /** In a post of a list (as opposed to a player screen). */
    public void setIsActivity(boolean isActivity) {
        this.isActivity = isActivity;
    }

    /** The length, in seconds. */
    public void setDuration(int seconds) {
        duration = seconds;
        timeText.setText(format(seconds));
    }

    public void stateChanged(int state) {
        this.state = state;
        stateIcon.setImageResource(state == 1 ? R.drawable.ic_audio_stop : R.drawable.ic_audio_play);
        if (state != 1) {
            timeText.setText(format(duration));
        }
    }

    /** The position reached, in seconds. */
    public void setPosition(int seconds) {
        if (state == 1 || seconds == 0) {
            timeText.setText(format(state == 1 ? seconds : duration));
        }
    }

    private static String format(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
