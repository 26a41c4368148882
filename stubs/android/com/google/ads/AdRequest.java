/*
 * Stand-in for the old AdMob SDK, which no registry serves: called members only.
 */
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        NO_FILL
    }
}
