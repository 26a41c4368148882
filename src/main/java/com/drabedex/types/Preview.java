package com.drabedex.types;

/**
 * Links that preview the song a comment is about.
 */
public class Preview implements DrabedexType {
    public String youtube_mobile;
    public String preview_a;
    public String preview_a_buy;

    public Preview() {
    }
}
