/*
 * Feeds a list view one row per YumeItem: the item's name, the user's name and that user's
 * picture, loaded from its URL by Ion with rounded corners. setItems swaps the whole list and
 * redraws, and a null list shows as empty. Rows are recycled through a ViewHolder kept in the
 * view's tag, so findViewById runs only when a row is first inflated.
 */
package com.pelrano.yume.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.image.RoundedTransform;

import java.util.List;

/**
 * Class in charge of implementing the requests list adapter: one row per request, with its title
 * and the picture and name of the user who needs it
 */
public class YumeRequestsListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context;

    private List<YumeItem> items;

    public YumeRequestsListAdapter(Context context, List<YumeItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<YumeItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view never calls getItem or getView on it.
        return items != null ? items.size() : 0;
    }

    @Override
    public YumeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position; it does not follow the item when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflated without a parent, so the list view applies its own layout params to the
            // row.
            view = inflater.inflate(R.layout.requests_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.requests_list_item_title);
            holder.userName = (TextView) view.findViewById(R.id.requests_list_item_user);
            holder.userImage = (ImageView) view.findViewById(R.id.requests_list_item_image);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder from when it was inflated.
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(items.get(position).getName());
        holder.userName.setText(items.get(position).getUsername());
        // Every bind starts a new load into the same image view, so a recycled row shows the
        // picture of its current item.
        Ion.with(context)
                .load(items.get(position).getUserImg())
                .withBitmap()
                .transform(new RoundedTransform(6))
                .intoImageView(holder.userImage);

        return view;
    }

    private class ViewHolder {
        TextView title;
        TextView userName;
        ImageView userImage;
    }
}
