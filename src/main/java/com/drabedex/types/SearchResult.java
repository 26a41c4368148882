package com.drabedex.types;

/**
 * What a search found, by kind.
 */
public class SearchResult implements DrabedexType {
    public Group<Song> songs;
    public Group<User> userFriends;
    public Group<User> users;
    public Group<Artist> artists;
    public Group<Concert> concerts;

    public SearchResult() {
    }
}
