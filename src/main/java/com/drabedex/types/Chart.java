package com.drabedex.types;

/**
 * The charted artists and songs.
 */
public class Chart implements DrabedexType {
    public Group<Artist> artists;
    public Group<Song> songs;

    public Chart() {
    }
}
