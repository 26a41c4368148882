/*
 * Stand-in for the YouTube player API, which no registry serves. The code only declares fields of
 * this type; videos open in the device's player by URL.
 */
package com.google.android.youtube.player;

public class YouTubePlayerFragment extends android.app.Fragment {
}
