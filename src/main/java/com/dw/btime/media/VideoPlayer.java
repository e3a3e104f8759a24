package com.dw.btime.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.tv.Flurry;
import com.dw.btime.tv.PhotoGalleryViewActivity;
import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;
import com.dw.btime.view.VideoActionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Serves as the VideoView's completion and error listener, the image loader's download listener
 * (onLoad, onProgress) and the overlay's listener (play/pause, shown/hidden, replay).
 */
@SuppressLint("InlinedApi")
public class VideoPlayer implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ImageLoader.OnLoadedListener,
		ControllerOverlay.Listener {
	private static final String TAG = "VideoPlayer";
    /**
     * Bundle keys written by onSaveInstanceState and read back by the constructor when a saved
     * state is passed in.
     */
    private static final String VIDEO_POSITION = "video-position";
    private static final String RESUMEABLE_TIMEOUT = "resumeable-timeout";
    
	/**
	 * Registered in the constructor and unregistered in onDestroy, so both must run exactly once
	 * per instance.
	 */
	private final AudioNoisyReceiver noisyReceiver;
	/**
	 * What 1 carries a loaded byte count and redraws the overlay's load bar against totalLength;
	 * the cast needs a Long, which onProgress supplies with an explicit (long) cast. What 2 shows
	 * the open-video error and is sent by VideoSourceTask when the length fetch failed. The
	 * playback runnables are also posted here.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				long loadedSize = (Long)msg.obj;
				controller.setFile(totalLength, loadedSize);
			} else if (msg.what == 2) {
				if (controller != null)
					controller.showErrorMessage(context.getString(R.string.err_open_video));
			}
		}
	};
	/**
	 * Polls every 250 ms and reposts itself only while the view is not yet playing, so the chain
	 * stops as soon as playback begins. Callers remove it before posting so that only one chain
	 * runs at a time.
	 */
	private Runnable playingChecker = new Runnable() {
		@Override
		public void run() {
			if (videoView.isPlaying()) {
				controller.showPlaying();
			} else {
				handler.postDelayed(playingChecker, 250);
			}
		}
	};

	/**
	 * Aligns the next tick to the next whole second of playback: at position 2300 ms the delay is
	 * 1000 - 300 = 700 ms. With the overlay hidden refreshProgress returns 0, so the delay is a
	 * flat 1000 ms. Started in onResume and cancelled by the bulk removal in onPause and onError.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int timeRef = refreshProgress();
			handler.postDelayed(progressUpdater, 1000 - (timeRef % 1000));
		}
	};

	private Uri videoUri;
	private Context context;
	private PhotoGalleryViewActivity activity;
	private VideoView videoView;
	private TextView descriptionView;
	private ImageView audioIcon;
	private ControllerOverlay controller;
	private boolean controllerShown;
	private boolean completed;
	/**
	 * Wall-clock deadline in ms after which onResume leaves playback paused; Long.MAX_VALUE means
	 * it never expires.
	 */
	private long resumeTimeout = Long.MAX_VALUE;
	/**
	 * Position in ms taken in onPause; when resumePending is set, onResume seeks here before
	 * resuming.
	 */
	private int savedPosition = 0;
	private boolean resumePending = false;
	private boolean paused = false;
	/**
	 * Volatile because the accept thread and the proxy threads read it while the UI thread sets it
	 * in onDestroy and onError.
	 */
	private volatile boolean stopped = false;
	private boolean errored = false;
	private String cachePath;
	
	// socket proxy
	private String localHost;
	private int localPort;
	/**
	 * True only while proxy streaming with caching is active. It starts from isVideo and is
	 * cleared when there is no cache path, the source is a local file, free storage is short, or
	 * the server socket cannot be opened.
	 */
	private boolean loadWhilePlaying = true;
	/**
	 * Content length in bytes, -1 until known. It is set by applyResult or by the first onProgress
	 * with a positive total, and the temp file counts as complete only when its length equals it.
	 */
	private int totalLength;
	private String proxyHost;
	/**
	 * -1 means the URL had no explicit port; it is passed to HttpParser together with proxyHost.
	 */
	private int remotePort = -1;
    private ServerSocket proxyServer = null;
    /**
     * Remote endpoint the proxy threads connect to, set by buildProxyUrl; it defaults to port 80.
     */
    private SocketAddress proxyAddress;
    /**
     * Shared by every proxy thread. Writes, prebuffer reads, the completion check and closing all
     * take cacheLock, and the field is nulled once the file is closed and renamed.
     */
    private RandomAccessFile cacheFile = null;
    private Object cacheLock = new Object();
	
	private OnVideoPlayErrorListener errorListener;
	
	/**
	 * Receives the two MediaPlayer error codes that onError gets.
	 */
	public interface OnVideoPlayErrorListener {
		public void onVideoPlayError(int errCode, int extra);
	}

	public void setVideoPlayErrorListener(OnVideoPlayErrorListener listener) {
		errorListener = listener;
	}

	public VideoPlayer(View rootView, PhotoGalleryViewActivity activity, Uri videoUri, Bundle savedInstance,
             boolean enableCircling, String cachePath, boolean isVideo, ControllerOverlay.OnActionListener actionListener) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		videoView = (VideoView) rootView.findViewById(R.id.surface_view);
		this.videoUri = videoUri;
		totalLength = -1;
		completed = false;
		
		descriptionView = (TextView) rootView.findViewById(R.id.tv_des);
		descriptionView.setVisibility(View.GONE);
		audioIcon = (ImageView) rootView.findViewById(R.id.iv_play_audio);
		audioIcon.setVisibility(View.GONE);

		// The overlay is added over the root view and reports user actions back through the
		// Listener methods.
		controller = new TVVideoControllerOverlay(context, 0);
		((ViewGroup) rootView).addView(controller.getView());
		controller.setListener(this);

        controller.setActionListener(actionListener);
        controller.setCanReplay(enableCircling);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		
		// After registering for noisy-audio events, a pause command is broadcast so that other
		// music playback stops.
		noisyReceiver = new AudioNoisyReceiver();
		noisyReceiver.register();
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		this.activity.sendBroadcast(i);
		
        this.cachePath = cachePath;
        this.loadWhilePlaying = isVideo;
        if (this.cachePath == null) {
        	this.loadWhilePlaying = false;
        } else {
        	// A finished cache file from an earlier session replaces the remote URI, so the scheme
        	// check below takes the local-file branch.
        	File f = new File(this.cachePath);
        	if (f.exists()) {
        		this.videoUri = Uri.fromFile(f);
        	}
        }
        // local files play directly; other sources may go through the local proxy
        String scheme = this.videoUri.getScheme();
        if ("file".equals(scheme)) {
        	videoView.setVideoPath(this.videoUri.getPath());
        	loadWhilePlaying = false;
        } else if (loadWhilePlaying) {
        	// A partial temp file lets caching resume regardless of free space; starting a new
        	// cache needs Utils.getSDAvailableStore to report at least 100*1024*1024.
        	String tempFile = getTempPath(this.cachePath);
        	File f = new File(tempFile);
        	if (!f.exists() && Utils.getSDAvailableStore() < 100 * 1024 * 1024) {
        		loadWhilePlaying = false;
        	}
        	if (loadWhilePlaying) {
        		try {
        	        localHost = "127.0.0.1";
					// Port 0 lets the system pick a free port, the backlog is 1, and binding to
					// loopback keeps the proxy reachable only from this device.
					proxyServer = new ServerSocket(0, 1, InetAddress.getByName(localHost));
					localPort = proxyServer.getLocalPort();
				} catch (UnknownHostException e) {
					e.printStackTrace();
					loadWhilePlaying = false;
				} catch (IOException e) {
					e.printStackTrace();
					loadWhilePlaying = false;
				}
        	}
        }
        controller.setLoadWhilePlaying(loadWhilePlaying);
        stopped = false;
        // Playback does not start here; VideoSourceTask.applyResult sets the proxy URL and starts
        // once the content length is known.
        if (loadWhilePlaying) {
        	new Thread("Socket monitor") {
    			public void run() {
    	        	acceptConnections();
    			}
    		}.start();
    		controller.showLoading();
    		handler.removeCallbacks(playingChecker);
			handler.postDelayed(playingChecker, 250);
			
    		new Thread() {
				public void run() {
					fetchContentLength();
				}
			}.start();
        } else if (!"file".equals(scheme)) {
        	// The whole file is downloaded first and onLoad starts playback; the activity counts
        	// as downloading until then.
        	this.activity.setIsDownloading(true);
        	BTEngine.singleton().getImageLoader().downloadFile(this.videoUri.toString(), cachePath, this);
			controller.showLoading();
        } else {
        	videoView.setVideoURI(this.videoUri);
    		// Starting and then suspending restores a paused player, and resumePending makes
    		// onResume seek to the saved position.
    		if (savedInstance != null) {
    		    savedPosition = savedInstance.getInt(VIDEO_POSITION, 0);
    		    resumeTimeout = savedInstance.getLong(RESUMEABLE_TIMEOUT, Long.MAX_VALUE);
    		    videoView.start();
    		    try {
    		    	videoView.suspend();
    		    } catch (Exception e) {
    		    }
    		    resumePending = true;
    		} else {
    			startPlayback();
    		}
        }
	}
	
	/**
	 * Saves the position taken at the last onPause and the resume deadline for the constructor to
	 * restore.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(VIDEO_POSITION, savedPosition);
		outState.putLong(RESUMEABLE_TIMEOUT, resumeTimeout);
	 }

	public void setViewVisible(boolean visible) {
		if (videoView != null) {
			if (visible) {
				if (videoView.getVisibility() != View.VISIBLE) {
					videoView.setVisibility(View.VISIBLE);
				}
			}
			if (!visible) {
				if (videoView.getVisibility() == View.VISIBLE) {
					videoView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Records the position and suspends the view to release the player; any failure from suspend,
	 * including UnsatisfiedLinkError, is swallowed.
	 */
	public void onPause() {
		paused = true;
		resumePending = true;
		if (videoView != null) {
			savedPosition = videoView.getCurrentPosition();
			try {
				videoView.suspend();
			} catch (Exception e) {
			} catch (UnsatisfiedLinkError e) {
			}
		}
		// If resumed after more than three minutes, playback comes back paused.
		final long TIMEOUT = 3 * 60 * 1000L;
		// For example, pausing at time t gives a deadline of t + 180000 ms.
		resumeTimeout = System.currentTimeMillis() + TIMEOUT;
		// Clearing everything stops progressUpdater and playingChecker and drops queued progress
		// messages while the screen is paused.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Seeking before resume makes playback restart at the saved point; past the deadline the video
	 * is restored but left paused. Exceptions are swallowed, so on failure paused stays true.
	 */
	public void onResume() {
		try {
			if (resumePending) {
				this.videoView.seekTo(savedPosition);
				this.videoView.resume();
				if (System.currentTimeMillis() > resumeTimeout) {
					pausePlayback();
				}
			}
			handler.post(progressUpdater);
			paused = false;
		} catch (Exception e) {
		}
	}

	public void onDestroy() {
		// Set before closing the socket, so when accept throws on the closed socket the loop sees
		// stopped and exits, and the proxy threads stop at their next read.
		stopped = true;
		if (proxyServer != null) {
			try {
				proxyServer.close();
			} catch (IOException e) {
				 e.printStackTrace();
			}
		}
		videoView.stopPlayback();
		noisyReceiver.unregister();
		if (handler != null) {
			handler.removeCallbacks(playingChecker);
		}
	}

	/**
	 * Queries the view only while the overlay is shown and returns 0 otherwise, which
	 * progressUpdater uses for its delay.
	 */
	private int refreshProgress() {
		int pos = 0;
		if (controllerShown) {
			pos = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			controller.setTimes(pos, duration);
		}
		return pos;
	}
	
	private void startPlayback() {
		String scheme = videoUri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
			controller.showLoading();
			handler.removeCallbacks(playingChecker);
			handler.postDelayed(playingChecker, 250);
		} else {
			controller.showPlaying();
		}
		showVideoHideDescription();

        this.videoView.start();
        Flurry.logEvent("Event Play Video");
        refreshProgress();
	}

	private void showVideoHideDescription() {
		setDescription(false, null);
		videoView.setVisibility(View.VISIBLE);
		audioIcon.setVisibility(View.GONE);
	}

	/**
	 * Unlike startPlayback, it does not touch view visibility or the loading state.
	 */
	private void resumePlayback() {
		videoView.start();
		Flurry.logEvent("Event Play Video");
		controller.showPlaying();
		refreshProgress();
	}

	private void pausePlayback() {
		videoView.pause();
		controller.showPaused();
	}
	
	@Override
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		// Setting stopped also halts the proxy threads and the accept loop, and deleting the cache
		// file keeps a later construction from playing it as a local file. Returning true marks
		// the error as handled, so MediaPlayer does not go on to call onCompletion.
		errored = true;
		stopped = true;
		if (cachePath != null) {
			File f = new File(cachePath);
			if (f.exists()) {
				f.delete();
			}
		}
		handler.removeCallbacksAndMessages(null);
		controller.showErrorMessage("");
		if (errorListener != null) {
			errorListener.onVideoPlayError(arg1, arg2);
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCompletion(MediaPlayer player) {
		// The completed flag makes the next center or enter key replay instead of toggling pause.
		completed = true;
		controller.showEnded();
		onCompletion();
	}

	/**
	 * Empty hook that runs after the overlay shows the ended state; subclasses may override it.
	 */
	public void onCompletion() {
	}

	@Override
	public void onPlayPause() {
		if (videoView.isPlaying()) {
			pausePlayback();
		} else {
			resumePlayback();
		}
	}

	@Override
	public void onShown() {
		controllerShown = true;
		refreshProgress();
	}

	@Override
	public void onHidden() {
		controllerShown = false;
	}

	@Override
	public void onReplay() {
		if (errored) {
			errored = false;
			loadWhilePlaying = false;
			videoView.setVideoURI(this.videoUri);
		} else if (cachePath != null) {
			File f = new File(cachePath);
			if (f.exists()) {
				videoUri = Uri.fromFile(f);
				videoView.setVideoPath(videoUri.getPath());
				loadWhilePlaying = false;
			}
		}
		startPlayback();
	}

	/**
	 * Key repeats are consumed only for media keys, so held D-pad keys fall through to the caller.
	 * A first press of an unlisted key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (event.getRepeatCount() > 0) {
			handled = isControlKey(keyCode);
		} else {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					if (completed) {
						completed = false;
						onReplay();
					} else {
                        if (this.videoView.isPlaying()) {
                            pausePlayback();
                        } else {
                            showVideoHideDescription();
                            resumePlayback();
                        }
                    }
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_HEADSETHOOK:
					if (this.videoView.isPlaying()) {
						pausePlayback();
					} else {
						resumePlayback();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if (this.videoView.isPlaying()) {
						pausePlayback();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (!this.videoView.isPlaying()) {
						resumePlayback();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					// consumed without any action
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (this.videoView.getVisibility() == View.VISIBLE)
						controller.show();
					break;
				default :
					handled = false;
			}
		}
		return handled;
	}

	/**
	 * Steps back 1000 ms, clamped at 0: position 5000 goes to 4000, position 600 goes to 0.
	 */
	public void rewind() {
		if (videoView != null) {
			if (videoView.getVisibility() == View.VISIBLE)
				controller.show();
			int pos = videoView.getCurrentPosition();
			if (pos > 1000)
				videoView.seekTo(pos-1000);
			else
				videoView.seekTo(0);
			refreshProgress();
		}
	}

	/**
	 * Steps forward 1000 ms, clamped at the duration: with duration 10000, position 9500 fails the
	 * check (9500 < 9000 is false) and seeks to 10000.
	 */
	public void fastForward() {
		if (videoView != null) {
			if (videoView.getVisibility() == View.VISIBLE)
				controller.show();
			int pos = videoView.getCurrentPosition();
			if (pos < videoView.getDuration() - 1000)
				videoView.seekTo(pos + 1000);
			else
				videoView.seekTo(videoView.getDuration());
			refreshProgress();
		}
	}
	
	/**
	 * Consumes key-up only for media keys, matching onKeyDown's treatment of repeats.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return isControlKey(keyCode);
	}

	private static boolean isControlKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
				|| keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
	}
	
	public void hideController() {
		if (controller != null) {
			controller.hide();
		}
	}
	
	/**
	 * Runs on its own thread. Mode 0 means success; mode 3 is used when the request throws or the
	 * length is not positive (getContentLength gives -1 when unknown). The local totalLength
	 * shadows the field, which applyResult sets later on the UI thread.
	 */
	private void fetchContentLength() {
		int totalLength = 0;
		HttpURLConnection conn = null;
		int mode = 0;
		try {
			conn = (HttpURLConnection) new URL(videoUri.toString()).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("RANGE", "bytes=" + 0 + "-");
			totalLength = conn.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
			mode = 3;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				finalize();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		if (totalLength <= 0)
			mode = 3;
		new VideoSourceTask(mode, totalLength).execute();
		Log.i(TAG, "size=" + totalLength);
	}
	
	/**
	 * For example, "/a/v.mp4" gives "/a/v.mp4.vp-tmp", which is renamed to the cache path once
	 * complete.
	 */
	private String getTempPath(String path)
	{
		return path + ".vp-tmp";
	}
	
	private String buildProxyUrl() {
		String videoUrl = videoUri.toString();
        URI originalUri = URI.create(videoUrl);
        proxyHost = originalUri.getHost();
        String proxyUrlStr;  
        if(originalUri.getPort() != -1){
            proxyAddress = new InetSocketAddress(proxyHost, originalUri.getPort());
            remotePort = originalUri.getPort();
            proxyUrlStr = videoUrl.replace(proxyHost + ":" + originalUri.getPort(), localHost + ":" + localPort);
        } else {
            proxyAddress = new InetSocketAddress(proxyHost, 80);
            remotePort = -1;
            proxyUrlStr = videoUrl.replace(proxyHost, localHost + ":" + localPort);
        }
        return proxyUrlStr;
	}
	
	/**
	 * Opens or creates the temp file, then hands each accepted connection to a new thread named
	 * "proxy N". Accept failures are logged and the loop retries until stopped.
	 */
	private void acceptConnections() {
		int id = 0;
		String tempFile = getTempPath(cachePath);
		File f = new File(tempFile);
		if (f.exists()) {
			try {
				cacheFile = new RandomAccessFile(f, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				f.createNewFile();
				cacheFile = new RandomAccessFile(f, "rw");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Socket socket = null;
		while(!stopped) {
			try {
				socket = proxyServer.accept();
				if (stopped) {
					if (socket != null) {
						socket.close();
					}
					break;
				}
				Log.i(TAG, "open socket:" + socket.toString());
				new ProxyConnectionThread(socket, "proxy " + id++).start();
			} catch (IOException e) {            
				e.printStackTrace();
                Log.e(TAG, e.toString());
			}
        }
		// Once stopped, the shared file is closed, and a temp file that reached totalLength is
		// renamed so the next construction plays it as a local file.
		synchronized (cacheLock) {
			if (cacheFile != null) {
				try {
					cacheFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				cacheFile = null;
			}
			f = new File(tempFile);
			if (f.exists() && f.length() == totalLength) {
				String p = cachePath;
				f.renameTo(new File(p));
			}
		}
	}
	
	/**
	 * These delegates act only when the overlay is the TV type, which the constructor always
	 * creates, although the field is typed as ControllerOverlay.
	 */
	public void startTimeBarAnimation(VideoActionBar actionBar) {
		if (controller != null && controller instanceof TVVideoControllerOverlay) {
			((TVVideoControllerOverlay) controller).startHideTimeBarAnimation(actionBar);
		}
	}
	
	public boolean isTimeBarvisible() {
		if (controller != null && controller instanceof TVVideoControllerOverlay) {
			return ((TVVideoControllerOverlay) controller).isTimeBarVisible();
		}
		return false;
	}
	
	public void setMoreBtnVisible(boolean isVisible) {
		if (controller != null && controller instanceof TVVideoControllerOverlay) {
			((TVVideoControllerOverlay) controller).setMorebtnVisible(isVisible);
		}
	}

	public void hideByConfigChanged() {
		if (controller != null && controller instanceof TVVideoControllerOverlay) {
			((TVVideoControllerOverlay) controller).hideOnTouch();
		}
	}
	
	/**
	 * Shows the text only when asked and non-empty; every other case hides the view.
	 */
	private void setDescription(boolean showDescription, String desc) {
		if (descriptionView != null) {
			if (showDescription) {
				if (!TextUtils.isEmpty(desc)) {
					descriptionView.setText(desc);
					descriptionView.setVisibility(View.VISIBLE);
				} else {
					descriptionView.setVisibility(View.GONE);
				}
			} else {
				descriptionView.setVisibility(View.GONE);
			}
		}
	}
	
	public boolean isPlaying() {
		if (videoView != null) {
			return videoView.isPlaying();
		}
		return false;
	}
	
	/**
	 * Pauses playback on ACTION_AUDIO_BECOMING_NOISY. It registers on the application context, so
	 * register and unregister must pair on that same context.
	 */
	class AudioNoisyReceiver extends BroadcastReceiver {
		public void register() {
			context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		
		public void unregister() {
			context.unregisterReceiver(this);
		}
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (videoView.isPlaying()) {
				pausePlayback();
			}
		}
	}
	
	class ProxyConnectionThread extends Thread
    {  
        private Socket playerSocket = null;
        private Socket serverSocket = null;
        
        public ProxyConnectionThread(Socket player, String threadName) {
            this.playerSocket = player;     
            this.setName(threadName);
        }

        /**
         * Closes the sockets as a backstop if the thread object is collected without run having
         * closed them.
         */
        @Override
        protected void finalize() throws Throwable {
            try{
            	closeSockets();
            } finally {
                super.finalize();
            }
        }

        /**
         * Nulls each socket after closing, so repeated calls from run's loop end, its finally
         * block and finalize are harmless.
         */
        public void closeSockets() {
        	try {
        		if (playerSocket != null) {
        			Log.i(TAG, "close player socket:" + playerSocket.toString());
	        		playerSocket.close();
	        		playerSocket = null;
        		}
        		if (serverSocket != null) {
        			Log.i(TAG, "close server socket:" + serverSocket.toString());
	        		serverSocket.close();
	        		serverSocket = null;
        		}
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage());
				ioe.printStackTrace();
			}
        }
        
        @Override
        public void run() { 
            try {
                boolean bufferRequestSent = false;
                InputStream isFromMP = null;
                
                int totalsize = 0;
                byte[] mpRequest = new byte[1024];
                byte[] serverResponse = new byte[50 * 1024];
                ProxyConfig.ProxyRequest proxyRequest = null;
            	ProxyConfig.ProxyResponse proxyResponse = null;
                HttpParser parser = null;
                HttpGetProxyUtils httpProxy = null;
                Log.e(TAG, Thread.currentThread().getName() + ": " + "<----------------------------------->");
                try {                    
                    parser = new HttpParser(proxyHost, remotePort, localHost, localPort);
                    isFromMP = playerSocket.getInputStream();
                    // Reads the player's request in 1024-byte chunks until the parser returns a
                    // complete body. End of stream first leaves proxyRequest null, and the sockets
                    // are then closed.
                    while (true) {
                        totalsize = isFromMP.read(mpRequest);
                		if (totalsize == -1)
                			break;
                        byte[] body = parser.getRequestBody(mpRequest, totalsize);
                        if (body != null) {
                            proxyRequest = parser.getProxyRequest(body);
                            break;
                        }
                    }
                    httpProxy = new HttpGetProxyUtils(playerSocket, proxyAddress);
                    if (proxyRequest != null) {     
                    	serverSocket = httpProxy.sentToServer(proxyRequest.body);
                    	// the response header still has to be parsed
                        bufferRequestSent = false;
                    } else {
                    	closeSockets();
                        bufferRequestSent = false;
                    }
                	// Two phases: while bufferRequestSent is false each read is parsed as the
                	// response header, and after that every read is body data to forward and
                	// cache.
                	while (!stopped && serverSocket != null && (totalsize = serverSocket.getInputStream().read(serverResponse)) != -1) {
        	        	// Streaming phase: forward the chunk, write it at startPosition, advance
        	        	// and post progress. For example, startPosition 4096 and a 51200-byte
        	        	// chunk write bytes 4096 to 55295, and the next chunk starts at 55296.
        	        	if (bufferRequestSent) {
    	                	try {
    	                		httpProxy.sendToMP(serverResponse, totalsize);
							} catch (Exception e) {
								e.printStackTrace();
                                Log.e(TAG, Thread.currentThread().getName() + ": " + e.toString());
                                break;
							}
    	                	if (proxyResponse != null) {
    	                		try {
        	                		synchronized (cacheLock) {
        	                			httpProxy.writeToFile(cacheFile, proxyResponse.startPosition, serverResponse, totalsize);
        	                		}
    							} catch (Exception e) {
    								e.printStackTrace();
                                    Log.e(TAG, Thread.currentThread().getName() + ": " + e.toString());
    							}
    		                	proxyResponse.startPosition += totalsize;
    		                	Message msg = handler.obtainMessage(1);
    							msg.obj = proxyResponse.startPosition;
    							handler.sendMessage(msg);
    	                	}
        	        		continue;
                        }
                        try {
                            // Checked before parsing a header, so a file already complete is
                            // closed and renamed under the lock.
                            synchronized (cacheLock) {
                            	// judge if loaded finished
            					if (cacheFile != null  && cacheFile.length() == totalLength) {
            						cacheFile.close();
            						cacheFile = null;
            						new File(getTempPath(cachePath)).renameTo(new File(cachePath));
            					}
            				}
                        } catch (IOException ioe) {
                        	ioe.printStackTrace();
                        }
                		
                        // When parsing yields null, bufferRequestSent stays false and the next
                        // read is parsed as a header again.
                        proxyResponse = parser.getProxyResponse(serverResponse, totalsize);
                        if(proxyResponse != null){
                        	// if need seek
                        	httpProxy.sendToMP(proxyResponse.body);
                        	int sentBufferSize = 0;
                        	synchronized (cacheLock) {
                    			sentBufferSize = httpProxy.sendPrebufferToMP(cacheFile, proxyRequest.rangePosition);
                    		}
                        	Log.e(TAG, Thread.currentThread().getName() + ": " + "sentBufferSize=" + sentBufferSize);
                            // When cached bytes were sent, the remote request restarts after them:
                            // range start 0 with 1,000,000 bytes sent asks the server for bytes
                            // from 1,000,000, and the new response header is stripped so that only
                            // body bytes follow.
                            if(sentBufferSize > 0){
                                int newPosition = (int) (proxyRequest.rangePosition + sentBufferSize);
                                String request = parser.modifyRequestRange(proxyRequest.body, newPosition);
                                Log.i(TAG, Thread.currentThread().getName() + ": " + request);
                                try {
                                	if (serverSocket != null)
	                                	serverSocket.close();
                                } catch (IOException ioe) {}
                                serverSocket = httpProxy.sentToServer(request);
                                synchronized (cacheLock) {
	                                proxyResponse = httpProxy.removeResponseHeader(serverSocket, parser, cacheFile);
                                }
                            }else if(proxyResponse.other != null){
                            	httpProxy.sendToMP(proxyResponse.other);
                        		try {
	                        		synchronized (cacheLock) {
	                        			httpProxy.writeToFile(cacheFile, proxyResponse.startPosition, proxyResponse.other, proxyResponse.other.length);
	                        		}
								} catch (Exception e) {
									e.printStackTrace();
	                                Log.e(TAG, Thread.currentThread().getName() + ": " + e.toString());
								}
		                		proxyResponse.startPosition += proxyResponse.other.length;
		                		Message msg = handler.obtainMessage(1);
								msg.obj = proxyResponse.startPosition;
								handler.sendMessage(msg);
                            }
                            bufferRequestSent = true;
                        }
                	}
                	closeSockets();
                } catch (Exception e) {                	            	
                	e.printStackTrace();
                	Log.e(TAG, Thread.currentThread().getName() + ": " + e.toString());
                } finally {
                    closeSockets();
                    // Repeats the completion check because the final chunk, written in the loop,
                    // may be the one that completes the file.
                    synchronized (cacheLock) {
                    	// judge if loaded finished
    					if (cacheFile != null  && cacheFile.length() == totalLength) {
    						cacheFile.close();
    						cacheFile = null;
    						new File(getTempPath(cachePath)).renameTo(new File(cachePath));
    					}
    				}
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }  
        }
    }
	
	/**
	 * Posts to the handler so the view calls run on its thread, prefers the downloaded file when
	 * it exists, then starts playback and clears the activity's downloading flag.
	 */
	@Override
	public void onLoad(Object object, final String path, int type,
			Bitmap preview) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					File f = new File(path);
		        	if (f.exists()) {
		        		videoUri = Uri.fromFile(f);
		        	}
		        	videoView.setVideoPath(videoUri.getPath());
					videoView.setVideoURI(videoUri);
					startPlayback();
					activity.setIsDownloading(false);
				}
			});
		}
	}
	
	@Override
	public void onProgress(String url, int loadedSize, int totalSize) {
		// Captures the total only once, while totalLength is still unknown, then posts the loaded
		// size as a Long message.
		if (totalLength < 0 && totalSize > 0) {
			totalLength = totalSize;
		}
		Message msg = handler.obtainMessage(1);
		msg.obj = (long)loadedSize;
		handler.sendMessage(msg);
	}
	
	/**
	 * Builds the proxy URL off the main thread (host lookup) and applies the length result on the
	 * UI thread in onPostExecute.
	 */
	class VideoSourceTask extends AsyncTask<Void, Void, String> {
		private int resultMode;
		private int resultLength;
		public VideoSourceTask(int mode, int length) {
			resultMode = mode;
			resultLength = length;
		}
		
		protected String resolveProxyUrl(Void... params) {
			String proxyUrl = buildProxyUrl();
			return proxyUrl;
		}

		protected void applyResult(String proxyUrl) {
			// Mode 0 fixes totalLength, then picks the source from the temp file: a complete file
			// is renamed and played locally, otherwise the proxy URL is played.
			if (resultMode == 0) {
				totalLength = resultLength;
				String tempFile = getTempPath(cachePath);
				File f = new File(tempFile);
				if (f.exists()) {
					// A complete temp file is renamed and played locally. One longer than the
					// content length is emptied. Otherwise playback goes through the proxy.
					if (f.length() == totalLength) {
						f.renameTo(new File(cachePath));
						videoView.setVideoPath(cachePath);
					} else {
						if (f.length() > totalLength) {
							synchronized (cacheLock) {
								try {
									RandomAccessFile raf = new RandomAccessFile(f, "rw");
									raf.setLength(0);
									raf.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						videoView.setVideoPath(proxyUrl);
					}
				} else {
					videoView.setVideoPath(proxyUrl);
				}
				startPlayback();
			} else if (resultMode == 1) {
				
			} else {
				// Failure path: clearing the queue also stops playingChecker before the error
				// message is shown.
				handler.removeCallbacksAndMessages(null);
				handler.sendEmptyMessage(2);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return resolveProxyUrl(params);
		}

		@Override
		protected void onPostExecute(String proxyUrl) {
			applyResult(proxyUrl);
			super.onPostExecute(proxyUrl);
		}
	}
}
