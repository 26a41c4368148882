/*
 * Builds one row view per lyric line for a list, reading each line straight from the list handed
 * to the constructor, which is also the list given to the ArrayAdapter superclass. Every call
 * inflates a new view: an empty string gets the shared blank layout, and any other text gets the
 * on-tour or the plain layout, depending on a flag fixed at construction. The same minimum height
 * is then applied to every row.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabedex.R;

import java.util.ArrayList;

/**
 * Adapter for the lyrics list. Each row's text comes from the list element at its position, and ontour
 * picks between two row layouts.
 */
public class PlayerLyricsAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	private int mMinimumHeight;
	private ArrayList<String> mLyricsArray = null;
	/**
	 * Stays false unless the five-argument constructor is used.
	 */
	private boolean ontour = false;



	public PlayerLyricsAdapter(Context context, int textViewResourceId, ArrayList<String> objects,int minimumHeight) {
		super(context, textViewResourceId,objects);
		this.mInflater = LayoutInflater.from(context);
		this.mLyricsArray = objects;
		this.mMinimumHeight = minimumHeight;
	}
	
	public PlayerLyricsAdapter(Context context, int textViewResourceId, ArrayList<String> objects,int minimumHeight, boolean nLyricsOnTour) {
		super(context, textViewResourceId,objects);
		this.mInflater = LayoutInflater.from(context);
		this.mLyricsArray = objects;
		this.mMinimumHeight = minimumHeight;
		ontour = nLyricsOnTour;
	}
 
 
	/**
	 * The recycled view argument is never reused, so each call inflates a fresh row; list elements
	 * must be non-null because text.length() is called on each one.
	 */
	public View getView(int i, View view, ViewGroup viewgroup) {
		View pl = null;
		
		int blankLayout = R.layout.list_item_player_lyrics_blank;
		
		// The element at position i supplies the text for that row.
		String text = mLyricsArray.get(i) ;
		if(ontour) {
			// The choice depends only on length: "" selects blankLayout, while "la la" selects the
			// on-tour text layout.
			int resource = text.length()>0?R.layout.list_item_player_lyrics_ontour:blankLayout;
			pl = mInflater.inflate(resource, null);
			// The blank layout must also contain player_lyrics_text, because the result is used
			// without a null check on both branches.
			TextView tx = (TextView) pl.findViewById(R.id.player_lyrics_text);
			tx.setText(text);
		} else { 
			int resource = text.length()>0?R.layout.list_item_player_lyrics:blankLayout;
			pl = mInflater.inflate(resource, null);
			TextView tx = (TextView) pl.findViewById(R.id.player_lyrics_text);
			tx.setText(text);
		}
		// Applied to blank rows as well, so empty lines still take up vertical space.
		pl.setMinimumHeight(mMinimumHeight);
		return pl;
	}


}
