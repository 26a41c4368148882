/*
 * Wraps an Android Equalizer and BassBoost attached to the playback audio session, and also holds
 * Reverb and Virtualizer slots whose settings are applied only when those effects exist. The
 * constructor loads default settings and reads the session id. initAudioEffectSetting then creates
 * the effects, restores the saved settings string from Preferences and enables or disables the
 * effects according to the saved flag. Settings are stored as one string of four effect Settings
 * strings joined by underscores: getCurrentSettings writes it and setToLastSettings parses it.
 * AUDIO_EFFECT_ENABLED records whether the effects are active and decides whether
 * re-initialisation runs.
 */
package com.drabedex.music;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import com.drabedex.preferences.Preferences;

public class DrabedexAudioEffect {
	public static final boolean REVERB_ENABLED = false;
	public static final boolean BASS_ENABLED = true;
	public static final boolean EQ_ENABLED = true;
	public static final boolean VR_ENABLED = false;
	
	private static final String REVERB_DEFAULT = "PresetReverb;preset=0";	
	private static final String BASS_DEFAULT = "BassBoost;strength=0";
	/**
	 * Five-band equalizer default with bands 1 and 5 raised to 300 and the middle bands flat, in
	 * the text form that Equalizer.Settings parses.
	 */
	private static final String EQ_DEFAULT = "Equalizer;curPreset=0;numBands=5;band1Level=300;band2Level=0;band3Level=0;band4Level=0;band5Level=300";
	private static final String VR_DEFAULT = "Virtualizer;strength=0";	
	
	
	//audio effect
	private Equalizer mEqualizer;
	private BassBoost mBase;
	private PresetReverb mReverb;
	private Virtualizer mVirtualizer;
	public int eqSpinnerPreset = -1;
	/**
	 * Filled from getBandLevelRange when the equalizer is created, and left at 0 until then.
	 */
	public short minEQLevel, maxEQLevel;
	public short[] levelRange;
	
	/**
	 * -1 means no session, and initAudioEffectSetting builds no effects while the value is
	 * negative.
	 */
	private int mAudioSessionId = -1;
	
	private Equalizer.Settings EqSetting;
	private PresetReverb.Settings Rsetting;
	private BassBoost.Settings BBsetting;
	private Virtualizer.Settings VRsetting;
	
	
	public DrabedexAudioEffect(){
		defaultEqSetting();
		try{
			//set the audio session id here
			setAudioSessionId(MusicUtils.getAudioSessionId());
		} catch (Exception e) {
			// If the session id cannot be read, the saved equalizer flag is switched off so that
			// later starts do not enable the effects.
			Preferences.setEQEnabled(false);
		}
	}
	
	public void defaultEqSetting(){
		EqSetting = new Equalizer.Settings(EQ_DEFAULT);
		BBsetting = new BassBoost.Settings(BASS_DEFAULT);
	}
	
	public void setAudioSessionId(int aid){
		mAudioSessionId = aid;
	}
	
	public int getAudioSessionId(){
		return mAudioSessionId;
	}
	
