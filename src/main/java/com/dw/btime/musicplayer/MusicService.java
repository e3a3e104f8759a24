/*
 * Plays one streamed audio URL at a time through a caching media player. It is driven by start
 * commands in onStartCommand and by bound clients that reach the service through MusicBinder. The
 * state field moves between Stopped, Preparing, Playing and Paused through play, pause, stop and
 * the MediaPlayer callbacks, and registered OnMusicPlayStateListeners are told of each change.
 * startPlayback reads the focus state kept by the AudioFocusHelper callbacks to play at full
 * volume, duck, or hold the player paused. Two optional limits end playback: a count of completed
 * tracks and a time span measured from startTime. The time limit is polled by handler message 101,
 * while message 100 reports the position every 500 ms.
 */
package com.dw.btime.musicplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.dw.btime.engine.Config;
import com.dw.btime.media.CacheableMediaPlayer;
import com.dw.btime.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MusicFocusable {
    /**
     * The handler is created without an explicit looper, so it uses the thread that builds the
     * service, and listener callbacks run there.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The position poll: it reports the current position only while the player is playing.
            if (msg.what == 100) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int progress = mediaPlayer.getCurrentPosition();
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            OnMusicPlayStateListener listener = listeners.get(i);
                            if (listener != null) {
                                listener.onPosition(progress);
                            }
                        }
                    }
                }
                // This message is re-posted whether or not anything is playing, so the poll keeps
                // running until stop, onError or onDestroy removes it.
                Message handlerMsg = handler.obtainMessage(100);
                handler.sendMessageDelayed(handlerMsg, 500);
            } else if (msg.what == 101) {
                // A time limit of zero, as set by setLimitCount, ends the countdown without
                // re-posting.
                if (limitTime <= 0) return;
                // For example, limitTime 600000 ms with 590000 ms elapsed since startTime leaves
                // 10000 ms, which is reported as onRemain(0, 10000).
                long limitCurrent = limitTime - (System.currentTimeMillis() - startTime);
                if (limitCurrent <= 0) {
                    // stop(false) releases the player but keeps foreground status and audio focus.
                    stop(false);
                } else {
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            OnMusicPlayStateListener listener = listeners.get(i);
                            if (listener != null) {
                                listener.onRemain(0, limitCurrent);
                            }
                        }
                    }
                    Message handlerMsg = handler.obtainMessage(101);
                    handler.sendMessageDelayed(handlerMsg, 500);
                }
            }
        }
    };
    public static final String ACTION_TOGGLE_PLAYBACK = "com.dw.btime.musicplayer.action" +
            ".TOGGLE_PLAYBACK";
    public static final String ACTION_PLAY = "com.dw.btime.musicplayer.action.PLAY";
    public static final String ACTION_NEXT = "com.dw.btime.musicplayer.action.NEXT";
    public static final String ACTION_PAUSE = "com.dw.btime.musicplayer.action.PAUSE";
    public static final String ACTION_PREV = "com.dw.btime.musicplayer.action.PREV";
    public static final String ACTION_STOP = "com.dw.btime.musicplayer.action.STOP";

    /**
     * Used as the key of the string extra that carries the URL to play, not as an intent action.
     */
    public static final String ACTION_URL = "com.dw.btime.musicplayer.action.URL";
    public static final String ACTION_STATE = "com.dw.btime.musicplayer.action.state";

    /**
     * Applied to both channels when focus is lost with ducking allowed.
     */
    public static final float DUCK_VOLUME = 0.1f;
    /**
     * Created on first registration; add does not check for duplicates, and null entries are
     * skipped when listeners are called.
     */
    private List<OnMusicPlayStateListener> listeners;
    /**
     * Null until playUrl creates it and again after releaseResources releases it.
     */
    CacheableMediaPlayer mediaPlayer = null;
    AudioFocusHelper audioFocusHelper = null;

    public static enum State {
        Stopped,    // media player is stopped and not prepared to play
        /**
         * Set between playUrl and onPrepared.
         */
        Preparing,
        Playing,    // media player is playing
        Paused      // media player is paused
    }

    /**
     * Count-limit calls pass remainTime 0, and time-limit calls pass remainCount 0.
     */
    public interface OnMusicPlayStateListener {
        void onPrepare();

        void onPosition(int position);

        void onRemain(int remainCount, long remainTime);

        void onStopped();

        void onPaused();
    }

    public void registerCallback(OnMusicPlayStateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void unregisterCallback(OnMusicPlayStateListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Setting a time limit clears the count limit. If the player is playing, the countdown starts
     * at once; otherwise limitTimerIdle stays true, and startPlayback starts the countdown on the
     * next start.
     */
    public void setLimitTime(long time) {
        if (time != limitTime) {
            limitTime = time;
            limitTimerIdle = true;
            limitCount = 0;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                limitTimerIdle = false;
                startTime = System.currentTimeMillis();
                if (handler != null) {
                    Message handlerMsg = handler.obtainMessage(101);
                    handler.sendMessageDelayed(handlerMsg, 500);
                }
            }
        }
    }

    /**
     * Setting a count limit clears the time limit and the played count, and drops pending
     * countdown messages so the time poll stops.
     */
    public void setLimitCount(int count) {
        if (count != limitCount) {
            limitCount = count;
            limitTime = 0;
            playedCount = 0;
            if (handler != null) {
                handler.removeMessages(101);
            }
        }
    }

    public enum PlayMode {
        order,//循环播放
        singleCycle,//只播一首
        random,//随机
    }

    enum FocusState {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioManager audioManager;
    NotificationManager notificationManager;
    State state = State.Stopped;

    boolean stopRequested = false;
    WifiManager.WifiLock wifiLock;
    ComponentName componentName;

    /**
     * The same id is used for startForeground and notify, so an update replaces the foreground
     * notification.
     */
    final int notificationId = 1;

    Notification notification = null;
    int lastValue = 0;
    int albumId = 0;
    int audioId = 0;
    String url;
    PlayMode playMode = PlayMode.order;
    int limitCount = 0;
    int playedCount = 0;
    long limitTime = 0;
    long startTime = 0;
    /**
     * True while no time-limit countdown is running; startPlayback clears it when it starts one.
     */
    boolean limitTimerIdle = true;
    /**
     * Marks a pause that arrived before the player was prepared, so onPrepared and play know the
     * player has not started yet.
     */
    boolean pausedWhilePreparing = false;

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    public int getAudId() {
        return audioId;
    }

    public int getAlbumId() {
        return albumId;
    }

    /**
     * Percent of the track played, for example 30000 ms of 120000 ms gives 25. The result is 0
     * when not Playing or Paused, or when the duration is not positive.
     */
    public int getProgress() {
        int progress = 0;
        if (mediaPlayer != null && (state == State.Playing || state == State.Paused)) {
            int total = mediaPlayer.getDuration();
            if (total > 0) {
                progress = mediaPlayer.getCurrentPosition() * 100 / total;
            }
        }
        return progress;
    }

    /**
     * Position in milliseconds, or 0 outside Playing and Paused.
     */
    public int getCurrentPos() {
        int pos = 0;
        if (mediaPlayer != null && (state == State.Playing || state == State.Paused)) {
            pos = mediaPlayer.getCurrentPosition();
        }
        return pos;
    }

    @Override
    public void onCreate() {
        // Any exception here is ignored and leaves the affected fields null; later code checks
        // wifiLock and audioFocusHelper for null.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            }
            notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Below API 8 there is no focus helper, and focus is assumed to be held.
            if (Build.VERSION.SDK_INT >= 8) {
                audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
            } else {
                focusState = FocusState.Focused;
            }
        } catch (Exception e) {

        }
        componentName = new ComponentName(this, MusicIntentReceiver.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
                    processTogglePlaybackRequest();
                } else if (action.equals(ACTION_PLAY)) {
                    // The track to play comes as the ACTION_URL extra.
                    if (intent.hasExtra(ACTION_URL)) {
                        // Without the extra, the previously stored URL is played again.
                        url = intent.getStringExtra(ACTION_URL);
                    }
                    play();
                } else if (action.equals(ACTION_PAUSE)) {
                    pause(true);
                } else if (action.equals(ACTION_NEXT)) {
                    next();
                } else if (action.equals(ACTION_STOP)) {
                    stop(true);
                } else if (action.equals(ACTION_PREV)) {
                    prev();
                }
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    public void processTogglePlaybackRequest() {
        // Preparing counts as active, so toggling during preparation pauses; pause(false) skips
        // the notification update.
        if (state == State.Paused || state == State.Stopped) {
            play();
        } else {
            pause(false);
        }
    }

    private MusicBinder binder = new MusicBinder();

    public void next() {
        // stop(false) forces the Stopped state, so play goes through playUrl and prepares the
        // player afresh.
        advanceQueue(true);
        stop(false);
        play();
    }

    public void prev() {
        advanceQueue(false);
        stop(false);
        play();
    }

    /**
     * Does nothing when no player exists; there is no check on the state.
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }

    }

    private void advanceQueue(boolean next) {
        if (playMode == PlayMode.order) {

        } else if (playMode == PlayMode.random) {

        }

    }

    public void play() {
        // A reached count limit restarts counting, for example limitCount 3 and playedCount 3
        // resets to 0 and listeners get onRemain(3, 0).
        if (limitCount > 0 && limitCount <= playedCount) {
            playedCount = 0;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    OnMusicPlayStateListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onRemain(limitCount - playedCount, 0);
                    }
                }
            }
        }
        if (limitTime > 0) {
            long limitCurrent = limitTime - (System.currentTimeMillis() - startTime);
            // An expired time limit marks the timer idle, so startPlayback restarts the countdown
            // from now; listeners get the full limitTime.
            if (limitCurrent <= 0) {
                limitTimerIdle = true;
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        OnMusicPlayStateListener listener = listeners.get(i);
                        if (listener != null) {
                            listener.onRemain(0, limitTime);
                        }
                    }
                }
            }
        }
        // Focus is requested before starting; the outcome is kept in focusState, which
        // startPlayback reads.
        acquireFocus();
        if (state == State.Stopped) {
            if (!TextUtils.isEmpty(url)) {
                // From Stopped, playback needs a fresh preparation of url.
                playUrl();
            } else {
                // If we're stopped, stay stopped and release the held resources
                resetToStopped();
            }
        } else if (state == State.Paused) {
            if (pausedWhilePreparing) {
                // Still preparing: onPrepared starts playback.
                pausedWhilePreparing = false;
                // Returning to Preparing lets onPrepared, when it fires, move on to Playing.
                state = State.Preparing;
                return;
            }
            // If we're paused, just continue playback.
            state = State.Playing;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                }
            }
            // Resumes the prepared player that pause left in place.
            startPlayback();
        }
    }

    /** Pauses playback (saves resources up to a certain point, but can be resumed quickly). */
    public void pause(boolean updateNotify) {
        // Has no effect when Stopped or already Paused.
        if (state == State.Playing || state == State.Preparing) {
            // Pause media player.
            pausedWhilePreparing = state == State.Preparing;
            state = State.Paused;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    OnMusicPlayStateListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onPaused();
                    }
                }
            }
            // MediaPlayer cannot be paused before it is prepared, so the player call is skipped in
            // that case.
            if (!pausedWhilePreparing) mediaPlayer.pause();
            // Releases only the Wi-Fi lock; the player and audio focus are kept so resuming is
            // quick.
            releaseResources(false, false);
            if (updateNotify) {
                updateNotification();
            }
        }
    }

    /**
     * Stops playback entirely. Differs from pause because it gets serviced immediately (does not
     * wait until a command is processed, since there may be no further commands coming).
     */
    public void stop(boolean isHand) {
        // Has no effect when already Stopped.
        if (state == State.Playing || state == State.Paused || state == State.Preparing) {
            state = State.Stopped;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    OnMusicPlayStateListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onStopped();
                    }
                }
            }

            // Cancels both the position poll and the time-limit countdown.
            if (handler != null) {
                handler.removeMessages(100);
                handler.removeMessages(101);
            }
            // With isHand true, the stop tears everything down: player, foreground notification
            // and audio focus. With false, as from next, prev or the time limit, focus and
            // foreground are kept for the following track.
            if (isHand) {
                releaseResources(true, true);
                setUpStopForeground();
                giveUpFocus();
            } else {
                releaseResources(true, false);
            }
        }
    }

    /**
     * clearId removes the foreground notification. releaseMediaPlayer resets, releases and nulls
     * the player so playUrl builds a new one. The Wi-Fi lock is released whenever it is held.
     */
    void releaseResources(boolean releaseMediaPlayer, boolean clearId) {
        if (clearId) {
            stopForeground(true);
        }
        if (releaseMediaPlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    void giveUpFocus() {
        // focusState is reset only when abandoning succeeds.
        if (focusState == FocusState.Focused && audioFocusHelper != null &&
                audioFocusHelper.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    /** Starts or pauses playback according to the current audio focus. */
    void startPlayback() {
        // Expects mediaPlayer to be non-null. Without focus, the player is paused, but state stays
        // Playing, so onGainedAudioFocus can resume it.
        if (focusState == FocusState.NoFocusNoDuck) {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        } else {
            if (focusState == FocusState.NoFocusCanDuck) {
                mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
            // The start-up work below runs only when the player goes from not playing to playing.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                // The notification is refreshed only when Utils.isAppResume returns false.
                if (!Utils.isAppResume(this)) {
                    updateNotification();
                }
                // Starts the 500 ms position poll.
                Message kill = handler.obtainMessage(100);
                handler.sendMessageDelayed(kill, 500);
                // Starts the countdown only when a time limit exists and none is already running.
                if (limitTimerIdle && limitTime > 0) {
                    limitTimerIdle = false;
                    startTime = System.currentTimeMillis();
                    Message limitKill = handler.obtainMessage(101);
                    handler.sendMessageDelayed(limitKill, 500);
                }
            }
        }
    }

    /** Streams url through the caching player into the music cache; onPrepared starts it. */
    void playUrl() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new CacheableMediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            } else {
                mediaPlayer.reset();
            }
            // The cache directory is created if missing before the data source is set.
            File dir = new File(Config.getFilesCachePath(), "music");
            dir.mkdirs();
            // State and onPrepare are set before setDataSource, so listeners learn of the
            // preparation first.
            state = State.Preparing;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    OnMusicPlayStateListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onPrepare();
                    }
                }
            }
            // The cache file is named by the hex of url.hashCode, so the same URL maps to the same
            // file; for example, a hash of 255 gives "ff".
            mediaPlayer.setDataSource(url, new File(dir, Integer.toHexString(url.hashCode())).getAbsolutePath());
            mediaPlayer.prepareAsync();
            // The Wi-Fi lock is held while streaming and freed by releaseResources.
            if (wifiLock != null) wifiLock.acquire();
        } catch (IOException e) {
            // A failed data source goes through onError, which stops and releases everything.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Makes one request per call unless focus is already held; a denied request leaves focusState
     * unchanged.
     */
    void acquireFocus() {
        if (focusState != FocusState.Focused && audioFocusHelper != null &&
                audioFocusHelper.requestFocus()) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Keeps the player object unreleased; the next playUrl reuses it through reset.
     */
    void resetToStopped() {
        state = State.Stopped;
        releaseResources(false, false);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // For example, with limitCount 2 the first completion gives playedCount 1 and onRemain(1,
        // 0); the second reaches 2 and stops fully.
        if (limitCount > 0) {
            playedCount++;
            if (limitCount <= playedCount) {
                stop(true);
                return;
            } else {
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        OnMusicPlayStateListener listener = listeners.get(i);
                        if (listener != null) {
                            listener.onRemain(limitCount - playedCount, 0);
                        }
                    }

                }
            }
        }
        advanceQueue(true);
        // After a normal completion the service rests in Stopped with the player kept, and
        // listeners are told it stopped.
        resetToStopped();
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                OnMusicPlayStateListener listener = listeners.get(i);
                if (listener != null) {
                    listener.onStopped();
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause arrived during preparation: the flag is cleared and the state stays Paused, so a
        // later play resumes through startPlayback.
        if (state == State.Paused) {
            pausedWhilePreparing = false;
            return;
        }
        // If play came before preparation finished, the state is back to Preparing here, and
        // playback starts now.
        this.state = State.Playing;
        if (listeners != null) {
        }
        startPlayback();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Bound clients get the service instance itself and call its methods and register listeners
     * directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Configures service as a foreground service. A foreground service is a service that's doing
     * something the user is actively aware of (such as playing music), and must appear to the user
     * as a notification. That's why we create the notification here.
     */
    @SuppressLint("NewApi")
    public void setUpAsForeground() {
        // Exceptions from startForeground are printed and otherwise ignored.
        notification = buildNotification();
        if (notification != null) {
            try {
                startForeground(notificationId, notification);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateNotification() {
        notification = buildNotification();
        if (notification != null) {
            // The manager is fetched again if onCreate failed to obtain it; notify errors are
            // ignored.
            if (notificationManager == null) {
                notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager != null) {
                try {
                    notificationManager.notify(notificationId, notification);
                } catch (Exception e) {
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private Notification buildNotification() {
        return null;
    }

    public void setUpStopForeground() {
        stopForeground(true);
    }

    /**
     * Called when there's an error playing media. When this happens, the media player goes to the
     * Error state. We release the media player and give up audio focus.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Listeners are not called here, unlike in stop.
        state = State.Stopped;
        if (handler != null) {
            handler.removeMessages(100);
            handler.removeMessages(101);
        }
        releaseResources(true, true);
        giveUpFocus();
        // Returning true means MediaPlayer does not go on to call onCompletion for this error.
        return true; // true indicates we handled the error
    }

    @Override
    public void onGainedAudioFocus() {
        // Only a service in the Playing state is restarted; startPlayback restores full volume or
        // starts a player that focus loss had paused.
        focusState = FocusState.Focused;
        // restart media player with new focus settings
        if (state == State.Playing) startPlayback();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // The state is left unchanged. A playing player is paused when ducking is not allowed, or
        // turned down to DUCK_VOLUME when it is.
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        // start/restart/pause media player with new focus settings
        if (mediaPlayer != null && mediaPlayer.isPlaying()) startPlayback();
    }

    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        state = State.Stopped;
        if (handler != null) {
            handler.removeMessages(100);
            handler.removeMessages(101);
            // Clearing all messages and callbacks also covers the two polls removed just above.
            handler.removeCallbacksAndMessages(null);
        }
        // Leaves the foreground, releases the player and Wi-Fi lock, and then gives up focus.
        releaseResources(true, true);
        giveUpFocus();
    }
}
