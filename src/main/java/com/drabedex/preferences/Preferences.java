/*
 * Keeps app settings in two places behind static getters and setters: values under string keys in
 * a SharedPreferences instance, each setter committing its change at once, and values in a static
 * in-memory Setting object plus a song count that last only as long as the process. setupDefaults
 * must be called first, since every persisted accessor dereferences the stored SharedPreferences.
 * login writes the account keys together, and getEncryptedPassword decrypts the stored password
 * before passing it back through login. logout rebuilds the in-memory Setting with logged-out
 * values and clears every persisted key, so each persisted getter then returns its default.
 */
package com.drabedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.drabedex.R;
import com.drabedex.app.SimpleCrypto;
import com.drabedex.types.Group;
import com.drabedex.types.MashUp;
import com.drabedex.types.Setting;

import java.util.logging.Logger;

public class Preferences {

	protected static final boolean DEBUG = false;
	protected static final Logger LOG = Logger.getLogger(Preferences.class.getCanonicalName());

	// Shared Preferences
	private static final String PREFERENCE_SYNC = "sync";
	/**
	 * These strings are the key names on disk; changing one makes values saved under the old name
	 * unreachable, and the getter falls back to its default.
	 */
	private static final String PREFERENCE_USERNAME = "username";
	private static final String PREFERENCE_PASSWORD = "password";
	private static final String PREFERENCE_NICKNAME = "nickname";
	private static final String PREFERENCE_MAINTAB_INDEX = "maintab_index";
	private static final String PREFERENCE_LOCKSCREEN_ON = "lockscreen_on";
	private static final String PREFERENCE_DIRECT_UNLOCK = "direnct_unlock";
	private static final String PREFERENCE_NOTIFICATION_SETTING = "notification_setting";

	private static final String PREFERENCE_CUSTOM1_EQ_SETTING = "custom1_eq_setting";
	private static final String PREFERENCE_CUSTOM2_EQ_SETTING = "custom2_eq_setting";
	private static final String PREFERENCE_CUSTOM3_EQ_SETTING = "custom3_eq_setting";
	private static final String PREFERENCE_LAST_EQ_SETTING = "last_eq_setting";
	private static final String PREFERENCE_CHEKC_BOX = "eq_check_box";
	private static final String PREFERENCE_VERSIOCODE = "versioncode";
	private static final String PREFERENCE_BADGE_COUNT = "badge_count";
	/**
	 * Read and written by getNoticeId/setNoticeId; the separate notice_id key below belongs to
	 * getJsonNoticeID/setJsonNoticeId.
	 */
	private static final String PREFERENCE_NOTICE_COUNT = "notification_count";
	private static final String PREFERENCE_C2DM_REGISTRATION_ID = "dm_registration";
	private static final String PREFERENCE_TEMP_STRING = "temp_string";
	private static final String PREFERENCE_NOTICE_ID = "notice_id";
	private static final String PREFERENCE_UDID = "udid";
	private static final String PREFERENCE_APPWIDGET_COLOR = "appwidget_color";
	private static final String PREFERENCE_HELP_PAGE_PLAYER = "help_page_player";
	private static final String PREFERENCE_HELP_PAGE_LONGCLICK = "help_page_longclick";
	private static final String PREFERENCE_HELP_PAGE_TOMAIN = "help_page_tomain";
	private static final String PREFERENCE_HELP_PAGE_FEED = "help_page_feed";
	private static final String PREFERENCE_HELP_PAGE_LOCKSCREEN = "help_page_lockscreen";
	private static final String PREFERENCE_UPDATE_APP = "update_app";

	// Shared Preferences for alarm/settimer
	private static final String PREFERENCE_ALARM_SET = "alarm_set";
	private static final String PREFERENCE_ALARM_SONG_TITLE = "alarm_song_title";
	private static final String PREFERENCE_ALARM_SONG_ID = "alarm_song_id";
	private static final String PREFERENCE_ALARM_ARTIST_NAME = "alarm_artist_name";
	private static final String PREFERENCE_ALARM_DEST_TIME = "alarm_dest_time";
	private static final String PREFERENCE_TAG_SAVE_WARNING = "tag_save_warning";
	private static final String PREFERENCE_TIMER_DEST_TIME = "timer_dest_time";
	private static final String PREFERENCE_UPDATE_NOTICE_TIME = "update_time";

