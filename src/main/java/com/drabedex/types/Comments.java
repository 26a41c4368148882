package com.drabedex.types;

/**
 * One page of comments, with a flag that says whether another page follows.
 */
public class Comments implements DrabedexType {
    public Group<Comment> commentsList;
    public boolean hasnext;
    public int friend_count;

    public Comments() {
    }
}
