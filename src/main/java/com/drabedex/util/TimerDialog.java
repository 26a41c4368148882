/*
 * Sleep-timer dialog for media playback. The picker's hours and minutes are read as a duration
 * from now. set() sends that duration in seconds to the playback service and starts the countdown.
 * cancel() clears the service timer and puts the remaining time back into the picker. reset()
 * returns to the idle layout after the countdown ends. Preferences hold the running flag and the
 * stop time, so reopening the dialog resumes the countdown from the stored stop time.
 */
package com.drabedex.util;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;
import android.widget.TimePicker;

import com.drabedex.R;
import com.drabedex.music.IMediaPlaybackService;
import com.drabedex.preferences.Preferences;

import java.util.Calendar;
import java.util.Date;

public class TimerDialog extends TimerBaseDialog {
    private String timeStopAt = "";

    public TimerDialog(Context ctx, IMediaPlaybackService service) {
        super(ctx, R.layout.timer_dialog);

        // With a null service nothing is built or wired, and mDialog stays null.
        if (service != null) {
            mService = service;
            isSet = Preferences.isTimerSet();
            // If the timer's destination time has passed, the stored "isSet" flag is stale
            if (isdestTimeAlreadyPassed() && isSet) {
                isSet = false;
            }
            
            buildDialog(R.string.timer_title, R.drawable.ic_dialog_timer);

            ensureUi();
            ensureUiMore();
            populateUi();
        }
    }

    private void ensureUiMore() {

        // The 24-hour view lets the hour field reach 23, so a duration up to 23:59 can be picked.
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            public void onTimeChanged(TimePicker view, int hour, int minute) {

                Calendar destTime = Calendar.getInstance();
                // Adds the picked duration to now and stores the result as the stop time on every
                // change, including changes set from code by cancel and reset. Example: at 22:30,
                // picking 1:45 gives 00:15. Calendar.HOUR is then 0, shown as 12 : 15 AM, and
                // timeToPauseInSec is 6300.
                destTime.add(Calendar.HOUR_OF_DAY, hour);
                destTime.add(Calendar.MINUTE, minute);
                Preferences.setTimerDestTimefromDate(destTime.getTime().getTime());
                
                int h = destTime.get(Calendar.HOUR);
                int m = destTime.get(Calendar.MINUTE);
                int ampm = destTime.get(Calendar.AM_PM);
                timeToPauseInSec = (hour * 60 * 60) + (minute * 60);

                timeStopAt = TimeUtil.getTimeFromCalendar(h, m, ampm);

                // A zero duration shows the prompt label instead of a stop time, and set() then
                // ignores the start button.
                if (hour == 0 && minute == 0) {
                    
                    timetext.setText(mCtx.getString(R.string.timer_lable));
                } else {
                    
                    timetext.setText(mCtx.getString(R.string.timeleftlabel) + " ");
                    timetext.append(AppUtil.getColoredString("#a2c200", timeStopAt));
                }
            }
        });
    }

    private void populateUi() {
        if (isSet) {
            timepicker_layout.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            chronometer.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.INVISIBLE);

            // Resumes from the stored stop time: the remaining milliseconds are cut to whole
            // seconds.
            initCountDownTimer((int)(getTimeLeftOnTimer(new Date(Preferences.getTimerDestTimeInDate()))/1000));
        } else {
            // When not running, cancel() shows the picker with the last remaining time and also
            // sends 0 to the service.
            cancel();
        }
    }

    @Override
    protected void set() {

        // A picked duration of 0:00 does nothing.
        if (timeToPauseInSec != 0) {
            timepicker_layout.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            chronometer.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.INVISIBLE);
            chronometer.setText(mCtx.getString(R.string.timestop) + timeStopAt);
            isSet = true;

            // If the remote call throws, the preference is left unchanged, but the UI and
            // countdown still switch to running.
            try {
                mService.setTimer(timeToPauseInSec);
                Preferences.setTimerSet(true);
            } catch (RemoteException e) {
            }
            // initCountDownTimer already starts the timer; cancelling and starting again restarts
            // it from the full duration.
            initCountDownTimer(timeToPauseInSec);
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    @Override
    protected void cancel() {
        timepicker_layout.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        chronometer.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        commentLayout.setVisibility(View.INVISIBLE);
        // The remaining milliseconds go back into the picker: 5430000 ms gives hour 1 and minute
        // 30 (90 minutes mod 60). Setting the picker fires its listener, which stores a new stop
        // time.
        timePicker.setCurrentHour((int) ((timeLeftonCancel / 3600) / 1000));
        timePicker.setCurrentMinute((int) (((timeLeftonCancel / 60) / 1000) % 60));

        if(mCountDownTimer != null){
            mCountDownTimer.cancel();
        }

        // A fresh one-second timer replaces the old one. isSet is false by the time it finishes,
        // so it never schedules reset.
        initCountDownTimer(0);
        isSet = false;
        try {
            mService.setTimer(0);
            Preferences.setTimerSet(false);
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        timepicker_layout.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        chronometer.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        commentLayout.setVisibility(View.INVISIBLE);
        timePicker.setCurrentHour(0);
        timePicker.setCurrentMinute(0);
        isSet = false;
        // The timer has fired; the pickers' listener above has just moved the stored stop time.
        Preferences.setTimerSet(false);
    }

    /**
     * True when the stored stop time is before now; the constructor uses it to clear a stale
     * running flag.
     */
    private boolean isdestTimeAlreadyPassed(){
        Calendar destTime = Calendar.getInstance();
        
        destTime.setTime(new Date(Preferences.getTimerDestTimeInDate()));
        
        Calendar now = Calendar.getInstance();

        return destTime.before(now);
    }
}
