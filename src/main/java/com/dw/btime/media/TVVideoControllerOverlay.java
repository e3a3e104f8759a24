/*
 * Each show call sets the playing and ended flags, shows or hides the play mark and the message,
 * and then calls show(), which makes the overlay visible and reports onShown. show() also restarts
 * the hide timer, but only while playing, so the paused, ended, error and loading screens stay up
 * until something else hides them. The play mark is the only control that reaches the player, and
 * the ended flag decides what it asks for. setTimes fills the time text and the bar's primary
 * progress; setFile fills its secondary progress.
 */
package com.dw.btime.media;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dw.btime.tv.R;
import com.dw.btime.view.VideoActionBar;

import java.util.Locale;

/**
 * The TV's controls over a video: a back button, the play mark while paused, a message line and a
 * time bar with the played and loaded parts. They hide 3 seconds after playback goes on.
 */
public class TVVideoControllerOverlay extends FrameLayout implements ControllerOverlay {

    /**
     * Counted from the latest show() call, because show() cancels any earlier pending hide before
     * it posts a new one.
     */
    private static final long HIDE_DELAY_MS = 3000;

    private final ImageView playMark;
    private final TextView messageView;
    private final LinearLayout timeBar;
    private final TextView timeView;
    private final ProgressBar progressBar;
    private Listener listener;
    private OnActionListener actionListener;
    private boolean canReplay;
    private boolean loadWhilePlaying;
    private boolean playing;
    private boolean ended;

    /**
     * Checks the flag again when it runs, so the controls only hide if playback is still marked as
     * playing at that moment.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                hide();
            }
        }
    };

    /**
     * @param mode 0, the full-screen TV controls (the only kind)
     */
    public TVVideoControllerOverlay(Context context, int mode) {
        super(context);
        // The overlay fills its parent so the gravity given to each child places it against the
        // edges or the centre of the whole video area.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.btp_ic_close);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onBack();
                }
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        playMark = new ImageView(context);
        playMark.setImageResource(R.drawable.btp_ic_play);
        playMark.setVisibility(GONE);
        playMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // The ended flag is cleared only by showPlaying, so after an end every tap asks
                // for a replay until playback is shown as running again.
                if (ended) {
                    listener.onReplay();
                } else {
                    listener.onPlayPause();
                }
            }
        });
        addView(playMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(20);
        messageView.setVisibility(GONE);
        LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Centred like the play mark, but pushed 120 pixels down so the text sits below the mark.
        messageParams.topMargin = 120;
        addView(messageView, messageParams);

        timeBar = new LinearLayout(context);
        timeBar.setOrientation(LinearLayout.HORIZONTAL);
        timeBar.setGravity(Gravity.CENTER_VERTICAL);
        timeBar.setBackgroundColor(0x99000000);
        timeBar.setPadding(24, 8, 24, 8);
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(18);
        timeBar.addView(timeView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Zero width with weight 1 makes the bar take whatever width the time text leaves in the
        // row.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        barParams.leftMargin = 24;
        timeBar.addView(progressBar, barParams);
        addView(timeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Starts the row at "00:00 / 00:00" with a bar maximum of 1 before any real times arrive.
        setTimes(0, 0);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void setCanReplay(boolean canReplay) {
        this.canReplay = canReplay;
    }

    @Override
    public void setLoadWhilePlaying(boolean loadWhilePlaying) {
        this.loadWhilePlaying = loadWhilePlaying;
    }

    @Override
    public void show() {
        // Cancelling first means repeated show() calls restart the countdown instead of stacking
        // several hides.
        removeCallbacks(hider);
        // Stops any fade started by startHideTimeBarAnimation, so the bar comes back at full
        // opacity.
        timeBar.clearAnimation();
        timeBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onShown();
        }
        if (playing) {
            postDelayed(hider, HIDE_DELAY_MS);
        }
    }

    @Override
    public void hide() {
        removeCallbacks(hider);
        setVisibility(GONE);
        if (listener != null) {
            listener.onHidden();
        }
    }

    public void hideOnTouch() {
        hide();
    }

    public boolean isTimeBarVisible() {
        // The fade can leave the bar GONE while the overlay itself stays VISIBLE, so both views
        // are checked.
        return getVisibility() == VISIBLE && timeBar.getVisibility() == VISIBLE;
    }

    /** The TV controls have no more button; the screen shows its own. */
    public void setMorebtnVisible(boolean visible) {
    }

    /** Fades the time bar out, as the screen's action bar goes. */
    public void startHideTimeBarAnimation(VideoActionBar actionBar) {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the bar goes; the overlay stays visible until hide(), and the next show()
                // makes the bar visible again.
                timeBar.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        timeBar.startAnimation(fade);
    }

    @Override
    public void showPlaying() {
        playing = true;
        // Clearing ended turns the play mark back into a play/pause control.
        ended = false;
        playMark.setVisibility(GONE);
        messageView.setVisibility(GONE);
        show();
    }

    @Override
    public void showPaused() {
        // The ended flag is left as it was, so pausing after an end still leaves the mark in
        // replay mode.
        playing = false;
        playMark.setVisibility(VISIBLE);
        messageView.setVisibility(GONE);
        show();
    }

    @Override
    public void showEnded() {
        playing = false;
        ended = true;
        // Without replay there is neither a mark nor a message; a null message hides the message
        // line.
        playMark.setVisibility(canReplay ? VISIBLE : GONE);
        showMessage(canReplay ? getContext().getString(R.string.str_video_replay) : null);
        show();
    }

    @Override
    public void showLoading() {
        // The playing flag is left unchanged, so a hide that is already pending during playback
        // still happens.
        playMark.setVisibility(GONE);
        showMessage(getContext().getString(R.string.waiting));
        show();
    }

    @Override
    public void showErrorMessage(String message) {
        playing = false;
        playMark.setVisibility(GONE);
        showMessage(message);
        show();
    }

    @Override
    public void setTimes(int currentTime, int totalTime) {
        timeView.setText(formatTime(currentTime) + " / " + formatTime(totalTime));
        // The maximum is at least 1; for example, a totalTime of 0 gives a maximum of 1 and an
        // empty bar.
        progressBar.setMax(Math.max(totalTime, 1));
        progressBar.setProgress(currentTime);
    }

    @Override
    public void setFile(int totalLength, long loadedSize) {
        if (loadWhilePlaying && totalLength > 0) {
            // The loaded share is scaled to the bar's time scale and capped at the full length.
            // For example, a maximum of 90000, a totalLength of 1000 and a loadedSize of 250 give
            // 90000 × 250 / 1000 = 22500. The long arithmetic keeps the product from overflowing.
            progressBar.setSecondaryProgress((int) (progressBar.getMax() * Math.min(loadedSize, totalLength) / totalLength));
        }
    }

    private void showMessage(String message) {
        messageView.setText(message);
        // A null or empty message hides the line.
        messageView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }

    private static String formatTime(int ms) {
        // Negative times show as zero, and minutes do not roll over into hours. For example,
        // 125000 ms becomes 125 s and shows as "02:05"; 3600000 ms shows as "60:00".
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
