package com.drabedex.types;

/**
 * One page of songs, with a flag that says whether another page follows.
 */
public class Songs implements DrabedexType {
    public Group<Song> songs;
    public boolean hasnext;

    public Songs() {
    }
}
