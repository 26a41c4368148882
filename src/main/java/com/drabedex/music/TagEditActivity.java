/*
 * Shows and edits the title, artist, album and cover art tags of the audio files in one folder,
 * starting at the file of the Song passed in the intent. onCreate lists the folder and finds that
 * file's position, and openfile loads the file at that position into the fields. saveID3 and
 * getArtworkFromBugs each run on a worker thread behind a shared progress dialog and report back
 * through processHandler, which updates the UI and then carries out the step held in commandMode.
 * textChanged tracks unsaved edits and decides whether next, prev, back and done ask first through
 * DIALOG_SAVE.
 */
package com.drabedex.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.R;
import com.drabedex.app.ActivityWithCustomTitle;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Song;
import com.drabedex.util.ImageUtil;
import com.drabedex.widget.view.MusicArtworkView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.datatype.Artwork;

public class TagEditActivity extends ActivityWithCustomTitle
{
/**
 * Static, so it is shared by every instance; setStartProcess fills it and the handler clears it
 * after each message.
 */
private static ProgressDialog progressDialog;
private Handler processHandler;
private Thread processThread;

/**
 * Message codes for processHandler and dialog ids for showDialog; they only need to differ from
 * each other within their own group.
 */
private static final int MESSAGE_GET_IMAGE = 200; 
private static final int SDCARD_MOUNT = 204;
private static final int MESSAGE_SAVE = 203;
private static final int ERROR_READ = 209;
private static final int DIALOG_CHOICE = 205;
private static final int DIALOG_ENCODING = 206; 
private static final int DIALOG_SAVE = 207;
private static final int SAVE_WARNING = 208;

/**
 * Follow-up steps held in commandMode and run after a save or after the user declines to save.
 */
private static final int NEXT = 103;
private static final int PREV = 104;
private static final int FINISH = 105;

/**
 * Cover fetched by getArtworkFromBugs; saveID3 writes it into the tag only while it is non-null.
 */
private Bitmap artwork;
private int index = 0;
/**
 * folderPath has no trailing slash, so every path built from it adds "/" before the file name.
 */
private String folderPath, filename, mPath;
private AudioFile f;
private Tag tag;

private File dir;
private File[] contents;
/**
 * True once a field or the artwork has changed since the last load or save; it decides whether
 * leaving the file asks about saving first.
 */
private boolean textChanged = false;
/**
 * Set by a successful save and read in onPause to start a media rescan.
 */
private boolean saveDone = false;

private Song mSong;
private long mSongId;

private TextView mFilename, mFolderpath;
private EditText mtitle, martist, malbum;
private ImageButton nextButton, prevButton, encodingButton;
private Button artworkButton, saveButton;
private MusicArtworkView musicArtworkView;

/**
 * -1 means nothing follows a save; NEXT, PREV or FINISH names the step to run after it.
 */
private int commandMode;
/**
 * Index into choices and into the charset switch of setEncodingText; both use the same order.
 */
private int encodingChoices;

/**
 * Five versions of the current title, one per charset, filled by openfile and shown as the items
 * of DIALOG_ENCODING.
 */
private CharSequence[] choices = new CharSequence[] { "", "", "", "", "" }; 

private SongDataHelper mDB;

@Override
protected void onCreate(Bundle savedInstanceState)
   {
   super.onCreate(savedInstanceState);
   setContentView(R.layout.tag_edit_activity);
   // Puts the jaudiotagger tag library into its Android mode before any file is read.
   TagOptionSingleton.getInstance().setAndroid(true);
   setHandler( );
   
   initPlayerCustomTitle( );
   setCustomTitle(getString(R.string.tagedit_title));
   
   // set right button icon
   setRightImageButton(R.drawable.btn_done_dark_right, new View.OnClickListener() 
		{
	   @Override 
	   public void onClick(View view)
			{
		   // Unsaved edits route the exit through the save prompt, which calls finish after the
		   // save or after the user declines.
		   if (textChanged) {
				commandMode = FINISH;
				showDialog(DIALOG_SAVE);
			} else {
				finish();
			}
			} 
		} ); 
   
   Intent intent = getIntent();
   //// get the intent.
   mSong = (Song)intent.getExtras().getParcelable("song");    

   // The activity needs a non-null, non-empty path; any of these checks failing closes it at once.
   if (mSong == null)
      {
      finish();
      return;
      }
     
   mPath = mSong.path;
   if (mPath == null)
      {
     finish();
      return;
      }
   if (mPath.contentEquals(""))
      {
     finish();
      return;
      }
   
   // Splits the path at its last slash, for example "/sdcard/Music/a.mp3" gives file name "a.mp3"
   // and folder "/sdcard/Music".
   filename = mPath.substring(mPath.lastIndexOf("/") + 1);
   folderPath = mPath.substring(0, (mPath.lastIndexOf("/")));
   mSongId = mSong.id;
   
   setArtwork();
   
   ensureUi();     
   dir = new File(folderPath);
   // contents holds every entry of the folder in the order listFiles returns, and index points
   // into it.
   contents = dir.listFiles();
          
    // Finds where the starting file sits in that listing; if no name matches, index stays 0 and
    // the first entry opens.
    for(int i=0;i<contents.length;i++) {
     if (contents[i].getName().equals(filename)) {index=i; break;}
    }
    
    dir = null;
    
    // Created before openfile because saveID3 uses it after a commit.
    mDB = new SongDataHelper(this);
    openfile(index);  
   
   }

public void onResume() {
	super.onResume();
}

@SuppressLint("WrongCall")
private void setArtwork() {
	musicArtworkView = (MusicArtworkView)findViewById(R.id.artwork);
	musicArtworkView.setSongId(mSongId);
	musicArtworkView.setAlbumId(-1);     
    musicArtworkView.onDraw();  
    musicArtworkView.invalidate();  
}

@Override
public void onPause() 
{
	super.onPause();
	// The broadcasts and the scan of the folder's files let the media library pick up the rewritten tags.
	if (saveDone) { // rescan folder after tags have been saved
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED));
		// Every entry of the folder is rescanned, not only the edited file.
		String[] paths = new String[contents.length];
		for (int i = 0; i < contents.length; i++) paths[i] = contents[i].getAbsolutePath();
        MediaScannerConnection.scanFile(this, paths, null, null);
		// Reports success to the calling activity whenever a save has happened during this
		// session.
		setResult( RESULT_OK );
	}
}

