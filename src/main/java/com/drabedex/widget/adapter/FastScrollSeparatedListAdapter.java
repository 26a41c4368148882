/*
 * Adds fast-scroll indexing to SeparatedListAdapter by recording the list position of each
 * section's header as the section is added. The section titles in s form the index shown by the
 * fast scroller, and getPositionForSection maps an index back to its stored position.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.widget.Adapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.HashMap;

public class FastScrollSeparatedListAdapter extends SeparatedListAdapter implements SectionIndexer {

	public HashMap<String,Integer> alphaIndexer;
	public ArrayList<String> s;
	
	public FastScrollSeparatedListAdapter( Context context ) {
		super( context );
		alphaIndexer = new HashMap<String, Integer>();
		s = new ArrayList<String>();
	}

	/**
     * Add Separated section
     */
    public void addSection(String section, Adapter adapter) {
         int cnt = 0;
         if (!s.isEmpty()) {
              String h = s.get(s.size()-1);
              int intValue = alphaIndexer.get(h);
              // The next header sits after the previous header and its items: "A" at 0 with 3
              // items puts "B" at 0 + 3 + 1 = 4.
              cnt = intValue + sections.get(h).getCount() + 1;
         }
         alphaIndexer.put(section, cnt);
         s.add(section);
         super.addSection(section, adapter);
    }


	@Override
	public int getPositionForSection(int section) {	
		// The first section always starts at position 0.
		if (section == 0) {
			return 0;
		}
		else {
			return alphaIndexer.get(s.get(section));
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return s.toArray();
	}
}
