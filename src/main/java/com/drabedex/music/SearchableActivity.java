package com.drabedex.music;

/**
 * The library's search: the songs whose title, artist or album hold the query
 * (SearchManager.QUERY), in the tab it was searched from.
 */
public class SearchableActivity extends LibraryBrowserActivity {
}
