/*
 * Records microphone audio to a file named by its start time in the capture temp directory, plays
 * that file back, and reports events through an OnAudioRecoderListener. startRecoder configures a
 * MediaRecorder, then starts a Timer whose ticks reach the Handler as message 1 for elapsed-time
 * callbacks, and starts a self-reposting volume poll. stopRecoder tears these down and passes on
 * the duration and path. play reads the same filePath, so it follows a recording or setFileName,
 * and a self-reposting runnable reports the position until completion, stop or error. The state
 * field tracks these phases, and release frees the recorder, player, timer and handler.
 */
package com.dw.btime.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dw.btime.engine.Config;
import com.dw.btime.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音
 */
public class AudioRecorder{

    /**
     * Phase codes held in state: startRecoder sets RECODERING, stopRecoder sets RECODERED, play
     * sets PLAYING, completion, stop and play errors set STOPED, and a successful deleteAudio sets
     * NONE.
     */
    public static final class AudioStates{
        public static final int RECODERING = 256;
        public static final int RECODERED = 257;
        public static final int PLAYING = 258;
        public static final int STOPED = 259;
        public static final int NONE = 260;
    }

    /**
     * Times are in milliseconds: onTimer carries time since startTime, onProgress the player
     * position, onStartPlay the player duration, and onVolume the value computed in pollVolume.
     */
    public interface OnAudioRecoderListener {
        void onStartRecode();
        void onStopRecode(long duration, String name);
        void onStartPlay(long duration);
        void onStopPlay();
        void onTimer(final long current);
        void onProgress(final long current);
        void onVolume(int v);
    }

    /**
     * Passed to setMaxDuration as 600000 ms; when the recorder reports reaching it, the info
     * listener calls stopRecoder.
     */
    public static final int MAX_AUDIO_DURATION = 10 * 60 * 1000;        //10min
    public static final int AUDIO_ENCODING_RATE_AAC_11K = 11025;
    public static final int AUDIO_ENCODING_RATE_AAC_22K = 22050;
    public static final int AUDIO_ENCODING_RATE_AMR = 16000;
    private Context context;
    private MediaRecorder recorder = null;
    private MediaPlayer player;
    private Handler handler;
    private Timer timer;
    private TimerTask timerTask;
    private Runnable progressRunnable;
    private long startTime = 0;
    private String filePath;
    private int state = AudioStates.NONE;
    private OnAudioRecoderListener listener;

    public AudioRecorder(Context context, OnAudioRecoderListener listener) {
        this.context = context;
        this.listener = listener;
        initialize();
    }