	// Help page indices
	public static final int HELP_PAGE_PLAYER = 0;
	/**
	 * These indices pick the key in getHelpList and setHelpListToggle; any other value matches no
	 * branch.
	 */
	public static final int HELP_PAGE_LOCKSCREEN = 1;
	public static final int HELP_PAGE_FEED = 2;
	public static final int HELP_PAGE_TOMAIN = 3;
	public static final int HELP_PAGE_LONGCLICK = 4;

	/**
	 * In-memory only: these values are lost when the process ends, and logout replaces the whole
	 * object.
	 */
	private static Setting mSetting = new Setting();
	private static long mSongCount;

	/**
	 * Null until setupDefaults runs; every persisted getter or setter before that throws
	 * NullPointerException.
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Only stores the reference; it writes no default values, so each getter's own default applies
	 * until something is saved.
	 */
	public static void setupDefaults(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	/**
	 * Each call opens a new editor, so changes made through separate calls are committed
	 * separately.
	 */
	public static SharedPreferences.Editor getEditor() {
		return mPrefs.edit();
	}

	/**
	 * Whether music playback sync is on.
	 */
	public static boolean getSync() {
		// Reads true when the key is absent, which includes right after logout clears everything.
		return mPrefs.getBoolean(PREFERENCE_SYNC, true);
	}
	public static void setSync(boolean sync) {
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_SYNC, sync);
		// commit writes synchronously on the calling thread; its success flag is ignored here.
		e.commit();
	}

	// Badge count
	public static int getBadgeCount() {
		return mPrefs.getInt(PREFERENCE_BADGE_COUNT, 0);
	}
	public static void setBadgeCount(int badgeCount) {
		Editor e = getEditor();
		e.putInt(PREFERENCE_BADGE_COUNT, badgeCount);
		e.commit();
	}

	/**
	 * Stored notification count, kept to compare with the new one.
	 */
	public static int getNoticeId(){
		// Reads the notification_count key, not notice_id.
		return mPrefs.getInt(PREFERENCE_NOTICE_COUNT, 0);
	}
	public static void setNoticeId(int id){
		Editor e = getEditor();
		e.putInt(PREFERENCE_NOTICE_COUNT, id);
		e.commit();
	}

	/**
	 * Held only in the in-memory Setting and not persisted.
	 */
	public static String getRefUri(){
		return mSetting.refUri;
	}
	public static void setRefUri(String refUri){
		mSetting.refUri = refUri;
	}

	// C2DM
	public static String getC2DMRegistrationId() {
		// An empty string, not null, means no registration id has been stored.
		return mPrefs.getString(PREFERENCE_C2DM_REGISTRATION_ID, "");
	}
	public static void setC2DMRegistrationId(String registrationId) {
		Editor e = getEditor();
		e.putString(PREFERENCE_C2DM_REGISTRATION_ID, registrationId);
		e.commit();
	}

	public static String getUsername() {
		// Returns null when unset, unlike getNickname, which returns an empty string.
		return mPrefs.getString(PREFERENCE_USERNAME, null);
	}

	public static String getPassword() {
		return mPrefs.getString(PREFERENCE_PASSWORD, null);
	}

	public static String getNickname() {
		return mPrefs.getString(PREFERENCE_NICKNAME, "");
	}
	public static void setNickname(String nickname) {
		Editor e = getEditor();
		e.putString(PREFERENCE_NICKNAME, nickname);
		e.commit();
	}

	/**
	 * Decrypts the stored password and stores the login again with it.
	 * @return decrypted password, or an empty string on failure
	 */
	public static String getEncryptedPassword(){
		String password = "";
		try {
			// If decrypt throws, the exception is swallowed and the empty string is returned
			// without calling login.
			password = SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER", mPrefs.getString(PREFERENCE_PASSWORD, null));
			// Passing an empty nickname overwrites any stored nickname, and login also sets sync
			// back to true.
			login(getUsername(), password, "");
		} catch (Exception e) {}
		return password;
	}

