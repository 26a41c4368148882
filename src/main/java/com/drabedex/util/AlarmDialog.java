/*
 * Lets the user pick a clock time and a song, then schedules a wakeup through AlarmManager that
 * starts MediaPlaybackService with that song's id. The picker listener turns the chosen hour and
 * minute into the next future timestamp in timeToStartInLong. setPendingIntent must run before
 * set() does anything; set() then saves the alarm to Preferences, registers it and redraws.
 * populateUi switches between two views: the running view, rebuilt from Preferences with a
 * countdown, and the picker view, reached through cancel(), which also clears the stored alarm and
 * any scheduled intent.
 */
package com.drabedex.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drabedex.R;
import com.drabedex.music.AlarmSongBrowserActivity;
import com.drabedex.music.MediaPlaybackService;
import com.drabedex.music.PlayerSettingActivity;
import com.drabedex.preferences.Preferences;

import java.util.Calendar;
import java.util.Date;

public class AlarmDialog extends TimerBaseDialog {

	public static final int SONG_SELECT_REQUEST =300;
	/**
	 * Field initializers run after the superclass constructor returns, so this reads mCtx as that
	 * constructor left it.
	 */
	private AlarmManager alarmManager =(AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
	/**
	 * Stays null until setPendingIntent picks a song, and set() does nothing while it is null.
	 */
	private PendingIntent pendingIntent;
	private TimePicker.OnTimeChangedListener timeChanged;

	public AlarmDialog(Context ctx) {
		super(ctx, R.layout.alarm_dialog);

		// Read before populateUi, so a dialog reopened while an alarm is pending shows the
		// countdown instead of the picker.
		isSet = Preferences.isAlarmSet();
		
		buildDialog(R.string.alarm_title,R.drawable.ic_dialog_alarm);
		ensureUi();
		// Must come before populateUi and the listener call below, since it creates songButton,
		// songDesc and the timeChanged listener they use.
		ensureUiMore();
		populateUi();
		// The time shown counts even when the user leaves the picker as it is.
		timeChanged.onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());

		// Leaves no song chosen for this dialog, so Start stays inert until setPendingIntent runs.
		pendingIntent=null;
	}

