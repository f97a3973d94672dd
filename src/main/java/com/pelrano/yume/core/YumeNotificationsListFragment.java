/*
 * Shows the stored notifications as a list with the newest at the top, and opens a related screen
 * when one is tapped. onCreateView inflates the layout and attaches the empty view.
 * onActivityCreated then copies the host activity's notification list into the inner adapter,
 * registers this fragment as the row click listener and wires the action bar's clear button. The
 * adapter keeps the list in stored order and reverses indices on every read, so getItem, getView
 * and onItemClick all turn display position p into index size - p - 1. A tap dispatches on the
 * push type string to a chat, profile, comments or item fragment through the activity's
 * addFragment, while clearing empties both the adapter copy and the activity's list and saves the
 * result.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.items.YumeItemFragmentV3;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeNotification;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.image.RoundedTransform;

import java.util.ArrayList;
import java.util.List;

public class YumeNotificationsListFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "com.pelrano.yume.core.YumeNotificationsListFragment";
	/**
	 * Assigned in onCreateView, which the framework calls before onActivityCreated, so it is
	 * already set when the adapter is attached.
	 */
	private ListView notifList;
	/**
	 * Created in onActivityCreated and holding its own copy of the activity's notifications, which
	 * is why the clear handler empties both lists.
	 */
	private YumeNotifsListAdapter notifAdapter;

	/**
	 * Caches a row's three child views on the row itself through setTag, so a recycled row skips
	 * the findViewById lookups in getView.
	 */
	static class ViewHolder {
		ImageView notifImage;
		TextView notifDate;
		TextView notifText;
	}

	/**
	 * Runs after onCreateView, so notifList exists here; getActivity() is cast to YumeMainActivity
	 * throughout, so this fragment only works inside that activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// The ArrayList copy constructor gives the adapter a separate list, so adapter changes
		// such as addItem or clear leave the activity's list object untouched.
		notifAdapter = new YumeNotifsListAdapter(getActivity(), 
				new ArrayList<YumeNotification>(((YumeMainActivity) getActivity()).getNotifications()));
		notifList.setAdapter(notifAdapter);
		// Row taps go to onItemClick below.
		notifList.setOnItemClickListener(this);

		((YumeMainActivity) getActivity()).customizeActionBar(R.string.notifs, Utils.NOTIF_FRAGMENT_ID);

		((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.clear_notifs_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Toast.makeText(getActivity(), "pulsado borrar", Toast.LENGTH_SHORT).show();
						// Clears the adapter's copy and redraws first, then replaces the
						// activity's list with a fresh empty one, sets the unread count to zero
						// and saves, so the screen and the stored state both end up empty.
						notifAdapter.items.clear();
						notifAdapter.notifyDataSetChanged();
						((YumeMainActivity) getActivity()).setNotifications(new ArrayList<YumeNotification>());
						((YumeMainActivity) getActivity()).setUnreadNotifications(0);
						((YumeMainActivity) getActivity()).saveNotifications();
					}
				});
	}

	/**
	 * Backs the ListView with notifications in stored order and reverses the index on read, so the
	 * last stored entry is row 0; with three items, row 0 shows index 2 and row 2 shows index 0.
	 */
	class YumeNotifsListAdapter extends BaseAdapter {

		private Context context;
		private List<YumeNotification> items;
		private LayoutInflater inflater;


		/**
		 * Keeps the given list by reference, so addItem and clear act on that same list object.
		 */
		public YumeNotifsListAdapter(Context context, List<YumeNotification> coll) {
			this.context = context;
			this.items = coll;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * setData and setItems both swap in a new list as the adapter's own and redraw the rows.
		 */
		public void setData(ArrayList<YumeNotification> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list reports zero rows, so the ListView shows its empty view and asks for no
			// rows.
			return items != null ? items.size() : 0;
		}

		// The list is shown in reverse order, newest notification first
		@Override
		public Object getItem(int position) {
			// getView and onItemClick compute this same reversed index themselves instead of
			// calling getItem.
			return items.get(items.size() - position - 1);
		}

		@Override
		public long getItemId(int i) {
			// Returns the display position, not a notification id.
			return i;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		
		/**
		 * Appends at the end of the stored list, which the reversed read turns into the new top
		 * row.
		 */
		public void addItem(YumeNotification item) {
			items.add(item);
			notifyDataSetChanged();
		} 
		
		/**
		 * onItemClick reads this list and applies the same reversed index to find the tapped
		 * notification.
		 */
		public List<YumeNotification> getItems(){
			return items;
		}
		
		public void setItems(ArrayList<YumeNotification> items){
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// Same reversal as getItem: with 5 items, pos 0 reads index 4 and pos 4 reads index 0.
			int position = items.size() - pos - 1;
			if (view == null) {
				// A new row is inflated without a parent and its holder is attached through
				// setTag, so the else branch can reuse the holder when the ListView recycles the
				// view.
				view = inflater.inflate(R.layout.notif_list_item, null);
				holder = new ViewHolder();
				holder.notifImage = (ImageView) view.findViewById(R.id.notif_image);
				holder.notifDate = (TextView) view.findViewById(R.id.notif_date);
				holder.notifText = (TextView) view.findViewById(R.id.notif_mssg);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final YumeNotification notif = items.get(position);

			// Each known push type builds one HTML line: the sender's username in bold with the
			// tabs_bg color, then a localized phrase, and the comment, Facebook friend and match
			// variants append the bold param name. Branches are tested top to bottom and the first
			// equal string wins.
			if (notif.getPushType().equals("NEW_FOLLOWER")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_follower)));
			} else if (notif.getPushType().equals("NEW_COMMENT")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_comment_notif)));
			} else if (notif.getPushType().equals("NEW_ITEM_COMMENT")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_item_comment)
						+ " <strong>" + notif.getParamName() + "</strong>"));
			} else if (notif.getPushType().equals("NEW_MSSG")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_message_notif)));
			} else if (notif.getPushType().equals("NEW_ITEM_MATCH")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_item_match_text)));
			} else if (notif.getPushType().equals("NEW_REQUEST")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_request_text)));
			}else if (notif.getPushType().equals("NEW_REQUEST_MATCH")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_request_match_text)));
			}else if (notif.getPushType().equals("NEW_REQUEST_COMMENT")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_request_comment)
						+ " <strong>" + notif.getParamName() + "</strong>"));
			} else if (notif.getPushType().equals("NEW_FB_FRIEND")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.first_time_facebook_friend)
						+ " <strong>" + notif.getParamName() + "</strong>"));
			}  else if (notif.getPushType().equals("NEW_FRIEND_ITEM")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_friend_item_publication)));
			} else if (notif.getPushType().equals("NEW_FRIEND_REQUEST")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_friend_request_publication)));
			} else if (notif.getPushType().equals("NEW_FOLLOWED_REQUEST")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_no_follower_request)));
			} else if (notif.getPushType().equals("NEW_RELATED_ITEM_COMMENT_BOOKMARK")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_favourite_object_comment)));
			} else if (notif.getPushType().equals("ITEM_UPDATE_BOOKMARK")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_favourite_object_price)));
			} else if (notif.getPushType().equals("NEW_RELATED_ITEM_COMMENT_COMMENTED")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_object_comment)));
			} else if (notif.getPushType().equals("ITEM_UPDATE_COMMENTED")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_object_price)));
			} else if (notif.getPushType().equals("NEW_ITEM_MATCH")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_item_match_text)
						+ " <strong>" + notif.getParamName() + "</strong>"));
			} else if (notif.getPushType().equals("NEW_REQUEST_MATCH")) {
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + notif.getUsername() + "</font></strong> " + context.getString(R.string.new_request_match_text)
						+ " <strong>" + notif.getParamName() + "</strong>"));
			} else if (notif.getPushType().equals("NEW_YUME_MSSG")) {
				// Server messages show the literal sender name YuMe and the notification's message
				// text instead of a username and phrase.
				holder.notifText.setText(Html.fromHtml("<strong><font color=\"" + context.getResources().getColor(R.color.tabs_bg)
						+ "\">" + "YuMe" + "</font></strong> " + context.getString(R.string.new_mssg_server) + ":"
						+ "  <strong>" + notif.getMssg() + "</strong>"));
			}

			// The date line uses the notification's preformatted date string.
			holder.notifDate.setText(notif.getFormattedDate());

			// Server messages get the launcher icon, while every other type loads the sender's
			// image through Ion, rounded by RoundedTransform(6), into the recycled ImageView.
			if (notif.getPushType().equals("NEW_YUME_MSSG")){
				holder.notifImage.setImageResource(R.drawable.ic_launcher);
			}else{
				Ion.with(context).load(notif.getUserImg()).withBitmap()
				.transform(new RoundedTransform(6)).intoImageView(holder.notifImage);
				
			}
		return view;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// Inflates the notifications layout and sets emptyView as the list's empty view, which the
		// ListView shows while the adapter reports zero rows.
		View v = inflater.inflate(R.layout.notifications_list, null);
		notifList = (ListView) v.findViewById(R.id.notif_list);

		TextView tv = (TextView) v.findViewById(R.id.emptyView);
		notifList.setEmptyView(tv);
		return v;
	}

	
	/**
	 * Maps the tapped display position back to the stored index, logs the notification's fields,
	 * then picks a screen by push type and opens it through the activity's addFragment.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		List<YumeNotification> notifs = notifAdapter.getItems();
		// Example: with 4 notifications, a tap on row 0 reads index 3, the last stored one.
		int position = notifs.size() - pos - 1;
		YumeNotification notif = notifs.get(position);
		
		mostrarValoresNotif(notif);
		
		if(notif != null){
			
			// Direct messages open the chat with the referenced user.
			if (notif.getPushType().equals("NEW_MSSG")) {
				YumeChatFragment chatFragment = YumeChatFragment.create(notif.getReferencedUser());
				((YumeMainActivity) getActivity()).addFragment(chatFragment, "com.pelrano.yume.core.YumeChatFragment", true, true);
				
			}else if(notif.getPushType().equals("NEW_ITEM_COMMENT")){
			    // Searches the logged user's own items for the param id; a match passes the whole
			    // item as a Parcelable, clears the random item flag, opens the item and returns at
			    // once, which skips the toast below. No match shows item_not_exist.
			    YumeUser user = ((YumeMainActivity) getActivity()).getLoggedUser();
			    for(YumeItem item : user.getItems()){
			    	if(item.getItemId() == notif.getParamId()){
			    		YumeItemFragmentV3 fr = new YumeItemFragmentV3();
						Bundle bundle = new Bundle();
				    	bundle.putParcelable("item", item);
						fr.setArguments(bundle);
				    	((YumeMainActivity) getActivity()).setRandomItemFlag(false);
				    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
				    	return;
			    	}
			    }
			    Toast.makeText(getActivity(), getActivity().getString(R.string.item_not_exist), Toast.LENGTH_SHORT).show();
				    
			}else if (notif.getPushType().equals("NEW_COMMENT")) {
				 // Opens the logged user's profile comments, marked as their own profile with
				 // user_profile set to true.
				 Fragment fragment = new YumeProfileCommentsFragment();
				 Bundle args = new Bundle();
				 args.putParcelable("user", ((YumeMainActivity) getActivity()).getLoggedUser());
				 args.putBoolean("user_profile", true);
				 fragment.setArguments(args);
				 ((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileCommentsFragment", true, true);
			}else if (notif.getPushType().equals("NEW_FOLLOWER")) {
				// Follower, Facebook friend and followed-request notifications all open the
				// profile of the referenced user id.
				Fragment fragment = new YumeProfileFragment();
				Bundle args = new Bundle();
				args.putInt("userId", notif.getReferencedUser());
				fragment.setArguments(args);
				((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
			}else if (notif.getPushType().equals("NEW_REQUEST")) {
				Log.i("YUMENOTIFCATION", "NEW REQUEST");
				YumeItemFragmentV3 fr = new YumeItemFragmentV3();
				Bundle bundle = new Bundle();
				// Id-only branches pass item_id instead of a Parcelable item, and request types
				// also set isRequest to true.
				bundle.putInt("item_id", notif.getParamId());
				bundle.putBoolean("isRequest", true);
		    	fr.setArguments(bundle);
		    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
				
			}else if(notif.getPushType().equals("NEW_REQUEST_COMMENT")){
				 // Same lookup as for item comments, but over the user's requests and with
				 // isRequest set; unlike that branch it does not touch the random item flag.
				 YumeUser user = ((YumeMainActivity) getActivity()).getLoggedUser();
				    for(YumeItem item : user.getRequests()){
				    	if(item.getItemId() == notif.getParamId()){
				    		YumeItemFragmentV3 fr = new YumeItemFragmentV3();
							Bundle bundle = new Bundle();
					    	bundle.putParcelable("item", item);
					    	bundle.putBoolean("isRequest", true);
							fr.setArguments(bundle);
					    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
					    	return;
				    	}
				    }
				    Toast.makeText(getActivity(), getActivity().getString(R.string.item_not_exist), Toast.LENGTH_SHORT).show();
				
			}else if (notif.getPushType().equals("NEW_FB_FRIEND")){
				Fragment fragment = new YumeProfileFragment();
				Bundle args = new Bundle();
				args.putInt("userId", notif.getReferencedUser());
				fragment.setArguments(args);
				((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
			}else if (notif.getPushType().equals("NEW_FRIEND_ITEM")){
				Log.i("YUMENOTIFCATION", "FRIEND ITEM");
				YumeItemFragmentV3 fr = new YumeItemFragmentV3();
				Bundle bundle = new Bundle();
				bundle.putInt("item_id", notif.getParamId());
		    	fr.setArguments(bundle);
		    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
			}else if (notif.getPushType().equals("NEW_FRIEND_REQUEST")){
				Log.i("YUMENOTIFCATION", "FRIEND REQUEST");
				YumeItemFragmentV3 fr = new YumeItemFragmentV3();
				Bundle bundle = new Bundle();
				bundle.putInt("item_id", notif.getParamId());
				bundle.putBoolean("isRequest", true);
		    	fr.setArguments(bundle);
		    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
			}else if (notif.getPushType().equals("NEW_FOLLOWED_REQUEST")){
				Fragment fragment = new YumeProfileFragment();
				Bundle args = new Bundle();
				args.putInt("userId", notif.getReferencedUser());
				fragment.setArguments(args);
				((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
			}else if (notif.getPushType().equals("NEW_RELATED_ITEM_COMMENT_BOOKMARK")){
				// Both bookmark types search the user's bookmarks by param id and fall back to the
				// item_not_exist toast when no item matches.
				YumeUser user = ((YumeMainActivity) getActivity()).getLoggedUser();
			    for(YumeItem item : user.getBookmarks()){
			    	if(item.getItemId() == notif.getParamId()){
			    		YumeItemFragmentV3 fr = new YumeItemFragmentV3();
						Bundle bundle = new Bundle();
				    	bundle.putParcelable("item", item);
						fr.setArguments(bundle);
				    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
				    	return;
			    	}
			    }
			    Toast.makeText(getActivity(), getActivity().getString(R.string.item_not_exist), Toast.LENGTH_SHORT).show();
			}else if (notif.getPushType().equals("ITEM_UPDATE_BOOKMARK")){
				YumeUser user = ((YumeMainActivity) getActivity()).getLoggedUser();
			    for(YumeItem item : user.getBookmarks()){
			    	if(item.getItemId() == notif.getParamId()){
			    		YumeItemFragmentV3 fr = new YumeItemFragmentV3();
						Bundle bundle = new Bundle();
				    	bundle.putParcelable("item", item);
						fr.setArguments(bundle);
				    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
				    	return;
			    	}
			    }
			    Toast.makeText(getActivity(), getActivity().getString(R.string.item_not_exist), Toast.LENGTH_SHORT).show();
			}else if (notif.getPushType().equals("NEW_RELATED_ITEM_COMMENT_COMMENTED")){
				// Commented-item updates and item matches open the item fragment by id alone,
				// without isRequest.
				YumeItemFragmentV3 fr = new YumeItemFragmentV3();
				Bundle bundle = new Bundle();
				bundle.putInt("item_id", notif.getParamId());
		    	fr.setArguments(bundle);
		    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
			}else if (notif.getPushType().equals("ITEM_UPDATE_COMMENTED")){
				YumeItemFragmentV3 fr = new YumeItemFragmentV3();
				Bundle bundle = new Bundle();
				bundle.putInt("item_id", notif.getParamId());
		    	fr.setArguments(bundle);
		    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
			}else if (notif.getPushType().equals("NEW_ITEM_MATCH")){
				Log.i("YUMENOTIFCATION", "ITEM MATCH");
				YumeItemFragmentV3 fr = new YumeItemFragmentV3();
				Bundle bundle = new Bundle();
				bundle.putInt("item_id", notif.getParamId());
		    	fr.setArguments(bundle);
		    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
			}else if (notif.getPushType().equals("NEW_REQUEST_MATCH")){
				// Request matches pass isRequest like the other request types.
				Log.i("YUMENOTIFCATION", "REQUEST MATCH ");
				YumeItemFragmentV3 fr = new YumeItemFragmentV3();
				Bundle bundle = new Bundle();
				bundle.putInt("item_id", notif.getParamId());
				bundle.putBoolean("isRequest", true);
		    	fr.setArguments(bundle);
		    	((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
			}else if (notif.getPushType().equals("NEW_YUME_MSSG")){
				// Server messages have no screen to open
			}
		}
		
	}
	
	/**
	 * Writes each field of the notification to the log under the YUMENOTIFCATION tag, one line per
	 * field, before onItemClick dispatches on it.
	 */
	private void mostrarValoresNotif(YumeNotification notif){
		Log.i("YUMENOTIFCATION","notification id: " + notif.getNotificationId());
		Log.i("YUMENOTIFCATION","push type: " + notif.getPushType());
		Log.i("YUMENOTIFCATION","user id: " + notif.getUserId());
		Log.i("YUMENOTIFCATION","user image: " + notif.getUserImg());
		Log.i("YUMENOTIFCATION","user name: " + notif.getUsername());
		Log.i("YUMENOTIFCATION","message: " + notif.getMssg());
		Log.i("YUMENOTIFCATION","referenced user id: " + notif.getReferencedUser());
		Log.i("YUMENOTIFCATION","param id: " + notif.getParamId());
		Log.i("YUMENOTIFCATION","param name: " + notif.getParamName());
		Log.i("YUMENOTIFCATION","creation date: " + notif.getCreationDate());
		Log.i("YUMENOTIFCATION","formatted date: " + notif.getFormattedDate());
	}
}
