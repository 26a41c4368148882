/*
 * Owns the playback state: the queue of audio ids, its position, the shuffle and repeat modes, and
 * a history for going back while shuffling. It drives one MediaPlayer through openCurrent, which
 * resets the player, loads the song's metadata and prepares the file. Screens call in through the
 * in-process binder ServiceStub, while the widget and the alarm use start commands. open, play,
 * pause, stop, next, prev and the queue edits run synchronized on the service. The Scrobbler is
 * stopped, opened, paused or resumed alongside the player, and each change goes out as a broadcast
 * plus a widget update.
 */
package com.drabedex.music;

import android.appwidget.AppWidgetManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import com.drabedex.activity.LockScreenActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Album;
import com.drabedex.types.Artist;
import com.drabedex.types.Song;

import java.util.LinkedList;
import java.util.Random;

/**
 * The music player: it plays a queue of the device's audio (MediaStore ids) with one MediaPlayer,
 * with shuffle, repeat and a sleep timer, and tells its listeners what changed by broadcast. Its
 * Scrobbler sends what is played to the server. The widget's buttons and the alarm start it by
 * action; a screen turned off while it plays shows the lock screen when the user chose it.
 */
public class MediaPlaybackService extends Service {

    /**
     * Broadcast actions sent through notifyChange; PLAYBACK_COMPLETE is sent only when the queue
     * runs out.
     */
    public static final String PLAYSTATE_CHANGED = "com.drabedex.playstatechanged";
    public static final String META_CHANGED = "com.drabedex.metachanged";
    public static final String PLAYBACK_COMPLETE = "com.drabedex.playbackcomplete";

    /**
     * SERVICECMD is the action mIntentReceiver listens for; the CMD_ actions arrive through
     * onStartCommand.
     */
    static final String SERVICECMD = "com.drabedex.musicsvccmd";
    static final String CMD_PREVIOUS = "com.drabedex.musicsvccmd.previous";
    static final String CMD_TOGGLEPAUSE = "com.drabedex.musicsvccmd.togglepause";
    static final String CMD_NEXT = "com.drabedex.musicsvccmd.next";
    static final String CMD_WIDGETUPDATE = "com.drabedex.musicsvccmd.widgetupdate";
    static final String CMD_ALARMPLAY = "com.drabedex.musicsvccmd.alarmplay";

    /**
     * Values of mShuffleMode and mRepeatMode; any shuffle value other than SHUFFLE_NONE turns
     * shuffling on.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    /**
     * Message code of the sleep timer in mHandler.
     */
    private static final int SLEEP = 1;

