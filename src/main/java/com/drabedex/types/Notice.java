package com.drabedex.types;

import java.util.Date;

/**
 * The app's notice: maintenance state and time, the latest and minimum versions, and messages.
 */
public class Notice implements DrabedexType {
    public int maintenanceOn;
    public Date time;
    public String latestVer;
    public String minimumVer;
    public Group<Message> messages;

    public Notice() {
    }
}
