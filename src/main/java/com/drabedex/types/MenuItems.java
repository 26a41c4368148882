/*
 * Holds one menu entry's title, icon resource id and selected flag.
 */
package com.drabedex.types;

/**
 * Menu item
 */
public class MenuItems {

    public String mTitle;
    public int mIconRes;
    public boolean selected;

    /**
     * This two-argument form always starts the entry unselected.
     */
    public MenuItems(String title, int iconRes) {
        mTitle = title;
        mIconRes = iconRes;
        selected = false;
    }

    public MenuItems(String title, int iconRes, boolean selected) {
        mTitle = title;
        mIconRes = iconRes;
        this.selected = selected;
    }
}
