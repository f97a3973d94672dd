/*
 * Adapts YumeComment objects to the v3 comment row layout with user name, text, date and a rounded
 * avatar. It works like YumeCommentListAdapter except that addComment inserts at the front, so the
 * newest comment shows on top. The list given to the constructor or to setData is held by
 * reference and changed in place.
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
import com.pelrano.yume.model.YumeComment;
import com.pelrano.yume.utils.image.RoundedTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Class in charge of implementing the comments list adapter
 */
public class YumeCommentListAdapterV3 extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context;

    private List<YumeComment> comments;

    /**
     * Keeps a reference to the caller's list; a null list counts as empty in getCount.
     */
    public YumeCommentListAdapterV3(Context context, List<YumeComment> comments) {
        this.context = context;
        this.comments = comments;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ArrayList<YumeComment> comments) {
        this.comments = comments;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments != null ? comments.size() : 0;
    }

    @Override
    public YumeComment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so every id changes when a comment is added at the front.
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

    public void addComment(YumeComment comment) {
        // Inserting at index 0 shifts every existing comment down one place, e.g. three comments
        // at 0..2 move to 1..3, and the caller's list sees the same order.
        comments.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A row is inflated from the v3 layout only when no recycled view is offered; the holder
        // keeps its four child views on the tag for reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.comment_list_item_v3, null);
            holder = new ViewHolder();
            holder.userName = (TextView) view.findViewById(R.id.list_comment_username);
            holder.date = (TextView) view.findViewById(R.id.list_comment_date);
            holder.text = (TextView) view.findViewById(R.id.list_comment_text);
            holder.userImage = (ImageView) view.findViewById(R.id.list_comment_userimage);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.userName.setText(comments.get(position).getUsername());
        holder.text.setText(comments.get(position).getComment());
        holder.date.setText(comments.get(position).getFormattedDate());
        // Ion fetches the avatar asynchronously and rounds it with radius 6 before setting it on
        // this row.
        Ion.with(context)
                .load(comments.get(position).getUserImg())
                .withBitmap()
                .transform(new RoundedTransform(6))
                .intoImageView(holder.userImage);

        return view;
    }


    private class ViewHolder {
        TextView userName;
        TextView date;
        TextView text;
        ImageView userImage;
    }



}
