/*
 * Shows fourteen notification-alert switches, fills them from the logged-in user's 1/0 alert
 * flags, and hands their state back to the hosting YumeMainActivity when the screen pauses.
 * onCreateView inflates the layout and binds every switch field. onActivityCreated, which the
 * fragment lifecycle runs after it, sets the action bar and then either disables all switches for
 * an unregistered user or checks them from the user's flags. onPause turns each switch back into 1
 * or 0 and passes all fourteen to updateSettings in one call. The switch fields are the only state
 * shared between these three callbacks.
 */
package com.pelrano.yume.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.Utils;

public class YumeNotificationsSettingsFragment extends Fragment {

	/**
	 * Fragment identifier string, equal to the fully qualified class name.
	 */
	public static final String TAG = "com.pelrano.yume.core.YumeNotificationsSettingsFragment";
	
	private Switch messageSwitch;
	private Switch commentSwitch;
	private Switch followerSwitch;
	private Switch closeItemSwitch;
	private Switch friendLoggedSwitch;
	private Switch friendItemSwitch;
	private Switch friendRequestSwitch;
	private Switch newFollowerSwitch;
	private Switch commentFavouriteSwitch;
	private Switch priceFavouriteSwitch;
	private Switch commentObjectSwitch;
	private Switch priceObjectSwitch;
	private Switch itemMatchSwitch;
	private Switch requestMatchSwitch;
	
	/**
	 * Logged-in user taken from the activity; it is read only on the registered path.
	 */
	private YumeUser user;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((YumeMainActivity) getActivity()).customizeActionBar(R.string.notifs, Utils.NOTIFS_SETTING_FRAGMENT_ID);
		
		user = ((YumeMainActivity) getActivity()).getLoggedUser();
		
		// Unregistered users see the switches but cannot toggle them, and their checked state is
		// left as the layout inflated it.
		if (!((YumeMainActivity) getActivity()).isRegistered()) {
			messageSwitch.setEnabled(false);
			commentSwitch.setEnabled(false);
			followerSwitch.setEnabled(false);
			closeItemSwitch.setEnabled(false);
			friendLoggedSwitch.setEnabled(false);
			friendItemSwitch.setEnabled(false);
			friendRequestSwitch.setEnabled(false);
			newFollowerSwitch.setEnabled(false);
			commentFavouriteSwitch.setEnabled(false);
			priceFavouriteSwitch.setEnabled(false);
			commentObjectSwitch.setEnabled(false);
			priceObjectSwitch.setEnabled(false);
			itemMatchSwitch.setEnabled(false);
			requestMatchSwitch.setEnabled(false);
		} else {
			
			// A flag counts as on only when it equals exactly 1, so 0 or any other value leaves
			// the switch unchecked; the comment and price pairs are read object first, then
			// favourite, the same order onPause uses.
			messageSwitch.setChecked(user.getNewMessageAlert() == 1 ? true : false);
			commentSwitch.setChecked(user.getNewCommentAlert() == 1 ? true : false);
			followerSwitch.setChecked(user.getNewFriendAlert() == 1 ? true : false);
			closeItemSwitch.setChecked(user.getNewItemAlert() == 1 ? true : false);
			friendLoggedSwitch.setChecked(user.getNewFbFriendAlert() == 1 ? true : false);
			friendItemSwitch.setChecked(user.getNewFriendItemAlert() == 1 ? true : false);
			friendRequestSwitch.setChecked(user.getNewFriendRequestAlert() == 1 ? true : false);
			newFollowerSwitch.setChecked(user.getNewFollowedRequestAlert() == 1 ? true : false);
			commentObjectSwitch.setChecked(user.getNewCommentCommentedItemAlert() == 1 ? true : false);
			commentFavouriteSwitch.setChecked(user.getNewCommentBookmarkAlert() == 1 ? true : false);
			priceObjectSwitch.setChecked(user.getUpdateCommentedItemAlert() == 1 ? true : false);
			priceFavouriteSwitch.setChecked(user.getUpdateBookmarkAlert() == 1 ? true : false);
			itemMatchSwitch.setChecked(user.getItemMatchAlert() == 1 ? true : false);
			requestMatchSwitch.setChecked(user.getRequestMatchAlert() == 1 ? true : false);
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every switch must be bound here before onActivityCreated touches it; an id missing from
		// the layout makes findViewById return null and the later setEnabled or setChecked call
		// fails.
		View rootView = inflater.inflate(R.layout.notifications_fragment, null);
		
		messageSwitch = (Switch) rootView.findViewById(R.id.settings_message_button);
		commentSwitch = (Switch) rootView.findViewById(R.id.settings_comment_button);
		followerSwitch = (Switch) rootView.findViewById(R.id.settings_follower_button);
		closeItemSwitch = (Switch) rootView.findViewById(R.id.settings_close_item_button);
		friendLoggedSwitch = (Switch) rootView.findViewById(R.id.settings_friend_logged_button);
		friendItemSwitch = (Switch) rootView.findViewById(R.id.settings_friend_item_button);
		friendRequestSwitch = (Switch) rootView.findViewById(R.id.settings_friend_request_button);
		newFollowerSwitch = (Switch) rootView.findViewById(R.id.settings_new_follower_button);
		commentFavouriteSwitch = (Switch) rootView.findViewById(R.id.settings_new_comment_favourite_button);
		priceFavouriteSwitch = (Switch) rootView.findViewById(R.id.settings_change_price_favourite_button);
		commentObjectSwitch = (Switch) rootView.findViewById(R.id.settings_new_comment_object_button);
		priceObjectSwitch = (Switch) rootView.findViewById(R.id.settings_change_price_object_button);
		itemMatchSwitch = (Switch) rootView.findViewById(R.id.settings_new_item_match_button);
		requestMatchSwitch = (Switch) rootView.findViewById(R.id.settings_new_request_match_button);
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		YumeMainActivity activity = (YumeMainActivity) getActivity();
		// Arguments are positional ints in the same order the flags are read in onActivityCreated,
		// so reordering either list would silently swap two settings; this also runs for
		// unregistered users and sends whatever state the disabled switches hold.
		activity.updateSettings(messageSwitch.isChecked() ? 1 : 0,
				commentSwitch.isChecked() ? 1: 0,
				followerSwitch.isChecked() ? 1: 0,
				closeItemSwitch.isChecked() ? 1: 0,
				friendLoggedSwitch.isChecked() ? 1: 0,
				friendItemSwitch.isChecked() ? 1: 0,
				friendRequestSwitch.isChecked() ? 1: 0,
				newFollowerSwitch.isChecked() ? 1: 0,
				commentObjectSwitch.isChecked() ? 1: 0,
				commentFavouriteSwitch.isChecked() ? 1: 0,
				priceObjectSwitch.isChecked() ? 1: 0,
				priceFavouriteSwitch.isChecked() ? 1: 0,
				itemMatchSwitch.isChecked() ? 1: 0,
				requestMatchSwitch.isChecked() ? 1: 0);
		super.onPause();
	}
}
