/*
 * Keeps a ViewPager in step with the action bar's two navigation modes: a selected tab's position
 * or a selected drop-down entry's position becomes the pager's current page. Both modes drive the
 * one ViewPager passed to the constructor.
 */
package com.zalverel.tools;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

/** Moves the pager to the tab or list entry the user chooses. */
public class CompatActionBarNavHandler implements ActionBar.TabListener, ActionBar.OnNavigationListener {
	private final ViewPager pager;

	public CompatActionBarNavHandler(ViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab indexes map one to one onto page indexes. Unselect and reselect need no work because
		// the pager is already on that page.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		pager.setCurrentItem(itemPosition);
		// Returning true tells the action bar that the selection was handled.
		return true;
	}
}
