/*
 * Shows the stored shortcuts as one sectioned list, grouped by their one-letter type code into
 * songs, artists, user searches and concerts, and lets the user open or delete each one. Both
 * onCreate and onResume call ensureUi, which reloads every item from the shortcut store and builds
 * a fresh SeparatedListAdapter, so the list follows changes made while the screen was away. A long
 * press stores the pressed shortcut in the field s, and onContextItemSelected later deletes that
 * same shortcut and rebuilds the list, so the two callbacks rely on running in that order.
 */
package com.drabedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.drabedex.R;
import com.drabedex.app.DrabedexListActivity;
import com.drabedex.types.Group;
import com.drabedex.types.Shortcut;
import com.drabedex.util.RecycleUtils;
import com.drabedex.util.shortcutDB;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.ShortcutAdapter;

public class UserTabActivity extends DrabedexListActivity implements View.OnCreateContextMenuListener{
    private static final boolean DEBUG = false;
	private static final String TAG   = "ShortcutActivity"; 

    /**
     * Id of the only context-menu entry; onContextItemSelected matches on it.
     */
    private static final int DELETE = 0;

	private ActionBar actionBar;
	
	private shortcutDB sDB;
	private Shortcut[] shortcuts;
	private SeparatedListAdapter adapter;
	
	/**
	 * Shortcut last long-pressed, set in onCreateContextMenu and read when the delete entry is
	 * chosen.
	 */
	private Shortcut s;
	
	/**
	 * Passed to every ShortcutAdapter section; nothing here changes it, so sections are always
	 * built with false.
	 */
	private boolean deleteMode = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadable_list_activity);
		sDB = new shortcutDB(this);
		ListView lv = getListView();
        lv.setOnCreateContextMenuListener(this);
		
        ensureUi();

		initActionBar();		
    }

    @Override
    protected void onDestroy() {
        // Recycles the whole view tree under the decor view before the activity is torn down.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onResume() { 
        super.onResume();
        
        ensureUi();
    }

	private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setTitle(R.string.shortcut);
		actionBar.removeAllTabs();
	}

    private void ensureUi() {
		// Rebuilds everything on each call: a new adapter replaces the old one rather than
		// updating it.
		shortcuts = sDB.getItems();
		adapter = new SeparatedListAdapter(this);

		Group<Shortcut> artists = new Group<Shortcut>();
		Group<Shortcut> concerts = new Group<Shortcut>();
		Group<Shortcut> users = new Group<Shortcut>();
		Group<Shortcut> songs = new Group<Shortcut>();
		// Items whose type is none of A, S, U or C land in no group and are not shown. For
		// example, types S, A, S give songs two items and artists one, and the two empty groups
		// add no section.
		for(Shortcut s : shortcuts) {
			if(s.type.equals("A"))
			{
				artists.add(s);
			}
			else if(s.type.equals("S"))
			{
				songs.add(s);
			}
			else if(s.type.equals("U"))
			{
				users.add(s);
			}
			else if(s.type.equals("C"))
			{
				concerts.add(s);
			}
		}
		
		// The order of these calls sets the on-screen section order, songs first and concerts
		// last, whatever order the store returns.
		addSection(R.string.songs, songs);
		addSection(R.string.artists, artists);
		addSection(R.string.user_search, users);
		addSection(R.string.concerts, concerts);

		// The adapter is empty only when all four groups were empty; the list then gets no adapter
		// and the progress view is swapped for the no-results text.
		if(adapter.isEmpty()) {
			setListAdapter(null);

			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.emptyText)).setText(R.string.no_results);
        } else {
            setListAdapter(adapter);
        }
        
		registerForContextMenu(getListView());

	}
	
	private void addSection(int title, Group<Shortcut> group) {
		// Skipping empty groups keeps a header from appearing with no rows under it.
		if (!group.isEmpty()) {
			ShortcutAdapter section = new ShortcutAdapter(this, mShortcutClickHandler, deleteMode);
			section.setGroup(group);
			adapter.addSection(getString(title), section);
		}
	}

	/** A tap on a shortcut opens its song, artist, user or concert page. */
	private final ShortcutAdapter.ButtonRowClickHandler mShortcutClickHandler = new ShortcutAdapter.ButtonRowClickHandler() {
		@Override
		public void onInfoAreaClick(Shortcut shortcut) {
			Intent intent;
			// Any type other than S, A or U falls through to the concert page.
			if (shortcut.type.equals("S")) {
				intent = new Intent(UserTabActivity.this, SongActivity.class)
						.putExtra("com.drabedex.SONG_ID", shortcut.id).putExtra("com.drabedex.SONG_TITLE", shortcut.title);
			} else if (shortcut.type.equals("A")) {
				intent = new Intent(UserTabActivity.this, ArtistActivity.class)
						.putExtra("com.drabedex.ARTIST_ID", shortcut.id).putExtra("com.drabedex.ARTIST_NAME", shortcut.title);
			} else if (shortcut.type.equals("U")) {
				intent = new Intent(UserTabActivity.this, UserActivity.class)
						.putExtra("com.drabedex.USER_ID", shortcut.id).putExtra("com.drabedex.USER_NAME", shortcut.title);
			} else {
				intent = new Intent(UserTabActivity.this, ConcertActivity.class)
						.putExtra("com.drabedex.CONCERT_ID", shortcut.id).putExtra("com.drabedex.CONCERT_NAME", shortcut.title);
			}
			startActivity(intent);
		}

		@Override
		public void onBtnClickDelete(Shortcut shortcut) {
			// Removes the shortcut from the store only; the list itself is rebuilt the next time
			// ensureUi runs.
			sDB.deleteItem(shortcut.id, shortcut.type);
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {

        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        // Looks up the row through whatever adapter the list currently holds, then treats it as a
        // Shortcut for the header and for a later delete.
        Object obj = adapter.getItem(mi.position);

        menu.add(0, DELETE, 0, R.string.shortcut_del);
        s = (Shortcut) obj;

        menu.setHeaderTitle(getString(R.string.shortcut_del) +": "+ s.title);
	
	}	
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean b;
        switch (item.getItemId()) {
	        case DELETE:
                // Deletes by the id and type pair, then rebuilds the list so the row disappears.
                sDB.deleteItem(s.id, s.type);
                ensureUi();
	        	b = true;
	        	break;
	        default:
	        	b = super.onContextItemSelected(item);
        }
        return b;
    }

	

}
