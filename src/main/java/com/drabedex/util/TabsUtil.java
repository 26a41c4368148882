package com.drabedex.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drabedex.R;

/**
 * Utility class used to manage tabs
 */
public abstract class TabsUtil {

    /**
     * Used to add a tab
     *
     * @param tabLayoutId The layout used for the tab indicator.
     * @param context The context.
     * @param tabHost The tab host the tab is added to.
     * @param tabTag the tab tag
     * @param tabLabel the tab label
     * @param icon the tab icon resource, or 0 for none
     * @param intent appliction intent
     */
    public static void addTab(int tabLayoutId, final Context context, final TabHost tabHost,
    		String tabTag, String tabLabel, int icon, Intent intent) {

        // Only assigned when a label is given. It is final so the tab-change listener below can
        // capture it.
        final int normalcolor;

        View view = LayoutInflater.from(context).inflate(tabLayoutId, null);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        // An icon of 0 or less means no icon. Setting an icon needs R.id.icon in the layout, while
        // hiding it tolerates a layout without one.
        if (icon > 0) {
            iv.setImageDrawable(context.getResources().getDrawable(icon));
            iv.setVisibility(View.VISIBLE);
        } else {
            if (iv != null) {
                iv.setVisibility(View.GONE);
            }            
        }
        TextView tv = (TextView) view.findViewById(R.id.text);
        if (!TextUtils.isEmpty(tabLabel)) {
            // Sub-tab layouts use a different unselected text color from top-level tabs.
            if (tabLayoutId == R.layout.sub_tab_center || tabLayoutId == R.layout.sub_tab_left || tabLayoutId == R.layout.sub_tab_right) {
                normalcolor = R.color.h2;
            } else {
                normalcolor = R.color.tab_normal;
            }
            tv.setText(tabLabel);
            tv.setVisibility(View.VISIBLE);

            // index the new tab will get once it is added
            final int count = getTabCount(tabHost);
            // Selection is taken to be index 0, so only the first tab starts in the selected
            // color.
            setNativeLookingTabTextColor(view, count, 0, normalcolor, R.color.tab_selected);

            // TabHost keeps one listener, so each labelled tab replaces the previous one. The
            // unselected color of the last labelled tab added is the one applied to every tab on
            // change.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    final int selected = tabHost.getCurrentTab();
                    final int count = getTabCount(tabHost);
                    // Every tab is recolored, not just the old and new selection, so no tab keeps
                    // a stale color.
                    for(int i = 0; i < count; i++){
                        View view = tabHost.getTabWidget().getChildAt(i);
                        setNativeLookingTabTextColor(view, i, selected, normalcolor, R.color.tab_selected);
                    }
                }
            });
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag);
        tabSpec.setIndicator(view);
        tabSpec.setContent(intent);
        tabHost.addTab(tabSpec);
    }

    /**
     * Used to get the count of tabs
     *
     * @param tabHost The current tab host contain the tab widget
     * @return The tab number
     */
    public static int getTabCount(TabHost tabHost) {
        return tabHost.getTabWidget().getTabCount();
    }
    
    /**
     * Used to set text color
     *
     * @param view The view of tab
     * @param ourIndex The index of the tab
     * @param selectedIndex The slected tab index
     * @param unselectedColor The color resource used when the tab is not selected
     * @param selectedColor The color resource used when the tab is selected
     */
    public static void setNativeLookingTabTextColor(View view, int ourIndex, int selectedIndex, int unselectedColor, int selectedColor) {
        // Tabs whose layout has no R.id.text are left as they are. Both colors are resource IDs
        // and are resolved here.
        TextView tv = (TextView) view.findViewById(R.id.text);
        if(tv != null){
            if (ourIndex == selectedIndex) {
                tv.setTextColor(view.getContext().getResources().getColor(selectedColor));
            } else {
                tv.setTextColor(view.getContext().getResources().getColor(unselectedColor));
            }
        }
    }
}
