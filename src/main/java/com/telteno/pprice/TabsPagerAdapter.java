/*
 * Supplies the seven pages of a fragment pager. getItem builds a new fragment for each index from
 * 0 to 6, and getCount reports seven pages, so both must change together when a page is added or
 * removed.
 */
package com.telteno.pprice;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telteno.pprice2.Apple;
import com.telteno.pprice2.Blackberry;
import com.telteno.pprice2.HTC;
import com.telteno.pprice2.LG;
import com.telteno.pprice2.Nokia;
import com.telteno.pprice2.Samsung;
import com.telteno.pprice2.Sony;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {

		switch (index) {
		case 0:
			return new Apple();
		case 1:
			return new Samsung();
		case 2:
			return new HTC();
		case 3:
			return new Sony();
		case 4:
			return new LG();
		case 5:
			return new Nokia();
		case 6:
			return new Blackberry();
		}

		// Only reached for an index outside 0 to 6.
		return null;
	}

	@Override
	public int getCount() {
		// get item count - equal to number of tabs
		return 7;
	}

}