	private void ensureUiMore() {
		timePicker.setIs24HourView(false);
		// Starts the picker at the current time; populateUi then sets it again from the stored
		// alarm time or from now.
		Calendar now = Calendar.getInstance();
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));

		songButton = (Button)dialogView.findViewById(R.id.music_select_button);
		songButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{

				Intent intent = new Intent(mCtx,
						AlarmSongBrowserActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				((PlayerSettingActivity)mCtx).startActivityForResult(intent,SONG_SELECT_REQUEST);
			}
		}

		);

		songDesc = (LinearLayout)dialogView.findViewById(R.id.song_desc_layout);
		songDescTitle = (TextView)dialogView.findViewById(R.id.song_desc_title);
		songDescArtist= (TextView)dialogView.findViewById(R.id.song_desc_artist);
		timeChanged = new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				// Worked example at 14:30: picking 09:00 or 14:30 lands on tomorrow, while picking
				// 14:31 stays today. Seconds are then set to 0.
				Calendar destTime = Calendar.getInstance();
				int currentHour = destTime.get(Calendar.HOUR_OF_DAY);
				int currentMinute = destTime.get(Calendar.MINUTE);
				// a time that has already passed today means tomorrow
				if (hour < currentHour) {
					destTime.add(Calendar.DAY_OF_MONTH, 1);
				} else if (hour == currentHour && minute <= currentMinute) {
					destTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				destTime.set(Calendar.HOUR_OF_DAY, hour);
				destTime.set(Calendar.MINUTE, minute);
				destTime.set(Calendar.SECOND, 0);
				// Absolute wall-clock milliseconds, which set() later stores and hands to
				// AlarmManager.
				timeToStartInLong = destTime.getTime().getTime();

				// The label uses the 12-hour HOUR and AM_PM fields, matching the picker in its
				// non-24-hour mode.
				timetext.setText(new StringBuilder().append(mCtx.getString(R.string.alarm_label)).append(" ")
						.append(TimeUtil.getTimeFromCalendar(destTime.get(Calendar.HOUR), destTime.get(Calendar.MINUTE), destTime.get(Calendar.AM_PM)))
						.toString());
			}
		};
		timePicker.setOnTimeChangedListener(timeChanged);
	}

	private void populateUi() {
		if (isSet) {
			// Running view: only Cancel is usable, and the song and comment controls stay locked
			// until cancel().
			startButton.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			songButton.setEnabled(false);
			songButton.setVisibility(View.INVISIBLE);
			commentCheckBox.setEnabled(false);
			chronometer.setVisibility(View.VISIBLE);
			timepicker_layout.setVisibility(View.INVISIBLE);
			songDesc.setVisibility(View.VISIBLE);
			setPickerCurrentTime();


			setSongText(
					Preferences.getAlarmSongTitle(),
					Preferences.getAlarmArtistName()
					);

			// The countdown length comes from the stored destination time; the result is divided
			// by 1000 and narrowed to int before it is passed to the base-class timer.
			initCountDownTimer(
					(int)(getTimeLeftOnTimer(
							new Date(
									Preferences.getAlarmDestTimeInDate()
									)
							)/1000l)
					);
		} else {      	
			// Not set: cancel() restores the picker view and also wipes any stored alarm time,
			// song id and scheduled intent.
			cancel();
		}
	}

	private void setPickerCurrentTime(){
		Calendar destTime = Calendar.getInstance();
		// A stored value of 0 means there is no alarm time, so the picker falls back to now.
		if(Preferences.getAlarmDestTimeInDate()!=0l){ 
			destTime.setTime(
					new Date(
							Preferences.getAlarmDestTimeInDate()));
		}

		timetext.setText(
				new StringBuilder().append(mCtx.getString(R.string.alarm_label)).append(" ")
				.append(TimeUtil.getTimeFromCalendar(destTime.get(Calendar.HOUR), destTime.get(Calendar.MINUTE), destTime.get(Calendar.AM_PM)))
				.toString());
		timePicker.setCurrentHour(destTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(destTime.get(Calendar.MINUTE));
	}

	protected void set(){

		// Without a chosen song there is nothing to schedule, so the call is ignored.
		if(pendingIntent!=null){
			Preferences.setAlarmSet(true);
			Preferences.setalarmDestTimefromDate(timeToStartInLong);
			isSet = true;
			registerAlarm();
			// Runs after isSet becomes true, so the view switches to the running state and starts
			// the countdown.
			populateUi();
		}
	}

	private void registerAlarm(){

		Calendar destTime = Calendar.getInstance();
		destTime.setTime(new Date(timeToStartInLong));
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeToStartInLong, pendingIntent);

	}
	protected void cancel(){
		timepicker_layout.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		chronometer.setVisibility(View.INVISIBLE);
		songDesc.setVisibility(View.INVISIBLE);
		songButton.setVisibility(View.VISIBLE);
		setPickerCurrentTime();
		startButton.setEnabled(true);
		commentCheckBox.setEnabled(true);
		songButton.setEnabled(true);
		// Keeps the song name on the button when a song was picked in this dialog.
		if(pendingIntent ==null){
			songButton.setText(mCtx.getString(R.string.alarm_select_song));
		}


		Preferences.setalarmDestTimefromDate(0l);
		if(mCountDownTimer !=null){
			(mCountDownTimer).cancel();
		}
		isSet = false;

		// getPendingIntent rebuilds an intent with the same action, component and request code 0.
		// PendingIntent matching ignores extras, so this cancels the alarm even from a new dialog
		// instance.
		alarmManager.cancel(getPendingIntent());

		Preferences.setAlarmSet(false);
		// -1 marks no song, and setPendingIntent would disable Start for it.
		Preferences.setAlarmSongId(-1l);
	}
	/**
	 * Unlike cancel(), this only restores the picker view; Preferences and any scheduled alarm are
	 * left as they are.
	 */
	public void reset() {
		timepicker_layout.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.VISIBLE);
		chronometer.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		commentLayout.setVisibility(View.INVISIBLE);
		songButton.setEnabled(true);
		isSet = false;
		setPickerCurrentTime();
	}

	public PendingIntent getPendingIntent(){
		ComponentName serviceName =new ComponentName(mCtx,
				MediaPlaybackService.class);
		long songId = Preferences.getAlarmSongId();

		Intent intent = new Intent("com.drabedex.musicsvccmd.alarmplay");
		intent.setComponent(serviceName);
		intent.putExtra("alarmSongId", songId);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent with the song id
		// now stored.
		PendingIntent pi =PendingIntent.getService(mCtx, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}
	
	public void setPendingIntent(long songId){
		ComponentName serviceName =new ComponentName(mCtx,
				MediaPlaybackService.class);
		
		Preferences.setAlarmSongId(songId);
		Intent intent = new Intent("com.drabedex.musicsvccmd.alarmplay");
		intent.setComponent(serviceName);
		intent.putExtra("alarmSongId", songId);
		pendingIntent =PendingIntent.getService(mCtx, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		// Start is enabled only for positive ids, so -1 or 0 keeps it disabled.
		startButton.setEnabled(songId>0);
	}


	public void setSongText(String t,String a){
		Preferences.setAlarmSongTitle(t);
		Preferences.setAlarmArtistName(a);
		// A null title or artist appears as the text null, since StringBuilder appends null that
		// way.
		songButton.setText(new StringBuilder()
		.append(t).append(" - ").append(a).toString());
		songDescTitle.setText(t);
		songDescArtist.setText(a);
	}
}
