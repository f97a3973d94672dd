/*
 * Shows a one-page ViewPager of search grid pages built from the item list passed in the
 * arguments, and places an ArcMenu over the bottom bar. create stores the list in a bundle and
 * onCreate reads it back. onCreateView inflates and finds the views. onActivityCreated needs both
 * the views and the host activity, so it sets up the notification button, positions the menu and
 * attaches the adapter. The adapter gives every page the same list and records the live pages so
 * they can all be told to refresh.
 */
package com.pelrano.yume.core;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.capricorn.ArcMenu;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class YumeSearchViewPagerFragment extends Fragment {
	public static final String TAG = "com.pelrano.yume.core.YumeSearchViewPagerFragment";
	private int numPages = 1;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private ViewGroup rootView;
	private Button notifButton;
	private boolean isRegistered;
	private ImageView bottomBarView;
	private int bottomBarHeight;
	private int btnMoreWidth;
	private ArcMenu arcMenu;
	private List<YumeItem> items;

	
	/**
	 * The items go through the arguments bundle, so the list comes back with the fragment when the
	 * system recreates it.
	 */
	public static YumeSearchViewPagerFragment create(ArrayList<YumeItem> items) {
		YumeSearchViewPagerFragment fragment = new YumeSearchViewPagerFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("items", items);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the "items" key the list stays null, and every grid page is then created with
		// null.
		if (this.getArguments().containsKey("items"))
			this.items = this.getArguments().getParcelableArrayList("items");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout resource that'll be returned
		rootView = (ViewGroup) inflater.inflate(R.layout.main_viewpager,
				container, false);

		mPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		arcMenu = (ArcMenu) rootView.findViewById(R.id.arc_menu_2);
		PagerTitleStrip pagerStrip = (PagerTitleStrip) rootView
				.findViewById(R.id.main_menu_strip);
		pagerStrip.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This is set before the adapter is attached at the end of the method, so getCount reports
		// one page.
		numPages = 1;

		// The notification button is looked up and wired only for registered users; for others
		// notifButton stays null.
		isRegistered = ((YumeMainActivity) getActivity()).isRegistered();
		if (isRegistered) {
			((YumeMainActivity) getActivity()).customizeActionBar(
					R.string.home, Utils.SEARCH_FRAGMENT_ID);
			notifButton = (Button) ((YumeMainActivity) getActivity())
					.getSupportActionBar()
					.findViewById(R.id.notifs_button);
			notifButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click returns the button to its plain look and resets the counter before
					// it opens the notifications list.
					notifButton.setBackgroundResource(R.drawable.notif_btn_selector);
					notifButton.setText("");
					((YumeMainActivity) getActivity()).restartNotificationsCounter();
					((YumeMainActivity) getActivity()).addFragment(new YumeNotificationsListFragment(),
							"com.pelrano.yume.core.YumeNotificationsListFragment", true, true);
				}
			});
			// A positive unread count is shown as text on the highlighted button; for example, 3
			// unread gives the label "3".
			if (((YumeMainActivity) getActivity()).getUnreadNotifications() > 0) {
				notifButton.setBackgroundResource(R.drawable.ic_notif_active);
				notifButton.setTextColor(Color.WHITE);
				notifButton
						.setText(""
								+ ((YumeMainActivity) getActivity())
										.getUnreadNotifications());
			}
		}

		bottomBarView = (ImageView) rootView.findViewById(R.id.bottomBar);
		// Only the bounds of the "more" button image are decoded, to read its width
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		dimensions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_more, dimensions);
		btnMoreWidth = dimensions.outWidth;

		// measure(0, 0) asks for each view's unconstrained size, because nothing has been laid out
		// yet and the measured sizes would still be zero.
		bottomBarView.measure(0, 0);
		bottomBarHeight = bottomBarView.getMeasuredHeight();
		arcMenu.measure(0, 0);
		RelativeLayout.LayoutParams bottomBarlayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomBarlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
				bottomBarView.getId());
		bottomBarlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
				bottomBarView.getId());
		// Negative margins push the menu past the bar's bottom-right corner. For example, a
		// 200x200 menu, a 60 px button image and a 50 px bar give a right margin of
		// -((200-60)/2-30) = -40 and a bottom margin of -((200-50)/2) = -75, which centres the
		// menu vertically on the bar.
		bottomBarlayoutParams.setMargins(0, 0,
				-((arcMenu.getMeasuredWidth() - btnMoreWidth) / 2 - 30),
				-((arcMenu.getMeasuredHeight() - bottomBarHeight) / 2));
		arcMenu.setLayoutParams(bottomBarlayoutParams);

		// The child fragment manager keeps the pages nested inside this fragment's own state.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
	}
	
	public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return YumeSearchGridFragment.create(position, items);
		}

		@Override
		public int getCount() {
			return numPages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass either reuses a page restored from saved state or calls getItem, so
			// recording the page here covers both cases.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		public void notifyGridSetsChanged() {
			for (int i = 0; i < registeredFragments.size(); i++) {
				// The cast holds because getItem only ever creates YumeSearchGridFragment pages.
				YumeSearchGridFragment fragment = (YumeSearchGridFragment) registeredFragments
						.valueAt(i);
				fragment.notifyGridDataChanged();
			}
		}
	}
}
