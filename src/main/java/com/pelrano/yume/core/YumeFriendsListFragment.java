/*
 * Shows the logged user's following or followers list, chosen by the position passed to create,
 * and opens a profile when a row is tapped. create stores the position in the arguments and
 * onCreate reads it back. onCreateView inflates the list with its header and empty view, and
 * onActivityCreated fills it from YumeMainActivity once the activity exists. Unregistered users
 * get no adapter, so the list stays empty and the empty view carries the message instead. A tap
 * looks up the same list again by row index and pushes a YumeProfileFragment carrying that user's
 * id.
 */
package com.pelrano.yume.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.YumeFragment;
import com.pelrano.yume.utils.specialmenu.SpecialMenuCallBack;

import java.util.List;

public class YumeFriendsListFragment extends YumeFragment implements SpecialMenuCallBack, AdapterView.OnItemClickListener {

    public static final String TAG = "com.pelrano.yume.core.YumeFriendsListFragment";

    private ListView listView;
    private TextView headerText;
    /**
     * Selects which list to show: it is compared with Utils.FOLLOWING, and any other value means
     * followers.
     */
    private int gridPosition;
    private View headerView;
    private TextView emptyView;

    /**
     * onCreate reads the position back from the arguments bundle set here, so instances are
     * expected to come from this factory rather than the bare constructor.
     */
    public static YumeFriendsListFragment create(int position) {
        YumeFriendsListFragment fragment = new YumeFriendsListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gridPosition = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                    ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friends_list, null);
        headerView = view.findViewById(R.id.friends_list_header);
        headerText = (TextView)headerView.findViewById(R.id.friends_list_header_text);
        listView = (ListView)view.findViewById(R.id.friends_listview);
        emptyView = (TextView)view.findViewById(R.id.emptyView);
        // With the empty view attached, the ListView shows emptyView whenever it has no adapter or
        // its adapter has zero rows.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity is cast to YumeMainActivity to ask about registration and to reach the
        // logged user, so this fragment has to live inside that activity.
        if(((YumeMainActivity)this.getActivity()).isRegistered()) {
            headerView.setVisibility(View.VISIBLE);
            headerText.setText(this.gridPosition == Utils.FOLLOWING ? R.string.empty_friends_following : R.string.empty_friends_followers);
            listView.setAdapter(new YumeFriendsListAdapter(this.getActivity(), this.gridPosition == Utils.FOLLOWING ? ((YumeMainActivity)this.getActivity()).getLoggedUser().getFollowing() : ((YumeMainActivity)this.getActivity()).getLoggedUser().getFollowers()));
        } else {
            // No adapter is set on this branch, so the list stays empty and the empty view shows
            // the following or followers message.
            emptyView.setText(this.gridPosition == Utils.FOLLOWING ? R.string.empty_friends_following : R.string.empty_friends_followers);
        }
    }

    @Override
    public void updateUI() {
    }

    @Override
    public void showNotificationBadge(String pushType) {
    }

    @Override
    public void subMenuEvent(int actionid) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        YumeMainActivity activity = (YumeMainActivity)this.getActivity();
        if(activity != null) {

            YumeUser loggedUser = activity.getLoggedUser();
            if(loggedUser != null) {

                Fragment fragment = new YumeProfileFragment();
                Bundle args = new Bundle();
                if(this.gridPosition == Utils.FOLLOWING) {
                    List<YumeUser> following = loggedUser.getFollowing();
                    // The list is re-read from the logged user and the row index is bounds-checked
                    // against it, so an index outside the current list opens nothing.
                    if(following != null && !following.isEmpty() && position >=0 && position < following.size()) {
                        args.putInt("userId", following.get(position).getUserId());
                        fragment.setArguments(args);

                        activity.addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
                    }
                } else {
                    List<YumeUser> followers = loggedUser.getFollowers();
                    if(followers != null && !followers.isEmpty() && position >=0 && position < followers.size()) {
                        args.putInt("userId", followers.get(position).getUserId());
                        fragment.setArguments(args);

                        activity.addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
                    }
                }
            }

        }
    }
}
