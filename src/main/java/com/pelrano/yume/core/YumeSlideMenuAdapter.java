/*
 * Builds the main slide menu rows from fixed string, icon and id triples and draws them through a
 * recycled view holder. Each tap's option id is forwarded to the hosting activity. The context
 * passed in must be a YumeMainActivity that implements Utils.OnSlideMenuOptionSelectListener,
 * since the constructor and getView cast it to both. The counter row appears only for a registered
 * user with a champion code, and it is the only row that shows the number of champion references.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrano.yume.R;
import com.pelrano.yume.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class YumeSlideMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	private Utils.OnSlideMenuOptionSelectListener mListener;
	private List<SlideMenuOption> menuOptions;
	private Context mContext;
	private LayoutInflater mInflater;
	
	public YumeSlideMenuAdapter(Context context) {
		super();
		this.mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast throws ClassCastException if the context does not implement the listener.
		this.mListener = (Utils.OnSlideMenuOptionSelectListener) context;
		this.menuOptions = new ArrayList<YumeSlideMenuAdapter.SlideMenuOption>();
		this.createOptionsAndIcons();
	}

	private void createOptionsAndIcons() {
		this.menuOptions.clear();
		this.menuOptions.add(new SlideMenuOption(R.string.main_menu_home, R.drawable.ic_home, Utils.HOME_ID));
        this.menuOptions.add(new SlideMenuOption(R.string.main_menu_requests, R.drawable.ic_requests, Utils.REQUESTS_ID));
        this.menuOptions.add(new SlideMenuOption(R.string.main_menu_profile, R.drawable.ic_profile, Utils.PROFILE_ID));
        this.menuOptions.add(new SlideMenuOption(R.string.main_menu_friends, R.drawable.ic_friends, Utils.FRIENDS_ID));
        this.menuOptions.add(new SlideMenuOption(R.string.main_menu_favs, R.drawable.ic_favs, Utils.BOOKMARKS_ID));
        this.menuOptions.add(new SlideMenuOption(R.string.main_menu_settings, R.drawable.ic_settings, Utils.SETTINGS_ID));
		// Checked once, at construction, so the counter row is not added or removed later if the
		// user's state changes. When present it sits between settings and logout.
		if (((YumeMainActivity) mContext).isRegistered() && ((YumeMainActivity) mContext).getLoggedUser().getYumerChampionCode() != null) {
			this.menuOptions.add(new SlideMenuOption(R.string.main_menu_counter, R.drawable.ic_counter, Utils.COUNTER_ID));
		}
        this.menuOptions.add(new SlideMenuOption(R.string.back_to_login, R.drawable.ic_logout, Utils.LOGOUT_ID));
	}

	@Override
	public int getCount() {
		return this.menuOptions.size();
	}

	@Override
	public SlideMenuOption getItem(int position) {
		return this.menuOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView and its tagged holder when one is given, so the four child views are
		// inflated and looked up only for new rows.
		View view = convertView;
		SlideMenuHolder holder;
		if (view == null) {
			holder = new SlideMenuHolder();
			view = this.mInflater.inflate(R.layout.slide_menu_item, parent, false);
			holder.optionIcon = (ImageView) view.findViewById(R.id.slide_menu_icon);
			holder.optionName = (TextView) view.findViewById(R.id.slide_menu_option);
			holder.optionCounter = (TextView) view.findViewById(R.id.slide_menu_yumer_counter);
			holder.optionYumers = (TextView) view.findViewById(R.id.slide_menu_yumers);
			view.setTag(holder);
		} else {
			holder = (SlideMenuHolder) view.getTag();
		}
		SlideMenuOption item = this.menuOptions.get(position);

		// The counter row is recognised by its icon resource, so no other option may use
		// ic_counter. Visibility is set in both branches because a recycled view may come from the
		// counter row.
		if (item.iconRes == R.drawable.ic_counter) {
			holder.optionCounter.setVisibility(View.VISIBLE);
			holder.optionCounter.setText(Integer.toString(((YumeMainActivity) mContext).getLoggedUser().getYumerChampionReferences().size()));	
			holder.optionYumers.setVisibility(View.VISIBLE);
		} else {
			holder.optionCounter.setVisibility(View.GONE);
			holder.optionYumers.setVisibility(View.GONE);
		}
		
		holder.optionIcon.setImageResource(item.iconRes);
		holder.optionName.setText(this.mContext.getString(item.nameRes));
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (this.mListener != null) {
			// Sends the option's id rather than its position, so rows after the counter shift
			// position when it is absent without changing what the receiver gets.
			this.mListener.onSlideMenuOptionSelected(getItem(position).optionId);
		}
	}

	static class SlideMenuHolder {
		ImageView optionIcon;
		TextView optionName;
		TextView optionCounter;
		TextView optionYumers;
	}
	
	private class SlideMenuOption {
		int nameRes;
		int iconRes;
		int optionId;
		
		public SlideMenuOption(int name, int icon, int optId) {
			this.nameRes = name;
			this.iconRes = icon;
			this.optionId = optId;
		}
	}
}
