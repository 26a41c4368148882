/*
 * Holds an account's profile fields, linked MashUp accounts, several counts, and four player,
 * lock-screen, timer and alarm flags.
 */
package com.drabedex.types;

public class Setting implements DrabedexType {
    public long id;
    public String username;
    public String nickname;
    public String photo;
    public String photoBig;
    public String email;
    public String phone;
    public String dob;
    public String gender;
    public String bio;
    public boolean shareSNS;
    public boolean share_loc;
    public String refUri;
    public Group<MashUp> mashUp;
    public int notice_id;
    public int newsBadge;
    public int commentThreadReplyCount;
    public int friendRequestCount;

    public boolean playerPlaying;
    public boolean lockScreenOn;
    public boolean isTimerSet;
    public boolean isAlarmSet;

    /**
     * id starts at -1 rather than 0, and gender at an empty string. So an unfilled Setting can be
     * spotted by its id, and gender can be compared without a null check.
     */
    public Setting() {
        this.id = -1;
        this.gender = "";
        this.newsBadge = 0;
        this.playerPlaying = false;
        this.lockScreenOn = false;
        this.isTimerSet = false;
        this.isAlarmSet = false;
    }
}
