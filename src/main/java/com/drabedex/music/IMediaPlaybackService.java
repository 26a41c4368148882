package com.drabedex.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.drabedex.types.Song;

/**
 * What the screens ask of MediaPlaybackService, in the form aidl gives. The service runs in the
 * app's process, so Stub.asInterface hands back the service's own binder.
 */
public interface IMediaPlaybackService extends IInterface {

    /** Plays the MediaStore audio ids, starting at position. */
    void open(long[] list, int position) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    void prev() throws RemoteException;

    void next() throws RemoteException;

    /** In milliseconds. */
    long duration() throws RemoteException;

    long position() throws RemoteException;

    long seek(long pos) throws RemoteException;

    Song getSong() throws RemoteException;

    long getAudioId() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    long[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    void moveQueueItem(int from, int to) throws RemoteException;

    /** Removes the queue's positions first to last; returns how many were removed. */
    int removeTracks(int first, int last) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    void setShuffleMode(int shufflemode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    void setRepeatMode(int repeatmode) throws RemoteException;

    /** Stops the music after seconds; 0 cancels. */
    void setTimer(int seconds) throws RemoteException;

    void requestPlayinfo() throws RemoteException;

    void updatePlayinfo() throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "com.drabedex.music.IMediaPlaybackService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMediaPlaybackService ? (IMediaPlaybackService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
