/*
 * Shows a given list of items as a grid of rows and opens the item screen for the cell the user
 * taps. create() stores the items, and onCreate wraps them in a YumeNet named "custom".
 * onActivityCreated builds a YumeMainGridAdapter over that net using the listView found in
 * onCreateView. The shared gridListener turns a row tag and cell id back into an index into the
 * net's items.
 */
package com.pelrano.yume.core;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrano.yume.R;
import com.pelrano.yume.items.YumeItemFragmentV3;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeNet;
import com.pelrano.yume.utils.YumeFragment;
import com.pelrano.yume.utils.specialmenu.SpecialMenuCallBack;

import java.util.ArrayList;
import java.util.List;

public class YumeSearchGridFragment extends YumeFragment implements SpecialMenuCallBack{

	public static final String TAG = "com.pelrano.yume.core.YumeSearchGridFragment";
	
	private ListView listView;
	private YumeMainGridAdapter adapter;
	private YumeNet net;
	private ArrayList<YumeItem> items;

	public static YumeSearchGridFragment create(int position, List<YumeItem> items){
		YumeSearchGridFragment fragment = new YumeSearchGridFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("items", (ArrayList<YumeItem>)items);
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Items are read only when "position" is present; otherwise the YumeNet gets a null list.
		if(getArguments()!=null && getArguments().containsKey("position")){
			items = getArguments().getParcelableArrayList("items");
		}
		net = new YumeNet("custom",items);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so listView is already set; adapter stays null until this
		// point.
		adapter = new YumeMainGridAdapter(getActivity(), net, 2, gridListener, true);
		listView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_menu, null);
		listView = (ListView)view.findViewById(R.id.gridView1);
		return view;
	}
	
	@Override
	public void updateUI() {
		
		
	}

	@Override
	public void showNotificationBadge(String pushType) {
		
		
	}
	
	/**
	 * Gives the same net back to the adapter. It depends on onActivityCreated having built the
	 * adapter.
	 */
	public void notifyGridDataChanged(){
		adapter.setNet(net);
	}

	// Each grid row holds several items; the row index and clicked cell give the item index
	private View.OnClickListener gridListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int numItems = adapter.getItemsPerRow();
			int position = (Integer) v.getTag();
			int pos = 0;
			// Example: with 3 items per row, tag 4 and row_group3 give 4*3+2 = 14. An unknown view
			// id leaves pos at 0, which opens the first item.
			switch (v.getId()) {
			case R.id.row_group1:
				pos = position * numItems;
				break;
			case R.id.row_group2:
				pos = position * numItems + 1;
				break;
			case R.id.row_group3:
				pos = position * numItems + 2;
				break;
			default:
				break;
			}

			YumeItemFragmentV3 fr = new YumeItemFragmentV3();
			Bundle bundle = new Bundle();
			bundle.putParcelable("item", net.getItems().get(pos));
			fr.setArguments(bundle);
			((YumeMainActivity)getActivity()).setRandomItemFlag(false);
			((YumeMainActivity)getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
		}
	};

	@Override
	public void subMenuEvent(int actionid) {
		
	}

}