@Override
public void onBackPressed() {
	

	// Same rule as the done button: unsaved edits first go through the save prompt with FINISH as
	// the follow-up.
	if (textChanged) {
			commandMode = FINISH;
			showDialog(DIALOG_SAVE);
	}	
	
	else super.onBackPressed();
	
	return;
}


private void prev() {
	
	index--;
	// Wraps backwards: with 5 files, index 0 becomes -1 and then 4.
	if (index < 0) index = contents.length-1;
	openfile(index);
	
}

private void next() {
	
	index++;
	// Wraps forwards: with 5 files, index 4 becomes 5 and 5 % 5 gives 0.
	index = index % contents.length;
	openfile(index);	
}

private void hideKeyboard() {
	InputMethodManager imm = (InputMethodManager)getSystemService( Activity.INPUT_METHOD_SERVICE);
	// Uses the title field's window token, which belongs to the same window as the other fields.
	imm.hideSoftInputFromWindow(mtitle.getWindowToken(), 0);
}

private void ensureUi()
{
	
	((EditText)findViewById(R.id.blank_edittext)).setInputType(0);
	
	mFilename = (TextView)findViewById(R.id.filename);
	mFolderpath = (TextView)findViewById(R.id.folderpath);

	mtitle = (EditText)findViewById(R.id.title_edittext);
	martist = (EditText)findViewById(R.id.artist_edittext);
	malbum = (EditText)findViewById(R.id.album_edittext);
	
	mtitle.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
		// A tap focuses the field and switches it to plain text input so the soft keyboard can
		// open; the same handling is repeated for artist and album below.
		mtitle.requestFocus(); 
		mtitle.setInputType(InputType.TYPE_CLASS_TEXT); 
		mtitle.setInputType(InputType.TYPE_CLASS_TEXT);	    	 	
		}
	});
	
	martist.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
		martist.requestFocus(); 
		martist.setInputType(InputType.TYPE_CLASS_TEXT); 
		martist.setInputType(InputType.TYPE_CLASS_TEXT);	    	 	
		}
	});
	
	malbum.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
		malbum.requestFocus(); 
		malbum.setInputType(InputType.TYPE_CLASS_TEXT); 
		malbum.setInputType(InputType.TYPE_CLASS_TEXT);	    	 	
		}
	});
	
    // One watcher serves all three fields, so an edit in any of them marks the file as changed.
    mtitle.addTextChangedListener(mNamesFieldWatcher);
    martist.addTextChangedListener(mNamesFieldWatcher);
    malbum.addTextChangedListener(mNamesFieldWatcher); 
    	
	saveButton = (Button)findViewById(R.id.save_button);
	saveButton.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
			commandMode = -1;
			// The first save ever shows SAVE_WARNING, and saving then waits for its Yes button;
			// later saves start at once.
			if (!Preferences.getTagWarningReminderShown()) {
				Preferences.setTagWarningReminderShown(true);
				showDialog(SAVE_WARNING);
			} else {
				saveID3();
			}
		}
	});
	// Stays disabled until the watcher sees an edit.
	saveButton.setEnabled(false);
	
	nextButton = (ImageButton)findViewById(R.id.next_button);
	nextButton.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
		
			// With unsaved edits, the move happens only after the save prompt, either once the
			// save ends or when the user declines.
			if (textChanged) {
				commandMode = NEXT;
				showDialog(DIALOG_SAVE);
				}

			
			else next();			
		}
	});
	
	prevButton = (ImageButton)findViewById(R.id.prev_button);
	prevButton.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
		
			if (textChanged) {
				commandMode = PREV;
				showDialog(DIALOG_SAVE);
				}
			
			else prev();			
		}
	});

	encodingButton = (ImageButton)findViewById(R.id.encoding_imagebutton);
	encodingButton.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
			
			showDialog(DIALOG_ENCODING);			
		}
	});
	
	artworkButton = (Button)findViewById(R.id.artwork_button);
	artworkButton.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View view) {
			
			showDialog(DIALOG_CHOICE);			
		}
	});
	
}

