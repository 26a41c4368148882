/*
 * Holds the title text of one menu category.
 */
package com.drabedex.types;

/**
 * Menu category
 */
public class MenuCategory {
    public String mTitle;

    public MenuCategory(String title) {
        mTitle = title;
    }
}
