/*
 * Stands in for the platform's media provider in tests, over a fixed table of three songs. install
 * registers the provider under the media authority and gives the shadow media player each song's
 * duration for its content URI, so a MediaPlayer opened on such a URI reports that duration. query
 * answers any projection from the table and filters rows by an id at the end of the URI, by the
 * ids of an IN list in the selection, or by a _data path argument. FILES lets a test swap a song's
 * path for a real file; install clears it, so files must be put in after install.
 */
package com.drabedex.music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The device's audio for tests: a media provider over a few songs, each playable by MediaPlayer. */
public class FakeMediaStore extends ContentProvider {

    /**
     * Each row is read by position in the order of the comment below. Ids are Long and durations
     * Integer, and the casts in install and column rely on those types.
     */
    static final Object[][] SONGS = {
            // _id, title, artist, album, duration ms, data, album_id, artist_id
            {11L, "Paper Moon", "Lena Park", "Moons", 212000, "/sdcard/Music/Lena/paper.mp3", 1L, 1L},
            {12L, "Slow Train", "Lena Park", "Moons", 198000, "/sdcard/Music/Lena/train.mp3", 1L, 1L},
            {13L, "Neon Fields", "Static Bloom", "Neon", 263000, "/sdcard/Music/neon.mp3", 2L, 2L},
    };

    /** Files a test put on disk for some songs, by id, in place of their paths above. */
    static final java.util.Map<Long, String> FILES = new java.util.HashMap<>();

    public static void install(android.content.Context context) {
        // The map is static and outlives each test, so paths a previous test registered are
        // dropped here.
        FILES.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        for (Object[] song : SONGS) {
            // Registers media info for the content URI of each id, for example the URI ending in
            // 12 with 198000 ms, so playback of that URI runs for that long.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) song[0])),
                    new ShadowMediaPlayer.MediaInfo((Integer) song[4], 0));
        }
    }

    /**
     * Maps a projection column to the song's value. _id and audio_id both give the id, is_music is
     * 1 for every song, and any other name yields null, so an unknown column comes back empty
     * instead of failing.
     */
    private static Object column(Object[] song, String name) {
        switch (name) {
            case "_id": case "audio_id": return song[0];
            case "title": return song[1];
            case "artist": return song[2];
            case "album": return song[3];
            case "duration": return song[4];
            // A file a test registered for this id replaces the path listed in the table.
            case "_data": return FILES.getOrDefault((Long) song[0], (String) song[5]);
            case "album_id": return song[6];
            case "artist_id": return song[7];
            case "is_music": return 1;
            default: return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        // Only audio media URIs have rows; any other URI gets an empty cursor with the requested
        // columns.
        if (!uri.getPath().contains("/audio/media")) {
            return c;
        }
        List<Long> ids = null;
        // A numeric last segment, as for the URI of song 13, limits the rows to that single id.
        if (uri.getLastPathSegment().matches("\\d+")) {
            ids = new ArrayList<>();
            ids.add(ContentUris.parseId(uri));
        } else if (selection != null && selection.contains(" IN (")) {
            ids = new ArrayList<>();
            // Collects every number after the first " IN (", so a selection such as "_id IN
            // (11,13)" keeps songs 11 and 13; digits before that point are not read.
            Matcher m = Pattern.compile("\\d+").matcher(selection.substring(selection.indexOf(" IN (")));
            while (m.find()) {
                ids.add(Long.parseLong(m.group()));
            }
        }
        for (Object[] song : SONGS) {
            // ids stays null when neither form was given, and then every song passes this check.
            if (ids != null && !ids.contains((Long) song[0])) {
                continue;
            }
            // A selection containing _data=? keeps only the song whose current path equals the
            // first argument, which is how a file opened by path finds its row.
            if (selection != null && selection.contains("_data=?") && !column(song, "_data").equals(args[0])) {
                continue;
            }
            // Values follow the projection's order, so they line up with the cursor's columns.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(song, projection[i]);
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