    /**
     * The player, handler and progress runnable are created only when Utils.isSDCardValid()
     * returns true; otherwise they stay null, so play returns at once. The no-argument Handler
     * binds to the constructing thread's looper, so timer ticks are handled there.
     */
    private void initialize() {
        if(Utils.isSDCardValid()) {
            player = new MediaPlayer();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Message 1 comes from the timer task every 500 ms; elapsed time is wall-clock
                    // time since startTime, e.g. a start at 1000 and a tick at 3500 reports 2500.
                    switch (msg.what) {
                        case 1:
                            long now = System.currentTimeMillis();
                            long duration = now - startTime;
                            if(listener != null) {
                                listener.onTimer(duration);
                            }
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // Reposts itself every 500 ms until stopProgressUpdates removes it, so a single post
            // from startProgressUpdates drives the whole playback; it stops reposting once handler
            // is null.
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    if(listener != null && player != null) {
                        listener.onProgress(player.getCurrentPosition());
                    }
                    if(handler != null) {
                        handler.postDelayed(progressRunnable, 500);
                    }
                }
            };
        }
    }

    public int getStates() {
        return this.state;
    }

    /**
     * Same assignment as setAudioState.
     */
    public void setStates(int state) {
        this.state = state;
    }

    /**
     * The earlier recorder is released before the field is replaced, so its resources are freed.
     */
    public void startRecoder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        try{
            recorder = new MediaRecorder();
            recorder.reset();//重置
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            // startTime is taken before the file name is built, so one value names the file and
            // anchors the timer and the reported duration.
            startTime = System.currentTimeMillis();
            // Below API 10 the recorder uses AMR narrowband at 16000 Hz into a .amr file; newer
            // systems use AAC at the rate from getValidSampleRates, e.g. 22050 when the device
            // accepts it, into a .aac file.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioSamplingRate(AUDIO_ENCODING_RATE_AMR);
                filePath = Config.getCaptureTempPath() + File.separator + startTime + ".amr";
            }else{
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(getValidSampleRates(false));
                filePath = Config.getCaptureTempPath() + File.separator + startTime + ".aac";
            }
            recorder.setMaxDuration(MAX_AUDIO_DURATION);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            // Info code 800 is MediaRecorder's max-duration-reached notice, so recording ends
            // after MAX_AUDIO_DURATION through the same path as a manual stop.
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int i, int i2) {
                    if(i == 800){
                        stopRecoder();
                    }
                }
            });
            startTimer();
            if(listener != null) {
                listener.onStartRecode();
            }
            state = AudioStates.RECODERING;
            pollVolume();
        } catch (IllegalStateException e) {
            Log.e("AudioRecoder", "Could not start audio recorder. ", e);
            releaseRecorder();
        } catch (IOException e) {
            Log.e("AudioRecoder", "Could not start audio recorder. ", e);
            releaseRecorder();
        } catch (RuntimeException e) {
            Log.e("AudioRecoder", "Could not start audio recorder. ", e);
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    public String getFileName() {
        return filePath;
    }

    public void setFileName(String name) {
        filePath = name;
    }

    /**
     * Stopping a recorder can throw, for example when it captured no data; the catch blocks still
     * reset and release it. Duration is wall-clock time since startTime, not the recorder's own
     * length, and the listener gets filePath even when stop failed.
     */
    public void stopRecoder() {
        try{
            if(recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            }
        } catch (IllegalStateException ex) {
            recorder.reset();
            recorder.release();
            recorder = null;
        } catch (Exception ex) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }

        stopTimer();
        long now = System.currentTimeMillis();
        long duration = now - startTime;
        state = AudioStates.RECODERED;
        if(listener != null) {
            listener.onStopRecode(duration, filePath);
        }
    }

    /**
     * Same assignment as setStates.
     */
    public void setAudioState(int state){
        this.state = state;
    }

    /**
     * setDataSource needs the player in its idle state, which is why completion, stop and
     * handlePlayError each reset it; playback reads whatever filePath holds at call time.
     */
    public void play() {
        if(player == null){
            return;
        }
        try{
            player.setDataSource(filePath);
            player.prepare();
            player.start();
            startProgressUpdates();
            this.state = AudioStates.PLAYING;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    state = AudioStates.STOPED;
                    stopProgressUpdates();
                    if(listener != null) {
                        listener.onStopPlay();
                    }
                    player.reset();
                }
            });
            if(listener != null) {
                listener.onStartPlay(player.getDuration());
            }
        }catch( IllegalArgumentException e) {
            e.printStackTrace();
            handlePlayError();
        } catch( SecurityException e) {
            e.printStackTrace();
            handlePlayError();
        } catch( IllegalStateException e) {
            e.printStackTrace();
            handlePlayError();
        } catch( IOException e) {
            e.printStackTrace();
            handlePlayError();
        }catch (Exception e){
            handlePlayError();
        }
    }

    /**
     * Shared recovery for each failure in play: it halts progress posts and resets the player so a
     * later play can set a data source again.
     */
    private void handlePlayError() {
        stopProgressUpdates();
        player.reset();
        state = AudioStates.STOPED;
        if(listener != null) {
            listener.onStopPlay();
        }
    }

    /**
     * Ignored unless the player is playing, so a seek before play or after completion has no
     * effect.
     */
    public void seek(int msec){
        if (player == null || !player.isPlaying()){
            return;
        }
        player.seekTo(msec);
    }

    private void startProgressUpdates() {
        if(handler != null) {
            handler.post(progressRunnable);
        }
    }

    private void stopProgressUpdates() {
        if(handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Timer and task are created lazily; a cancelled Timer cannot be scheduled again, which is why
     * stopTimer nulls both. The task starts at startTime and fires every 500 ms on the timer
     * thread, handing each tick to the handler as message 1.
     */
    private void startTimer() {
        if(timer == null) {
            timer = new Timer();
        }
        if(timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
        }
        if(timer != null && timerTask != null) {
            timer.schedule(timerTask, new Date(startTime), 500);
        }
    }

    private void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Does nothing unless the player is playing, so state and onStopPlay are left alone when
     * called while idle.
     */
    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
                stopProgressUpdates();
                player.reset();
                state = AudioStates.STOPED;
                if(listener != null) {
                    listener.onStopPlay();
                }
            }
        }
    }

    /**
     * Playback is halted without a listener call; state and filePath are cleared only when
     * Utils.deleteFile returns true.
     */
    public void deleteAudio() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
                stopProgressUpdates();
                player.reset();
            }
        }
        if(Utils.deleteFile(filePath)){
            state = AudioStates.NONE;
            filePath = null;
        }
    }

    /**
     * getMaxAmplitude gives the peak since the previous call; integer division by 2000 and
     * 10*log10 give the reported value, e.g. 20000 gives ratio 10 and value 10, while anything
     * under 4000 gives 0. It reposts every 200 ms until stopRecoder nulls the recorder.
     */
    private void pollVolume() {
        if (recorder != null) {
            int ratio = recorder.getMaxAmplitude() / 2000;
            int db = 0;// 分贝
            if (ratio > 1) {
                db = (int) (Math.log10(ratio) * 10.0);
            }
            if (listener != null) {
                listener.onVolume(db);
            }
            handler.postDelayed(volumeRunnable, 200);
        }
    }

    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            pollVolume();
        }
    };

    /**
     * Also drops pending tick messages; with the player null afterwards, play returns at once, and
     * the progress runnable stops reposting because handler is null.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if(handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
    }

    /**
     * Tries the rates in order and returns the first for which AudioRecord.getMinBufferSize is
     * positive, since it returns a negative error code for unsupported settings. fromHigh true
     * tries 11025 first, false tries 22050 first, and 8000 is returned if neither passes.
     */
    public static int getValidSampleRates(boolean fromHigh) {
        int[] rates;
        if(fromHigh){
            rates = new int[]{AUDIO_ENCODING_RATE_AAC_11K, AUDIO_ENCODING_RATE_AAC_22K};
        }else{
            rates = new int[]{AUDIO_ENCODING_RATE_AAC_22K, AUDIO_ENCODING_RATE_AAC_11K};
        }
        for (int rate : rates) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                return rate;
            }
        }
        return 8000;
    }

}
