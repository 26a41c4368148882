package com.drabedex.types;

/**
 * A saved shortcut to a song ("S"), artist ("A"), concert ("C") or user ("U").
 */
public class Shortcut implements DrabedexType {
    public long id;
    public String title;
    public String title2;
    public String type;

    public Shortcut() {
    }
}
