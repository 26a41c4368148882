package com.drabedex.fragment;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * An empty page, for a chart position that has no chart.
 */
public class TemplateFragment extends SherlockListFragment {
}
