/*
 * Groups a YumeNet's items into rows of two or three so a ListView can show them as a grid, with
 * one row per adapter position. processItems slices the flat item list into YumeGridItem rows.
 * getView binds each row to a recycled layout whose per-slot views are held in a GridViewHolder.
 * Every slot's group view is tagged with the row position and shares the click listener passed in.
 * Changing the row width or the net re-runs processItems and calls notifyDataSetChanged, which
 * keeps gridItems in step with itemsPerRow.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeNet;
import com.pelrano.yume.utils.image.RoundedTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YumeMainGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Rows built by processItems; this stays null until a net with items has been processed.
     */
    private List<YumeGridItem> gridItems;
    private View.OnClickListener mListener;
    private YumeNet net;
    /**
     * Slots per row; getView only has layouts for 2 and 3.
     */
    private int itemsPerRow;

    /**
     * One grid row; its array length is the number of filled slots, which is below itemsPerRow
     * only for the last row.
     */
    private class YumeGridItem {
        YumeItem items[];

        public YumeGridItem(int size) {
            this.items = new YumeItem[size];
        }
    }
    
    public int getItemsPerRow() {
        return itemsPerRow;
    }

    public YumeMainGridAdapter(Context context, YumeNet net, int itemsPerRow, View.OnClickListener listener, boolean isWorld) {
        this.context = context;
        this.net = net;
        this.itemsPerRow = itemsPerRow;
        this.mListener = listener;
        // Without items, gridItems stays null until setNet or setItemsPerRow processes a list.
        if(this.net != null && net.getItems() != null)
            this.processItems(net.getItems());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void processItems(List<YumeItem> items) {
        //create dynamic array where each position will hold an Item object containing a collection of items of the rows 
        this.gridItems = new ArrayList<YumeMainGridAdapter.YumeGridItem>();
        // For example, 7 items at 3 per row give nRows = 2 full rows (items 0-2 and 3-5) and 7 % 3
        // = 1 leftover, item 6, in a third row of length 1.
        int nItems = items.size();
        //The case when nItems is less than the itemsPerRow 
        if(nItems < this.itemsPerRow) {
            // This also covers an empty list: zero items yield one row of length zero, so getCount
            // is 1 and getView hides every slot.
            YumeGridItem item = new YumeGridItem(nItems);
            for(int i=0;i<nItems;i++) {
                item.items[i] = items.get(i);
            }
            this.gridItems.add(item);
            // Without this return the remainder step below would add the same items again as a
            // second row, since nRows is 0 and the remainder equals nItems.
            return;
        }
        //Otherwise, first of all we get the number of rows 
        int nRows = nItems / this.itemsPerRow;
        //Then we'll operate each of the full rows we have 
        for(int i=0;i<nRows;i++) {
            int currentRowPosition = i * this.itemsPerRow; 
            YumeGridItem item = new YumeGridItem(this.itemsPerRow);
            for(int j=0; j< this.itemsPerRow; j++) {
                item.items[j] = items.get(currentRowPosition + j);
            }
            this.gridItems.add(item);
        }
        //Finally we process the rest of the items   
        int nItemsOnTheLastRow = nItems % this.itemsPerRow;
        if(nItemsOnTheLastRow != 0) {
            YumeGridItem item = new YumeGridItem(nItemsOnTheLastRow);
            for(int n=0;n<nItemsOnTheLastRow;n++) {
                // Leftover items start right after the last full row, at index nRows *
                // itemsPerRow.
                item.items[n] = items.get(nRows * this.itemsPerRow + n);
            }
            this.gridItems.add(item);
        }
    }

    public int getCount() {
        return gridItems.size();
    }

    /**
     * Returns a whole row, not a single YumeItem.
     */
    public YumeGridItem getItem(int position) {
        return gridItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = convertView;
        GridViewHolder holder;
        // Slot views are looked up only when a fresh row view is inflated; recycled rows get their
        // holder back from the view tag.
        if (newView == null) {
            if(this.itemsPerRow == 2) {
                newView = inflater.inflate(R.layout.main_grid_two_items, null);
            } else if(this.itemsPerRow == 3) {
                newView = inflater.inflate(R.layout.main_grid_three_items, null);
            }
            holder = new GridViewHolder();
            //Initialize all the arrays 
            holder.group = new ViewGroup[this.itemsPerRow];
            holder.itemImage = new ImageView[this.itemsPerRow];
            holder.itemStatus = new ImageView[this.itemsPerRow];
            holder.userImage = new ImageView[this.itemsPerRow];
            holder.itemTitle = new TextView[this.itemsPerRow];
            holder.distance = new TextView[this.itemsPerRow];
            int firstGroupId = R.id.row_group1;
            int firstItemId = R.id.row_item1;
            int firstUserId = R.id.row_user1;
            int firstDescId = R.id.row_desc1;
            int firstDistId = R.id.row_distance1;
            int firstImgStatus = R.id.row_status_image1; 
            //Ids of consecutive item slots in the row layout are 7 apart
            for(int i=0;i<this.itemsPerRow;i++) {
                holder.group[i] = (ViewGroup)newView.findViewById(firstGroupId + (i*7));
                holder.itemImage[i] = (ImageView)newView.findViewById(firstItemId + (i*7));
                holder.userImage[i] = (ImageView)newView.findViewById(firstUserId + (i*7));
                holder.itemTitle[i] = (TextView)newView.findViewById(firstDescId + (i*7));
                holder.distance[i] = (TextView)newView.findViewById(firstDistId + (i*7));
                holder.itemStatus[i] = (ImageView)newView.findViewById(firstImgStatus + (i*7));
            }
            newView.setTag(holder);
        } else {
            holder = (GridViewHolder) newView.getTag();
        }
        //First we need to hide all "item" ViewGroups to avoid the repetition of items on the last row 
        for(int j=0;j<this.itemsPerRow;j++) {
            holder.group[j].setVisibility(View.INVISIBLE);
        }
        //Now we get the row that the gridViewHolder will be set with items 
        YumeGridItem gridItem = this.getItem(position);
        //Then we set all items on that position
        for(int i=0;i<gridItem.items.length;i++) {
            holder.group[i].setVisibility(View.VISIBLE);
            // The tag is the row position, not the item index, so the shared listener gets only
            // the row from the clicked view.
            holder.group[i].setTag(position);
            holder.group[i].setOnClickListener(this.mListener);
            
            // The thumbnail URL is the first image plus "_sm", followed by the first md5 when
            // there is one. Items with no images skip the load and show the placeholder.
            if(gridItem.items[i].getImgs()!=null && !gridItem.items[i].getImgs().isEmpty() &&
               gridItem.items[i].getMd5()!=null && !gridItem.items[i].getMd5().isEmpty()) {
                Ion.with(context)
                .load(gridItem.items[i].getImgs().get(0) + "_sm" + gridItem.items[i].getMd5().get(0))
                .withBitmap()
                .placeholder(R.drawable.grid_placeholder_bg)
                .error(R.drawable.grid_placeholder_bg)
                .intoImageView(holder.itemImage[i]);
            } else if(gridItem.items[i].getImgs()!=null && !gridItem.items[i].getImgs().isEmpty()) {
                Ion.with(context)
                .load(gridItem.items[i].getImgs().get(0) + "_sm")
                .withBitmap()
                .placeholder(R.drawable.grid_placeholder_bg)
                .error(R.drawable.grid_placeholder_bg)
                .intoImageView(holder.itemImage[i]);
            } else {
                holder.itemImage[i].setImageResource(R.drawable.grid_placeholder_bg);
            }

            
            // The user image loads for every filled slot, rounded by RoundedTransform with a dark
            // placeholder while loading or on error.
            holder.userImage[i].setVisibility(View.VISIBLE);
            Ion.with(context)
            .load(gridItem.items[i].getUserImg())
            .withBitmap()
            .placeholder(R.drawable.dark_gray_bg)
            .error(R.drawable.dark_gray_bg)
            .transform(new RoundedTransform(6))
            .intoImageView(holder.userImage[i]);
            
            
            holder.itemTitle[i].setText(gridItem.items[i].getName());
            //Check if item has a removalDate to show an statusIcon if applicable
            if(gridItem.items[i].getRemovalDate() != null) {
                holder.itemStatus[i].setVisibility(View.VISIBLE);
                switch (gridItem.items[i].getRemovalStatus()) {
                case YumeItem.ITEM_DELETED:
                    holder.itemStatus[i].setVisibility(View.GONE);
                    break;
                case YumeItem.ITEM_SOLD:
                        //Update image icon based on device language
                        int imageRes = R.drawable.ic_sold_home_en;
                        // Spanish devices get the unsuffixed icon; every other language gets the
                        // _en variant.
                        if(java.util.Locale.getDefault().getLanguage().equals("es")) {
                            imageRes = R.drawable.ic_sold_home;
                        }
                        holder.itemStatus[i].setImageResource(imageRes);
                        break;
                case YumeItem.ITEM_CHANGED:
                        //Update image icon based on device language
                        imageRes = R.drawable.ic_changed_home_en;
                        if(java.util.Locale.getDefault().getLanguage().equals("es")) {
                            imageRes = R.drawable.ic_changed_home;
                        }
                        holder.itemStatus[i].setImageResource(imageRes);
                        break;
                }
            } else {
                holder.itemStatus[i].setVisibility(View.GONE);
            }
            
            //Get User distance from item 
            Location current = ((YumeMainActivity)this.context).obtainUserLastLocation();
            Location target = new Location("point B");
            target.setLatitude(gridItem.items[i].getLatitude());
            target.setLongitude(gridItem.items[i].getLongitude());
            if(current != null) {
                // The cast to int happens before the division, so metres are truncated and then
                // integer-divided: 2499.7 m becomes 2499 and then 2 km.
                holder.distance[i].setText(String.valueOf((int) (current.distanceTo(target))/(1000)) + " km");
            } else {
                holder.distance[i].setText("no gps");
            }
        }
        return newView;
    }

    /**
     * Rows are rebuilt from the net's items, so a change from 2 to 3 per row turns 7 items into
     * rows of 3, 3 and 1.
     */
    public void setItemsPerRow(int itemsPerRow) {
        this.itemsPerRow = itemsPerRow;
        processItems(this.net.getItems());
        notifyDataSetChanged();
    }
    
    /**
     * Replaces the data source and rebuilds the rows at the current width before the list is told
     * to redraw.
     */
    public void setNet(YumeNet myNet) {
        this.net = myNet;
        processItems(this.net.getItems());
        notifyDataSetChanged();
    }

    /**
     * Parallel arrays indexed by slot within the row; each is sized to itemsPerRow when the row
     * view is first inflated.
     */
    static class GridViewHolder {
        public ViewGroup[] group;
        public ImageView[] itemImage;
        public ImageView[] itemStatus;
        public ImageView[] userImage;
        public TextView[] itemTitle;
        public TextView[] distance;
    }
}
