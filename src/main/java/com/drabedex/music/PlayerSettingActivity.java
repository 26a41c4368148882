/*
 * Screen for the sleep timer and the alarm. It binds to the player through MusicUtils and keeps
 * its own copy of the interface to hand to the timer dialog. The alarm dialog is kept so that the
 * song picked in another activity can be passed back to it in onActivityResult. refresh reads both
 * settings from Preferences and writes them into the two text views.
 */
package com.drabedex.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.AlarmDialog;
import com.drabedex.util.TimerDialog;

/**
 * The player's settings: the sleep timer and the wake-up alarm, each set in its dialog, with what
 * is set shown under its button.
 */
public class PlayerSettingActivity extends Activity {

	private MusicUtils.ServiceToken mToken;
	/**
	 * Null until this screen's connection arrives, and again after a disconnect.
	 */
	private IMediaPlaybackService mService;
	/**
	 * The last alarm dialog opened; onActivityResult fills in the song it asked for.
	 */
	private AlarmDialog mAlarmDialog;
	private TextView mTimerText;
	private TextView mAlarmText;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMediaPlaybackService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_setting_activity);
		mTimerText = (TextView) findViewById(R.id.timer_text);
		mAlarmText = (TextView) findViewById(R.id.alarm_text);
		findViewById(R.id.timer_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the interface as it is at the click, which is null if the
				// connection has not arrived yet.
				new TimerDialog(PlayerSettingActivity.this, mService).show();
			}
		});
		findViewById(R.id.alarm_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlarmDialog = new AlarmDialog(PlayerSettingActivity.this);
				mAlarmDialog.show();
			}
		});
		// Unbound in onDestroy; a failed bind leaves mToken null, which unbindFromService ignores.
		mToken = MusicUtils.bindToService(this, mConnection);
		refresh();
	}

	@Override
	protected void onDestroy() {
		MusicUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	/** Shows when the timer stops the music and when the alarm rings, if they are set. */
	public void refresh() {
		// Times follow the device's 12- or 24-hour setting.
		java.text.DateFormat time = DateFormat.getTimeFormat(this);
		mTimerText.setText(Preferences.isTimerSet()
				? getString(R.string.timeleftlabel) + " " + time.format(Preferences.getTimerDestTimeInDate())
				: getString(R.string.timer_lable));
		// An unset alarm clears the text.
		mAlarmText.setText(Preferences.isAlarmSet()
				? getString(R.string.alarm_label) + " " + time.format(Preferences.getAlarmDestTimeInDate()) + "\n"
						+ Preferences.getAlarmSongTitle() + " - " + Preferences.getAlarmArtistName() : "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful song pick for the alarm counts; a result that arrives when no dialog
		// was opened on this instance is ignored.
		if (requestCode == AlarmDialog.SONG_SELECT_REQUEST && resultCode == RESULT_OK && mAlarmDialog != null) {
			// A missing "song_id" extra gives -1.
			mAlarmDialog.setPendingIntent(data.getLongExtra("song_id", -1));
			mAlarmDialog.setSongText(data.getStringExtra("title"), data.getStringExtra("artist"));
		}
	}
}
