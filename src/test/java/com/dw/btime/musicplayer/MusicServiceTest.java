package com.dw.btime.musicplayer;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.bravero.webser.stub.StubServer;
import com.dw.btime.engine.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.dw.btime.tv.ServerTestBase.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        // Robolectric's player decodes nothing; every source it is given plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void playsATrackFromTheServerAndStops() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        String track = server.getBaseUrl() + "/media/lullaby.wav";
        service.onStartCommand(new Intent(MusicService.ACTION_PLAY).putExtra(MusicService.ACTION_URL, track), 0, 1);
        assertEquals(MusicService.State.Preparing, service.getState());

        // The player asks the server for the track's length (a track the server lacks ends in an
        // error and Stopped), then plays it through its local caching proxy.
        settleUntil(() -> service.getState() == MusicService.State.Playing);
        assertEquals(MusicService.State.Playing, service.getState());
        MediaPlayer player = service.mediaPlayer;
        assertTrue(player.isPlaying());
        assertFalse(DataSource.toDataSource(track).equals(shadowOf(player).getDataSource()));
        String[] cache = new File(Config.getFilesCachePath(), "music").list();
        assertTrue(cache.length == 1 && cache[0].endsWith(".mp-tmp"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.getCurrentPos() > 0);

        // a pause key pauses it and a play key resumes it
        pressMediaKey(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(MusicService.State.Paused, service.getState());
        assertFalse(player.isPlaying());
        pressMediaKey(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(MusicService.State.Playing, service.getState());
        assertTrue(player.isPlaying());

        // a player that reads the tail first (the track is 8044 bytes) leaves no hole taken for a whole cache
        Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        URL proxy = new URL((String) source.get(shadowOf(player).getDataSource()));
        try (Socket socket = new Socket(proxy.getHost(), proxy.getPort())) {
            socket.getOutputStream().write(("GET " + proxy.getPath() + " HTTP/1.1\r\nHost: " + proxy.getAuthority()
                    + "\r\nRange: bytes=4000-\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            socket.getInputStream().readAllBytes();
        }

        service.onStartCommand(new Intent(MusicService.ACTION_STOP), 0, 2);
        assertEquals(MusicService.State.Stopped, service.getState());
        assertNull(service.mediaPlayer);
        assertFalse(new File(Config.getFilesCachePath(), "music/" + cache[0].replace(".mp-tmp", "")).exists());

        // a pause while the track still prepares holds once the player is prepared
        service.onStartCommand(new Intent(MusicService.ACTION_PLAY).putExtra(MusicService.ACTION_URL, track), 0, 4);
        service.onStartCommand(new Intent(MusicService.ACTION_PAUSE), 0, 5);
        MediaPlayer again = service.mediaPlayer;
        settleUntil(() -> shadowOf(again).getState() == ShadowMediaPlayer.State.PREPARED || again.isPlaying());
        assertEquals(MusicService.State.Paused, service.getState());
        assertFalse(again.isPlaying());
    }

    /** A media key as the system broadcasts it; the service the receiver starts gets its command. */
    private static void pressMediaKey(MusicService service, int keyCode) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), start.getComponent().getClassName());
        service.onStartCommand(start, 0, 3);
    }
}
