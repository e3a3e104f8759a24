/*
 * Full-screen activity that plays one video URL through BTVideoPlayer, drawing it on a TextureView
 * under a bottom control bar. buildIntent packs the URL, the controller auto-hide flag, the cache
 * mode, the cache directory and the soft decode type. onCreate binds views, reads those extras,
 * then creates the player and starts loading the URL. Player status goes to playStatusCallback, a
 * PlaybackCallback built around this activity, while definition lists go to hlsCallback. The
 * Runnable classes in this package update the public view fields through that callback.
 * MessageHandler handles message 1 (hide the bar if playing) and message 2 (show the bar); both
 * are driven by touches and by state changes.
 */
package com.dw.player.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dw.player.BTVideoPlayer;
import com.dw.player.Logger;
import com.dw.player.MD5FileNameGenerator;
import com.dw.player.OnHlsCallback;
import com.dw.player.PlayerParams;
import com.dw.player.R;
import com.dw.player.SoftDecodeType;
import com.dw.player.impl.SimpleOnPlayStatusCallback;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class SimpleVideoActivity extends Activity {

    /**
     * Null until setupPlayer runs and set back to null in onDestroy. The seek bar, play button,
     * error view and touch listeners call it without a null check.
     */
    public BTVideoPlayer player;
    public String videoUrl;
    public AspectRatioFrameLayout surfaceContainer;

    public View bottomBar;
    public SeekBar seekBar;
    public ImageView closeButton;
    public TextView currentPosView;
    public TextView totalPosView;
    public ImageView playButton;

    public View errorView;
    public View loadingView;
    public TextureView textureView;
    public View surfaceMask; // 首帧渲染前的遮罩
    public View definitionButton;

    /**
     * Read from the intent and true when the extra is missing. When set, a touch shows the bar and
     * hides it again 3000 ms later while playing, and the pause, complete and error states send
     * message 2 to show it.
     */
    public boolean dismissController;

    /**
     * True from the start to the end of a user drag on the seek bar.
     */
    public boolean seeking;
    public SoftDecodeType softDecodeType = SoftDecodeType.DEFAULT;
    /**
     * Set from the intent. 0 loads the plain URL; 1 passes cacheDir to the player unchanged; 2
     * passes a file inside cacheDir named by buildCacheFileName. Any other value sets no cache
     * mode and loads the plain URL.
     */
    public int cacheType;
    public String cacheDir;
    /**
     * Stays -1 until hlsCallback reports an applied format. The definition dialog treats a
     * negative value as the first item.
     */
    public int definitionIndex = -1;
    /**
     * Last list delivered by onVideoDefinitionList; it may be null or empty, and then the
     * definition button is hidden.
     */
    public List<Format> formats;

    /**
     * Taken from elapsedRealtime just before setVideoUrl, so it marks when loading began.
     */
    public long startTime;
    /**
     * Set to null in onDestroy. Each sender in this code checks it for null before posting.
     */
    public MessageHandler handler;

    public SimpleOnPlayStatusCallback playStatusCallback = new PlaybackCallback(this);

    /**
     * Short form that sets only the URL and the auto-hide flag. loadIntent then keeps cache type
     * 0, a null cache dir and the DEFAULT soft decode type.
     */
    public static Intent buildIntent(Context context, String videoUrl, boolean dismissController) {
        Intent intent = new Intent(context, SimpleVideoActivity.class);
        intent.putExtra("extra_video_url", videoUrl);
        intent.putExtra("extra_controller_dismiss", dismissController);
        return intent;
    }


    /**
     * saveType becomes cacheType, with the meanings listed on that field; saveDir is used as-is
     * for mode 1 and as the parent folder for mode 2.
     */
    public static Intent buildIntent(Context context, String videoUrl, boolean dismissController, int saveType, String saveDir, SoftDecodeType type) {
        Intent intent = new Intent(context, SimpleVideoActivity.class);
        intent.putExtra("extra_video_url", videoUrl);
        intent.putExtra("extra_controller_dismiss", dismissController);
        intent.putExtra("extra_cache_type", saveType);
        intent.putExtra("extra_cache_dir", saveDir);
        intent.putExtra("extra_soft_decode", type);
        return intent;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bt_simple_video);
        // The order matters: bindViews fills textureView and the other view fields, loadIntent
        // fills cacheType and related fields, and setupPlayer reads all of them when building
        // PlayerParams.
        handler = new MessageHandler(this);
        bindViews();
        loadIntent();
        setupPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Releasing the player and clearing the field lets the other lifecycle methods skip
            // the player through their null checks.
            player.release();
            player = null;
        }

        if (handler != null) {
            handler = null;
        }

        BTVideoPlayer.releaseSimpleCache(cacheDir, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.onPause(true);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (player != null) {
            player.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player != null) {
            player.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            player.onStop();
        }
    }

    public final void loadIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            videoUrl = intent.getStringExtra("extra_video_url");
            // Missing extras fall back to auto-hide on and cache type 0, and the soft decode type
            // stays DEFAULT unless a non-null value was passed.
            dismissController = intent.getBooleanExtra("extra_controller_dismiss", true);
            cacheType = intent.getIntExtra("extra_cache_type", 0);
            cacheDir = intent.getStringExtra("extra_cache_dir");
            SoftDecodeType type = (SoftDecodeType) intent.getSerializableExtra("extra_soft_decode");
            if (type != null) {
                softDecodeType = type;
            }
        }
    }

    public final void setupPlayer() {
        // The player is built only once. A later call reuses it and only resets startTime and
        // loads the URL again.
        if (this.player == null) {
            PlayerParams params = new PlayerParams();
            // Cases 0, 1 and 2 pass the same number on as the cache mode. Other values leave
            // PlayerParams at its own default.
            switch (cacheType) {
                case 0: {
                    params.setCacheMode(0);
                    break;
                }
                case 1: {
                    params.setCacheMode(1);
                    break;
                }
                case 2: {
                    params.setCacheMode(2);
                    break;
                }
            }
            params.setSoftDecodeType(softDecodeType);
            params.setBufferToPlayback(1000);
            // textureView must already be bound here, which is why onCreate calls bindViews first.
            params.setTextureView(textureView);
            this.player = new BTVideoPlayer(this, params, false);
            this.player.setOnPlayStatusCallback(playStatusCallback);
            this.player.setOnHlsStatusCallback(hlsCallback);
        }

        startTime = SystemClock.elapsedRealtime();
        if (cacheType == 1) {
            this.player.setVideoUrl(videoUrl, cacheDir);
        } else if (cacheType == 2) {
            File file = new File(cacheDir, buildCacheFileName(videoUrl));
            this.player.setVideoUrl(videoUrl, file.getAbsolutePath());
        } else {
            this.player.setVideoUrl(videoUrl);
        }
    }

    public final void bindViews() {

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The file is named with the current time in milliseconds, in the player's
                        // cache folder, and the save runs on a worker thread. The player reference
                        // is read once into a local so a null set by onDestroy is seen once.
                        File f = new File(BTVideoPlayer.getExoplayerCacheDir(SimpleVideoActivity.this), System.currentTimeMillis() + "_xxx.mp4");
                        String s = f.getAbsolutePath();
                        BTVideoPlayer p = player;
                        if(p!=null) p.saveMp4(s);
                        Logger.e("SAVE","save OK to "+ s);
                    }
                }).start();
            }
        });

        closeButton = findViewById(R.id.img_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        definitionButton = findViewById(R.id.img_definition);
        definitionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionDialog(formats, definitionIndex);
            }
        });

        surfaceContainer = findViewById(R.id.surface_container);
        textureView = findViewById(R.id.texture_view);
        surfaceMask = findViewById(R.id.img_surface_mask);
        bottomBar = findViewById(R.id.layout_bottom_bar);
        seekBar = findViewById(R.id.seekbar);
        // A range of 0 to 1000 matches the scale that UpdateProgressRunnable and
        // UpdateBufferRunnable use to set progress.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Captured when the drag starts and passed to every seek, so the play or pause state
            // is carried through the drag.
            private boolean playing = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Multiplies before dividing to keep precision: a duration of 120000 at
                    // progress 250 gives 120000*250/1000 = 30000.
                    long pos = ((player.getVideoDuration()) * progress) / 1000L ;
                    player.seek(pos, playing);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 锁定键，防止进度条更新
                seeking = true;
                playing = player.isPlaying();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
            }
        });

        currentPosView = findViewById(R.id.tv_current_pos);
        totalPosView = findViewById(R.id.tv_total_pos);

        playButton = findViewById(R.id.img_play_status);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.playOrPause();
            }
        });

        loadingView = findViewById(R.id.img_loading);

        errorView = findViewById(R.id.tv_video_error);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                // Tapping the error message hides it and asks the player to play again.
                player.play();
            }
        });
        // The spinner runs from binding time, before the player exists, until a ready, playing,
        // complete or error state hides it.
        showLoading();
        findViewById(R.id.touch_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Removing the pending message 1 first means each touch restarts the 3000 ms
                // countdown instead of adding a second hide. Returning false leaves the touch
                // unconsumed for other handlers.
                if (dismissController && handler != null) {
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(2);
                    if (player.isPlaying()) {
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }
                }
                return false;
            }
        });
    }

    public final String buildCacheFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int index = url.indexOf("?");
        if (index > -1) {
            url = url.substring(0, index);
        }
        String suffix = null;
        int indexSuffix = url.lastIndexOf(".");
        if (indexSuffix != -1 && indexSuffix > url.lastIndexOf("/")) {
            suffix = url.substring(indexSuffix);
        }
        return new MD5FileNameGenerator().generator(url) + suffix;
    }

    public final void showLoading() {
        // Clearing first stops repeated calls from stacking animations. The spinner then turns one
        // full circle around its centre every 1500 ms at constant speed and repeats forever.
        loadingView.clearAnimation();
        loadingView.setVisibility(View.VISIBLE);
        RotateAnimation rotateAnimation = new RotateAnimation(0,360
                , RotateAnimation.RELATIVE_TO_SELF, 0.5f
                , RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(AlphaAnimation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillAfter(true);
        loadingView.startAnimation(rotateAnimation);
    }

    public final void hideLoading() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Static and holding only a WeakReference, so delayed messages do not keep a closed activity
     * alive. Messages that arrive after the activity is collected are dropped. It is built in
     * onCreate on the main thread, so it uses the main looper.
     */
    public static class MessageHandler extends Handler {
        public WeakReference<SimpleVideoActivity> activityRef;
        public MessageHandler(SimpleVideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SimpleVideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    activity.hideControllerIfPlaying();
                    break;
                }
                case 2: {
                    activity.showBottomBar();
                    break;
                }
            }
        }
    }

    public final void hideControllerIfPlaying() {
        // The playing state is checked when the delayed message arrives, so the bar stays visible
        // if playback paused during the 3000 ms wait.
        if (player != null && player.isPlaying()) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public final void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the list straight away but changes the button's visibility through runOnUiThread, so
     * the view is touched on the UI thread whatever thread delivers the list. The definition
     * button shows only for a non-empty list.
     */
    public OnHlsCallback hlsCallback = new OnHlsCallback() {
        @Override
        public void onVideoDefinitionList(List<Format> definitionList) {
            formats = definitionList;
            if (formats == null || formats.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (definitionButton != null) {
                            definitionButton.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (definitionButton != null) {
                            definitionButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            StringBuilder sb = new StringBuilder();
            if (definitionList != null) {
                for (Format format : definitionList) {
                    sb.append(format.toString()).append("\n");
                }
                Logger.i("VideoPlayer", "video definitionList:\n" + sb);
            }

        }

        @Override
        public void onFormatSelect(int index) {
            Logger.i("VideoPlayer", "apply format index=" + index);
            // Remembered so the definition dialog opens with the applied format already checked.
            definitionIndex = index;
        }
    };

    public final void showDefinitionDialog(List<Format> formats, int defaultIndex) {
        // Returns without a dialog when there is nothing to choose from or when the activity is
        // finishing or destroyed.
        if (formats == null || formats.isEmpty()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        String[] items = new String[formats.size()];
        for (int i = 0; i < formats.size(); i++) {
            Format format = formats.get(i);
            if (!TextUtils.isEmpty(format.label)) {
                items[i] = format.label;
            } else {
                // Formats without a label are described by size, bitrate and frame rate, for
                // example "1280*720, 2000000b/s, 30.0Hz".
                items[i] = format.width + "*" + format.height + ", " + format.bitrate + "b/s, " + format.frameRate + "Hz";
            }
        }
        int checkIndex = defaultIndex < 0 ? 0 : defaultIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("清晰度选择");
        builder.setSingleChoiceItems(items, checkIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the current formats field at click time, not the list the dialog was built
                // from, and checks bounds so a list that changed meanwhile cannot be indexed past
                // its end.
                if (player != null && SimpleVideoActivity.this.formats != null) {
                    if (which >= 0 && which < SimpleVideoActivity.this.formats.size()) {
                        player.setVideoDefinition(SimpleVideoActivity.this.formats.get(which));
                    }
                }
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }



}
