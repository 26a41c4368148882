/*
 * Static helpers shared by the player's screens. bindToService starts MediaPlaybackService, binds
 * a wrapped context to it and records the binding in sConnectionMap. ServiceBinder publishes the
 * bound interface in sService, which playAll, getCurrentAudioId and getAudioSessionId read.
 * sService is cleared when the service disconnects or when the last binding is removed. The
 * remaining methods read and write the media store through query, which turns provider failures
 * into null, and sort lists of folder names and songs without regard to case.
 */
package com.drabedex.music;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.SubMenu;
import android.widget.Toast;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.types.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers of the player's screens: binding to MediaPlaybackService, playing a list, the device's
 * playlists, ringtones, and time strings.
 */
public final class MusicUtils {

    /** Ids of the player's context menu items. */
    public interface Defs {
        /**
         * makePlaylistMenu gives every playlist row the id 3 and the new-playlist row the id 4, so
         * a click handler tells the two kinds apart by these ids and reads the playlist's own id
         * from the row's intent.
         */
        int PLAYLIST_SELECTED = 3;
        int NEW_PLAYLIST = 4;
    }

    /** The service of every bound screen; set before a screen's onServiceConnected runs. */
    public static IMediaPlaybackService sService = null;

    /**
     * Each live binding, keyed by the ContextWrapper made for it in bindToService. Every call
     * makes a new wrapper, so two bindings from one screen get two entries, and the map being
     * empty tells unbindFromService that no screen is left bound.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    /**
     * Handed back to the screen so it can unbind later; it holds the very wrapper used as the map
     * key, since unbinding must go through the same context that bound.
     */
    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    private MusicUtils() {
    }

    /** Starts the player and binds the screen to it; null when it cannot be bound. */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        // The service is started as well as bound, so it keeps running after every screen unbinds;
        // binding with flags 0 does not create the service itself, it connects once this start has
        // created it.
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent(cw, MediaPlaybackService.class), sb, 0)) {
            // Recorded only when binding succeeded, so a null token never has a map entry.
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        // A second unbind with the same token finds no entry and returns here, so unbindService is
        // not called twice for one connection.
        ServiceBinder sb = sConnectionMap.remove(token.mWrappedContext);
        if (sb == null) {
            return;
        }
        token.mWrappedContext.unbindService(sb);
        // The shared interface is dropped only when no binding is left, since other screens may
        // still be using it.
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the callback runs, so the screen's handler can still see the old
            // interface while it reacts.
            sService = null;
        }
    }

    /** Plays the list from position; binds to the player first when no screen is bound. */
    public static void playAll(Context context, final long[] list, final int position) {
        // A null or empty list never reaches the service.
        if (list == null || list.length == 0) {
            Toast.makeText(context, R.string.emptyplaylist, Toast.LENGTH_SHORT).show();
            return;
        }
        if (sService != null) {
            try {
                sService.open(list, position);
                sService.play();
            } catch (RemoteException e) {
                // the player went away
            }
            return;
        }
        // With no bound screen it binds the application context, which outlives the calling
        // screen, and waits for the connection.
        final Context app = context.getApplicationContext();
        // A one-element array lets the callback reach a token that is assigned after the anonymous
        // class is built; the connection arrives later on the main thread, after bindToService has
        // returned, so token[0] is set by then.
        final ServiceToken[] token = new ServiceToken[1];
        // When binding fails the token is null and nothing plays.
        token[0] = bindToService(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The second call finds sService set by ServiceBinder and takes the direct path;
                // this temporary binding is then removed, and because the service was started it
                // keeps playing.
                playAll(app, list, position);
                unbindFromService(token[0]);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    /**
     * -1 means no player is bound or the remote call failed; getAudioSessionId follows the same
     * rule.
     */
    public static long getCurrentAudioId() {
        if (sService != null) {
            try {
                return sService.getAudioId();
            } catch (RemoteException e) {
                // the player went away
            }
        }
        return -1;
    }

    public static int getAudioSessionId() {
        if (sService != null) {
            try {
                return sService.getAudioSessionId();
            } catch (RemoteException e) {
                // the player went away
            }
        }
        return -1;
    }

    /**
     * Ids come out in the list's order, for example songs with ids 7, 2, 9 give {7, 2, 9}; an
     * empty list gives an empty array.
     */
    public static long[] getIdList(ArrayList<Song> songs) {
        long[] list = new long[songs.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = songs.get(i).id;
        }
        return list;
    }

    /** A query of the media store; null when it fails (no storage, no provider). */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Besides the caught failures, the resolver's own query may return null, so every caller
        // checks for null and must close a returned cursor.
        try {
            ContentResolver resolver = context.getContentResolver();
            return resolver == null ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The media store id of a file path or a content:// Uri; -1 when unknown. */
    public static long getSongForPath(Context context, String path) {
        if (path == null) {
            return -1;
        }
        // A media store content Uri carries the id as its last path segment, which parseId reads;
        // a non-numeric segment throws and gives -1.
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                try {
                    return ContentUris.parseId(uri);
                } catch (RuntimeException e) {
                    return -1;
                }
            }
        }
        String file = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + "=?", new String[] { file }, null);
        if (c == null) {
            return -1;
        }
        try {
            // Only the first matching row counts, no match gives -1, and the cursor is closed on
            // every path.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String makeTimeString(Context context, long secs) {
        return ((Mironid) context.getApplicationContext()).makeTimeString(secs);
    }

    /** The device's playlists (item 3, with the playlist's id), then a new one (item 4). */
    public static void makePlaylistMenu(Context context, SubMenu sub) {
        // Cleared first so that showing the menu again does not stack a second copy of every
        // playlist.
        sub.clear();
        // Rows come sorted by name and are all added with order 0, so the menu keeps that order.
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, null, null,
                MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                Intent intent = new Intent();
                // The playlist's id rides on the row's intent under "playlist", since every
                // playlist row shares the same item id.
                intent.putExtra("playlist", c.getLong(0));
                sub.add(1, Defs.PLAYLIST_SELECTED, 0, c.getString(1)).setIntent(intent);
            }
            c.close();
        }
        // Added even when the query failed, so the menu always offers a new playlist.
        sub.add(1, Defs.NEW_PLAYLIST, 0, R.string.new_playlist);
    }

    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        // New members go after the existing ones: the current member count becomes the first play
        // order. For example, a playlist of 3 songs given two ids stores play orders 3 and 4. A
        // failed count query leaves base at 0.
        int base = 0;
        Cursor c = query(context, uri, new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER }, null, null, null);
        if (c != null) {
            base = c.getCount();
            c.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
        }
        // One bulk insert writes all the rows; an empty ids array writes nothing.
        resolver.bulkInsert(uri, values);
    }

    public static void setRingtone(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        } catch (RuntimeException e) {
            // not allowed to change settings
        }
    }

    /**
     * Compares without regard to case, so "alpha" sorts before "Beta" even though plain String
     * order puts "Beta" first.
     */
    private static final Comparator<String> FOLDER_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return a.compareToIgnoreCase(b);
        }
    };

    public static void sortFolders(List<String> folders) {
        // Collections.sort is stable, so names that are equal apart from case keep their order.
        Collections.sort(folders, FOLDER_ORDER);
    }

    public static void sortSongs(List<Song> songs) {
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song a, Song b) {
                // String.valueOf turns a null title into the text "null", so such songs sort under
                // n instead of throwing.
                return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
            }
        });
    }
}
