package com.drabedex.types;

/**
 * Top listeners split into two groups, one for everyone and one for the user's friends.
 */
public class TopListener implements DrabedexType {
    public Group<User> all;
    public Group<User> friends;
}
