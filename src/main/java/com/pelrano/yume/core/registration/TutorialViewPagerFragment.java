/*
 * Fragment with no behaviour beyond its default constructor.
 */
package com.pelrano.yume.core.registration;

import android.support.v4.app.Fragment;

public class TutorialViewPagerFragment extends Fragment {
	
	public TutorialViewPagerFragment() {
		super();
	}
	
	

}