	public void initAudioEffectSetting() {
		// Effects are built only when a session exists and they are not already active, so a call
		// while they are active does nothing.
		if (mAudioSessionId < 0){
    		AUDIO_EFFECT_ENABLED = false;
    	} else if(!AUDIO_EFFECT_ENABLED){
    	try{
    		// Drops any effect instances left from an earlier call before new ones are created.
    		releaseAudioEffect();
    		if(EQ_ENABLED){
	    		mEqualizer = new Equalizer(5, mAudioSessionId);
	    		// Mirrors the framework's enable state into AUDIO_EFFECT_ENABLED, so the flag
	    		// follows changes made outside this class too.
	    		mEqualizer.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener(){			
	    			public void onEnableStatusChange(AudioEffect effect, boolean enabled){
	    				setAudioEffectInit(enabled);
	    			}
	    		});
	
	    		minEQLevel = mEqualizer.getBandLevelRange()[0];
	    		maxEQLevel = mEqualizer.getBandLevelRange()[1];
	    		
    		}
    		if(BASS_ENABLED){
    			mBase = new BassBoost(5, mAudioSessionId);
    			mBase.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener(){	
	    			public void onEnableStatusChange(AudioEffect effect, boolean enabled){
	    				setAudioEffectInit(enabled);
	    			}
	    		});
    		}
    		
    		//need to load the last setting
    		setToLastSettings(Preferences.getLastEqSetting());
    		
    		toggleAudioEffect(Preferences.getEQEnabled());
    		setAudioEffectInit(Preferences.getEQEnabled());
    		
    	} catch (Exception e) {
    		// Any failure while building or configuring leaves no effects held and switches the
    		// saved flag off.
    		releaseAudioEffect();
    		AUDIO_EFFECT_ENABLED = false;
    		
    		Preferences.setEQEnabled(false);
    	}
    	}
	}

	private boolean AUDIO_EFFECT_ENABLED = false;
	public boolean isAudioEfffectInit(){
		return AUDIO_EFFECT_ENABLED;
	}
	public void setAudioEffectInit(boolean toggle){
		AUDIO_EFFECT_ENABLED = toggle;
	}
	
	/**
	 * Requires initAudioEffectSetting to have created both the equalizer and the bass boost first.
	 */
	public void toggleAudioEffect(boolean toggle){
		mEqualizer.setEnabled(toggle);
		mBase.setEnabled(toggle);
		setAudioEffectInit(toggle);
	}
	
	public void resetAllEQSettings(){
		// Preset 0 and strength 0 reset the equalizer curve and the bass boost, while reverb and
		// virtualizer are left untouched.
		mEqualizer.usePreset((short) 0);
		mBase.setStrength((short) 0);
	}

	
	public Equalizer getEqualizer(){
		return mEqualizer;
	}
	
	public Virtualizer getVirtualizer(){
		return mVirtualizer;
	}
	
	public PresetReverb getReverb(){
		return mReverb;
	}
	
	public BassBoost getBase(){
		return mBase;
	}
	
	public void setToLastSettings(String setting){
		if(!setting.equals("")){
	    	// Expects four parts in the order equalizer, reverb, bass, virtualizer, as
	    	// getCurrentSettings writes them. An empty string falls back to the defaults, which
	    	// reset only equalizer and bass.
	    	final String[] settings = setting.split("_");
			EqSetting = new Equalizer.Settings(settings[0]);
			Rsetting = new PresetReverb.Settings(settings[1]);
			BBsetting = new BassBoost.Settings(settings[2]);
			VRsetting = new Virtualizer.Settings(settings[3]);
		}else{
			defaultEqSetting();
		}
		
		// Each stored setting is applied only to an effect that currently exists.
		if(mEqualizer != null)
			mEqualizer.setProperties(EqSetting);
		if(mReverb != null)
			mReverb.setProperties(Rsetting);
		if(mBase != null)
			mBase.setProperties(BBsetting);
		if(mVirtualizer != null)
			mVirtualizer.setProperties(VRsetting);
	}	
	
	public void saveCurrentSettings(){
		Preferences.setLastEqSetting(getCurrentSettings());
	}
	
	/**
	 * Only equalizer and bass are read from the live effects; the reverb and virtualizer parts are
	 * always their defaults, which keeps four parts for setToLastSettings to split.
	 */
	public String getCurrentSettings(){
		String settings = "";
		settings += mEqualizer.getProperties().toString();
		settings += "_";
		settings += new PresetReverb.Settings(REVERB_DEFAULT).toString();
		settings += "_";
		settings += mBase.getProperties().toString();
		settings += "_";
		settings += new Virtualizer.Settings(VR_DEFAULT).toString();
		return settings;
	}
	
	public void releaseAudioEffect(){
		if(mEqualizer != null) {
			mEqualizer.release();
			mEqualizer = null;
		}
		if(mBase != null) {
			mBase.release();
			mBase = null;
		}
		AUDIO_EFFECT_ENABLED = false;
	}
	
	
}
