/*
 * Runs a full-screen video capture screen that opens the camera, shows a live preview and records
 * one clip with MediaRecorder, then returns the clip's metadata to the caller as an activity
 * result. onCreate opens the camera and starts the preview on a worker thread while the layout
 * inflates. The record button drives startRecording, which builds a fresh recorder through
 * initializeRecorder and prepareOutputFile. stopRecording, finalizeVideoFile and finishWithResult
 * then close the file, insert it into the media store and hand back its URI and path. One Handler
 * serialises the icon blink, the elapsed-time label and the keep-screen-on timeout, while the
 * lifecycle callbacks open and close the camera, receiver and orientation listener in matching
 * pairs.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dw.btime.engine.Config;
import com.dw.btime.media.CameraHardwareException;
import com.dw.btime.media.CameraHolder;
import com.dw.btime.media.LocationManager;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.PreviewFrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoRecorder extends BaseActivity implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, SurfaceHolder.Callback {

    private static final String TAG = "VideoRecorder";
    /**
     * Period in milliseconds of the record-icon blink; each TIMER_UPDATE message toggles the icon
     * and schedules the next one.
     */
    private final int TIMER_INTERVAL = 500;
    /**
     * The next three constants are the Handler message codes; handleMessage dispatches on them.
     */
    private static final int CLEAR_SCREEN_DELAY = 4;
    private static final int TIMER_UPDATE = 6;
    private static final int RECORDING_TIME = 5;
    /**
     * ICON_OFF and ICON_ON are the two states toggleRecordIcon alternates between; any other value
     * would make it do nothing.
     */
    private static final int ICON_OFF = 100;
    private static final int ICON_ON = 101;

    /**
     * 120000 ms (2 min) before the keep-screen-on flag is cleared when not recording.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;
    /**
     * Set by selectCamcorderProfile when it falls back to QUALITY_HIGH; configureCameraParameters
     * then overrides the profile's frame size with a preview size near 720x480.
     */
    private boolean useLowProfile;
	//  ********************  camera related  **********************
    private PreviewFrameLayout previewLayout;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private View recordButton;
    private ImageView recordStateIcon;
    private Camera camera;
    private Parameters cameraParameters;
    private MediaRecorder mediaRecorder;
    private LocationManager locationManager;

    /**
     * Tracks which drawable recordStateIcon currently shows, so the blink can flip it without
     * reading the view.
     */
    private int recordIconState = ICON_OFF;

    //  ********************  recording related  **********************
    private boolean isRecording = false;
    /**
     * Written on the camera starter thread in onCreate and read after join(), which makes the
     * write visible to the UI thread.
     */
    private boolean cameraFailed = false;
    private boolean paused = false;
    /**
     * True only after camera.startPreview() succeeds; closeCamera resets it so onResume knows to
     * reopen the camera.
     */
    private boolean previewStarted = false;

    //  ********************  media saving related  **********************
    private ContentResolver contentResolver;
    private String outputPath;
    /**
     * Copy of outputPath taken when stop succeeds, because releaseRecorder nulls outputPath right
     * afterwards; finalizeVideoFile and the result intent read this copy.
     */
    private String lastVideoPath;
    private long recordDateTaken;
    private Uri videoUri;
    private ContentValues videoValues;
    private TextView recordingTimeText;
    /**
     * SystemClock.uptimeMillis() at recorder start; both the on-screen timer and the stored
     * DURATION are measured from it.
     */
    private long recordStartTime;
    /**
     * Recording limit in milliseconds handed to MediaRecorder.setMaxDuration; reaching it arrives
     * through onInfo.
     */
    private int maxDuration;
    private OrientationTracker orientationListener;
    private CamcorderProfile camcorderProfile;

    private final Handler handler = new RecorderHandler();

    /**
     * Last rounded device orientation in degrees, or ORIENTATION_UNKNOWN until the tracker reports
     * one; it feeds the recorder's orientation hint.
     */
    private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private BroadcastReceiver mediaReceiver = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller may cap the clip length; without the extra the cap is 60000 ms, and
        // selectCamcorderProfile resets any value at or below zero to the same default.
        maxDuration = getIntent().getIntExtra("max_duration", 60 * 1000);
        applyBrightnessMode(getWindow(), getContentResolver());

        // Opening the camera can be slow, so it runs in parallel with layout inflation below; both
        // checked exception types only set cameraFailed, which the UI thread inspects after
        // join().
        Thread cameraStarter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraFailed = false;
                    startPreview();
                } catch (CameraHardwareException e) {
                    cameraFailed = true;
                } catch (RuntimeException e) {
                    cameraFailed = true;
                }
            }
        });
        cameraStarter.start();

        contentResolver = getContentResolver();

        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.video_recorder);

        previewLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        SurfaceHolder holder = surfaceView.getHolder();
        // Registering the callback lets surfaceCreated and surfaceChanged store the holder that
        // initializeRecorder needs for MediaRecorder.setPreviewDisplay.
        holder.addCallback(this);
        // Push-buffer type is the surface type older platform versions require for camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        recordingTimeText = (TextView) findViewById(R.id.recording_time);
        recordButton = findViewById(R.id.record);
        recordStateIcon = (ImageView) findViewById(R.id.record_state);
        recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // A second press while recording ends the session: the clip is closed and the
                // activity finishes with RESULT_OK at once.
                if (isRecording) {
                    stopRecording();
                    finishWithResult(true);
                } else {
                    startRecording();
                }
            }
        });

        orientationListener = new OrientationTracker(this);
        locationManager = new LocationManager(this, null);
        try {
            // Waits for the camera thread so camcorderProfile and cameraFailed are settled before
            // the error dialog or aspect ratio depend on them.
            cameraStarter.join();
            if (cameraFailed) {
                showCameraErrorDialog(R.string.cannot_connect_camera);
                return;
            }
        } catch (InterruptedException ex) {
            // ignore
        }

        // Sizes the preview frame to the profile's width/height so the preview is not stretched.
        updateAspectRatio();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume after onCreate the preview is already running, so the reopen branch
        // only runs after onPause has closed the camera.
        paused = false;
        surfaceView.setVisibility(View.VISIBLE);
        orientationListener.enable();

        if (!previewStarted && !cameraFailed) {
            try {
                startPreview();
                updateAspectRatio();
            } catch (CameraHardwareException e) {
                showCameraErrorDialog(R.string.cannot_connect_camera);
                return;
            } catch (RuntimeException e) {
                showCameraErrorDialog(R.string.cannot_connect_camera);
                return;
            }
        }

        // Starts the 2-minute keep-screen-on window; user interaction renews it while idle.
        keepScreenOnWithTimeout();

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media mount and scanner broadcasts carry file URIs, so without the "file" data scheme
        // the filter would not match them.
        filter.addDataScheme("file");

        mediaReceiver = new MediaEventReceiver();
        registerReceiver(mediaReceiver, filter);

        // Location recording is turned off here as well as in onPause, so no location updates are
        // requested while this screen is shown.
        locationManager.recordLocation(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set before stopping so that surfaceChanged and onBackPressed ignore events arriving
        // during teardown.
        paused = true;
        surfaceView.setVisibility(View.INVISIBLE);

        // stopRecording runs whether or not a clip is active, so any half-built recorder is
        // released and the timer label hidden before the camera closes.
        if (isRecording) {
            stopRecording();
        } else {
            stopRecording();
        }

        // The camera must be released on pause so other apps can open it; onResume reopens it
        // because closeCamera clears previewStarted.
        closeCamera();

        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        releaseKeepScreenOn();
        orientationListener.disable();
        locationManager.recordLocation(false);
    }

	@Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // During recording keepScreenOn has already removed the timeout, so renewing it here would
        // reintroduce a clear after 2 minutes.
        if (!isRecording) {
            keepScreenOnWithTimeout();
        } 
    }

    @Override
    public void onBackPressed() {
        // Back presses while paused are dropped; otherwise an active clip is stopped and the
        // default handling finishes without setResult, which leaves the result as RESULT_CANCELED.
        if (!paused) {
            if (isRecording) {
                stopRecording();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change callback can arrive before the surface exists; the holder is only stored once
        // it has a surface.
        if (holder.getSurface() == null) {
            Log.d(TAG, "holder.getSurface() == null");
            return;
        }
        surfaceHolder = holder;
        if (paused || camera == null) {
            return;
        }

        // A surface change during recording invalidates the recorder's preview surface, so the
        // clip is stopped.
        if (isRecording) {
            stopRecording();
        }
        if (!previewStarted) {
            return;
        }
        // The preview is bound only while the surface is being created, not on later size changes.
        if (holder.isCreating()) {
            bindPreviewDisplay(holder);
        } 
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder makes initializeRecorder refuse to build a recorder until a new
        // surface arrives.
        surfaceHolder = null;
    }

    private void updateAspectRatio() {
        if (camcorderProfile != null) {
            // The cast to double avoids integer division; a 720x480 profile gives a ratio of 1.5.
            previewLayout.setAspectRatio((double) camcorderProfile.videoFrameWidth / camcorderProfile.videoFrameHeight);
        }
    }

    private void toggleRecordIcon() {
        // Flips between the selected and normal drawables each time a TIMER_UPDATE message is
        // handled, so the icon blinks every 500 ms while recording.
        if (recordIconState == ICON_OFF) {
            recordStateIcon.setImageResource(R.drawable.btn_video_recoder_sel);
            recordIconState = ICON_ON;
        } else if(recordIconState == ICON_ON){
            recordStateIcon.setImageResource(R.drawable.btn_video_recoder_nor);
            recordIconState = ICON_OFF;
        }
    }

    /**
     * Builds the activity result and finishes; on success the caller receives frame size, media
     * store URI, capture time, file path and the profile's duration field.
     */
    private void finishWithResult(boolean ok) {
        Intent intent = new Intent();
        int result;

        if (ok) {
            result = RESULT_OK;
            intent.putExtra("width", camcorderProfile.videoFrameWidth);
            intent.putExtra("height", camcorderProfile.videoFrameHeight);
            intent.putExtra("uri", videoUri);
            intent.putExtra("filedate", recordDateTaken);
            intent.putExtra("filename", lastVideoPath);
            // This is camcorderProfile.duration, the profile field, not the measured length
            // written to the media store in finalizeVideoFile.
            intent.putExtra("duration", camcorderProfile.duration);
        } else {
            result = RESULT_CANCELED;
        }
        setResult(result, intent);

        finish();
    }

    @SuppressLint("NewApi")
	private void initializeRecorder() {
        Log.v(TAG, "initializeRecorder");
        if (camera == null) {
            return;
        }
        // The recorder needs the preview surface, so without a holder no recorder is built and
        // startRecording reports failure.
        if (surfaceHolder == null) {
            Log.v(TAG, "Surface holder is null. Wait for surface changed.");
            return;
        }

        try {
        	mediaRecorder = new MediaRecorder();
        } catch (RuntimeException e) {
            return;
        }

        try {
            // The camera must be unlocked before MediaRecorder.setCamera can take it over;
            // startRecording re-locks it only if start() fails.
            camera.unlock();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not unlock media recorder. ", e);
            releaseRecorder();
            return;
        }

        try {
            mediaRecorder.setCamera(camera);
            // MediaRecorder requires both sources before setProfile, which applies output format,
            // codecs, frame size and bit rate in one call.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(camcorderProfile);
            mediaRecorder.setMaxDuration(maxDuration);
        } catch (Exception e) {
            Log.e(TAG, "Could not set source", e);
            releaseRecorder();
            return;
        }

        Location loc = locationManager.getCurrentLocation();
        // MediaRecorder.setLocation only exists from API 14 on.
        if (loc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mediaRecorder.setLocation((float) loc.getLatitude(), (float) loc.getLongitude());
        }

        // prepareOutputFile fills outputPath and videoValues for this clip before the recorder is
        // pointed at the file.
        prepareOutputFile(camcorderProfile.fileFormat);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        // setOrientationHint needs API 9; it rotates the stored video to match how the device was
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int orientation = 0;
            if (deviceOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                CameraInfo info = CameraHolder.getBackCameraInfo();
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    // Front cameras subtract because their image is mirrored: with
                    // info.orientation 270 and device at 90 the hint is (270 - 90 + 360) % 360 =
                    // 180.
                    orientation = (info.orientation - deviceOrientation + 360) % 360;
                } else {
                    // For a rear camera at 90 with the device turned to 270 the hint is (90 + 270)
                    // % 360 = 0; while the orientation is unknown the hint stays 0.
                    orientation = (info.orientation + deviceOrientation) % 360;
                }
            }
            try {
                mediaRecorder.setOrientationHint(orientation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // prepare() is where a bad output path or an invalid configuration shows up, so its
            // IOException releases the recorder.
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare failed for " + outputPath);
            releaseRecorder();
            return;
        }

        // Listeners are attached only after a successful prepare, and stopRecording detaches them
        // before stop() so no callback arrives during teardown.
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setOnInfoListener(this);
    }

    /**
     * Removes the output file only when it has zero length; File.length() also returns 0 for a
     * missing file, and then delete() fails and the path stays set.
     */
    private void deleteEmptyOutput() {
        if (outputPath != null) {
            File file = new File(outputPath);
            long length = file.length();
            if (length == 0) {
                if (file.delete()) {
                    Log.v(TAG, "Empty video file deleted: " + outputPath);
                    outputPath = null;
                }
            }
        }
    }

    private void releaseRecorder() {
        Log.v(TAG, "Releasing media recorder.");
        if (mediaRecorder != null) {
            // Runs before reset so a clip that never got data does not leave an empty file;
            // outputPath is cleared in every case.
            deleteEmptyOutput();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        outputPath = null;
    }

    private String getMimeType(int fileFormat) {
        // MPEG_4 maps to mp4; any other output format, including THREE_GPP, maps to 3gpp.
        // getFileExtension below follows the same rule.
        if (fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return "video/mp4";
        }
        return "video/3gpp";
    }

    private String getFileExtension(int fileFormat) {
        if (fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return ".mp4";
        }
        return ".3gp";
    }

    /**
     * Chooses the target file for the next clip from the current time and prepares the media store
     * row that finalizeVideoFile inserts once the clip is closed.
     */
    private void prepareOutputFile(int fileFormat) {
        File folder = new File(Config.getVideoPath());
        // The directory returned by Config.getVideoPath() is created if missing; the mkdirs result
        // is not checked, so a failure shows up later in prepare().
        if (!folder.exists()) {
            // folder not exists
            folder.mkdirs();
        }

        String filename;
        long dateTaken;

        dateTaken = System.currentTimeMillis();
        filename = Utils.createCaptureVideoName(dateTaken);
        String fileExt = getFileExtension(fileFormat);
        String mime = getMimeType(fileFormat);
        // The full path is Config.VIDEO_DIR plus '/' plus the generated name and extension; the
        // title keeps the name without extension, so a generated name X with MPEG_4 gives title X
        // and display name X.mp4.
        String path = Config.VIDEO_DIR;
        String title = filename;
        filename = filename + fileExt;
        path = path + '/' + filename;

        // Content values for the media store entry of the new video.
        videoValues = new ContentValues(7);
        videoValues.put(MediaStore.Video.Media.TITLE, title);
        videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
        videoValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, mime);
        videoValues.put(MediaStore.Video.Media.DATA, path);
        // Stored as "widthxheight", for example "720x480".
        videoValues.put(MediaStore.Video.Media.RESOLUTION, Integer.toString(camcorderProfile.videoFrameWidth) + "x"
                + Integer.toString(camcorderProfile.videoFrameHeight));
        Location loc = locationManager.getCurrentLocation();
        if (loc != null) {
            videoValues.put(MediaStore.Video.Media.LATITUDE, loc.getLatitude());
            videoValues.put(MediaStore.Video.Media.LONGITUDE, loc.getLongitude());
        }
        // Kept so the result intent reports the same capture time as the media store row.
        recordDateTaken = dateTaken;
        outputPath = path;
        Log.v(TAG, "New video filename: " + path);
    }

    /**
     * Inserts the closed clip into the external video table using the values from
     * prepareOutputFile plus file size and duration; it must run after lastVideoPath is set and
     * before videoValues is reused.
     */
    private void finalizeVideoFile() {
        Uri videoTable = Uri.parse("content://media/external/video/media");

        File f = new File(lastVideoPath);
        long fileSize = f.length();
        videoValues.put(MediaStore.Video.Media.SIZE, fileSize);

        // Duration is wall time since start in uptime milliseconds; a non-positive value is only
        // logged and the DURATION column is left out.
        long duration = SystemClock.uptimeMillis() - recordStartTime;
        if (duration > 0) {
            videoValues.put(MediaStore.Video.Media.DURATION, duration);
        } else {
            Log.w(TAG, "Video duration <= 0 : " + duration);
        }

        try {
            videoUri = contentResolver.insert(videoTable, videoValues);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Sent only from API 14 on, telling other listeners that a new video exists at
                // videoUri.
                sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", videoUri));
            }
        } catch (Exception e) {
            // On a failed insert both the URI and path are cleared, so finishWithResult hands the
            // caller nulls rather than a file not in the media store.
            videoUri = null;
            lastVideoPath = null;
        } finally {
            Log.v(TAG, "Current video URI: " + videoUri);
        }

        // Dropped so the next clip builds fresh values; a second finalize without a new
        // prepareOutputFile would hit a null map.
        videoValues = null;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, "MediaRecorder error. what=" + what + ". extra=" + extra);
        // Only the unknown error code stops recording; other codes are just logged.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stopRecording();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Hitting maxDuration closes the clip and returns it as a successful result; hitting the
        // file size limit only stops, leaving the screen open.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            if (isRecording) {
                stopRecording();
                finishWithResult(true);
            }
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            if (isRecording) {
                stopRecording();
            }
        }

    }

    private void deleteVideoFile(String fileName) {
        Log.v(TAG, "Deleting video " + fileName);
        File f = new File(fileName);
        if (!f.delete()) {
            Log.v(TAG, "Could not delete " + fileName);
        }
    }

    /**
     * Broadcasts a pause command on the music service command action so background playback does
     * not run during recording.
     */
    private void pauseMusicPlayback() {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
    }

    /**
     * Checks storage, builds and starts a recorder, then starts the elapsed-time label, the icon
     * blink and keep-screen-on without timeout.
     */
    private void startRecording() {
        if (!Utils.isSDCardValid()) {
            CommonUI.showTipInfo(this, getString(R.string.insert_sdcard));
            return;
        }
        // The available-store value is divided by 1048576 (2^20); a quotient of 20 or less refuses
        // to start.
        if ((Utils.getSDAvailableStore() / 1048576L) <= 20) {
            CommonUI.showTipInfo(this, R.string.str_sdcard_no_space);
            return;
        }

        Log.v(TAG, "startVideoRecording");

        // Cleared so a failed attempt cannot leave the previous clip's URI for the result.
        videoUri = null;
        initializeRecorder();
        if (mediaRecorder == null) {
            Log.e(TAG, "Fail to initialize media recorder");
            return;
        }

        pauseMusicPlayback();

        try {
            mediaRecorder.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not start media recorder. ", e);
            releaseRecorder();
            // initializeRecorder unlocked the camera; it is locked back so the activity keeps
            // control of it after start() fails.
            camera.lock();
            return;
        }

        isRecording = true;
        // Both the on-screen timer and the media store duration measure from this instant.
        recordStartTime = SystemClock.uptimeMillis();
        recordingTimeText.setText("");
        recordingTimeText.setVisibility(View.VISIBLE);
        updateRecordingTime();
        // Removes any pending clear so the screen stays on for the whole clip; stopRecording
        // restores the 2-minute timeout.
        keepScreenOn();
        scheduleTimerUpdate();
    }

    /**
     * Stops an active clip, copies its path and finalizes it in the media store; in every case it
     * releases the recorder, stops the icon blink and hides the time label, so it is also used as
     * general cleanup.
     */
    private void stopRecording() {
        Log.v(TAG, "stopVideoRecording");
        boolean fail = false;

        // When not recording only the cleanup after this block runs, which is why onPause and
        // onBackPressed can call it freely.
        if (isRecording) {
            try {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.stop();

                // fail is set only after stop() returns normally, and finalizeVideoFile runs only
                // when it is true.
                fail = true;
                lastVideoPath = outputPath;
            } catch (RuntimeException e) {
                Log.e(TAG, "stop fail: " + e.getMessage());
                if (outputPath != null) {
                    deleteVideoFile(outputPath);
                }
            }

            Log.v(TAG, "Setting current video filename: " + lastVideoPath);
            isRecording = false;
            keepScreenOnWithTimeout();

            if (fail) {
                finalizeVideoFile();
            }
        }
        // Must follow the copy into lastVideoPath because it nulls outputPath.
        releaseRecorder();

        if (handler != null) {
            // Only the blink messages are removed; a pending RECORDING_TIME message runs once more
            // and updateRecordingTime returns early because isRecording is now false.
            handler.removeMessages(TIMER_UPDATE);
        }
        recordingTimeText.setVisibility(View.GONE);
    }

    private void scheduleTimerUpdate() {
        if (handler != null) {
            Message m = handler.obtainMessage(TIMER_UPDATE);
            handler.sendMessageDelayed(m, TIMER_INTERVAL);
        }
    }

    /**
     * Picks the first supported quality of 480P, CIF and QVGA from API 11 on, otherwise
     * QUALITY_HIGH with useLowProfile set; the chosen profile is then forced to 1280000 bits per
     * second.
     */
    @SuppressLint("NewApi")
    private void selectCamcorderProfile() {
        if (maxDuration <= 0) {
            maxDuration = 60 * 1000;
        }
        useLowProfile = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
            } else {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                useLowProfile = true;
            }
        } else {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            useLowProfile = true;
        }
        if (camcorderProfile != null) {
            camcorderProfile.videoBitRate = 1280000;
            // On devices whose model string equals "M9" the frame rate is also forced to 30.
            if (("M9").equals(Build.MODEL)) {
                camcorderProfile.videoFrameRate = 30;
            }
        }
    }

    /**
     * Exact string match in the supported list; a null list, which the camera returns when a
     * feature is absent, counts as unsupported.
     */
    private static boolean isValueSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    /**
     * Prefers an exact 720x480 size; otherwise picks the size whose pixel area is closest to
     * 720*480 = 345600, and returns null for a null list.
     */
    private Size chooseOptimalPreviewSize(List<Size> sizes) {
        Size result = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Size size : sizes) {
                if (size.height == 480 && size.width == 720) {
                    result = size;
                    break;
                }
            }
            if (result == null) {
                for (Size size : sizes) {
                    // For 640x480 (diff 38400) against 800x600 (diff 134400), 640x480 wins; on a
                    // tie the earlier size is kept because the test is strictly less than.
                    if (Math.abs(size.height * size.width - 720 * 480) < minDiff) {
                        result = size;
                        minDiff = Math.abs(size.height * size.width - 720 * 480);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Pushes the profile's frame size to the camera as the preview size, so preview and recording
     * share one resolution, and enables continuous video focus and stabilization where available.
     */
    private void configureCameraParameters() {
        cameraParameters = camera.getParameters();
        cameraParameters.setFlashMode("off");
        List<Size> sizeList = cameraParameters.getSupportedPreviewSizes();
        // In the QUALITY_HIGH fallback the profile frame size is replaced by a preview size the
        // camera lists, so setPreviewSize below asks for a supported size.
        if (useLowProfile) {
            Size previewSize = chooseOptimalPreviewSize(sizeList);
            if (previewSize != null) {
                camcorderProfile.videoFrameWidth = previewSize.width;
                camcorderProfile.videoFrameHeight = previewSize.height;
            }
        }
        cameraParameters.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        // Devices whose model starts with "GT-I95" skip continuous video focus even when they list
        // it.
        if (!Build.MODEL.startsWith("GT-I95") &&
                isValueSupported(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, cameraParameters.getSupportedFocusModes())) {
            cameraParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Stabilization is set through raw parameter keys, and only when the camera reports it
        // supported.
        if ("true".equals(cameraParameters.get("video-stabilization-supported"))) {
            cameraParameters.set("video-stabilization", "true");
        }
        camera.setParameters(cameraParameters);
        // Re-read because the driver may adjust values on setParameters.
        cameraParameters = camera.getParameters();
    }

    private void bindPreviewDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            closeCamera();
            finish();
        }
    }

    /**
     * Selects the profile, opens the camera once through CameraHolder, configures it, binds the
     * current surface and starts the preview; a null profile returns without opening anything.
     */
    private void startPreview() throws CameraHardwareException {
        Log.v(TAG, "startPreview");
        selectCamcorderProfile();
        if (camcorderProfile == null) {
            return;
        }
        if (camera == null) {
            camera = CameraHolder.instance().open();
        }
        // A running preview is stopped first so parameters can be changed.
        if (previewStarted) {
            camera.stopPreview();
            previewStarted = false;
        }
        try {
            configureCameraParameters();
            bindPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewStarted = true;
        } catch (RuntimeException e) {
            closeCamera();
            Log.e(TAG, "startPreview failed");
        } catch (Throwable ex) {
            closeCamera();
            Log.e(TAG, "startPreview failed");
        }
    }

    private void closeCamera() {
        Log.v(TAG, "closeCamera");
        if (camera == null) {
            Log.d(TAG, "already stopped.");
            return;
        }
        // Release goes through CameraHolder, which opened the camera; clearing previewStarted
        // makes onResume reopen it.
        CameraHolder.instance().release();
        camera = null;
        previewStarted = false;
    }

    private void releaseKeepScreenOn() {
        handler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps the screen on and schedules CLEAR_SCREEN_DELAY after 2 minutes; removing the pending
     * message first means each call restarts the countdown.
     */
    private void keepScreenOnWithTimeout() {
        handler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
    }

    private void keepScreenOn() {
        handler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Modal error dialog whose OK button finishes the activity; the negative button does nothing.
     */
    private void showCameraErrorDialog(int resourceId) {
        BTDialog.showCommonDialog(this, R.string.camera_error_title, resourceId, null, false, R.string.str_ok, 0, new BTDialog.OnDlgClickListener() {
			@Override
			public void onPositiveClick() {
                finish();
            }

			@Override
			public void onNegativeClick() {
            }
        });
    }

    private void applyBrightnessMode(Window window, ContentResolver resolver) {
        // Only when the system uses automatic brightness is this window fixed at 0.7 of full
        // brightness; manual settings are left alone.
        if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.screenBrightness = (float) 0.7;
            window.setAttributes(attrs);
        }
    }

    /**
     * Shows elapsed time as mm:ss, or hh:mm:ss from one hour on, and schedules the next update for
     * the next whole-second boundary.
     */
    private void updateRecordingTime() {
        if (!isRecording) {
            return;
        }
        long delta = SystemClock.uptimeMillis() - recordStartTime;
        // For delta 3723400 ms this gives a 600 ms delay, 3723 s, 62 min, 1 h, remainders 2 min
        // and 3 s, so the label reads "01:02:03".
        long next_update_delay = 1000 - (delta % 1000);
        long seconds = delta / 1000;

        long minutes = seconds / 60;
        long hours = minutes / 60;
        long remainderMinutes = minutes - (hours * 60);
        long remainderSeconds = seconds - (minutes * 60);

        String secondsString = Long.toString(remainderSeconds);
        if (secondsString.length() < 2) {
            secondsString = "0" + secondsString;
        }
        String minutesString = Long.toString(remainderMinutes);
        if (minutesString.length() < 2) {
            minutesString = "0" + minutesString;
        }
        String text = minutesString + ":" + secondsString;

        if (hours > 0) {
            String hoursString = Long.toString(hours);
            if (hoursString.length() < 2) {
                hoursString = "0" + hoursString;
            }
            text = hoursString + ":" + text;
        }

        recordingTimeText.setText(text);
        handler.sendEmptyMessageDelayed(RECORDING_TIME, next_update_delay);
    }

    @SuppressLint("HandlerLeak")
	class RecorderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CLEAR_SCREEN_DELAY:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case RECORDING_TIME:
                updateRecordingTime();
                break;
            case TIMER_UPDATE:
                toggleRecordIcon();
                // Rescheduling from inside the handler keeps the blink going until stopRecording
                // removes TIMER_UPDATE.
                scheduleTimerUpdate();
                break;
            default:
                Log.v(TAG, "Unhandled message: " + msg.what);
                break;
            }
        }
    }

    class OrientationTracker extends OrientationEventListener {
        public OrientationTracker(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings are ignored so the last known orientation stays in effect;
            // CameraHolder.roundOrientation gets the previous value too.
            if (orientation != ORIENTATION_UNKNOWN) {
                deviceOrientation = CameraHolder.roundOrientation(orientation, deviceOrientation);
            }
        }
    }

    /**
     * Reacts to storage broadcasts registered in onResume: ejecting media stops the current clip,
     * scanner start shows a wait tip, and the other actions do nothing.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                stopRecording();
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                CommonUI.showTipInfo(VideoRecorder.this, R.string.wait_scanning);
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

            }
        }
    }
}