	/**
	 * All four keys go through one editor, so they are committed together; the result is commit's
	 * success flag.
	 */
	public static boolean login(final String username, final String password,
			final String nickname) {
		Editor e = getEditor();
		e.putString(PREFERENCE_USERNAME, username);
		e.putString(PREFERENCE_PASSWORD, password);
		e.putString(PREFERENCE_NICKNAME, nickname);
		e.putBoolean(PREFERENCE_SYNC, true);
		return e.commit();
	}

	public static boolean logout() {
		// reset the user settings
		mSetting = new Setting();
		mSetting.id = -1;
		mSetting.share_loc = true;
		mSetting.gender = "U";

		// clear removes every key in this store, including equalizer slots, help flags, alarm
		// data, UDID and widget color, not just the account keys.
		return mPrefs.edit().clear().commit();
	}

	public static boolean isLoggedIn() {
		// Login state comes only from the in-memory id; login does not change it, so setUserId
		// must store an id other than -1.
		return mSetting.id != -1;
	}

	public static long getUserId() {
		return mSetting.id;
	}

	public static void setUserId(long userId) {
		mSetting.id = userId;
	}

	public static long getSongCount(){
		return mSongCount;
	}
	public static void setSongCount(long songCount){
		mSongCount = songCount;
	}

	public static boolean getShareLoc() {
		return mSetting.share_loc;
	}
	public static void setShareLoc(boolean shareLoc) {
		mSetting.share_loc = shareLoc;
	}

	public static boolean getShareSNS() {
		return mSetting.shareSNS;
	}
	public static void setShareSNS(boolean shareSNS){
		mSetting.shareSNS = shareSNS;
	}

	public static String getGenderDisplay(Context context) {
		// Only "M" and "F" get their own strings; any other non-empty value, for example "U" or
		// "X", and a null or empty value all show gender_unknown.
		if (!TextUtils.isEmpty(mSetting.gender))
			return mSetting.gender.equals("M") ? context.getString(R.string.gender_male)
					: mSetting.gender.equals("F") ? context.getString(R.string.gender_female)
					: context.getString(R.string.gender_unknown);
		return context.getString(R.string.gender_unknown);
	}

	public static String getGender() {
		return mSetting.gender;
	}
	public static void setGender(String gender) {
		mSetting.gender = gender;
	}

	public static String getEmail(){
		return mSetting.email;
	}
	public static void setEmail(String email){
		mSetting.email = email;
	}

	public static Group<MashUp> getMashups() {
		return mSetting.mashUp;
	}
	public static void setMashups(Group<MashUp> mashups){
		mSetting.mashUp = mashups;
	}

	public static int getNewsBadge() {
		return mSetting.newsBadge;
	}
	public static void setNewsBadge(int newsBadge){
		mSetting.newsBadge = newsBadge;
	}

	public static int getFriendRequestCount() {
		return mSetting.friendRequestCount;
	}
	public static void setFriendRequestCount(int friendRequestCount) {
		mSetting.friendRequestCount = friendRequestCount;
	}

	public static int getCommentThreadReplyCount() {
		return mSetting.commentThreadReplyCount;
	}
	public static void setCommentThreadReplyCount(int commentReplyCount) {
		mSetting.commentThreadReplyCount = commentReplyCount;
	}

	public static String getPhoto(){
		return mSetting.photo;
	}
	public static void setPhoto(String photo){
		mSetting.photo = photo;
	}

	public static void setPhone(String phone){
		mSetting.phone = phone;
	}
	public static String getPhone(){
		return mSetting.phone;
	}

	public static void setDob(String dob){
		mSetting.dob = dob;
	}
	public static String getDob(){
		return mSetting.dob;
	}
	public static void setBio(String bio){
		mSetting.bio = bio;
	}

