/*
 * Feeds a list view one row per YumeUser, showing the user's name and their picture, which Ion
 * loads from the user's image URL and rounds with RoundedTransform. Rows are recycled: the first
 * time a row is inflated, its two child views are looked up once and kept in a ViewHolder stored
 * in the view's tag, and later binds reuse that holder instead of searching the view tree again.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.image.RoundedTransform;

import java.util.List;

/**
 * Class in charge of implementing the users list adapter: one row per user, with picture and name
 */
public class YumeFriendsListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context;

    private List<YumeUser> users;

    public YumeFriendsListAdapter(Context context, List<YumeUser> users) {
        this.context = context;
        this.users = users;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list never asks getItem or getView for a position.
        return users != null ? users.size() : 0;
    }

    @Override
    public YumeUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions and change when the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A row is inflated only when the list offers no recycled view; a recycled row still shows
        // its last user, so both name and image are set below on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.user_list_item, null);
            holder = new ViewHolder();
            holder.userName = (TextView) view.findViewById(R.id.user_list_item_name);
            holder.userImage = (ImageView) view.findViewById(R.id.user_list_item_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Each bind starts a fresh image load into the holder's ImageView, so a recycled row gets
        // the picture of its new position.
        holder.userName.setText(users.get(position).getName());
        Ion.with(context)
                .load(users.get(position).getImgUrl())
                .withBitmap()
                .transform(new RoundedTransform(6))
                .intoImageView(holder.userImage);

        return view;
    }

    private class ViewHolder {
        TextView userName;
        ImageView userImage;
    }
}
