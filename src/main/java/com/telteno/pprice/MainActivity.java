/*
 * Builds the main screen from a ViewPager of brand pages and an action bar in tab mode, and keeps
 * the two in step both ways. Selecting a tab moves the pager to that tab's position, and swiping
 * moves the selected tab to the page's position, so tab i and page i must show the same brand.
 */
package com.telteno.pprice;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

/**
 * Starts the app: one action-bar tab a brand, in the order of TabsPagerAdapter's pages.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	private ViewPager viewPager;
	private ActionBar actionBar;
	/**
	 * Index i is both tab i and pager page i, so this order must match the adapter's pages.
	 */
	private final String[] tabs = { "Apple", "Samsung", "HTC", "Sony", "LG", "Nokia", "Blackberry" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// viewPager is already set before this loop, because adding the first tab selects it and
		// so calls onTabSelected.
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}

		// swiping to a page selects its tab
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions equal page positions, so the tab's index is used directly as the page
		// index.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
