/*
 * Lists the logged-in user's yumer champion references and opens a profile when one is tapped.
 * updateUI builds the list from the logged user each time onResume runs, so changes to those
 * references show up whenever the screen returns to the foreground. The click handler reads the
 * references again at tap time instead of keeping a copy, and uses the tapped position as the
 * index into them.
 */
package com.pelrano.yume.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrano.yume.R;
import com.pelrano.yume.utils.YumeFragment;
import com.pelrano.yume.utils.specialmenu.SpecialMenuCallBack;

public class YumeYumersListFragment extends YumeFragment implements SpecialMenuCallBack {
 	public static final String TAG = "com.pelrano.yume.core.YumeYumersListFragment";
    private ListView listView;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.friends_list, null);
        listView = (ListView) view.findViewById(R.id.friends_listview);
        return view;
    }

    public void onResume() {
    	super.onResume();
    	// Rebuilding on every resume rather than once in onCreateView keeps the list and the
    	// action bar current after returning from a profile.
    	updateUI();
    }

	@Override
	public void updateUI() {
		// The adapter is given the logged user's reference list, the same list the click handler
		// indexes by position below.
		listView.setAdapter(new YumeFriendsListAdapter(getActivity(), ((YumeMainActivity)getActivity()).getLoggedUser().getYumerChampionReferences()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                Fragment fragment = new YumeProfileFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("userId", ((YumeMainActivity)getActivity()).getLoggedUser().getYumerChampionReferences().get(position).getUserId());
                fragment.setArguments(arguments);
                ((YumeMainActivity)getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
            }
            
        });
        ((YumeMainActivity) getActivity()).customizeActionBar(R.string.main_menu_counter, 0);
		
	}

	/**
	 * This screen takes no action on notification badges or submenu events.
	 */
	@Override
	public void showNotificationBadge(String pushType) {
		
	}

	@Override
	public void subMenuEvent(int id) {
		
	}

   
}