@SuppressLint("WrongCall")
private void openfile(int index) 
{
	try {
		// Both the path and the song id come from the entry at index, so the media id follows the
		// file being shown.
		File file = new File(folderPath + "/" + contents[index].getName());
		mSongId = MusicUtils.getSongForPath(this, folderPath + "/" + contents[index].getName());
		
		// Entries the library cannot read, such as non-audio files in the folder, throw here and
		// end in the catch below.
		f = AudioFileIO.read(file);
		
		tag = f.getTag();
		
		mFilename.setText(contents[index].getName());
		int length = contents.length;
		
		mFolderpath.setText(folderPath + " (" + Integer.toString(this.index+1) + "/" + Integer.toString(length) + ")");		    		    	
		mFolderpath.postInvalidate();
		
		// setText fires the text watcher, which sets textChanged and may enable save; both are
		// reset further down for that reason.
		mtitle.setText(tag.getFirst(FieldKey.TITLE));
		martist.setText(tag.getFirst(FieldKey.ARTIST));
		malbum.setText(tag.getFirst(FieldKey.ALBUM));
		musicArtworkView.setSongId(mSongId);
		musicArtworkView.setBitmap(null);
		musicArtworkView.onDraw();      		
		musicArtworkView.postInvalidate();
		// Artwork fetched for the file before belongs to that file only.
		artwork = null;
		
		String title = tag.getFirst(FieldKey.TITLE);
		
		// getBytes with ISO-8859-1 gives back the raw bytes when the text was decoded as Latin-1,
		// and each line decodes them again with another charset; for example bytes C3 A9 shown as
		// "Ã©" turn into "é" under UTF-8.
		choices[0] = new String(title.getBytes("ISO-8859-1"), "UTF-8");
		choices[1] = new String(title.getBytes("ISO-8859-1"), "EUC-KR");
		choices[2] = new String(title.getBytes("ISO-8859-1"), "EUC-JP");
		choices[3] = new String(title.getBytes("ISO-8859-1"), "BIG5");
		choices[4] = new String(title.getBytes("ISO-8859-1"), "GBK");
		
		// Clears the change flag after the setText calls above, so a freshly loaded file counts as
		// unchanged.
		textChanged = false;
		saveButton.setEnabled(false);
		commandMode = -1;
		
	} catch (Exception e) {
		// Reported through the handler, which shows a toast and also runs setEndProcess.
		Message message = Message.obtain(this.processHandler, ERROR_READ, null);
		this.processHandler.sendMessage(message);	
	}

	// Runs whether or not the load succeeded.
	hideKeyboard();
	
}