	public static String getPhotoBig(){
		return mSetting.photoBig;
	}
	public static void setPhotoBig(String photoBig){
		mSetting.photoBig = photoBig;
	}

	public static String getBio(){
		return mSetting.bio;	
	}


	public static boolean getPlayerStatusPlaying() {
		return mSetting.playerPlaying;
	}
	public static void setPlayerStatusPlaying(boolean playerPlayStatus) {
		mSetting.playerPlaying = playerPlayStatus;
	}

	/**
	 * Whether direct unlock is turned on.
	 */
	public static boolean getDirectUnlockOn() {
		return mPrefs.getBoolean(PREFERENCE_DIRECT_UNLOCK, false);
	}
	public static void setDirectUnlockOn(boolean directUnlockOn) {
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_DIRECT_UNLOCK, directUnlockOn);
		e.commit();
	}

	// Stored version code.
	public static int getVersioCode() {
		return mPrefs.getInt(PREFERENCE_VERSIOCODE, 0);
	}
	public static void setVersioCode(int versioCode) {
		Editor e = getEditor();
		e.putInt(PREFERENCE_VERSIOCODE, versioCode);
		e.commit();
	}

	/** 
	 * Tab that is currently on main activity is saved
	 */
	public static int getMainTabIndex() {
		return mPrefs.getInt(PREFERENCE_MAINTAB_INDEX, 0);
	}
	public static void setMainTabIndex(int index) {
		Editor e = getEditor();
		e.putInt(PREFERENCE_MAINTAB_INDEX, index);
		e.commit();
	}

	/**
	 * Whether the lock screen activity is currently on (not persisted).
	 */
	public static boolean getlockScreenActivityOn() {
		// In-memory flag, separate from the persisted user choice read by getLockscreenPreference.
		return mSetting.lockScreenOn;
	}
	public static void setLockScreenActivityOn(boolean onoff) {
		mSetting.lockScreenOn = onoff;
	}

	/**
	 * User change it to turn on/off
	 */
	public static boolean getLockscreenPreference() {
		return mPrefs.getBoolean(PREFERENCE_LOCKSCREEN_ON, false);
	}
	public static void setLockscreenPreference(boolean onoff) {
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_LOCKSCREEN_ON, onoff);
		e.commit();
	}

	/**
	 * Whether the tag save reminder should still be shown.
	 */
	public static boolean getTagWarningReminderShown() {
		return mPrefs.getBoolean(PREFERENCE_TAG_SAVE_WARNING, true);
	}
	public static void setTagWarningReminderShown(boolean value) {
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_TAG_SAVE_WARNING, value);
		e.commit();
	}

	// Start : Equalizer
	public static boolean getEQEnabled() {
		return mPrefs.getBoolean(PREFERENCE_CHEKC_BOX, false);
	}
	public static void setEQEnabled(boolean enabled) {
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_CHEKC_BOX, enabled);
		e.commit();
	}

	public static String getLastEqSetting(){
		return mPrefs.getString(PREFERENCE_LAST_EQ_SETTING, "");
	}
	public static void setLastEqSetting(String periffred){
		Editor e = getEditor();
		e.putString(PREFERENCE_LAST_EQ_SETTING, periffred);
		e.commit();
	}

	/**
	 * Positions 0, 1 and 2 map to three stored slots; any other position, or an unset slot,
	 * returns "".
	 */
	public static String getCustomEqSetting(int position){
		String periffred = "";
		if(position == 0)
			periffred = mPrefs.getString(PREFERENCE_CUSTOM1_EQ_SETTING, "");
		else if(position == 1)
			periffred = mPrefs.getString(PREFERENCE_CUSTOM2_EQ_SETTING, "");
		else if(position == 2)
			periffred = mPrefs.getString(PREFERENCE_CUSTOM3_EQ_SETTING, "");

		return periffred;
	}
	public static void setCustomEqSetting(String periffred, int position){
		Editor e = getEditor();
		// A position outside 0 to 2 puts nothing, so the commit below writes no change.
		switch(position){
		case 0:
			e.putString(PREFERENCE_CUSTOM1_EQ_SETTING, periffred);
			break;
		case 1:
			e.putString(PREFERENCE_CUSTOM2_EQ_SETTING, periffred);
			break;
		case 2:
			e.putString(PREFERENCE_CUSTOM3_EQ_SETTING, periffred);
			break;
		}
		e.commit();
	}
	// END : Equalizer

	/**
	 * Whether the help page of the given index should be shown.
	 */	
	public static boolean getHelpList(int index){
		// An index outside the five help constants returns true; a page reads as hidden only after
		// false is stored for it.
		Boolean toShow = true;

		if(index == HELP_PAGE_PLAYER)
			toShow = mPrefs.getBoolean(PREFERENCE_HELP_PAGE_PLAYER, true);
		else if(index == HELP_PAGE_LOCKSCREEN)
			toShow = mPrefs.getBoolean(PREFERENCE_HELP_PAGE_LOCKSCREEN, true);
		else if(index == HELP_PAGE_FEED)
			toShow = mPrefs.getBoolean(PREFERENCE_HELP_PAGE_FEED, true);
		else if(index == HELP_PAGE_TOMAIN)
			toShow = mPrefs.getBoolean(PREFERENCE_HELP_PAGE_TOMAIN, true);
		else if(index == HELP_PAGE_LONGCLICK)
			toShow = mPrefs.getBoolean(PREFERENCE_HELP_PAGE_LONGCLICK, true);

		return toShow;
	}
	/**
	 * An unknown index puts nothing, and the commit below then changes nothing.
	 */
	public static void setHelpListToggle(int index, boolean toggle){
		Editor e = getEditor();

		if(index == HELP_PAGE_PLAYER)
			e.putBoolean(PREFERENCE_HELP_PAGE_PLAYER, toggle);
		else if(index == HELP_PAGE_LOCKSCREEN)
			e.putBoolean(PREFERENCE_HELP_PAGE_LOCKSCREEN, toggle);
		else if(index == HELP_PAGE_FEED)
			e.putBoolean(PREFERENCE_HELP_PAGE_FEED, toggle);
		else if(index == HELP_PAGE_TOMAIN)
			e.putBoolean(PREFERENCE_HELP_PAGE_TOMAIN, toggle);
		else if(index == HELP_PAGE_LONGCLICK)
			e.putBoolean(PREFERENCE_HELP_PAGE_LONGCLICK, toggle);

		e.commit();
	}
	/**
	 * Marks all five pages to be shown again in one commit.
	 */
	public static void resetHelpToggle(){
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_HELP_PAGE_PLAYER, true);
		e.putBoolean(PREFERENCE_HELP_PAGE_LOCKSCREEN, true);
		e.putBoolean(PREFERENCE_HELP_PAGE_FEED, true);
		e.putBoolean(PREFERENCE_HELP_PAGE_TOMAIN, true);
		e.putBoolean(PREFERENCE_HELP_PAGE_LONGCLICK, true);
		e.commit();
	}

	/**
	 * To check if the sleep timer is on.
	 */
	public static boolean isTimerSet() {
		// Held in memory only, while the timer's target time is persisted, so after a restart this
		// reads as Setting's default while the stored time can remain.
		return mSetting.isTimerSet;
	}
	public static void setTimerSet(boolean isTimerSet) {
		mSetting.isTimerSet = isTimerSet;
	}

	/**
	 * If alarm is already set
	 */
	public static boolean isAlarmSet() {
		return mPrefs.getBoolean(PREFERENCE_ALARM_SET, false);
	}
	public static void setAlarmSet(boolean isAlarmSet) {
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_ALARM_SET, isAlarmSet);
		e.commit();
	}

	/**
	 * Target time of the sleep timer.
	 */
	public static long getTimerDestTimeInDate() {
		// Returns 0 when no time has been stored.
		return mPrefs.getLong(PREFERENCE_TIMER_DEST_TIME, 0);
	}
	public static void setTimerDestTimefromDate(long timerDestTime) {
		Editor e = getEditor();
		e.putLong(PREFERENCE_TIMER_DEST_TIME, timerDestTime);
		e.commit();
	}

	public static long getAlarmDestTimeInDate() {
		return mPrefs.getLong(PREFERENCE_ALARM_DEST_TIME, 0);
	}
	public static void setalarmDestTimefromDate(long alarmDestTime) {
		Editor e = getEditor();
		e.putLong(PREFERENCE_ALARM_DEST_TIME, alarmDestTime);
		e.commit();
	}

	public static String getAlarmSongTitle() {
		return mPrefs.getString(PREFERENCE_ALARM_SONG_TITLE, "");
	}
	public static void setAlarmSongTitle(String songTitle) {
		Editor e = getEditor();
		e.putString(PREFERENCE_ALARM_SONG_TITLE, songTitle);
		e.commit();
	}

	public static String getAlarmArtistName() {
		return mPrefs.getString(PREFERENCE_ALARM_ARTIST_NAME, "");
	}
	public static void setAlarmArtistName(String artistName) {
		Editor e = getEditor();
		e.putString(PREFERENCE_ALARM_ARTIST_NAME, artistName);
		e.commit();
	}

	public static long getAlarmSongId() {
		// Returns -1 when no alarm song id is stored.
		return mPrefs.getLong(PREFERENCE_ALARM_SONG_ID, -1);
	}
	public static void setAlarmSongId(long songId) {
		Editor e = getEditor();
		e.putLong(PREFERENCE_ALARM_SONG_ID, songId);
		e.commit();
	}

	public static int getNoticeIdSetting(){
		return mSetting.notice_id;
	}
	public static void setNoticeIdSetting(int noticeId){
		mSetting.notice_id = noticeId;
	}

	public static String getUDID(){
		return mPrefs.getString(PREFERENCE_UDID, "");
	}
	public static void setUDID(String UDID){
		Editor e = getEditor();
		e.putString(PREFERENCE_UDID, UDID);
		e.commit();
	}

	// For app widget.
	public static String getWidgetColor(){
		// Defaults to "Black" until a color is saved.
		return mPrefs.getString(PREFERENCE_APPWIDGET_COLOR, "Black");
	}
	public static void setWidgetColor(String color){
		Editor e = getEditor();
		e.putString(PREFERENCE_APPWIDGET_COLOR, color);
		e.commit();
	}

	/**
	 * Notification settings as bit flags; defaults to 3.
	 */
	public static int getNotificationSetting(){
		// The default 3 has the two lowest bits set.
		return mPrefs.getInt(PREFERENCE_NOTIFICATION_SETTING, 3);
	}
	public static void setNotificationSetting(int notification){
		Editor e = getEditor();
		e.putInt(PREFERENCE_NOTIFICATION_SETTING, notification);
		e.commit();
	}

	/**
	 * Stored notice id.
	 */
	public static int getJsonNoticeID(){
		return mPrefs.getInt(PREFERENCE_NOTICE_ID, 0);
	}
	public static void setJsonNoticeId(int noticeId){
		Editor e = getEditor();
		e.putInt(PREFERENCE_NOTICE_ID, noticeId);
		e.commit();
	}

	/**
	 * Time of the last notice update.
	 */
	public static long getUpdateNoticeTime(){
		return mPrefs.getLong(PREFERENCE_UPDATE_NOTICE_TIME, 0);
	}
	public static void setUpdateNoticeTime(long updateTime){
		Editor e = getEditor();
		e.putLong(PREFERENCE_UPDATE_NOTICE_TIME, updateTime);
		e.commit();
	}

	/**
	 * Whether this is the first run after an app update; defaults to true.
	 */ 
	public static void setFirstUpdatedApp(boolean check){
		Editor e = getEditor();
		e.putBoolean(PREFERENCE_UPDATE_APP, check);
		e.commit();
	}
	public static boolean getFirstUpdatedApp(){
		// Reads true until false is stored; logout clears the key, so it reads true again
		// afterwards.
		return mPrefs.getBoolean(PREFERENCE_UPDATE_APP, true);
	}

}
