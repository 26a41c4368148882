/*
 * Pairs a Group of User objects with one Setting in a single result holder.
 */
package com.drabedex.types;

public class Response {
    public Group<User> users;
    public Setting user;
}
