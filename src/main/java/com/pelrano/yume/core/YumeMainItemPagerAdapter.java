/*
 * Pages through a YumeNet's items in a ViewPager, one full-size item per page. instantiateItem
 * inflates a gallery page for the item at that position and loads its image, user image, title and
 * price. It then adds the page to the pager and returns the page view itself as the key that
 * isViewFromObject and destroyItem rely on. setNet swaps the data, and because getItemPosition
 * always reports POSITION_NONE, every existing page is dropped and rebuilt on the next update.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeNet;
import com.pelrano.yume.utils.image.RoundedTransform;

public class YumeMainItemPagerAdapter extends PagerAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private View.OnClickListener mListener;
	private YumeNet net;

	public YumeMainItemPagerAdapter(Context context, View.OnClickListener listener, YumeNet net) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.net = net;
		this.mListener = listener;
	}
	
	public void setNet(YumeNet mNet) {
		this.net = mNet;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// There are zero pages when there is no net or no item list.
		return (this.net != null && this.net.getItems()!=null) ? this.net.getItems().size(): 0;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(View pager, int position) {
		ViewGroup itemViewGroup = (ViewGroup) inflater.inflate(R.layout.main_gallery_item, null); 
		YumeItem item = this.net.getItems().get(position);
		// A null entry still yields an empty page from the layout, so page count and positions
		// stay aligned with the item list.
		if(item != null) {

			ImageView itemImage = (ImageView)itemViewGroup.findViewById(R.id.gallery_item_image);
			itemImage.setTag(position);
			itemImage.setOnClickListener(this.mListener);
            if(item.getImgs()!=null && !item.getImgs().isEmpty() &&
               item.getMd5()!=null && !item.getMd5().isEmpty()) {
                // Unlike the grid thumbnails, the URL has no "_sm" part: it is the first image
                // followed by the first md5 if there is one, and without images the view keeps its
                // layout image.
                Ion.with(context)
                    .load(item.getImgs().get(0) + item.getMd5().get(0))
                    .withBitmap()
                    .intoImageView(itemImage);
            } else if(item.getImgs()!=null && !item.getImgs().isEmpty()) {
                Ion.with(context)
                    .load(item.getImgs().get(0))
                    .withBitmap()
                    .intoImageView(itemImage);
            }
							
            ImageView userImage = (ImageView)itemViewGroup.findViewById(R.id.gallery_item_user_image_);
            Ion.with(userImage).transform(new RoundedTransform(6)).load(item.getUserImg());
            TextView text = (TextView)itemViewGroup.findViewById(R.id.gallery_item_title);
            text.setText(item.getName());
            text = (TextView)itemViewGroup.findViewById(R.id.gallery_item_price);
            text.setText(item.getPrice());
		}
		((ViewPager)pager).addView(itemViewGroup, 0);
		return itemViewGroup;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		ViewPager pager = (ViewPager)container;
		View view = (View)object;
		pager.removeView(view);
	}
	
	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		 return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No adapter state is saved, so pages are rebuilt from the net after a restore.
		return null;
	}
}
