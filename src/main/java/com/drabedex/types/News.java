/*
 * Holds one news entry. The constructor sets content_type and subtype to empty strings rather than
 * null.
 */
package com.drabedex.types;

import java.util.Date;

public class News implements DrabedexType {
    public long id;
    public long object_id;
    public String content_type;
    public Date timestamp;
    public String content;
    public boolean read;
    public String photo;
    public String extra;
    public String subtype;

    public News() {
        content_type = "";
        subtype = "";
    }
}