private void setEncodingText(int choice) 
{
	String encoding = "";
	
	// Charset order matches choices in openfile: UTF-8, EUC-KR, EUC-JP, BIG5, GBK.
	switch (choice) {
		case 0:
			encoding = "UTF-8";
			break;
		case 1:
			encoding = "EUC-KR";
			break;
		case 2:
			encoding = "EUC-JP";
			break;
		case 3:
			encoding = "BIG5";
			break;
		case 4:
			encoding = "GBK";
			break;
	}
	
	try {
		
		// Re-decodes the stored tag values, not the current field text, so earlier edits in the
		// fields are replaced; the setText calls count as an edit through the watcher.
		mtitle.setText(new String((tag.getFirst(FieldKey.TITLE)).getBytes("ISO-8859-1"), encoding));
		martist.setText(new String((tag.getFirst(FieldKey.ARTIST)).getBytes("ISO-8859-1"), encoding));
		malbum.setText(new String((tag.getFirst(FieldKey.ALBUM)).getBytes("ISO-8859-1"), encoding));
		
		
	} catch (Exception e) {
		}
	

}

private TextWatcher mNamesFieldWatcher = new TextWatcher() {
    public void afterTextChanged(Editable s) {
    }
    public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {
    }
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        	// Enabling depends only on the field just edited: it must hold something other than
        	// spaces.
        	saveButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
        	textChanged = true;       
    }
};

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	// Drops the cached encoding dialog each time any dialog is prepared, so a later
	// showDialog(DIALOG_ENCODING) builds it again from the current choices.
	removeDialog(DIALOG_ENCODING);
}

@Override
protected Dialog onCreateDialog(int id)
{
Dialog dialog = null;

switch(id)
   {

	// Asks before fetching cover art; OK starts the background fetch.
	case DIALOG_CHOICE:
		    dialog = 
	        new AlertDialog.Builder(this)
              .setMessage(getString(R.string.album_fetch_info))
              .setPositiveButton(getString(R.string.ok),
               new DialogInterface.OnClickListener( )
                  {
                  public void onClick(DialogInterface dialog, int whichButton)
                     {
      				getArtworkFromBugs();
                     }
                  }
                  )
              .setNegativeButton(getString(R.string.cancel), null)
              .create();
	        break;    
	        
	case DIALOG_ENCODING:
		    dialog = new AlertDialog.Builder(this)
            	.setTitle(getString(R.string.encoding_title))            
    			.setItems(choices, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				
    				// The tapped row position is stored as the charset index, so row 2 selects
    				// EUC-JP.
    				switch (item) {
    					case 0:
    						encodingChoices = 0;
    				        break;
    					case 1:
    						encodingChoices = 1;
    						break;
    					case 2:
    						encodingChoices = 2;
    						break;
    					case 3:
    						encodingChoices = 3;
    						break;
    					case 4:
    						encodingChoices = 4;
    				        break;
    				}
    				setEncodingText(encodingChoices);
    			}})
    			.create();
	        break;    
	        
	// Yes saves, possibly after the one-time warning, and the save then runs commandMode through
	// the handler; No skips saving and runs commandMode at once.
	case DIALOG_SAVE:
		    dialog = 
	        new AlertDialog.Builder(this)
              .setMessage(getString(R.string.save_confirm))
              .setPositiveButton(getString(R.string.ok),
               new DialogInterface.OnClickListener( )
                  {
                  public void onClick(DialogInterface dialog, int whichButton)
                     {
                	if (!Preferences.getTagWarningReminderShown()) {
		                Preferences.setTagWarningReminderShown(true);
		                
		                showDialog(SAVE_WARNING);
		            } else {
		                saveID3();
		            }  
                     }
                  }
                  )
              .setNegativeButton(getString(R.string.no),
               new DialogInterface.OnClickListener( )
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                     {
                  	// commandMode is -1, NEXT, PREV or FINISH; -1 matches no case of the switch,
                  	// so nothing happens for it.
                  	if (commandMode == 0) {
                  		// do nothing
                  	} else {
                  		switch(commandMode) {
                  			case NEXT:
                  				next();
                  				break;
                  			case PREV:
                  				prev();
                  				break;
                  			case FINISH:
                  				finish();
                  				break;
                  		}
                  	}
                     }
               })            
              .create();
	        break;
	        
	case SAVE_WARNING:
	    // This dialog is built and shown right here rather than handed back, so dialog stays null
	    // for this id.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.tag_save_warning)).setCancelable(false)
		       .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   saveID3();
		        	   
		           }
		       })
		       .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		break;    	
   }

