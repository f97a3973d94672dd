/*
 * Backs the chat ListView, drawing the logged-in user's messages with a right-aligned row layout
 * and the other person's with a left-aligned one. The list arrives through setData or addItem, and
 * each of them refreshes the view. getView fills a row's text, date and rounded avatar, which Ion
 * loads from the message's image address.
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
import com.pelrano.yume.model.YumeChatMessage;
import com.pelrano.yume.utils.image.RoundedTransform;

import java.util.ArrayList;

/**
 * Class in charge of implementing the messages list adapter
 */
public class YumeChatListAdapter extends BaseAdapter {

    /**
     * Row types: getItemViewType maps isMine to 1 or 0, and the count of 2 lets the ListView keep
     * separate recycle pools, so a reused row always has the layout its message needs.
     */
    private final static int TYPE_OTHERS_MESSAGE = 0;
    private final static int TYPE_MY_MESSAGE = 1;
    private final static int TYPE_MAX_COUNT = 2;

    private LayoutInflater inflater = null;
    private Context context;

    private ArrayList<YumeChatMessage> items;

    public YumeChatListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<YumeChatMessage>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the given list itself rather than a copy, then refreshes; the fragment passes a copy
     * of its stored messages.
     */
    public void setData(ArrayList<YumeChatMessage> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids move when items are inserted.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isMine() ? TYPE_MY_MESSAGE : TYPE_OTHERS_MESSAGE;
    }

    public void addItem(final YumeChatMessage item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The layout is chosen only when no recycled view is offered; reuse relies on the view
        // types above so the recycled row matches the message's side.
        if (view == null) {
            if (items.get(position).isMine()) {
                view = inflater.inflate(R.layout.chat_right_list_item, null);
            }
            else {
                view = inflater.inflate(R.layout.chat_left_list_item, null);
            }
            // The holder caches the three child views on the row's tag, so later binds skip
            // findViewById.
            holder = new ViewHolder();
            holder.mssg = (TextView) view.findViewById(R.id.chat_mssg);
            holder.chatDate = (TextView) view.findViewById(R.id.chat_date);
            holder.userImage = (ImageView) view.findViewById(R.id.chat_user_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.mssg.setText(items.get(position).getMssg());
        holder.chatDate.setText(items.get(position).getFormattedDate());
        // Ion loads the avatar asynchronously and rounds it with radius 8 before putting it into
        // this row's image view.
        Ion.with(context)
                .load(items.get(position).getUserImg())
                .withBitmap()
                .transform(new RoundedTransform(8))
                .intoImageView(holder.userImage);

        return view;
    }

    /**
     * Lets the fragment decide whether a tapped row belongs to the other user.
     */
    public boolean isMine(int position) {
        return items.get(position).isMine();
    }

    private class ViewHolder {
        TextView mssg;
        TextView chatDate;
        ImageView userImage;
    }
}
