/*
 * Stand-in for the old AdMob SDK, which no registry serves: called members only. It shows no ads;
 * every request fails with NO_FILL.
 */
package com.google.ads;

public interface Ad {
}
