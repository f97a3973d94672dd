/*
 * Reuses YumeFriendsListAdapter's rows unchanged for the users who like an item, passing the
 * context and user list straight through.
 */
package com.pelrano.yume.core;

import android.content.Context;

import com.pelrano.yume.model.YumeUser;

import java.util.List;

/**
 * The users who like an item, in the rows of the users list
 */
public class YumeUserLikesListAdapter extends YumeFriendsListAdapter {

    public YumeUserLikesListAdapter(Context context, List<YumeUser> users) {
        super(context, users);
    }
}
