package com.dw.btime.musicplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.bravero.webser.stub.StubServer;
import com.dw.btime.engine.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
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

        service.onStartCommand(new Intent(MusicService.ACTION_STOP), 0, 2);
        assertEquals(MusicService.State.Stopped, service.getState());
        assertNull(service.mediaPlayer);
    }
}
