/*
 * Plays a video and a WAV through the player library against a StubServer that is started once for
 * the class on a free port. Each test records callback events in a list and waits with settleUntil
 * before checking their order, durations and size. The cache test pre-caches the first 4096 bytes
 * of a URL, releases the player's cache for that folder and opens a new BTSimpleCache on it. The
 * test then checks that the one span found holds exactly those bytes of the served resource.
 */
package com.dw.player;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.bravero.webser.stub.StubServer;
import com.dw.player.audio.AudioPlayerParams;
import com.dw.player.audio.BTAudioPlayer;
import com.dw.player.cache.BTSimpleCache;
import com.dw.player.impl.SimpleOnPlayStatusCallback;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableSet;

import static com.dw.btime.tv.ServerTestBase.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The player library on media the stand-in server serves: a video and an audio play to the end,
 * and pre-cached bytes are found again by a new cache on the same folder. The library needs none
 * of the app, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list; the
     * exact-list assertions depend on that.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void videoPlaysThenEnds() throws Exception {
        PlayerParams params = new PlayerParams().setCacheMode(1);
        BTVideoPlayer player = new BTVideoPlayer(context, params);
        // An array, so the anonymous callback can store the reported width and height.
        final int[] size = new int[2];
        player.setOnPlayStatusCallback(new SimpleOnPlayStatusCallback() {
            @Override
            public void onPlay() {
                events.add("play");
            }

            @Override
            public void onComplete(boolean loop) {
                events.add("complete");
            }

            @Override
            public boolean onVideoSizeChanged(int width, int height, int rotation, float pixelRatio) {
                size[0] = width;
                size[1] = height;
                return true;
            }
        });
        String url = server.getBaseUrl() + "/media/clip.mp4";
        player.setVideoUrl(url, BTVideoPlayer.getExoplayerCacheDir(context).getAbsolutePath());
        player.play();
        // Playback goes on after play returns, so the assertions wait for the complete event.
        settleUntil(() -> events.contains("complete"));

        // Exactly these two events, in this order.
        assertEquals(Arrays.asList("play", "complete"), events);
        // Duration in milliseconds and frame size that the served clip is expected to report.
        assertEquals(1500, player.getVideoDuration());
        assertEquals(320, size[0]);
        assertEquals(240, size[1]);
        // isCached is asked for 24828 bytes of this URL in the same folder that was handed to
        // setVideoUrl.
        assertTrue(BTVideoPlayer.isCached(url, BTVideoPlayer.getExoplayerCacheDir(context).getAbsolutePath(), 24828));
        player.release();
    }

    @Test
    public void audioPlaysThenEnds() throws Exception {
        BTAudioPlayer player = new BTAudioPlayer(context, new AudioPlayerParams());
        // Only play, complete and error are recorded, so an error shows up as an extra entry and
        // fails the list comparison.
        player.setOnAudioPlayStatusCallback(new BTAudioPlayer.OnAudioPlayStatusCallback() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onProgress(long curPosition, long duration) {
            }

            @Override
            public void onComplete(boolean backToStart) {
                events.add("complete");
            }

            @Override
            public void onError(Exception error) {
                events.add("error " + error);
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onPlay() {
                events.add("play");
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onSeekDone() {
            }
        });
        player.setAudioUrl(server.getBaseUrl() + "/media/tone.wav");
        player.play();
        settleUntil(() -> events.contains("complete"));

        assertEquals(Arrays.asList("play", "complete"), events);
        assertEquals(1000, player.getAudioDuration());
        // Once it has completed, the player no longer reports playing.
        assertFalse(player.isPlaying());

        // stopped, it plays again from the start on play
        player.stop();
        player.play();
        // Waits until the second run adds its own play and complete.
        settleUntil(() -> events.size() == 4);
        assertEquals(Arrays.asList("play", "complete", "play", "complete"), events);
        player.release();
    }

    @Test
    public void preCachedSpanIsFoundAgain() throws Exception {
        String url = server.getBaseUrl() + "/media/tone.wav";
        File cacheDir = BTVideoPlayer.getExoplayerCacheDir(context);
        BTVideoPlayer.createPreCachePlayer(context).preCache(Uri.parse(url), 4096, cacheDir.getAbsolutePath());
        // Pre-caching also runs asynchronously, so the test waits until the 4096 bytes are
        // reported as cached.
        settleUntil(() -> BTVideoPlayer.isCached(url, cacheDir.getAbsolutePath(), 4096));
        assertTrue(BTVideoPlayer.isCached(url, cacheDir.getAbsolutePath(), 4096));
        // Asking for more bytes than were pre-cached gives false.
        assertFalse(BTVideoPlayer.isCached(url, cacheDir.getAbsolutePath(), 8044));

        // The player's cache for this folder is released first, so the new cache below can only
        // find what was written to disk.
        BTVideoPlayer.releaseSimpleCache(cacheDir.getAbsolutePath(), true);
        // The evictor allows up to 1 << 20 = 1048576 bytes, far more than the 4096 cached, so
        // nothing is evicted.
        BTSimpleCache reopened = new BTSimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(1 << 20));
        NavigableSet<CacheSpan> spans = reopened.getCachedSpans(url);
        assertEquals(1, spans.size());
        CacheSpan span = spans.first();
        // A single span that starts at 0 and covers exactly the pre-cached bytes.
        assertEquals(0, span.position);
        assertEquals(4096, span.length);
        byte[] served = new byte[4096];
        // The resource path is relative to StubServer's package; readFully fails with EOFException
        // if the file is shorter than 4096 bytes.
        try (DataInputStream in = new DataInputStream(StubServer.class.getResourceAsStream("media/tone.wav"))) {
            in.readFully(served);
        }
        // The span file must hold the first 4096 bytes of the resource unchanged.
        assertArrayEquals(served, Files.readAllBytes(span.file.toPath()));
        reopened.release();
    }
}
