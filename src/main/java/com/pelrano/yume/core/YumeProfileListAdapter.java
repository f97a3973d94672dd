/*
 * Fills a profile list with items, requests or bookmarks from a list of YumeItem. The listType
 * chosen at construction picks the row layout and which views are filled. getView inflates a row
 * only when none is recycled and caches its child views in a ViewHolder. Each row shows the name
 * and a label built from the swap, buy, sell and share flags; item rows also show an image and a
 * removal badge. The trash and edit buttons are wired only when the logged user owns the entry,
 * never for bookmarks, and they forward the row position to OnProfileListListener. setData
 * replaces the list, addItem appends to it, and both refresh the view.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeItem;

import java.util.List;
import java.util.Locale;

/**
 * The adapter to use in user profile grid for the case of items and requests.
 *
 */
public class YumeProfileListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = null;
	
	private Context context;
	public static final int ITEM_LIST = 0;
	public static final int REQUEST_LIST = 1;
	public static final int BOOKMARKS_LIST = 2;

	/**
	 * ITEM_LIST and BOOKMARKS_LIST use the item layout; any other value falls to the request
	 * layout.
	 */
	private int listType;
	/**
	 * May be null, in which case getCount reports 0; getItem, addItem and getView need it to be
	 * non-null.
	 */
	private List<YumeItem> items;
	OnProfileListListener listener;

	/**
	 * The constructor of our class. It needs the context, the listener,
	 * the type of list and the items to show.
	 * 
	 * @param context
	 * @param listener
	 * @param listType
	 * @param items
	 */
	public YumeProfileListAdapter(Context context, OnProfileListListener listener, int listType,
							      List<YumeItem> items) {
		
		this.context = context;
		this.listType = listType;
		this.items = items;
		this.listener = listener;
		
		// The context is also cast to YumeMainActivity in getView, so it must be that activity.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setData(List<YumeItem> items){
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public YumeItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * One view type is enough although there are two layouts, because listType is fixed per
	 * adapter and every recycled row matches it.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}
	
	public void addItem(YumeItem item) {
		// The list is held by reference, so this also adds to the caller's list.
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
		ViewHolder holder;
		
		if (this.listType == ITEM_LIST || this.listType == BOOKMARKS_LIST) {
			if (vi == null) {
				vi = inflater.inflate(R.layout.profile_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.list_item_title);
				holder.price = (TextView) vi.findViewById(R.id.list_item_price);
				holder.itemStatus = (ImageView) vi.findViewById(R.id.list_item_status);
				holder.trashButton = (ImageButton) vi.findViewById(R.id.list_trash_button);
				holder.editButton = (ImageButton) vi.findViewById(R.id.list_edit_button);
				holder.itemImage = (ImageView) vi.findViewById(R.id.list_item_image);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
			YumeItem item = items.get(position);
			if (item != null) {
				holder.title.setText(item.getName());
				
				// Example: swap, sell and share set gives "swap / sell / share" in localized
				// strings; buy takes precedence over sell when both are set.
				StringBuilder builder = new StringBuilder();
				if (item.getSwap()) {
					builder.append(context.getString(R.string.swap));
					if (item.getBuy() || item.getSell() || item.getShare()) {
						builder.append(" / ");
					}
				}
				
				if (item.getBuy()) {
					builder.append(context.getString(R.string.buy));
					if (item.getShare()) {
						builder.append(" / ");
					}
				} else if (item.getSell()) {
					builder.append(context.getString(R.string.sell));
					if (item.getShare()) {
						builder.append(" / ");
					}
				}

				if (item.getShare()) {
					builder.append(context.getString(R.string.share));
				}
			
				holder.price.setText(builder.toString());
				
				// The URL is the first image entry followed by the first md5 entry; without md5
				// the bare image URL is loaded, and without images the row is painted white.
				if(item.getImgs() != null && !item.getImgs().isEmpty() && item.getMd5() != null && !item.getMd5().isEmpty()){
					String url = item.getImgs().get(0) + item.getMd5().get(0);
					Ion.with(context).load(url).withBitmap().intoImageView(holder.itemImage);
				} else if(item.getImgs() != null && !item.getImgs().isEmpty()){
					Ion.with(context).load(item.getImgs().get(0)).withBitmap().intoImageView(holder.itemImage);
				} else {
					holder.itemImage.setImageResource(android.R.color.white);
				}
				
				// Removed entries hide both buttons and show a badge; ITEM_DELETED hides the badge
				// again, while sold and changed pick the Spanish or the other drawable by device
				// language.
				if(item.getRemovalDate() != null){
					holder.trashButton.setVisibility(ImageButton.GONE);
					holder.editButton.setVisibility(ImageButton.GONE);
					holder.itemStatus.setVisibility(ImageView.VISIBLE);
					switch(item.getRemovalStatus()){
						case YumeItem.ITEM_DELETED:
							holder.itemStatus.setVisibility(ImageView.GONE);
							break;
						case YumeItem.ITEM_SOLD:
							int stat;
							if(Locale.getDefault().getLanguage().equals("es")){
								stat = R.drawable.ic_sold_profile;
							} else {
								stat = R.drawable.ic_sold_profile_en;
							}
							holder.itemStatus.setImageResource(stat);
							break;
						case YumeItem.ITEM_CHANGED:
							if(Locale.getDefault().getLanguage().equals("es")){
								stat = R.drawable.ic_changed_profile;
							} else {
								stat = R.drawable.ic_changed_profile_en;
							}
							holder.itemStatus.setImageResource(stat);
							break;
					}
				} else {
					holder.trashButton.setVisibility(ImageButton.VISIBLE);
					holder.editButton.setVisibility(ImageButton.VISIBLE);
					holder.itemStatus.setVisibility(ImageView.GONE);
				}
				
				// Owner check by user id with ==; the buttons of removed items were hidden above
				// and stay hidden, and only their listeners are attached.
				if (((YumeMainActivity)context).isRegistered() && (this.listType != BOOKMARKS_LIST) 
						&& (((YumeMainActivity)context).getLoggedUser().getUserId() == item.getUserId())) {
					// The position is stored as a tag and read at click time, so a recycled row
					// reports its current position instead of the one it was built for.
					holder.trashButton.setTag(position);
					holder.trashButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							listener.onListItemRemoveClick(position);
						}
					});
					
					holder.editButton.setTag(position);
					holder.editButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							listener.onListItemUpdateClick(position);
						}
					});
					
				} else {
					holder.trashButton.setVisibility(ImageButton.GONE);
					holder.editButton.setVisibility(ImageButton.GONE);
				}
			}
		} else {
			// Request rows have no image or status views, so those holder fields stay null in this
			// branch.
			if (vi == null) {
				vi = inflater.inflate(R.layout.profile_list_request, null);
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.list_request_title);
				holder.price = (TextView) vi.findViewById(R.id.list_request_price);
				holder.trashButton = (ImageButton) vi.findViewById(R.id.trash_button);
				holder.editButton = (ImageButton) vi.findViewById(R.id.edit_button);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
			YumeItem item = items.get(position);
			if (item != null) {
				holder.title.setText(item.getName());
				
				StringBuilder builder = new StringBuilder();
				if (item.getSwap()) {
					builder.append(context.getString(R.string.swap));
					if (item.getBuy() || item.getSell() || item.getShare()) {
						builder.append(" / ");
					}
				}
				
				if (item.getBuy()) {
					builder.append(context.getString(R.string.buy));
					if (item.getShare()) {
						builder.append(" / ");
					}
				} else if (item.getSell()) {
					builder.append(context.getString(R.string.sell));
					if (item.getShare()) {
						builder.append(" / ");
					}
				}

				if (item.getShare()) {
					builder.append(context.getString(R.string.share));
				}
			
				holder.price.setText(builder.toString());
				
				// Same ownership check as for items, without the bookmark exclusion, since this
				// branch never shows bookmarks.
				if (((YumeMainActivity)context).isRegistered() && (((YumeMainActivity)context).getLoggedUser().getUserId() == item.getUserId())) {
					holder.trashButton.setTag(position);
					holder.trashButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							listener.onListRequestRemoveClick(position);
						}
					});
					
					holder.editButton.setTag(position);
					holder.editButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							listener.onListRequestUpdateClick(position);
						}
					});
				} else {
					holder.trashButton.setVisibility(ImageButton.GONE);
					holder.editButton.setVisibility(ImageButton.GONE);
				}
			}
		}

		return vi;
	}
	
    /**
     * Caches a row's child views so recycled rows skip findViewById; itemImage and itemStatus are
     * filled only for the item layout.
     */
    private class ViewHolder {
		public TextView title, price;
		public ImageButton trashButton, editButton;
		public ImageView itemImage, itemStatus;
	}
    
    /**
     * Every callback receives the adapter position of the clicked row; item rows call the item
     * methods and request rows the request methods.
     */
    public interface OnProfileListListener {
		void onListItemRemoveClick(int position);
		void onListItemUpdateClick(int position);
		void onListRequestRemoveClick(int position);
		void onListRequestUpdateClick(int position);
	}	
}
