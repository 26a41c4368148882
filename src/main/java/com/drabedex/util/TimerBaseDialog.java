/*
 * Base of a sleep-timer dialog. The constructor inflates a layout, and subclasses then call
 * buildDialog and ensureUi to wrap it in an AlertDialog and wire the start, cancel and close
 * buttons to the overridable set and cancel hooks. initCountDownTimer runs a one-second countdown
 * shown in the chronometer view and records the remaining time in timeLeftonCancel. When the
 * countdown finishes while isSet is true, a delayed message to mHandler calls reset.
 * getTimeLeftOnTimer turns a stored stop date into remaining milliseconds.
 */
package com.drabedex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drabedex.R;
import com.drabedex.music.IMediaPlaybackService;
import com.drabedex.music.PlayerSettingActivity;

import java.util.Calendar;
import java.util.Date;

public class TimerBaseDialog {
    protected static final String TAG = "TimerDialog";

    public static final int SONG_SELECT_REQUEST = 300;

    protected Context mCtx;
    public AlertDialog mDialog;
    protected AlertDialog.Builder adBuilder;
    protected View dialogView;
    protected int timeToPauseInSec;
    protected IMediaPlaybackService mService = null;
    protected CountDownTimer mCountDownTimer;
    protected long timeToStartInLong;
    /**
     * Milliseconds left at the latest tick; the subclass reads it to put the remaining time back
     * into the picker.
     */
    protected long timeLeftonCancel = 0;
    /**
     * Whether a timer is running; a finished countdown schedules reset only while this is true.
     */
    protected boolean isSet = false;

    protected TextView songDescArtist, songDescTitle, chronometer, timetext;
    protected CheckBox commentCheckBox;
    protected Button startButton, closeButton, cancelButton, songButton;
    protected LinearLayout songDesc;
    protected RelativeLayout commentLayout, timepicker_layout;
    protected TimePicker timePicker;

    
    /**
     * Bound to the looper of the thread that builds the dialog; any message, whatever its what
     * value, leads to reset().
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            reset();
        }
    };

    public TimerBaseDialog(Context ctx, int layout) {
        mCtx = ctx;
        LayoutInflater factory = LayoutInflater.from(mCtx);
        dialogView = factory.inflate(layout, null);
    }

    protected void buildDialog(int title, int icon) {
        adBuilder = new AlertDialog.Builder(mCtx)
        .setTitle(mCtx.getString(title))
        .setIcon(icon)
        .setView(dialogView);

        mDialog = adBuilder.create();
    }

    /**
     * Must run after the constructor has inflated dialogView. The three buttons and the views they
     * touch are used without null checks, so the layout must contain these ids.
     */
    protected void ensureUi() {
        timePicker = (TimePicker)dialogView.findViewById(R.id.timePicker);
        chronometer = (TextView)dialogView.findViewById(R.id.chronometer1);
        timetext = (TextView)dialogView.findViewById(R.id.time_text);
        commentCheckBox = (CheckBox)dialogView.findViewById(R.id.checkBox1);
        startButton = (Button)dialogView.findViewById(R.id.startbutton);
        cancelButton = (Button)dialogView.findViewById(R.id.cancelbutton);
        commentLayout = (RelativeLayout)dialogView.findViewById(R.id.checkBox1_layout);
        closeButton = (Button)dialogView.findViewById(R.id.closebutton);
        timepicker_layout = (RelativeLayout)dialogView.findViewById(R.id.timepicker_layout);
        
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                set();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((PlayerSettingActivity)mCtx).refresh();
                mDialog.dismiss();
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
    }

    protected void set() {
    }

    protected void cancel() {
    }

    protected void reset() {
    }

    public void show() {
        mDialog.show();
    }

    protected void initCountDownTimer(int sec) {

        // Runs for sec plus one second, ticking every 1000 ms; for sec 60 that is 61000 ms. It
        // starts at once, and each call replaces mCountDownTimer, so callers cancel the previous
        // one first.
        mCountDownTimer = new CountDownTimer((((sec+1)*1000)), 1000) {

            public void onTick(long millisUntilFinished) {
                timeLeftonCancel = millisUntilFinished;
                // Remaining milliseconds become whole seconds for the resource duration format.
                String time = TimeUtil.makeTimeString(mCtx, millisUntilFinished/1000);
                chronometer.setText(time);
            }

            public void onFinish() {
                chronometer.setText("0:00:00");
                chronometer.invalidate();
                chronometer.postInvalidate();
                
                if (isSet) {
                    // reset runs one second after the zero display, and only if the timer was
                    // still marked as set.
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }.start();
    }
    protected long getTimeLeftOnTimer(Date date){
        Calendar destTime = Calendar.getInstance();
        
        destTime.setTime(date);
        
        Calendar now = Calendar.getInstance();

        long desttimeinLong = destTime.getTime().getTime();
        long nowtimeinLong = now.getTime().getTime();
        
        // Negative when the date has already passed.
        long timeLeft = desttimeinLong - nowtimeinLong;

        return timeLeft;
    }
}
