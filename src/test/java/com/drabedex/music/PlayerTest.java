/*
 * Exercises the playback service through its IMediaPlaybackService interface, the same way its
 * screens call it. Each test gets a fresh service whose binder is wrapped by asInterface, and the
 * fake provider supplies song durations. Advancing the main looper's clock therefore lets songs
 * run to completion and timers fire. Tests check playing state, the current song and queue, the
 * broadcast actions, start commands, and plays recorded on the test server.
 */
package com.drabedex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drabedex.ServerRule;
import com.drabedex.types.Group;
import com.drabedex.types.Song;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The music player: the service as its screens drive it through IMediaPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Gives the scrobbling test join and the server client for reading back listened songs.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    private Application app;
    private MediaPlaybackService service;
    private IMediaPlaybackService player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install(app);
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // asInterface on a binder from this process returns the local stub, so calls run directly
        // on the test thread.
        player = IMediaPlaybackService.Stub.asInterface(service.onBind(new Intent(app, MediaPlaybackService.class)));
    }

    /**
     * Lists the action of every broadcast the application has sent so far, in order.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void playsTheQueueAndTellsItsListeners() throws Exception {
        // Opens the queue at position 1, so song 12 is current.
        player.open(new long[] {11, 12, 13}, 1);
        player.play();
        assertTrue(player.isPlaying());
        Song song = player.getSong();
        assertEquals("Slow Train", song.title);
        assertEquals("Lena Park", song.artist.name);
        // pid carries the media id, 12 here.
        assertEquals(12, song.pid);
        // The duration is the 198000 ms that install registered for song 12.
        assertEquals(198000, player.duration());
        assertTrue(broadcasts().contains("com.drabedex.metachanged"));
        assertTrue(broadcasts().contains("com.drabedex.playstatechanged"));

        player.next();
        assertEquals("Neon Fields", player.getSong().title);
        assertTrue(player.isPlaying());
        // Two steps back from Neon Fields lead to Paper Moon at the start of the queue.
        player.prev();
        player.prev();
        assertEquals("Paper Moon", player.getSong().title);
        player.seek(5000);
        // The seek is applied through the main looper before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.position());
        player.pause();
        assertFalse(player.isPlaying());
    }

    @Test
    public void endOfQueueStopsUnlessRepeatingAll() throws Exception {
        player.open(new long[] {11, 12}, 1);
        player.play();
        // 199000 ms is past the 198000 ms of song 12, the last in the queue, so playback completes
        // and stops instead of wrapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199000));
        assertFalse(player.isPlaying());
        assertTrue(broadcasts().contains("com.drabedex.playbackcomplete"));

        player.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        player.play();
        // With repeat all, finishing the last song wraps to the first, Paper Moon, and playback
        // continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199000));
        assertEquals("Paper Moon", player.getSong().title);
        assertTrue(player.isPlaying());

        // A next song that cannot be opened stops the player, which then says so.
        player.open(new long[] {12, 99}, 0);
        // Id 99 is not in the fake store, so when song 12 ends no next song can be opened.
        player.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199000));
        assertFalse(player.isPlaying());
    }

    @Test
    public void queueMovesAndRemovalsKeepThePlayingSong() throws Exception {
        player.open(new long[] {11, 12, 13}, 0);
        // Moving the current item from 0 to 2 moves the queue position with it, giving the queue
        // 12, 13, 11.
        player.moveQueueItem(0, 2);
        assertEquals(2, player.getQueuePosition());
        assertEquals(13, player.getQueue()[1]);
        // Removing index 0 (song 12) removes one entry; the queue becomes 13, 11 and the current
        // song 11 shifts to position 1.
        assertEquals(1, player.removeTracks(0, 0));
        assertEquals(1, player.getQueuePosition());
        assertEquals(11, player.getAudioId());
        // Removing the current song at position 1 leaves 13 current.
        player.removeTracks(1, 1);
        assertEquals("Neon Fields", player.getSong().title);
        // A range past the end of the one-song queue removes nothing.
        assertEquals(0, player.removeTracks(3, 3));
    }

    @Test
    public void sleepTimerPausesTheMusic() throws Exception {
        player.open(new long[] {11}, 0);
        player.play();
        // The argument counts seconds: playback is still running at 59 s and stopped by 61 s.
        player.setTimer(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
    }

    @Test
    public void widgetAndAlarmCommands() throws Exception {
        // The alarm command carries its song id in alarmSongId and starts that song at once.
        service.onStartCommand(new Intent("com.drabedex.musicsvccmd.alarmplay").putExtra("alarmSongId", 13L), 0, 1);
        assertEquals("Neon Fields", player.getSong().title);
        assertTrue(player.isPlaying());
        // togglepause turns the running playback into a pause.
        service.onStartCommand(new Intent("com.drabedex.musicsvccmd.togglepause"), 0, 2);
        assertFalse(player.isPlaying());
    }

    @Test
    public void playedSongIsScrobbledToTheServer() throws Exception {
        rule.join("ann1");
        player.open(new long[] {11}, 0);
        player.play();
        // The scrobbler sends the song's tags, then a scrobble once half of it has played.
        for (int i = 0; i < 120; i++) {
            // Each of 120 steps advances one simulated second, past half of the 212 s song. A
            // short real sleep then lets background network work post its results for the
            // following idle to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        long me = com.drabedex.preferences.Preferences.getUserId();
        // Polls up to 100 times, 50 ms apart, until the server has recorded the listen.
        for (int i = 0; i < 100 && rule.drabedex.userListenedSong(me).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Group<Song> played = rule.drabedex.userListenedSong(me);
        assertEquals("Paper Moon", played.get(0).title);
        assertEquals("Lena Park", played.get(0).artist.name);
    }
}
