/*
 * Tracks playback of the current song and reports it to a remote service. open, resume, pause,
 * stop and the two playinfo requests drive a Handler whose messages count played time, fetch song
 * info, send queued scrobbles, toggle location updates and push lyrics. Once a song has played
 * half its length or 15 minutes, a ScrobbleItem is queued, and ScrobbleTask sends items one at a
 * time, backing off on failure. Repeated failures are parked in a SQLite cache that is read back
 * into the queue at construction, and after a success that leaves the queue empty. PlayinfoTask
 * fetches the server's id, version, lyrics and artwork, stores them in a local song table keyed by
 * the player's pid, and may start lyrics or album art uploads; open must precede resume, since
 * resume and the timer read the current song.
 */
package com.drabedex.music;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.drabedex.error.DrabedexError;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Album;
import com.drabedex.types.Artist;
import com.drabedex.types.Song;
import com.drabedex.util.AppUtil;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class Scrobbler {
	
	private static final String TAG = "Scrobbler";
	private static final boolean DEBUG = false;
	
	/**
	 * Message codes for mHandler; each case in handleMessage schedules, reschedules or cancels its
	 * own follow-up work.
	 */
	private static final int TIMER = 1;
	private static final int PLAYINFO = 2;
	private static final int SCROBBLE = 3;
	private static final int LOCATION_ON = 4;
	private static final int LOCATION_OFF = 5;
	private static final int LYRICS_SET = 6;

	/**
	 * Location updates are requested every 30 minutes (30*60*1000 = 1,800,000 ms) when sharing is
	 * on, and switched off again 5 seconds later.
	 */
	private static final int LOCATION_ON_INTERVAL = 30*60*1000;
	private static final int LOCATION_OFF_INTERVAL = 5*1000;
	/**
	 * The delay between scrobble sends starts at 5 s and doubles on each failure up to 5000*256 =
	 * 1,280,000 ms, which is eight doublings.
	 */
	private static final int SCROBBLE_INTERVAL_DEFAULT = 5000;
	private static final int SCROBBLE_INTERVAL_MAX = 5000*256;
	private static final int SCROBBLE_FAIL_THRESHOLD = 5;
	
	private Context mContext;
    private SongDataHelper mDB;
    private ScrobbledSongCacheDataHelper mScrobbleDB;
    
    private Song mSong;
    
    private PlayinfoTask mPlayinfoTask;
    private LyricsSetTask mLyricsSetTask;
    
    /**
     * Milliseconds played of the current song; -1 means nothing is being counted, either because
     * no song is open or because this song has already been queued for scrobbling.
     */
    private int mPlayedTime = -1;
    /**
     * Set by open so that only the first resume after opening marks the now-listening flag to be
     * sent with play info.
     */
    private boolean mIsFirstResume;
    private boolean mNeedSendNowlisten;
    
    private long mScrobbleInterval = SCROBBLE_INTERVAL_DEFAULT;
    private Queue<ScrobbleItem> mQueue = new LinkedList<ScrobbleItem>();
    ScrobbleItem[] scrobbleCachedItems = null; 
    
    public Scrobbler(Context context) {
    	mContext = context;
    	// Starts the location cycle; the first LOCATION_ON fires after 30 minutes.
    	mHandler.sendEmptyMessageDelayed(LOCATION_ON, LOCATION_ON_INTERVAL);
    	
    	mDB = new SongDataHelper(context);
    	mScrobbleDB = new ScrobbledSongCacheDataHelper(context);
    	
    	// Items cached from earlier failures are queued first, and sending starts at once if there
    	// are any.
    	queueFromDB();
    	if (mQueue.size() > 0) {
    		mHandler.sendEmptyMessage(SCROBBLE);
    	}
    }
    
    /**
     * Resolves a content Uri to a file path from the MediaStore DATA column of the first row; the
     * query must return a cursor with at least one row.
     */
    private String getPath(Uri uri) {
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
    	int column_index = cursor
    			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	cursor.moveToFirst();
    	return cursor.getString(column_index);
    }
    
    public void resetDB() {
    	mDB.resetTable();
    	mScrobbleDB.resetTable();
    }
    
    /**
     * Appends every cached scrobble to the in-memory queue, skipping rows with id -1 and no title,
     * and re-queues each with on = "0". Cache rows are not deleted here, so a row stays until
     * deleteScrobbledItemByTime removes it after a successful send.
     */
    public void queueFromDB() {
    	scrobbleCachedItems = null;
    	
    	if(mScrobbleDB.dbCount() > 0) {
        	scrobbleCachedItems = new ScrobbleItem[mScrobbleDB.dbCount()];
    		scrobbleCachedItems = mScrobbleDB.getCachedScrobbledItem();
        	
    	}		

    	if(scrobbleCachedItems != null) {
    	    for(ScrobbleItem dbSong: scrobbleCachedItems) {
            	if(dbSong.song.id != -1 || dbSong.song.title != null) {
            		mQueue.add(new ScrobbleItem(dbSong.song, dbSong.date_scrobbled, "0"));
            	}
    	    }
    	}
    }
    
    /**
     * Writes every queued item to the cache, by server id when positive and by title, album,
     * artist and length otherwise; the queue itself is left as it is. An item whose date is
     * already cached fails the unique date index, so no duplicate row is written.
     */
    public void saveQueueOnDB() {
    	if (!mQueue.isEmpty()) {
    		for (ScrobbleItem item : mQueue) {
    			if(item.song.id > 0) {
    				mScrobbleDB.putScrobbledItemWithId(item.song.id, item.date_scrobbled);
    			} else {
    				mScrobbleDB.putScrobbledItemWithTag(item.song, item.date_scrobbled);
    			}
    		}			
    	}
    	
    }
    
    /**
     * Resets timing for a new song and fills its id, version, artwork and lyrics from the local
     * song table when the stored title matches. Play info is scheduled 2 seconds later; a quick
     * skip to another song removes the pending message, so only the latest song is looked up. The
     * timer is started by resume, not here.
     */
    public void open(Song song) {
    	mSong = song;
		mPlayedTime = 0;
		mIsFirstResume = true;
		mNeedSendNowlisten = false;
		
    	mDB.getSong(mSong);
    	mPlayinfoTask = null;
    	mHandler.removeMessages(PLAYINFO);
    	
    	mHandler.removeMessages(TIMER);
    	mHandler.sendEmptyMessageDelayed(PLAYINFO, 2000);
    }
    
    /**
     * On the first resume after open, the next play info request carries the now-listening flag;
     * if the pending PLAYINFO has already run, another is scheduled. The one-second timer runs
     * only when sync is on and the song is at least 90 seconds long, so a length of 89,999 ms
     * gives 89 and is never counted.
     */
    public void resume() {
    	if (mIsFirstResume) {
    		mNeedSendNowlisten = true;
    		mIsFirstResume = false;
    		if (!mHandler.hasMessages(PLAYINFO)) {
    			mHandler.sendEmptyMessageDelayed(PLAYINFO, 2000);
    		}
    	}
    	if (Preferences.getSync() && mSong.length/1000 >= 90 && !mHandler.hasMessages(TIMER)) {
			mHandler.sendEmptyMessageDelayed(TIMER, 1000);
		}
    }
    
    public void pause() {
    	mHandler.removeMessages(TIMER);
    }
    
    /**
     * Cancels timing and pending play info and clears the song; resume must not be called again
     * before open, since it reads mSong.length.
     */
    public void stop() {
    	pause();
    	mHandler.removeMessages(PLAYINFO);
    	mPlayinfoTask = null;
    	mSong = null;
    	mPlayedTime = -1;
    }
    
    /**
     * Pending play info is sent now instead of after its delay. After a finished lookup, a song
     * without a server id (negative) is looked up again, while one with an id only re-announces
     * its metadata through the service; while a task is running nothing happens. mContext must be
     * the MediaPlaybackService for the cast to succeed.
     */
    public void requestPlayinfo() {
    	if (mHandler.hasMessages(PLAYINFO)) {
    		mHandler.removeMessages(PLAYINFO);
    		mHandler.sendEmptyMessage(PLAYINFO);
    	} else if (mPlayinfoTask != null && mPlayinfoTask.getStatus() == AsyncTask.Status.FINISHED) {
    		if (mSong.id < 0) {
    			mPlayinfoTask = new PlayinfoTask();
    			mPlayinfoTask.execute(new Song[]{mSong});
    		} else {
    			((MediaPlaybackService) mContext).notifyChange("com.drabedex.metareceived");
    		}
    	}
    }
    
    /**
     * Like requestPlayinfo, but it always re-queries after a finished lookup and marks the request
     * to send the now-listening flag. It also restarts a stopped timer, turning mPlayedTime from
     * -1 back to 0, so an already scrobbled song can be counted and scrobbled again.
     */
    public void updatePlayinfo() {
    	if (mSong == null) {
    		return;
    	}
    	if (mHandler.hasMessages(PLAYINFO)) {
    		mHandler.removeMessages(PLAYINFO);
    		mHandler.sendEmptyMessage(PLAYINFO);
    	} else if (mPlayinfoTask != null && mPlayinfoTask.getStatus() == AsyncTask.Status.FINISHED) {
    		mNeedSendNowlisten = true;
			mPlayinfoTask = new PlayinfoTask();
			mPlayinfoTask.execute(new Song[]{mSong});
    	}
    	if (Preferences.getSync() && mSong.length/1000 >= 90 && !mHandler.hasMessages(TIMER)) {
			if (mPlayedTime < 0) {
				mPlayedTime = 0;
			}
			mHandler.sendEmptyMessageDelayed(TIMER, 1000);
		}
    }
    
    /**
     * Bound to the looper of the thread that creates the Scrobbler; AsyncTask post-execute
     * callbacks run on the main thread, so queue and song state are shared without locks only when
     * the Scrobbler is created on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMER:
                    // Scrobble once half the song or 15 minutes have been played
                    if (mPlayedTime >= 0) {
	                	// Each tick adds 1000 ms. A 4-minute song (240,000 ms) is queued on the
	                	// 120th tick, and a 40-minute song after 900 ticks at the 15-minute cap;
	                	// setting -1 stops the counting while the tick keeps rescheduling itself.
	                	mPlayedTime += 1000;
						if (mPlayedTime >= mSong.length/2 || mPlayedTime >= 15*60*1000) {
							mPlayedTime = -1;
							if (Preferences.getSync()) {
								// Items queued live carry on = "1"; retried and cached items are
								// sent with "0".
								mQueue.add(new ScrobbleItem(mSong, TimeUtil.getCurrentDateTime(), "1"));
							}
							// A SCROBBLE message that is already pending will pick up the new
							// item, so no second send is scheduled and the back-off delay is kept.
							if(!mHandler.hasMessages(SCROBBLE)) {
								mHandler.sendEmptyMessage(SCROBBLE);
							}
						}
                    }
					// The tick reschedules even after counting has stopped, so it runs until pause
					// or stop removes it.
					mHandler.sendEmptyMessageDelayed(TIMER, 1000);
                    break;
                case PLAYINFO:
					mPlayinfoTask = new PlayinfoTask();
					mPlayinfoTask.execute(new Song[]{mSong});
                    break;
                case SCROBBLE:
					if (!mQueue.isEmpty()) {
						// Only one item is sent per message; ScrobbleTask schedules the next send
						// when it finishes.
						new ScrobbleTask().execute(new ScrobbleItem[]{mQueue.remove()});
					}
                    break;
                case LOCATION_ON:
                	// When sharing is off, the check is simply repeated every 30 minutes without
                	// requesting updates.
                	if (Preferences.getShareLoc()) {
                		AppUtil.getMironid(mContext).requestLocationUpdates(true);
                		mHandler.sendEmptyMessageDelayed(LOCATION_OFF, LOCATION_OFF_INTERVAL);
                	} else {
                		mHandler.sendEmptyMessageDelayed(LOCATION_ON, LOCATION_ON_INTERVAL);
                	}
                	break;
                case LOCATION_OFF:
                	AppUtil.getMironid(mContext).removeLocationUpdates();
                	mHandler.sendEmptyMessageDelayed(LOCATION_ON, LOCATION_ON_INTERVAL);
                	break;
                case LYRICS_SET:
                	// Uploads lyrics read from the current song's file tags.
                	mLyricsSetTask = new LyricsSetTask();
                	mLyricsSetTask.execute(new Song[]{mSong});
                	break;
            }
        }
    };
    
    /**
     * One pending scrobble: the song, the play time used both as the send timestamp and as the
     * cache key, and the on flag passed to the server.
     */
    private static class ScrobbleItem {
    	public Song song;
    	public long date_scrobbled;
    	public String on = "0";
    	private int mFailCounter;
    	
    	public ScrobbleItem() {};
    	
    	public ScrobbleItem(Song s, long d) {
    		song = s;
    		date_scrobbled = d;
    		mFailCounter = 0;
    	}
    	
    	public ScrobbleItem(Song s, long d, String o) {
    		song = s;
    		date_scrobbled = d;
    		mFailCounter = 0;
    		on = o;
    	}
    	
    	/**
    	 * Counts a failure and reports whether the limit is passed. With a threshold of 5, the
    	 * first five calls return false and the sixth returns true, so an item is sent up to six
    	 * times before it is cached; call it only once per failure, since each call raises the
    	 * counter.
    	 */
    	public boolean isFailed() {
    		mFailCounter++;
    		return mFailCounter > SCROBBLE_FAIL_THRESHOLD;
    	}
    }
    
    /**
     * Sends one item, identified by server id when positive and by its tag fields otherwise.
     */
    private class ScrobbleTask extends AsyncTask<ScrobbleItem, Void, Song> {
        private static final String TAG = "ScrobbleTask";
        private static final boolean DEBUG = false;
        
        private ScrobbleItem mItem;
        private long mTimeScrobbled;
    	private Exception mException;
    	
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Song doInBackground(ScrobbleItem ... params) {
            try {
            	mItem = params[0];
            	// The timestamp is kept because it is the key for deleting or writing the cache
            	// row after the send.
            	mTimeScrobbled = mItem.date_scrobbled;
            	// Length is sent in whole seconds, so 215,400 ms becomes "215". The album may be
            	// null, but a null artist throws inside the try and is handled as a failed send.
            	return mItem.song.id > 0 ?
		            	AppUtil.getDrabedex(mContext).scrobble(Long.toString(mItem.date_scrobbled), Long.toString(mItem.song.id), mItem.on) :
		            	AppUtil.getDrabedex(mContext).scrobble(Long.toString(mItem.date_scrobbled), mItem.song.artist.name, mItem.song.album != null ? mItem.song.album.name : null, mItem.song.title, Integer.toString(mItem.song.length/1000), mItem.on);
            } catch (Exception e) {
            	mException = e;
            	return null;
            }
        }
        
        @Override
        protected void onPostExecute(Song result) {
        	// On success the back-off resets and any cache row with the same timestamp is removed;
        	// once the queue has drained, cached items are loaded again.
        	if (result != null) {
				mScrobbleInterval = SCROBBLE_INTERVAL_DEFAULT;
				mScrobbleDB.deleteScrobbledItemByTime(mTimeScrobbled);
				if (mQueue.isEmpty()) {
					queueFromDB();
				}
			} else if ( mException != null &&
					mException instanceof DrabedexError && 
					mException.getMessage().equals("id_not_exist") ) {
				
				// The server rejected the song id, so the item is dropped rather than retried, and
				// its cache row is removed.
				mScrobbleDB.deleteScrobbledItemByTime(mTimeScrobbled);
			} else {
		    	// Other failures are retried from memory with on = "0" until isFailed reports the
		    	// limit; then the item goes to the cache and leaves the queue. Either way the
		    	// delay doubles, for example 5000, 10000, 20000 ms.
		    	if(!mItem.isFailed()) {
			    	mItem.on = "0";
					mQueue.add(mItem);
				} else {
					if(mItem.song.id > 0) {
						mScrobbleDB.putScrobbledItemWithId(mItem.song.id, mTimeScrobbled);
					} else {
						mScrobbleDB.putScrobbledItemWithTag(mItem.song, mTimeScrobbled);
					}
				}
				mScrobbleInterval = Math.min(mScrobbleInterval*2, SCROBBLE_INTERVAL_MAX);
			}
            // Schedules the next send after the current interval unless one is already scheduled.
            if (!mQueue.isEmpty() && !mHandler.hasMessages(SCROBBLE)) {
            	mHandler.sendEmptyMessageDelayed(SCROBBLE, mScrobbleInterval);
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Looks up the server record for a song and reports now-listening and location. The result
     * updates the local table and, if the user is still on the same song, the live Song.
     */
    private class PlayinfoTask extends AsyncTask<Song, Void, Song> {
        private static final String TAG = "PlayinfoTask";
        private static final boolean DEBUG = false;

		private Song mSong2;
		private boolean mNeedSendNowlisten2;
		private Exception mException;
    	Location mLocation; 
    	
        @Override
        protected void onPreExecute() {
			// The flag and location are read on the main thread before the background call, so
			// later changes to mNeedSendNowlisten don't affect this request.
			if (Preferences.getSync()) {
				mNeedSendNowlisten2 = mNeedSendNowlisten;
			} else {
				mNeedSendNowlisten2 = false;
			}
			mLocation = AppUtil.getMironid(mContext).getLastKnownLocation();
        }
        
        @Override
        protected Song doInBackground(Song ... params) {
            try {
            	mSong2 = params[0];
            	// Songs with a server id send the id and cached version; others send artist,
            	// album, title and length in seconds. The flag is "1" or null, and the coordinates
            	// are null when no location is known.
            	return mSong2.id > 0 ?
						AppUtil.getDrabedex(mContext).playinfo(
								Long.toString(mSong2.id),
								mSong2.version,
								mNeedSendNowlisten2 ? "1" : null,
								mLocation != null ? Double.toString(mLocation.getLatitude()) : null,
								mLocation != null ? Double.toString(mLocation.getLongitude()) : null ) :
						AppUtil.getDrabedex(mContext).playinfo(
								mSong2.artist.name,
								mSong2.album != null ? mSong2.album.name : null,
								mSong2.title,
								Integer.toString(mSong2.length/1000),
								mNeedSendNowlisten2 ? "1" : null,
								mLocation != null ? Double.toString(mLocation.getLatitude()) : null,
								mLocation != null ? Double.toString(mLocation.getLongitude()) : null);
            } catch (Exception e) {
            	mException = e;
            }
            // A failed call returns null with mException set; a successful one returns the
            // server's Song.
            return null;
        }
        
        @Override
        protected void onPostExecute(Song result) {
        	// The flag is cleared whatever the outcome, so the now-listening notice goes with one
        	// request unless updatePlayinfo or the id_not_exist retry sets it again.
        	mNeedSendNowlisten = false;
			// Replies are matched to the current song by pid; a reply for a song the user has
			// already left only updates the local table and sends the profile broadcast.
			boolean playingSong = (mSong != null) && (mSong.pid == mSong2.pid);

			if (result != null) {
				// A positive version means the server returned full data; the row is stored under
				// the local pid and title so that getSong can match it on the next open.
				if (result.version > 0) {
					result.pid = mSong2.pid;
					result.title = mSong2.title;
	        		mDB.setSong(result);
	        	}
				if (result.ontour == 1 && playingSong) {
					mSong.ontour = result.ontour;
					mSong.artist.id = result.artist.id;
					mSong.artist.name = result.artist.name;
				}
	        	if ((mSong != null) && (mSong.pid == mSong2.pid)) {
	        		mSong.id = result.id;
	        		if (result.version > 0) {
		        		mSong.version = result.version;
		        		// Empty server lyrics schedule an upload from the file's tags one second
		        		// later; pending LYRICS_SET messages are removed first, so only one upload
		        		// is scheduled.
		        		if (TextUtils.isEmpty(result.lyrics)) {
		        			mHandler.removeMessages(LYRICS_SET);
		        			mHandler.sendEmptyMessageDelayed(LYRICS_SET, 1000);
		        		} else {
		        			mSong.lyrics = result.lyrics;
		        		}
		        		
		        		// A local photo given as a Uri with a scheme is kept when its stream can
		        		// be opened and closed; if an IOException is thrown, the server artwork
		        		// replaces it.
		        		if (!TextUtils.isEmpty(mSong2.photo) && Uri.parse(mSong2.photo).getScheme() != null) {
		        			boolean ok = false;
		        			try {
		        				Uri uri = Uri.parse(mSong2.photo);
		        				InputStream is = mContext.getContentResolver().openInputStream(uri);
		        				@SuppressWarnings("unused")
		        				Bitmap test = BitmapFactory.decodeStream(is);
		        				ok = true;
		        				is.close();
		        			} catch (IOException e) {
		        			}
		        			if (!ok) {
			            		mSong.photo = result.photo;
		        			}
		        		} else if (!TextUtils.isEmpty(mSong.photo) && !mSong.photo.startsWith("http")) {
		        			// A local file path without a scheme is kept and, when the server has
		        			// no artwork, uploaded as the album art.
		        			if (TextUtils.isEmpty(result.photo)) {
			        			new AlbumartUploadTask().execute(new Song[]{mSong});
		        			}
		        		} else {
		        			// Otherwise the photo is empty or an http address, so the server
		        			// artwork is used.
		        			mSong.photo = result.photo;
		        		}
	        		}
	        	}
	        	mContext.sendBroadcast(new Intent("com.drabedex.INTENT_PROFILE_CHANGED"));
            } else if (mException != null && 
           				mException instanceof DrabedexError &&
           				mException.getMessage().equals("id_not_exist") ) {
        		// The server no longer knows the id, so the song is reset to id -1 and looked up
        		// again by its tags, carrying over this request's now-listening flag. No metadata
        		// notice is sent until that lookup returns.
        		playingSong = false;
        		if (mSong != null && mSong.pid == mSong2.pid) {
        			mSong.id = -1;
        			mNeedSendNowlisten = mNeedSendNowlisten2;
	            	mPlayinfoTask = new PlayinfoTask();
	    			mPlayinfoTask.execute(new Song[]{mSong});
        		}
            }
        	// Only a reply for the song still playing announces new metadata through the service.
        	if (playingSong) {
        		((MediaPlaybackService) mContext).notifyChange("com.drabedex.metareceived");
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
	
    /**
     * Reads lyrics from the song file's tags and, when any are found, sends them for the song's
     * server id; exceptions are stored in mException and go no further.
     */
    private class LyricsSetTask extends AsyncTask<Song, Void, Void> {
        private static final String TAG = "LyricsSetTask";
        private static final boolean DEBUG = false;

        private String lyrics;
		private Exception mException;
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Song ... params) {
            try {
				if (params[0] != null) {
					lyrics = getLyricsFromFile(params[0].path);	
					if (!TextUtils.isEmpty(lyrics)) {
						AppUtil.getDrabedex(mContext).songLyricsSet(params[0].id, lyrics);
					}
				}
            } catch (Exception e) {
            	mException = e;
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        }
        
        @Override
        protected void onCancelled() {
        }
    }
	
    /**
     * Decodes the local album art file, compresses it to JPEG at quality 85 and uploads it for the
     * song's server id. A file that fails to decode makes compress throw, and the exception is
     * only printed.
     */
    private class AlbumartUploadTask extends AsyncTask<Song, Void, Void> {
        private static final String TAG = "AlbumartUploadTask";
        private static final boolean DEBUG = false;

        @Override
        protected Void doInBackground(Song ... params) {
            try {
            	Song song = params[0];
    			ByteArrayOutputStream stream = new ByteArrayOutputStream();
    			Bitmap b = BitmapFactory.decodeFile(song.photo, ImageUtil.getDefaultBitmapOptions());
    			b.compress(Bitmap.CompressFormat.JPEG, 85, stream);
				AppUtil.getDrabedex(mContext).setAlbumart(Long.toString(song.id), stream);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return null;
        }
    }
    
    @SuppressWarnings("unused")
	private String getLyricsFromFile(String path) {
		File file = new File(path);
	
		String ret = "";
		try {
			AudioFile f = AudioFileIO.read(file);
			Tag tag = f.getTag();
		
			ret = tag.getFirst(FieldKey.LYRICS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
    
    /**
     * Local table of server song data keyed by the player's pid; the unique index allows at most
     * one row per pid.
     */
    public static class SongDataHelper extends SQLiteOpenHelper {
    	private static final String DB_NAME  = "drabedex.db";
    	private static final int DB_VERSION = 1;
    	
    	public SongDataHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
    	}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String query = 
					"CREATE TABLE " +
					"song " +
					"(" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"title TEXT NOT NULL, " +
						"id INTEGER NOT NULL, " +
						"pid INTEGER NOT NULL, " +
						"version INTEGER NOT NULL, " +
						"albumart TEXT, " +
						"lyrics TEXT" +
					")";
			db.execSQL(query);
			
			query =
					"CREATE UNIQUE INDEX " +
					"idx_pid " +
					"ON song " +
					"(" +
						"pid" +
					")";
			db.execSQL(query);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String query = 
				"DROP TABLE IF EXISTS " +
				"song";
			
			db.execSQL(query);
			onCreate(db);
		}
		
		public void resetTable() {
			SQLiteDatabase db = getWritableDatabase();
			String query = 
				"DELETE FROM " +
				"song";
			db.execSQL(query);
			db.close();
		}
		
		/**
		 * Fills song from the row with its pid when the stored title equals song.title, and
		 * returns true. A title mismatch means the pid now refers to a different track, so the
		 * stale row is deleted and false is returned. A local photo that is not an http address is
		 * kept over the stored albumart; song.title must be non-null.
		 */
		public boolean getSong(Song song) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(
            		"song", 
    				new String[]{"title", "id", "version", "albumart", "lyrics"}, 
    				"pid = ?",
    				new String []{Long.toString(song.pid)}, 
    				null, null, null);
            boolean retValue;
            if (cursor != null && cursor.moveToFirst()) {
				if (song.title.equals(cursor.getString(0))) {
					song.id = cursor.getLong(1);
					song.version = cursor.getInt(2);
					if (TextUtils.isEmpty(song.photo) || song.photo.startsWith("http")) {
						song.photo = cursor.getString(3);
					}
					song.lyrics = cursor.getString(4);
					cursor.close();
					db.close();
					retValue = true;
				} else {
					cursor.close();
					db.close();
					db = getWritableDatabase();
					String query = 
						"DELETE FROM " +
						"song WHERE pid = " + song.pid;
					db.execSQL(query);
					db.close();
					retValue = false;
				}
            } else {
				if (cursor != null) {
				    cursor.close();
				}
				retValue = false;
			}
            return retValue;
		}
		
		/**
		 * Replaces the row for song.pid; the old row is deleted first so that the unique pid index
		 * accepts the insert.
		 */
		public void setSong(Song song) {
			SQLiteDatabase db = getReadableDatabase();
			String query = 
				"DELETE FROM " +
				"song WHERE pid = " + song.pid;
			db.execSQL(query);
			db.close();
			
			db = getWritableDatabase();
			ContentValues value = new ContentValues();
			value.put("title", song.title);
			value.put("id", song.id);
			value.put("version", song.version);
			value.put("albumart", song.photo);
			value.put("lyrics", song.lyrics);
			value.put("pid", song.pid);
			db.insert("song", null, value);
			db.close();
		}
		
		/**
		 * Deletes by server id, not by pid, so several rows can be removed at once.
		 */
		public void deleteSong(long id) {
			SQLiteDatabase db = getReadableDatabase();
			String query = 
				"DELETE FROM " +
				"song WHERE id = " + id;
			db.execSQL(query);
			db.close();
		}
    }

    /**
     * Cache of scrobbles that could not be sent; the unique date index lets the play timestamp
     * identify each row.
     */
    private static class ScrobbledSongCacheDataHelper extends SQLiteOpenHelper {
    	private static final String DB_NAME  = "scrobblecache.db";
    	private static final int DB_VERSION = 1;
    	
		public ScrobbledSongCacheDataHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String query = 
					"CREATE TABLE " +
					"scrobbledItem " +
					"(" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"id INTEGER NOT NULL, " +
						"title TEXT , " +
						"albumname TEXT, " +
						"artistname TEXT, " +
						"length INTEGER, " +
						"date INTEGER NOT NULL" + 
					") ";
			db.execSQL(query);
			
			query =	"CREATE UNIQUE INDEX " +
					"idx_date " +
					"ON scrobbledItem " +
					"(" +
						"date" +
					")";
			db.execSQL(query);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String query = 
				"DROP TABLE IF EXISTS " +
				"scrobbledItem";
			
			db.execSQL(query);
			onCreate(db);
		}
		
		/**
		 * Returns all cached rows ordered by date, oldest first. A row with a positive id gives a
		 * song with only its id set, while others rebuild title, album, artist and length; an
		 * empty table yields an empty array.
		 */
		public ScrobbleItem[] getCachedScrobbledItem() {
			
			SQLiteDatabase db = getReadableDatabase();

			Cursor cursor = db.query("scrobbledItem", 
					new String[]{"id", "title", "albumname", "artistname", "length", "date"}, 
					null, 
					null, 
					null, 
					null, 
					"date");
			
			int count = cursor.getCount();
			ScrobbleItem[] scrobbleItems = new ScrobbleItem[count];

			int i = 0;
            if (cursor != null && cursor.moveToFirst()) {
            	do {
					Song song = new Song();
					ScrobbleItem scrobble = new ScrobbleItem();
					scrobble.date_scrobbled = cursor.getLong(5);

					song.id = cursor.getLong(0);
					
	    			if (song.id > 0) {
	    				scrobble.song = song;
	    			} else {
        				song.title = cursor.getString(1);

        				Album album = new Album();
						album.name = cursor.getString(2);
	    				song.album = album;

	    				Artist artist = new Artist();
						artist.name = cursor.getString(3);
	    				song.artist = artist;

						song.length = cursor.getInt(4);

						scrobble.song = song;
		            	scrobble.on = "0";
	    			}
	    			scrobbleItems[i] = scrobble;
					i++;
            	} while (cursor.moveToNext());

        		cursor.close();
            } else {
				if (cursor != null) {
				    cursor.close();
				}
			}

        	return scrobbleItems;
		}
		
		/**
		 * count(_id) always returns one row, so the count is read from its first column, giving 0
		 * for an empty table.
		 */
		public int dbCount() {
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.rawQuery("select count(_id) from scrobbledItem", null);
			int count = c.getCount();
			if (count != 0) {
				c.moveToFirst();
				count = c.getInt(0);
			}
			c.close();
			db.close();
			return count;
		}

		public void resetTable() {
			SQLiteDatabase db = getWritableDatabase();
			String query = 
				"DELETE FROM " +
				"scrobbledItem";
			db.execSQL(query);
			db.close();
		}

		/**
		 * Deletes by timestamp and returns true when a row matched; an item that was never cached
		 * deletes nothing.
		 */
		public boolean deleteScrobbledItemByTime(long date) {
			SQLiteDatabase db = getWritableDatabase();
			int r = db.delete("scrobbledItem", "date = ?", new String[]{"" + new Long(date).toString()});
			db.close();
			return r > 0;
		}
    
		/**
		 * The insert returns -1 on failure, such as a date already present under the unique index,
		 * and the method then returns false.
		 */
		public boolean putScrobbledItemWithId(long id, long date) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues value = new ContentValues();
			value.put("id", id);
			value.put("date", date);
			long r = db.insert("scrobbledItem", null, value);
			db.close();
			return r != -1;
		}

		public boolean putScrobbledItemWithTag(Song song, long date) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues value = new ContentValues();
			// id -1 marks a row identified by tags, which getCachedScrobbledItem reads back as a
			// song without a server id.
			value.put("id", -1);
			value.put("title", song.title);
			value.put("albumname", song.album != null ? song.album.name : null);
			value.put("artistname", song.artist.name);
			value.put("length", song.length);
			value.put("date", date);
			long r = db.insert("scrobbledItem", null, value);
			db.close();
			return r != -1;
		}
    }

}
