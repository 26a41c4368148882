/*
 * Binds menu entries, each a map holding a drawable id and a text, to the single-photo row layout
 * through SimpleAdapter.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.drabedex.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuAdapter extends SimpleAdapter {

	public static Map<String, String> createActionItem(int photo, String txt) 
    {
		HashMap<String, String> m = new HashMap<String, String>();
        // Stored as text because SimpleAdapter treats an image value that parses as an integer as
        // a drawable resource id.
        m.put("photo", Integer.toString(photo));
        m.put("text1", txt);
        
        return m;
	}
	
	public MenuAdapter(Context context, List<Map<String, String>> data) {
		// The "photo" and "text1" keys map in order onto the R.id.photo and R.id.text1 views.
		super(context, data, R.layout.list_item_1_photo, 
                new String[] {"photo", "text1"},
                new int[] {R.id.photo, R.id.text1});
        
	}

}