    private MediaPlayer mPlayer;
    /**
     * Queue of MediaStore audio ids; mPlayPos stays -1 until open sets a position.
     */
    private long[] mPlayList = new long[0];
    private int mPlayPos = -1;
    private int mShuffleMode = SHUFFLE_NONE;
    private int mRepeatMode = REPEAT_NONE;
    /**
     * Set by play and cleared by pause, stop and the end of the queue; isPlaying reports this
     * flag, not the MediaPlayer's own state.
     */
    private boolean mIsSupposedToBePlaying = false;
    /**
     * The prepared song, or null when nothing is loaded; play opens the current position first
     * when it is null.
     */
    private Song mSong;
    private Scrobbler mScrobbler;
    /**
     * Positions left while shuffling, so prev can walk back along the random path; cleared
     * whenever the queue or its order changes.
     */
    private final LinkedList<Integer> mHistory = new LinkedList<Integer>();
    private final Random mRandom = new Random();

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The timer pauses rather than stops, so the song and its position are kept, and then
            // clears the stored timer flag.
            if (msg.what == SLEEP) {
                pause();
                Preferences.setTimerSet(false);
            }
        }
    };

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // The lock screen opens only while playing and with the preference on; NEW_TASK is
                // needed because a service has no task of its own.
                if (isPlaying() && Preferences.getLockscreenPreference()) {
                    startActivity(new Intent(MediaPlaybackService.this, LockScreenActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (MediaAppWidgetProviderPlayer.CMDAPPWIDGETUPDATE.equals(intent.getStringExtra("command"))) {
                int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                MediaAppWidgetProviderPlayer.getInstance().performUpdate(MediaPlaybackService.this, ids, false);
            }
        }
    };

    private final IBinder mBinder = new ServiceStub();

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Each finished song goes through onTrackEnded, which picks what follows.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        mScrobbler = new Scrobbler(this);
        // Widget commands arrive on SERVICECMD; screen-off can only be received by a receiver
        // registered in code like this one.
        IntentFilter filter = new IntentFilter(SERVICECMD);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mIntentReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Drops a pending sleep message so it cannot reach the destroyed service.
        mHandler.removeCallbacksAndMessages(null);
        // The Scrobbler's queue is saved before the Scrobbler is stopped.
        mScrobbler.saveQueueOnDB();
        mScrobbler.stop();
        unregisterReceiver(mIntentReceiver);
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts the sticky service it passes a null intent, which matches no
        // action.
        String action = intent == null ? null : intent.getAction();
        if (CMD_PREVIOUS.equals(action)) {
            prev();
        } else if (CMD_NEXT.equals(action)) {
            next();
        } else if (CMD_TOGGLEPAUSE.equals(action)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (CMD_WIDGETUPDATE.equals(action)) {
            MediaAppWidgetProviderPlayer.getInstance().performUpdate(this, AppWidgetManager.getInstance(this)
                    .getAppWidgetIds(new android.content.ComponentName(this, MediaAppWidgetProviderPlayer.class)), false);
        } else if (CMD_ALARMPLAY.equals(action)) {
            long songId = intent.getLongExtra("alarmSongId", -1);
            // The alarm has fired, so its stored flag is cleared even when no song id came with
            // it.
            Preferences.setAlarmSet(false);
            if (songId >= 0) {
                open(new long[] { songId }, 0);
                play();
            }
        }
        // Sticky: the system restarts the service after killing it.
        return START_STICKY;
    }

    /** Sends the broadcast of what changed, and updates the widget. */
    public void notifyChange(String what) {
        sendBroadcast(new Intent(what));
        MediaAppWidgetProviderPlayer.getInstance().notifyChange(this, what);
    }

    // ---- the queue ----

    public synchronized void open(long[] list, int position) {
        // The list is copied, so later changes by the caller do not touch the queue.
        mPlayList = list.clone();
        mHistory.clear();
        // Clamps the position into the queue: position 7 of a 5-song queue gives 4. An empty list
        // gives 0, which openCurrent then rejects.
        mPlayPos = Math.max(0, Math.min(position, list.length - 1));
        openCurrent();
    }

    /** Prepares the song at the queue's position; false when it cannot be played. */
    private boolean openCurrent() {
        // Everything is reset first, so a failed open leaves the player idle and mSong null rather
        // than still on the old song.
        mScrobbler.stop();
        mPlayer.reset();
        mSong = null;
        if (mPlayPos < 0 || mPlayPos >= mPlayList.length) {
            return false;
        }
        Song song = loadSong(mPlayList[mPlayPos]);
        if (song == null) {
            return false;
        }
        try {
            // The file is played through its MediaStore uri, built from pid, the audio id.
            mPlayer.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.pid));
            mPlayer.prepare();
        } catch (Exception e) {
            // Returns the player to the idle state that a later setDataSource needs.
            mPlayer.reset();
            return false;
        }
        mSong = song;
        mScrobbler.open(song);
        notifyChange(META_CHANGED);
        return true;
    }

    private Song loadSong(long audioId) {
        Cursor c = MusicUtils.query(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID },
                null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Song song = new Song();
            // The song and artist ids are set to -1; the song is identified by pid, its MediaStore
            // audio id.
            song.id = -1;
            song.pid = audioId;
            song.title = c.getString(0);
            song.artist = new Artist();
            song.artist.id = -1;
            song.artist.name = c.getString(1) == null ? "" : c.getString(1);
            song.album = new Album();
            song.album.name = c.getString(2) == null ? "" : c.getString(2);
            song.length = c.getInt(3);
            song.path = c.getString(4);
            // The media store's album art uri for the song's album id.
            song.photo = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), c.getLong(5)).toString();
            return song;
        } finally {
            c.close();
        }
    }

    public synchronized void play() {
        // With nothing loaded, the current position is opened first; an empty queue or an
        // unplayable song leaves playback as it was.
        if (mSong == null && !openCurrent()) {
            return;
        }
        mPlayer.start();
        mIsSupposedToBePlaying = true;
        Preferences.setPlayerStatusPlaying(true);
        mScrobbler.resume();
        notifyChange(PLAYSTATE_CHANGED);
    }

    public synchronized void pause() {
        // Pausing while not playing does nothing, so no broadcast is sent.
        if (mIsSupposedToBePlaying) {
            mPlayer.pause();
            mIsSupposedToBePlaying = false;
            Preferences.setPlayerStatusPlaying(false);
            mScrobbler.pause();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public synchronized void stop() {
        mPlayer.reset();
        mScrobbler.stop();
        mSong = null;
        mIsSupposedToBePlaying = false;
        Preferences.setPlayerStatusPlaying(false);
        notifyChange(PLAYSTATE_CHANGED);
    }

    public synchronized void next() {
        // With userAsked true, a skip at the end of the queue wraps to the first song even without
        // repeat all.
        int next = nextPosition(true);
        if (next < 0) {
            return;
        }
        // While shuffling, the position being left is kept so prev can return to it.
        if (mShuffleMode != SHUFFLE_NONE) {
            mHistory.add(mPlayPos);
        }
        mPlayPos = next;
        // Playback continues on the new song only if the player was playing; a paused player stays
        // paused on the new song.
        boolean playing = mIsSupposedToBePlaying;
        if (openCurrent() && playing) {
            play();
        }
    }

    public synchronized void prev() {
        if (mPlayList.length == 0) {
            return;
        }
        // While shuffling, prev goes back along the history; otherwise it goes one position back,
        // wrapping from the first song to the last.
        if (mShuffleMode != SHUFFLE_NONE && !mHistory.isEmpty()) {
            mPlayPos = mHistory.removeLast();
        } else {
            mPlayPos = mPlayPos > 0 ? mPlayPos - 1 : mPlayList.length - 1;
        }
        boolean playing = mIsSupposedToBePlaying;
        if (openCurrent() && playing) {
            play();
        }
    }

    /**
     * The position after the current one: a random other one when shuffling, the next one, or the
     * first again when repeating all; -1 at the end of the queue.
     */
    private int nextPosition(boolean userAsked) {
        if (mPlayList.length == 0) {
            return -1;
        }
        if (mShuffleMode != SHUFFLE_NONE) {
            if (mPlayList.length == 1) {
                // A single-song queue has no other position, so it repeats only when the user
                // skips or repeat all is on.
                return userAsked || mRepeatMode == REPEAT_ALL ? 0 : -1;
            }
            // Draws among the length-1 other positions and steps over the current one. With 5
            // songs at position 2, draws 0, 1, 2 and 3 give 0, 1, 3 and 4, so the same song never
            // follows itself and a shuffled queue of two or more songs never ends.
            int pos = mRandom.nextInt(mPlayList.length - 1);
            return pos >= mPlayPos ? pos + 1 : pos;
        }
        if (mPlayPos + 1 < mPlayList.length) {
            return mPlayPos + 1;
        }
        // Without shuffle, the end of the queue wraps only for repeat all or a skip; a song ending
        // on its own stops there.
        return mRepeatMode == REPEAT_ALL || userAsked ? 0 : -1;
    }

    private synchronized void onTrackEnded() {
        if (mRepeatMode == REPEAT_CURRENT) {
            // Repeat current restarts the same prepared song from the beginning.
            mPlayer.seekTo(0);
            play();
            return;
        }
        int next = nextPosition(false);
        if (next < 0) {
            // The queue has run out: both a state change and PLAYBACK_COMPLETE are announced.
            mIsSupposedToBePlaying = false;
            Preferences.setPlayerStatusPlaying(false);
            mScrobbler.pause();
            notifyChange(PLAYSTATE_CHANGED);
            notifyChange(PLAYBACK_COMPLETE);
            return;
        }
        if (mShuffleMode != SHUFFLE_NONE) {
            mHistory.add(mPlayPos);
        }
        mPlayPos = next;
        if (openCurrent()) {
            play();
        } else {
            // The next song cannot be played, so playback stops here rather than trying the one
            // after it.
            mIsSupposedToBePlaying = false;
            Preferences.setPlayerStatusPlaying(false);
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public synchronized void moveQueueItem(int from, int to) {
        // Out-of-range positions, or a move to the same position, change nothing.
        if (from < 0 || to < 0 || from >= mPlayList.length || to >= mPlayList.length || from == to) {
            return;
        }
        long moved = mPlayList[from];
        if (from < to) {
            // The songs between the two positions shift one step toward from, and then the moved
            // song lands at to: moving 0 to 2 in [a,b,c,d] gives [b,c,a,d].
            System.arraycopy(mPlayList, from + 1, mPlayList, from, to - from);
        } else {
            System.arraycopy(mPlayList, to, mPlayList, to + 1, from - to);
        }
        mPlayList[to] = moved;
        // The play position follows the shift: in the move above, a song playing at 2 ends up at
        // 1, and a playing moved song ends up at 2.
        if (mPlayPos == from) {
            mPlayPos = to;
        } else if (from < mPlayPos && mPlayPos <= to) {
            mPlayPos--;
        } else if (to <= mPlayPos && mPlayPos < from) {
            mPlayPos++;
        }
        // The history holds the old positions, which no longer match.
        mHistory.clear();
    }

    public synchronized int removeTracks(int first, int last) {
        if (last < first || first < 0 || last >= mPlayList.length) {
            return 0;
        }
        int count = last - first + 1;
        // Example: removing 1 to 2 from [a,b,c,d,e] gives [a,d,e] with count 2, and a play
        // position of 4 becomes 2.
        long[] list = new long[mPlayList.length - count];
        System.arraycopy(mPlayList, 0, list, 0, first);
        System.arraycopy(mPlayList, last + 1, list, first, mPlayList.length - last - 1);
        mPlayList = list;
        mHistory.clear();
        if (mPlayPos > last) {
            mPlayPos -= count;
        } else if (mPlayPos >= first) {
            // The song that plays was removed: the one after it takes its place.
            boolean playing = mIsSupposedToBePlaying;
            // The song after the removed range now sits at first. Past the end, the position wraps
            // to the first song, and an emptied queue gets -1.
            mPlayPos = first;
            if (mPlayPos >= mPlayList.length) {
                mPlayPos = mPlayList.length == 0 ? -1 : 0;
            }
            if (openCurrent() && playing) {
                play();
            } else if (mPlayPos < 0) {
                // With the queue empty, openCurrent fails and stop announces the stopped state.
                stop();
            }
        }
        return count;
    }

    public synchronized void setTimer(int seconds) {
        // A new timer replaces any pending one; a value of 0 or less only cancels.
        mHandler.removeMessages(SLEEP);
        if (seconds > 0) {
            // Multiplies as a long, so large second counts do not overflow an int.
            mHandler.sendEmptyMessageDelayed(SLEEP, seconds * 1000L);
        }
    }

    // ---- what the widget and the screens read ----

    public boolean isPlaying() {
        return mIsSupposedToBePlaying;
    }

    public Song getSong() {
        return mSong;
    }

    public String getTrackName() {
        return mSong == null ? null : mSong.title;
    }

    public String getArtistName() {
        return mSong == null ? null : mSong.artist.name;
    }

    long position() {
        // -1 when nothing is loaded; otherwise milliseconds from the MediaPlayer.
        return mSong == null ? -1 : mPlayer.getCurrentPosition();
    }

    long duration() {
        return mSong == null ? -1 : mPlayer.getDuration();
    }

    long seek(long pos) {
        if (mSong == null) {
            return -1;
        }
        // Clamped into the song: -5 gives 0, and anything past the end gives the duration.
        long to = Math.max(0, Math.min(pos, duration()));
        mPlayer.seekTo((int) to);
        return to;
    }

    /** The binder of the screens, which call into this process. */
    private class ServiceStub extends IMediaPlaybackService.Stub {
        /**
         * Forwards to the service's own methods, which take the lock themselves; getQueue copies
         * the array under the lock, so callers never hold the live queue.
         */
        public void open(long[] list, int position) { MediaPlaybackService.this.open(list, position); }
        public boolean isPlaying() { return MediaPlaybackService.this.isPlaying(); }
        public void stop() { MediaPlaybackService.this.stop(); }
        public void pause() { MediaPlaybackService.this.pause(); }
        public void play() { MediaPlaybackService.this.play(); }
        public void prev() { MediaPlaybackService.this.prev(); }
        public void next() { MediaPlaybackService.this.next(); }
        public long duration() { return MediaPlaybackService.this.duration(); }
        public long position() { return MediaPlaybackService.this.position(); }
        public long seek(long pos) { return MediaPlaybackService.this.seek(pos); }
        public Song getSong() { return mSong; }
        public long getAudioId() { return mSong == null ? -1 : mSong.pid; }
        public int getAudioSessionId() { return mPlayer.getAudioSessionId(); }
        public long[] getQueue() { synchronized (MediaPlaybackService.this) { return mPlayList.clone(); } }
        public int getQueuePosition() { return mPlayPos; }
        public void moveQueueItem(int from, int to) { MediaPlaybackService.this.moveQueueItem(from, to); }
        public int removeTracks(int first, int last) { return MediaPlaybackService.this.removeTracks(first, last); }
        public int getShuffleMode() { return mShuffleMode; }
        /**
         * Changing the mode drops the history, whose positions were drawn under the old mode.
         */
        public void setShuffleMode(int mode) { synchronized (MediaPlaybackService.this) { mShuffleMode = mode; mHistory.clear(); } }
        public int getRepeatMode() { return mRepeatMode; }
        public void setRepeatMode(int mode) { mRepeatMode = mode; }
        public void setTimer(int seconds) { MediaPlaybackService.this.setTimer(seconds); }
        /**
         * Play info is requested only while a song is loaded.
         */
        public void requestPlayinfo() { if (mSong != null) mScrobbler.requestPlayinfo(); }
        public void updatePlayinfo() { mScrobbler.updatePlayinfo(); }
    }
}
