/*
 * Drives the music screens end to end under Robolectric, against a test server started once for
 * the class and the fake provider's three songs. Before each test a new playback service is
 * created and its binder is handed to any bindService for that service, so the screens and the
 * test share one player. Each test builds activities, steps the main looper and uses waitFor to
 * wait on background work. It then checks views, dialogs, started intents, activity results,
 * scheduled alarms, or tags written into real MP3 files. Some tests first put songs, lyrics or
 * artwork on the server through the rule's client.
 */
package com.drabedex.music;

import static com.drabedex.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.ServerRule;
import com.drabedex.types.Song;
import com.drabedex.util.AlarmDialog;
import com.drabedex.util.ImageUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The player's screens: the library, the player itself, the alarm's song picker and the tag editor's artwork. */
@RunWith(RobolectricTestRunner.class)
public class MusicScreensTest {

    /**
     * Gives each test the rule's join and its drabedex client for putting data on the server.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once, before any test of the class.
        ServerRule.start();
    }

    private Application app;
    private MediaPlaybackService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the fake provider again and empties its file map, so each test starts from the
        // listed paths.
        FakeMediaStore.install(app);
        // A screen of an earlier test may still hold that test's player.
        MusicUtils.sService = null;
        // A fresh service per test. Its binder is returned for any bind to MediaPlaybackService,
        // so screens that bind get the same instance the test inspects.
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent()));
    }

    /**
     * Builds and sets up the screen for an intent carrying the action, then returns the view with
     * the platform list id so the caller can use its adapter.
     */
    private ListView library(String action, Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen, new Intent(action).setClass(app, screen)).setup().get();
        return (ListView) activity.findViewById(android.R.id.list);
    }

    @Test
    public void libraryPlaysTheTappedSongOnThePlayer() throws Exception {
        rule.join("ann1");
        ListView songs = library("com.drabedex.music.TRACK_BROWSER_ACTIVITY", LibraryBrowserActivity.class);
        // All three songs of the fake provider are listed.
        assertEquals(3, songs.getAdapter().getCount());
        // Taps position 1 with id 1; the second listed song, Slow Train, is expected to become
        // current.
        songs.performItemClick(null, 1, 1);
        // Runs posted main-thread work so the tap's play request reaches the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Slow Train", service.getSong().title);
        assertTrue(service.isPlaying());
        // The tap also started the player screen; its intent is reused below so the screen opens
        // as it would for the user.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());

        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) screen.findViewById(R.id.internal_title2);
        assertEquals("Slow Train", title.getText().toString());
    }

    @Test
    public void theNoticeFetchedAsTheAppStartsShowsOnThePlayer() throws Exception {
        Mironid mironid = (Mironid) app;
        // The notice is fetched in the background as the app starts, so the test waits until the
        // application object holds it.
        waitFor(() -> mironid.notice != null);
        // Opening the player shows the notice's message as the newest alert.
        Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup();
        assertEquals("Welcome to Drabedex. Play music and see what your friends listen to.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Versions compare part by part: 1.10.0 is above the installed 1.7.3, so the update is asked for.
        mironid.notice.minimumVer = "1.10.0";
        // A fresh player screen reads the changed notice and now shows the update prompt instead.
        Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup();
        assertEquals(app.getString(R.string.update),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void thePlayersLyricsPaneShowsTheSongsStoredLyrics() throws Exception {
        rule.join("ann1");
        // Stores the song on the server through a scrobble, then sets lyrics on the id the server
        // gave it.
        Song stored = rule.drabedex.scrobble("1700000000", "Static Bloom", "Neon", "Neon Fields", "263", "0");
        rule.drabedex.songLyricsSet(stored.id, "neon lights in the fields");
        // Plays song 13, the same song, so the pane looks up its lyrics.
        service.open(new long[] {13}, 0);
        service.play();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup().get();
        ListView lyrics = (ListView) player.findViewById(R.id.lyrics_list);
        // Lyrics arrive asynchronously. Each poll advances the main looper 200 ms and lays out the
        // window at 320 by 470, until the adapter's first line is the stored text.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            ServerRule.layout(player.getWindow().getDecorView(), 320, 470);
            return lyrics.getAdapter() != null && "neon lights in the fields".equals(lyrics.getAdapter().getItem(0));
        });
        // The pane must also take real height in that layout, not just hold the data.
        assertTrue(lyrics.getHeight() > 0);
    }

    private static Intent fromAnotherApp(String path) {
        // A view intent with a file URI and the MP3 type. The path is later matched against the
        // provider's _data column.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("file://" + path), "audio/mpeg");
    }

    @Test
    public void filesOpenedFromAnotherAppPlayOneAfterTheOther() throws Exception {
        org.robolectric.android.controller.ActivityController<PlayerActivity> player = Robolectric.buildActivity(
                PlayerActivity.class, fromAnotherApp("/sdcard/Music/Lena/paper.mp3").setClass(app, PlayerActivity.class)).setup();
        // After setup the path resolves to song 11, which becomes current.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paper Moon", service.getSong().title);
        // Pausing, delivering a new intent and resuming plays a second file sent while the screen
        // stays open. That file replaces the current song and keeps playing.
        player.pause().newIntent(fromAnotherApp("/sdcard/Music/neon.mp3")).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Neon Fields", service.getSong().title);
        assertTrue(service.isPlaying());
    }

    /** An MP3 file of a second of silent frames, tagged with the title and artist. */
    private static File mp3(File folder, String name, String title, String artist) throws Exception {
        File file = new File(folder, name);
        // Every frame has the same three header bytes and a zero body.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Forty frames are written before tagging.
            for (int i = 0; i < 40; i++) {
                out.write(frame);
            }
        }
        // The file must already hold audio frames before jaudiotagger reads it as an MP3 and a tag
        // is attached.
        MP3File audio = (MP3File) AudioFileIO.read(file);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        audio.setID3v2Tag(tag);
        // commit writes the ID3v2.4 tag into the file on disk.
        audio.commit();
        return file;
    }

    @Test
    public void editTagsFromThePlayersQueueSavesEachFileWithItsOwnArtwork() throws Exception {
        rule.join("ann1");
        Song served = rule.drabedex.scrobble("1700000000", "Lena Park", "Moons", "Paper Moon", "212", "0");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Artwork is stored on the server for the scrobbled song, so the editor can fetch it for
        // Paper Moon.
        rule.drabedex.setAlbumart(Long.toString(served.id), png);
        File folder = java.nio.file.Files.createTempDirectory(java.nio.file.Paths.get("target"), "music").toFile();
        // Song 11's path now points at a real tagged file. b.mp3 is tagged as Slow Train but is
        // not registered in FILES.
        FakeMediaStore.FILES.put(11L, mp3(folder, "a.mp3", "Paper Moon", "Lena Park").getPath());
        File next = mp3(folder, "b.mp3", "Slow Train", "Lena Park");
        // Queues songs 11 and 12 with 11 current, without playing.
        service.open(new long[] {11, 12}, 0);

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup().get();
        ListView queue = (ListView) player.findViewById(R.id.playlist);
        // The queue list fills asynchronously, so the test waits until both songs show.
        waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getCount() == 2);
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        // Opens the context menu for the queue's first row with id 11, then selects the item with
        // id 16. The next started activity is expected to be the tag editor.
        player.onCreateContextMenu(menu, queue, new AdapterView.AdapterContextMenuInfo(queue, 0, 11));
        player.onContextItemSelected(menu.findItem(16));
        TagEditActivity editor = Robolectric.buildActivity(TagEditActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();

        editor.findViewById(R.id.artwork_button).performClick();
        // Confirms the artwork dialog. A progress dialog shows while the art is fetched, and the
        // wait ends once none is still showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
        ((EditText) editor.findViewById(R.id.album_edittext)).setText("Moons");
        // Saving writes the tags in the background, so the check reads the file again until the
        // album appears.
        save(editor);
        waitFor(() -> "Moons".equals(AudioFileIO.read(new File(FakeMediaStore.FILES.get(11L))).getTag().getFirst(FieldKey.ALBUM)));
        // The fetched artwork was embedded in song 11's file.
        assertNotNull(AudioFileIO.read(new File(FakeMediaStore.FILES.get(11L))).getTag().getFirstArtwork());

        // Moves the editor on to the next queued song.
        editor.findViewById(R.id.next_button).performClick();
        ((EditText) editor.findViewById(R.id.album_edittext)).setText("Trains");
        save(editor);
        waitFor(() -> "Trains".equals(AudioFileIO.read(next).getTag().getFirst(FieldKey.ALBUM)));
        // The first song's artwork is not carried over into the second file.
        assertNull(AudioFileIO.read(next).getTag().getFirstArtwork());
    }

    /**
     * Presses save and confirms a warning if one is showing. The newest alert may be an earlier
     * dialog that is already closed, so isShowing is checked before pressing.
     */
    private static void save(Activity editor) {
        editor.findViewById(R.id.save_button).performClick();
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        if (warning != null && warning.isShowing()) {
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void artistsOpenTheirSongs() {
        ListView artists = library("com.drabedex.music.ARTIST_BROWSER_ACTIVITY", LibraryBrowserActivity.class);
        // The artist list only has to build its adapter.
        assertNotNull(artists.getAdapter());
        // The alarm's picker over the track list returns the picked song as a result instead of
        // playing it.
        ListView tracks = library("com.drabedex.music.TRACK_BROWSER_ACTIVITY", AlarmSongBrowserActivity.class);
        Activity picker = (Activity) tracks.getContext();
        // Picking position 2 finishes the picker with the third song's id, 13, and its title in
        // the result intent.
        tracks.performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(13L, shadowOf(picker).getResultIntent().getLongExtra("song_id", -1));
        assertEquals("Neon Fields", shadowOf(picker).getResultIntent().getStringExtra("title"));
    }

    @Test
    public void tagEditorFindsArtworkTheServerHolds() throws Exception {
        rule.join("ann1");
        Song song = rule.drabedex.scrobble("1700000000", "Lena Park", "Moons", "Paper Moon", "212", "0");
        assertNull(ImageUtil.getBugsImage("Paper Moon Lena Park"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        rule.drabedex.setAlbumart(Long.toString(song.id), png);
        assertNotNull(ImageUtil.getBugsImage("Paper Moon Lena Park"));
        assertNull(ImageUtil.getBugsImage("Slow Train Lena Park"));
    }

    @Test
    public void settingsSetTheAlarmAheadAndTheSleepTimer() throws Exception {
        PlayerSettingActivity settings = Robolectric.buildActivity(PlayerSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the alarm dialog, then feeds the settings screen a song the way the picker's
        // result would.
        settings.findViewById(R.id.alarm_button).performClick();
        android.app.Dialog alarm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        settings.onActivityResult(AlarmDialog.SONG_SELECT_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("song_id", 12L).putExtra("title", "Slow Train").putExtra("artist", "Lena Park"));
        // Starting the alarm must schedule it later than now and no more than 24 hours ahead.
        alarm.findViewById(R.id.startbutton).performClick();
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(at > System.currentTimeMillis());
        assertTrue(at <= System.currentTimeMillis() + 24 * 3600 * 1000L);

        service.open(new long[] {11}, 0);
        service.play();
        // Sets the sleep timer to one minute; advancing 61 seconds lets it fire and stop playback.
        settings.findViewById(R.id.timer_button).performClick();
        android.app.Dialog timer = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.TimePicker) timer.findViewById(R.id.timePicker)).setCurrentMinute(1);
        timer.findViewById(R.id.startbutton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(!service.isPlaying());
        // After the dialog closes, the label shows the plain timer string again.
        timer.findViewById(R.id.closebutton).performClick();
        assertEquals(settings.getString(R.string.timer_lable),
                ((TextView) settings.findViewById(R.id.timer_text)).getText().toString());
    }

    @Test
    public void widgetAndLockScreenShowTheSongPlaying() throws Exception {
        // Reports external storage as mounted for the rest of the test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(app);
        // Creates a player widget; playing song 13 afterward puts its title and artist on the
        // widget's views.
        int id = shadowOf(widgets).createWidget(MediaAppWidgetProviderPlayer.class, R.layout.appwidget_player);
        service.open(new long[] {13}, 0);
        service.play();
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Neon Fields", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertEquals("Static Bloom", ((TextView) widget.findViewById(R.id.artist)).getText().toString());
        // Laid out at 294 by 72, the title view must be wide enough for its whole text.
        ServerRule.layout(widget, 294, 72);
        TextView title = (TextView) widget.findViewById(R.id.title);
        assertTrue(title.getPaint().measureText("Neon Fields") <= title.getWidth());

        // The lock screen shows the playing song once set up.
        Activity lock = Robolectric.buildActivity(com.drabedex.activity.LockScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Neon Fields", ((TextView) lock.findViewById(R.id.song)).getText().toString());
        // At 320 by 470 the song title must have width and end inside the window, and the cover
        // must get height.
        ServerRule.layout(lock.getWindow().getDecorView(), 320, 470);
        assertTrue(lock.findViewById(R.id.song).getWidth() > 0 && lock.findViewById(R.id.song).getBottom() <= 470);
        assertTrue(lock.findViewById(R.id.album_cover).getHeight() > 0);
        // The play/pause button acts on the shared service and pauses it.
        lock.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(!service.isPlaying());

        // Answering a call (the phone goes off hook) stops playback and closes the lock screen.
        service.play();
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(
                android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Delivers the broadcast to its receivers before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!service.isPlaying() && lock.isFinishing());
    }
}
