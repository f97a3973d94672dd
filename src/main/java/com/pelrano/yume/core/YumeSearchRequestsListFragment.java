/*
 * Lists request items and, for registered users, opens the owner's profile when a row is tapped.
 * create() stores the position and the items under "nets_items". onCreate reads them back, and
 * onCreateView builds a YumeRequestsListAdapter over those items. notifyListDataChanged later
 * swaps in filtered lists taken from YumeMainActivity. The profile screen is added on top of the
 * current one through a posted fragment transaction, so Back returns to this list.
 */
package com.pelrano.yume.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrano.yume.R;
import com.pelrano.yume.items.YumeRequestsListAdapter;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.YumeFragment;
import com.pelrano.yume.utils.specialmenu.SpecialMenuCallBack;

import java.util.ArrayList;
import java.util.List;

public class YumeSearchRequestsListFragment extends YumeFragment implements SpecialMenuCallBack{
	
	public static final String TAG = "com.pelrano.yume.core.YumeRequestsListFragment";
	/**
	 * Created with the fragment, so posted transactions run on the thread that created it.
	 */
	private Handler handler = new Handler();
	private List<YumeItem> items;
	private ListView listView;
	private int position;
	private YumeRequestsListAdapter adapter;
	
	public static YumeSearchRequestsListFragment create(int position, List<YumeItem> items){
		YumeSearchRequestsListFragment fragment = new YumeSearchRequestsListFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putParcelableArrayList("nets_items",(ArrayList<YumeItem>) items);
		fragment.setArguments(args);
		return fragment;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt("position");
		items = getArguments().getParcelableArrayList("nets_items");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((YumeMainActivity)getActivity()).customizeActionBar(R.string.requests, Utils.SEARCH_FRAGMENT_ID);
		updateUI();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.requests_list, null);
		listView = (ListView)view.findViewById(R.id.requests_listview);
		// The items read in onCreate are already available, because onCreate runs before
		// onCreateView.
		adapter = new YumeRequestsListAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		// Registration is checked once, when the view is created. Unregistered users get no row
		// click listener at all.
		if(((YumeMainActivity)getActivity()).isRegistered()){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapter, View v, int position,
						long id) {
					final Fragment fragment = new YumeProfileFragment();
					Bundle args = new Bundle();
					// The profile screen receives only the user id of the tapped row's item.
					args.putInt("userId", items.get(position).getUserId());
					fragment.setArguments(args);
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.setTransition(
									FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.setCustomAnimations(R.anim.push_in_right,
									R.anim.push_out_left,R.anim.pop_in_left,R.anim.pop_out_right)
							.add(R.id.fragment_container, fragment,"com.pelrano.yume.core.YumeProfileFragment")
							.addToBackStack("com.pelrano.yume.core.YumeProfileFragment")
							.commit();	
						}
					};
					// A zero delay still defers the transaction to a later pass of the message
					// loop, after this click handling returns.
					handler.postDelayed(r, 0);
				}
			});	
		}
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast only checks the activity type. A failure is logged rather than thrown.
			YumeMainActivity main = (YumeMainActivity)activity;
	      
	    } catch (ClassCastException e) {
	        Log.e(TAG,e.getLocalizedMessage());
	    }
	}

	
	@Override
	public void updateUI() {
		
		
	}

	@Override
	public void showNotificationBadge(String pushType) {
		
		
	}

	public void notifyListDataChanged(){
		if(((YumeMainActivity)getActivity()).isRegistered()){
			// Position 0 selects the filtered requests from the user's net; any other position
			// selects the filtered world requests.
			adapter.setItems(position==0?((YumeMainActivity)getActivity()).getMyNetRequestsFiltered():((YumeMainActivity)getActivity()).getMyWorldRequestsFiltered());
		} else {
			// Unregistered users always get the world requests, whatever the position.
			adapter.setItems(((YumeMainActivity)getActivity()).getMyWorldRequestsFiltered());
		}
	}

	@Override
	public void subMenuEvent(int actionid) {
		
	}

}
