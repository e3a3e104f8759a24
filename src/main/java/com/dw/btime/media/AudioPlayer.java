/*
 * Wraps a BTAudioPlayer created with cache mode 1 and keeps one optional overlay TextView that
 * shows elapsed and total time. setData checks the source, starts playback and shows the overlay.
 * The status callback refreshes the time on progress; on error it hides the overlay and maps the
 * exception to a code for the error listener. Key handling and the seek methods also show the
 * overlay. hideController restores the description view to the visibility saved when the overlay
 * appeared, so showing and hiding must pair around that saved value.
 */
package com.dw.btime.media;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.player.audio.AudioPlayerParams;
import com.dw.player.audio.BTAudioPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Plays a post's audio with the player library, through its cache; a local copy plays instead
 * when one exists. Given a root view, it shows the time played over it, in place of the
 * description line while shown. OK pauses and resumes, left and right step 5 seconds.
 */
public class AudioPlayer {

    /** Codes CommonUI.showError knows. */
    public static final int ERR_UNKNOWN = 100;
    public static final int ERR_FILE_NOT_EXIST = 103;
    public static final int ERR_NETWORK = 200;

    private static final long STEP_MS = 5000;

    public interface OnErrorListener {
        void onError(int errCode);
    }

    private final BTAudioPlayer player;
    private TextView timeView;
    private TextView desView;
    /**
     * Visibility of desView, saved by showController and restored by hideController.
     */
    private int desVisibility;
    private OnErrorListener errorListener;
    private Object tag;
    /**
     * Length in ms given by the caller; it is shown as the total until the player reports one
     * above 0.
     */
    private long duration;

    public AudioPlayer() {
        this(BTEngine.singleton().getContext(), null, null);
    }

    public AudioPlayer(View rootView, Context context) {
        this(context, rootView, null);
    }

    public AudioPlayer(Context context, View rootView, TextView desView) {
        // statusCallback is declared last but is already set here, because field initializers run
        // before the constructor body.
        player = new BTAudioPlayer(context, new AudioPlayerParams().setCacheMode(1));
        player.setOnAudioPlayStatusCallback(statusCallback);
        this.desView = desView;
        // Without a ViewGroup root, timeView stays null and every overlay method does nothing,
        // while playback works the same.
        if (rootView instanceof ViewGroup) {
            timeView = new TextView(context);
            timeView.setTextColor(Color.WHITE);
            timeView.setTextSize(22);
            timeView.setBackgroundColor(0x99000000);
            timeView.setPadding(24, 8, 24, 8);
            timeView.setVisibility(View.GONE);
            // In a FrameLayout the overlay sits at the bottom center; other parents get plain
            // wrap-content params and place it by their own rules.
            ViewGroup.LayoutParams params = rootView instanceof FrameLayout
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup) rootView).addView(timeView, params);
        }
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Plays path when that file exists, else url (cached under path).
     *
     * @param duration in milliseconds, shown until the player knows it
     */
    public void setData(String path, String url, Object tag, long duration) {
        this.tag = tag;
        this.duration = duration;
        // Fails only when there is no URL and no existing local file; the tag and duration are set
        // before this check.
        if (url == null && (path == null || !new File(path).exists())) {
            if (errorListener != null) {
                errorListener.onError(ERR_FILE_NOT_EXIST);
            }
            return;
        }
        // With a null url the path itself becomes the source; path is passed as the second
        // argument either way.
        player.setAudioUrl(url != null ? url : path, path);
        player.play();
        showController();
    }

    /**
     * Same as setData with a duration of 0, so the total reads 00:00 until the player knows the
     * length.
     */
    public void startPlay(String url, String filePath, Object tag) {
        setData(filePath, url, tag, 0);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** 1 while playing, 0 otherwise (the lists' audio rows show it). */
    public int getPlayState() {
        return player.isPlaying() ? 1 : 0;
    }

    public void pauseAudio() {
        player.pause();
    }

    public void stopPlay() {
        player.stop();
    }

    public void rewind() {
        // Clamps at 0: from 3 s, a rewind goes to 0 rather than -2 s.
        player.seek(Math.max(0, player.getAudioPosition() - STEP_MS));
        showController();
    }

    public void fastForward() {
        long total = player.getAudioDuration();
        long to = player.getAudioPosition() + STEP_MS;
        // Clamps to the end only when the player reports a length. For example, 58 s of 60 s goes
        // to 60 s; with an unknown length (0), the target is used as it is.
        player.seek(total > 0 ? Math.min(to, total) : to);
        showController();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                showController();
                return true;
            // Up and down only bring up the time, and are consumed.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showController();
                return true;
            default:
                // Other keys, left and right among them, return false for the caller to handle.
                return false;
        }
    }

    public void hideController() {
        // Acts only while the overlay is shown, so desVisibility is restored once for each show.
        if (timeView != null && timeView.getVisibility() == View.VISIBLE) {
            timeView.setVisibility(View.GONE);
            if (desView != null) {
                desView.setVisibility(desVisibility);
            }
        }
    }

    private void showController() {
        // Saves the description's visibility only on the step from hidden to shown; calling again
        // while shown keeps the first saved value. Nothing here hides the overlay; it stays until
        // hideController or an error.
        if (timeView != null && timeView.getVisibility() != View.VISIBLE) {
            showTime(player.getAudioPosition(), player.getAudioDuration());
            timeView.setVisibility(View.VISIBLE);
            if (desView != null) {
                desVisibility = desView.getVisibility();
                // INVISIBLE rather than GONE keeps the description's space, so the layout does not
                // shift.
                desView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showTime(long position, long total) {
        if (timeView != null) {
            // For example, position 65000 with total 0 and duration 180000 reads 01:05 / 03:00.
            timeView.setText(formatTime(position) + " / " + formatTime(total > 0 ? total : duration));
        }
    }

    private static String formatTime(long ms) {
        // Negative times show as 00:00. Minutes are not carried into hours, so 3725000 ms reads
        // 62:05.
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The code CommonUI.showError shows for a playback error. */
    private static int errorCode(Exception error) {
        // The type check comes first because getSourceException is valid only for TYPE_SOURCE. A
        // source cause is split into missing file, parse failure (ERR_UNKNOWN) or anything else
        // (ERR_NETWORK); every other error gives ERR_UNKNOWN.
        if (error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE) {
            Exception cause = ((ExoPlaybackException) error).getSourceException();
            if (cause instanceof FileNotFoundException) {
                return ERR_FILE_NOT_EXIST;
            }
            return cause instanceof ParserException ? ERR_UNKNOWN : ERR_NETWORK;
        }
        return ERR_UNKNOWN;
    }

    private final BTAudioPlayer.OnAudioPlayStatusCallback statusCallback = new BTAudioPlayer.OnAudioPlayStatusCallback() {
        @Override
        public void onLoading() {
        }

        @Override
        public void onProgress(long curPosition, long total) {
            // Updates the text even while the overlay is hidden, so it is current when shown.
            showTime(curPosition, total);
        }

        @Override
        public void onComplete(boolean backToStart) {
        }

        @Override
        public void onError(Exception error) {
            // Hides the overlay and restores the description before the code is reported.
            hideController();
            if (errorListener != null) {
                errorListener.onError(errorCode(error));
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onPlay() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onSeekDone() {
        }
    };
}
