package com.drabedex.types;

/**
 * One notice message in each language. type "T" is text; any other type is a link.
 */
public class Message implements DrabedexType {
    public int id;
    public String type;
    public String ko;
    public String ja;
    public String en;

    public Message() {
    }
}