return dialog;
}



//
// Fetches artwork for the current title and artist on a background thread.
//
public void getArtworkFromBugs()
{
// The dialog started here is closed by the handler when the result message arrives.
TagEditActivity.setStartProcess(TagEditActivity.this);

processThread = new Thread(new Runnable( )
   {
   public void run( )
      {
      // The search keyword is the current title and artist separated by a space, for example "Song
      // Artist".
      String keyword = mtitle.getText().toString() + " " + martist.getText().toString();      
      Bitmap bitmap = ImageUtil.getBugsImage(keyword);
      
      // A null bitmap is still sent, and the handler treats it as a failed fetch.
      Message message = Message.obtain(TagEditActivity.this.processHandler, MESSAGE_GET_IMAGE, bitmap);
      TagEditActivity.this.processHandler.sendMessage(message);
      }
   });

this.processThread.start( );
}

public void saveID3()
{
// As with the artwork fetch, the handler closes this dialog when a save message arrives.
TagEditActivity.setStartProcess(TagEditActivity.this);

processThread = new Thread(new Runnable( )
   {
   public void run( )
      {
      
      try {
    	  	  
    		// Takes the field text as it is at the moment the thread runs.
    		tag.setField(FieldKey.TITLE, mtitle.getText().toString());
    		tag.setField(FieldKey.ARTIST, martist.getText().toString());
    		tag.setField(FieldKey.ALBUM, malbum.getText().toString());
    		    		
    		// Only a bitmap fetched for the current file reaches this point, since openfile clears
    		// artwork on every load.
    		if (artwork != null) {
    			if (artwork.getWidth() > 0) {
		    		Artwork newArtwork = new Artwork();		    		
		    		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		    		// Stored as a JPEG at quality 90 whatever the format of the fetched image.
		    		artwork.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		    		newArtwork.setBinaryData(jpeg.toByteArray());
		    		newArtwork.setMimeType("image/jpeg");		    		
		    		
		    		// Any existing cover fields are removed first, so the tag keeps only the new
		    		// image.
		    		if (tag.getArtworkList() != null) {   
		    			tag.deleteArtworkField();
		    			}
		    		
		    		tag.setField(newArtwork);		    		    		
		    	}
    		}
    		// Writes the changed tag back into the audio file; a failure here skips the cache
    		// delete and saveDone and reports a write error.
    		f.commit();
    		
    		// Removes the locally stored row for this song id after the file has been rewritten.
    		mDB.deleteSong(mSongId);
    		saveDone = true;
    		
     } catch (Exception e) 
      {
    	 Message message = Message.obtain(TagEditActivity.this.processHandler, SDCARD_MOUNT, null);
		 TagEditActivity.this.processHandler.sendMessage(message);
		 return;		 
      }
       // Cleared here and again by the handler on MESSAGE_SAVE.
       textChanged = false;
       Message message = Message.obtain(TagEditActivity.this.processHandler, MESSAGE_SAVE, null);
       TagEditActivity.this.processHandler.sendMessage(message); 
	}
   });

this.processThread.start( );
}

//
// Set up a handler for handling threads.
//
private void setHandler( )
{
// Built in onCreate on the main thread, so messages from the worker threads are handled there and
// may touch views.
this.processHandler = new Handler( )
   {
   @SuppressLint("WrongCall")
   public void handleMessage(Message msg)
      {
      super.handleMessage(msg);
      if (msg != null)
         {
         switch (msg.what)
            {
            case MESSAGE_GET_IMAGE:
               {
            	   
            	   Bitmap bitmap = (Bitmap)msg.obj;
            	   
            	   if (bitmap != null) {
            		   	// The full-size bitmap is kept for saving; only the resized copy goes to
            		   	// the view.
            		   	artwork = (Bitmap)msg.obj; 
        				bitmap = musicArtworkView.getResizedBitmap(bitmap);
        				
        				musicArtworkView.setBitmap(bitmap);
        				musicArtworkView.onDraw();
        				musicArtworkView.invalidate();
        				
        				
        				// A fetched cover counts as an unsaved change, so leaving the file will
        				// prompt to save.
        				textChanged = true;
            	   }
            	   
            	   else Toast.makeText(TagEditActivity.this, 
   						   TagEditActivity.this.getString(R.string.album_fetch_error), Toast.LENGTH_LONG).show();
               break;
               }

            case MESSAGE_SAVE:
               {
               	Toast.makeText(TagEditActivity.this, 
					   TagEditActivity.this.getString(R.string.save_successful), Toast.LENGTH_SHORT).show();
               	
               	 textChanged = false;
                 saveButton.setEnabled(false);
                 
                 // Runs the step that was waiting on this save; after the save button commandMode
                 // is -1 and nothing follows.
                 switch(commandMode) {
           			case NEXT:
           				next();
           				break;
           			case PREV:
           				prev();
           				break;
           			case FINISH:
           				finish();
           				break;           				
           		}
               	
               break;
               }
            
			case SDCARD_MOUNT:
	               {
	               	Toast.makeText(TagEditActivity.this, 
	   					   TagEditActivity.this.getString(R.string.sdcard_write_error), Toast.LENGTH_SHORT).show();
	               break;
	               }

			case ERROR_READ:
	               {
	               Toast.makeText(TagEditActivity.this, 
	   					   TagEditActivity.this.getString(R.string.sdcard_error_title), Toast.LENGTH_SHORT).show();
	               break;
	               }
            
            }
         // Runs after every message, including ERROR_READ from openfile when no progress dialog is
         // open; the null check in setEndProcess covers that.
         TagEditActivity.setEndProcess(TagEditActivity.this);
         }
      }
   };
}

//
// Static methods to show and hide the progress dialog.
//
public static void setStartProcess(Activity activity)
{
// Each start builds a new dialog held in the static field. setEndProcess dismisses only the latest
// one.
progressDialog = new ProgressDialog(activity);
progressDialog.setMessage(activity.getString(R.string.wait_for_process));
progressDialog.show();
}

public static void setEndProcess(Activity activity)
{
// Clears the field so a second call does nothing.
if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
}


/**
 * Holds a song table keyed by pid, with a unique index on pid; this activity only deletes rows
 * from it by id.
 */
public static class SongDataHelper extends SQLiteOpenHelper {
	
    private static final String DB_NAME = "drabedex.db";
    private static final int DB_VERSION = 1;	

    public SongDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // pid has a unique index, so two rows never share a pid; id has no index.
        db.execSQL("CREATE TABLE "
        		+ "song (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, "
        		+ "id INTEGER NOT NULL, pid INTEGER NOT NULL, version INTEGER NOT NULL, albumart TEXT, lyrics TEXT)");
        db.execSQL("CREATE UNIQUE INDEX "
        		+ "idx_pid ON song (pid)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Just drop and re-create.
        db.execSQL("DROP TABLE IF EXISTS song");
        onCreate(db);
    }
    
    public void deleteSong(long id) {
        // Runs the DELETE through execSQL and closes the database when done.
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("DELETE FROM song WHERE id = " + id);

    	db.close();
    }

}

}
