/*
 * Shows one listed item or request to the viewer. It shows the owner's avatar and name, a removal
 * badge, the type and price line, an image pager, and a comment list whose header holds the
 * description. A registered viewer can also bookmark the item, contact the owner, comment on it or
 * share it. onCreate reads the item, the isRequest flag and the logged user; onCreateView builds
 * every view and ends by calling startLoading, which fills the comment list from the server. Each
 * network action runs in its own AsyncTask that sends the session token, device id and last known
 * location, and it applies the reply on the UI thread only when the status code is the string
 * "200". Choosing a share option sets wasShared, and onPause then reports that share to the server
 * once; commentAdapter and numComments are shared by several tasks and may still be null when a
 * reply arrives.
 */
package com.pelrano.yume.items;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeChatFragment;
import com.pelrano.yume.core.YumeCommentListAdapter;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.YumeProfileFragment;
import com.pelrano.yume.model.YumeComment;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.image.RoundedTransform;
import com.pelrano.yume.utils.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted only by YumeMainActivity. Almost every method casts getActivity() to that class
 * to reach the logged user, registration state, last location, progress indicator, action bar and
 * fragment navigation.
 */
public class YumeItemFragment extends Fragment {
    /**
     * Also the log tag for failed server requests.
     */
    public static final String TAG = "com.pelrano.yume.items.YumeItemFragment";
    /**
     * Item or request shown, taken from the "item" argument. Its id selects the comments and the
     * bookmark, and its image and md5 lists feed both the pager and the full-size image dialog.
     */
    private YumeItem item;
    /**
     * Logged user, read once in onCreate. It is compared with the item's owner id to decide
     * whether the bookmark and want-it controls appear, and its bookmarks decide the initial star
     * state.
     */
    private YumeUser user;
    /**
     * When true the item is a request. The pager is hidden, no bookmark button is offered, and
     * comment requests use the request URLs and the "requestId" key instead of "itemId".
     */
    private boolean isRequest;
    private ListView listView;
    private ViewPager mPager;
    private ImageButton favButton;
    private PagerAdapter mPagerAdapter;
    /**
     * Null until startLoading gets a 200 reply or the first comment is added. addComment creates
     * it in that case instead of appending to it.
     */
    private YumeCommentListAdapter commentAdapter;
    /**
     * Set by any option in the share dialog and consumed by onPause.
     */
    private boolean wasShared;
    private static final String PLAY_STORE_URL = "http://play.google.com/store/apps/details?id=com.pelrano.yume";
    /**
     * Looked up only for registered viewers, so it stays null otherwise and every update to it is
     * guarded by a null check.
     */
    private TextView numComments;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null and hold a parcelable "item"; "isRequest" falls back to
        // false when absent.
        this.item = getArguments().getParcelable("item");
        this.isRequest = getArguments().getBoolean("isRequest");
        // Read only here. Later methods fetch getLoggedUser() again from the activity, so bookmark
        // changes land on whatever object the activity returns at that moment.
        this.user = ((YumeMainActivity) getActivity()).getLoggedUser();
        // Starts false so onPause posts nothing until the user picks a share option.
        this.wasShared = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_fragment, container, false);
        ImageView userImage = (ImageView) rootView.findViewById(R.id.item_user_image);
        // Ion loads the owner's avatar asynchronously and applies RoundedTransform(6) before the
        // bitmap is set into the view.
        Ion.with(getActivity())
                .load(item.getUserImg())
                .withBitmap().transform(new RoundedTransform(6))
                .intoImageView(userImage);
        ImageView itemStatus = (ImageView) rootView.findViewById(R.id.item_status);
        // A removal date makes the badge visible, and the removal status then picks its image. A
        // deleted item hides the badge again. The Spanish drawables are used only when the default
        // locale language is "es". A status matching no case keeps the badge visible with the
        // layout's default image.
        if(item.getRemovalDate() != null){
            itemStatus.setVisibility(View.VISIBLE);
            switch(item.getRemovalStatus()){
                case YumeItem.ITEM_DELETED: itemStatus.setVisibility(View.GONE); break;
                case YumeItem.ITEM_SOLD: itemStatus.setImageResource(Locale.getDefault().getLanguage().equals("es") ? R.drawable.ic_sold_profile : R.drawable.ic_sold_profile_en); break;
                case YumeItem.ITEM_CHANGED: itemStatus.setImageResource(Locale.getDefault().getLanguage().equals("es") ? R.drawable.ic_changed_profile : R.drawable.ic_changed_profile_en); break;
            }
        }else{
            itemStatus.setVisibility(View.GONE);
        }

        this.listView = (ListView) rootView.findViewById(R.id.comments_list);
        // The header holds the description, the comment count and the leave-comment button. It is
        // inflated against the list so it gets list layout params, and it is added as not
        // selectable.
        View listHeader = inflater.inflate(R.layout.item_fragment_comments_header, this.listView, false);
        this.listView.addHeaderView(listHeader, null, false);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header occupies list position 0, so position 1 maps to adapter index 0; the
                // tap opens the profile of that comment's author.
                final YumeComment comment = commentAdapter.getItem(position-1);
                Fragment commentFragment = new YumeProfileFragment();
                Bundle b = new Bundle();
                b.putInt("userId", comment.getUserId());
                commentFragment.setArguments(b);
                ((YumeMainActivity)getActivity()).addFragment(commentFragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
            }
        });

        this.mPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Requests have no image gallery, so the pager adapter is created only for items.
        if(isRequest){
            mPager.setVisibility(View.GONE);
        }else {
            mPagerAdapter = new ScreenSlidePagerAdapter(getActivity());
            mPager.setAdapter(mPagerAdapter);
        }

        TextView userName = (TextView) rootView.findViewById(R.id.item_user_name);
        TextView itemName = (TextView) rootView.findViewById(R.id.item_name);
        TextView itemType = (TextView) rootView.findViewById(R.id.item_type);
        TextView itemDescription = (TextView) listHeader.findViewById(R.id.item_description);
        this.favButton = (ImageButton) rootView.findViewById(R.id.fav_button);

        // Unregistered viewers get no bookmark, want-it or comment controls, and numComments is
        // left null.
        if(((YumeMainActivity) getActivity()).isRegistered()){
            // Owners see no bookmark or want-it button on their own item.
            if(this.user.getUserId() != item.getUserId()){
                if(!isRequest) {
                    this.favButton.setVisibility(View.VISIBLE);
                    // The star starts selected when any of the user's bookmarks has this item id.
                    // The loop keeps going after a match, which only sets the same state again.
                    for(int i = 0; i < this.user.getBookmarks().size(); i++){
                        if(this.user.getBookmarks().get(i).getItemId() == this.item.getItemId()){
                            favButton.setSelected(true);
                        }
                    }
                    this.favButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selected state is the current bookmark state, so a tap toggles
                            // it. The state itself only changes once the server answers 200.
                            if(!favButton.isSelected()){
                                addBookmark();
                            }else{
                                removeBookmark();
                            }
                        }
                    });
                }
                // Shown for requests as well, unlike the bookmark button.
                Button wantItButton = (Button) rootView.findViewById(R.id.wantit_button);
                wantItButton.setVisibility(View.VISIBLE);
                wantItButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a chat with the item's owner, pushed onto the fragment back stack.
                        YumeChatFragment chatFragment =
                                YumeChatFragment.create(item.getUserId());
                        ((YumeMainActivity) getActivity()).addFragment(
                                chatFragment, "com.pelrano.yume.core.YumeChatFragment", true, true);
                    }
                });
            }
            numComments = (TextView) listHeader.findViewById(R.id.num_comments);
            Button leaveCommentButton = (Button) listHeader.findViewById(R.id.leave_comment);
            // Leave-comment is available to any registered viewer, the owner included.
            leaveCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLeaveCommentNotification();
                }
            });
        }
        userName.setText(item.getUsername());
        itemName.setText(item.getName());
        itemDescription.setText(item.getDescription());

        // Builds the type line from the flags and separates the parts with " / ". Buy wins over
        // sell when both are set. The price follows ten spaces, and only when buy, sell or share
        // is set. For example, swap, sell and share with price "10" give the three localized words
        // joined by " / " and then "          10". Swap alone shows no price even when one is set.
        StringBuilder typeTextBuilder = new StringBuilder();
        if(this.item.getSwap()) {
            typeTextBuilder.append(getString(R.string.swap));
            if(this.item.getBuy() || this.item.getSell() || this.item.getShare())typeTextBuilder.append(" / ");
        }
        if(this.item.getBuy()){
            typeTextBuilder.append(getString(R.string.buy));
            if(this.item.getShare())typeTextBuilder.append(" / ");
        }else if(this.item.getSell()){
            typeTextBuilder.append(getString(R.string.sell));
            if(this.item.getShare())typeTextBuilder.append(" / ");
        }
        if(this.item.getShare())typeTextBuilder.append(getString(R.string.share));
        if(this.item.getPrice() != null && !this.item.getPrice().equals("") && (this.item.getBuy() || this.item.getSell() || this.item.getShare() ))typeTextBuilder.append("          ").append(this.item.getPrice());
        itemType.setText(typeTextBuilder.toString());

        RelativeLayout topBar = (RelativeLayout) rootView.findViewById(R.id.topBar);
        // Tapping the owner bar opens the owner's profile.
        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment profileFragment = new YumeProfileFragment();
                Bundle b = new Bundle();
                b.putInt("userId", item.getUserId());
                profileFragment.setArguments(b);
                ((YumeMainActivity)getActivity()).addFragment(profileFragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
            }
        });

        ((YumeMainActivity) getActivity()).customizeActionBar(R.string.item, Utils.ITEM_FRAGMENT_ID);
        // The share button belongs to the activity's action bar, so it is looked up only after
        // customizeActionBar has run for this screen. Its listener is replaced each time the view
        // is created.
        View share = ((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.share_button);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        // Started last, so the list and the header count view already exist when the reply is
        // applied.
        startLoading();
        return rootView;
    }

    /**
     * Fetches all comments with one GET request and replaces the list adapter with the result.
     */
    private void startLoading() {
        AsyncTask<Void, Void, String> loadCommentsTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    // Example: item id 42 seen by an unregistered viewer gives the item comments
                    // URL followed by "?itemId=42". A registered viewer adds userId, installation
                    // and token, with the token empty when none is stored. Latitude and longitude
                    // are added only when a last location is known.
                    String url = isRequest ? Utils.SERVER_URL + Urls.GET_REQUEST_COMMENTS_URL :
                            Utils.SERVER_URL + Urls.GET_ITEM_COMMENTS_URL;
                    url = url+"?";
                    url = url+(isRequest ? "requestId="+item.getItemId() : "itemId="+item.getItemId());
                    if(((YumeMainActivity) getActivity()).isRegistered()){
                        url = url+"&";
                        url = url+"userId="+((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
                        url = url+"&";
                        url = url+"installation="+Utils.getDeviceId(getActivity());
                        url = url+"&";
                        url = url+"token="+getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE)
                                .getString("access_token", "");
                        if(((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
                            url = url+"&";
                            url = url+"latitude="+((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude();
                            url = url+"&";
                            url = url+"longitude="+((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude();
                        }
                    }
                    // Any exception is logged and turns into a null response, including a missing
                    // activity on this background thread.
                    response = RestfulClient.getFromUrl(url);
                }catch (Exception e) {
                    Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String s) {
                // The reply is dropped when the fragment has left its activity or the request
                // failed, so the list keeps its previous contents.
                if(getActivity() == null || getActivity().isFinishing() || !isAdded() || s == null) return;
                try {
                    Log.d(TAG, s);
                    JSONObject jReceived = new JSONObject(s);
                    // statusCode is compared as a string; any other code is ignored without a
                    // message.
                    if (jReceived.getString("statusCode").equals("200")) {
                        List<YumeComment> comments = new ArrayList<YumeComment>();
                        JSONArray commentsJArray = jReceived.getJSONArray("comments");
                        Gson gson = new Gson();
                        for (int i = 0; i < commentsJArray.length(); i++) {
                            YumeComment comment = gson.fromJson(commentsJArray.getJSONObject(i).toString(), YumeComment.class);
                            // Each comment's display date is computed against the reply's
                            // serverDate rather than the device clock.
                            comment.setFormattedDate(Utils.getFormattedDate(jReceived.getString("serverDate"),comment.getCreationDate()));
                            comments.add(comment);
                        }
                        // A new adapter replaces any existing one, including comments added
                        // locally before this reply arrived.
                        commentAdapter = new YumeCommentListAdapter(getActivity(), comments);
                        listView.setAdapter(commentAdapter);
                        // The count is the number of parsed comments, so three entries show "3"
                        // followed by the localized word.
                        if(numComments != null)numComments.setText(comments.size()+" "+getString(R.string.comments));
                    }
                } catch (JSONException e) {
                    Log.d(null, e.getMessage());
                }
            }
        };
        loadCommentsTask.execute();
    }

    /**
     * Shows the new-comment dialog wrapped in a YumeDialogFragment, placed in the child fragment
     * manager under the tag "commentDialog".
     */
    private void showLeaveCommentNotification(){
        if(getActivity() != null) {
            final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.new_comment);
            Button saveButton = (Button) dialog.findViewById(R.id.send_comment_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText text = (EditText) dialog.findViewById(R.id.comment_text);
                    // Only a completely empty text is refused: it shows a toast and keeps the
                    // dialog open. Whitespace counts as text.
                    if (!text.getText().toString().equals("")) {
                        dialog.dismiss();
                        addComment(text.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), R.string.no_text_comment, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // An already added dialog with the same tag is removed first so only one is shown. The
            // email dialog uses the same tag, so each replaces the other.
            Fragment old = getChildFragmentManager().findFragmentByTag("commentDialog");
            if (old != null && old.isAdded())
                getChildFragmentManager().beginTransaction().remove(old).commit();

            YumeMainActivity.YumeDialogFragment newFragment = new YumeMainActivity.YumeDialogFragment();
            newFragment.setDialog(dialog);
            newFragment.show(getChildFragmentManager(), "commentDialog");
        }
    }

    /**
     * Offers three ways to share, and each marks wasShared before acting. onPause then reports the
     * share when the launched app or chooser covers this screen.
     */
    private void showShareDialog(){
        if(getActivity() != null) {
            final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.share_item_dialog);
            Button buttonFb = (Button) dialog.findViewById(R.id.share_item_dialog_fb);
            buttonFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wasShared = true;
                    shareWithFacebook();
                    dialog.dismiss();
                }
            });
            Button buttonEmail = (Button) dialog.findViewById(R.id.share_item_dialog_email);
            buttonEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wasShared = true;
                    showEmailMessageDialog();
                    dialog.dismiss();
                }
            });
            Button buttonOthers = (Button) dialog.findViewById(R.id.share_item_dialog_others);
            buttonOthers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    wasShared = true;
                    // The plain-text share carries only the item's name between two localized
                    // strings, with no image.
                    String shareMessage = getString(R.string.looking)+" "+item.getName()+" "+getString(R.string.in_yume);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    sendIntent.setType("text/plain");
                    // The chooser lists every app that accepts plain text.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                }
            });
            Fragment prev = getChildFragmentManager().findFragmentByTag("shareDialog");
            // Unlike the comment dialog, the previous share dialog is removed only while it is
            // visible.
            if (prev != null && prev.isVisible())
                getChildFragmentManager().beginTransaction().remove(prev).commit();

            YumeMainActivity.YumeDialogFragment newFragment = new YumeMainActivity.YumeDialogFragment();
            newFragment.setDialog(dialog);
            newFragment.show(getChildFragmentManager(), "shareDialog");
        }
    }

    @Override
    public void onPause() {
        // Runs on every pause, but reports to the server only after a share option was chosen.
        if(this.wasShared) {
            sharingSocialNetwork();
            this.wasShared = false; // posted once for each share
        }
        super.onPause();
    }

    /**
     * Same dialog shape as the leave-comment one, but the text becomes the personal message of an
     * email instead of a comment.
     */
    private void showEmailMessageDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.new_message);
        Button saveButton = (Button) dialog.findViewById(R.id.send_comment_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText text = (EditText) dialog.findViewById(R.id.comment_text);
                if (!text.getText().toString().equals("")) {
                    dialog.dismiss();
                    sendItemEmail(text.getText().toString());
                } else {
                    Toast.makeText(getActivity(), R.string.no_text_comment, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Fragment old = getChildFragmentManager().findFragmentByTag("commentDialog");
        if (old != null && old.isAdded())
            getChildFragmentManager().beginTransaction().remove(old).commit();

        YumeMainActivity.YumeDialogFragment newFragment = new YumeMainActivity.YumeDialogFragment();
        newFragment.setDialog(dialog);
        newFragment.show(getChildFragmentManager(), "commentDialog");
    }

    /**
     * Downloads the item's shareable image, then opens an email chooser with the item name, the
     * user's message and a store link written as HTML.
     */
    protected void sendItemEmail(final String userMessage) {
        AsyncTask<Void, Void, File> shareTask = new AsyncTask<Void, Void, File>(){

            @Override
            protected void onPreExecute() {
                // The progress indicator stays up until onPostExecute, which hides it only if the
                // fragment still has its activity.
                if(getActivity() != null)((YumeMainActivity) getActivity()).showProgress();
            }

            @Override
            protected File doInBackground(Void... params) {
                // Runs off the main thread. A null file means no image was obtained, and the email
                // then goes out as text only.
                return item.downloadItemShareableImage(getActivity());
            }

            @Override
            protected void onPostExecute(File file) {
                if(getActivity() != null){
                    ((YumeMainActivity)getActivity()).hideProgress();
                    // The user's message is inserted into the HTML as typed. Html.fromHtml then
                    // turns the markup into styled text for EXTRA_TEXT.
                    String emailText = "<html><body><h2 style=\"font-family:Arial Black;letter-spacing:-2px;color:#e66b2e\">"+item.getName()+"</h2><p style=\"font-family:Arial;font-size:15px\">"+userMessage+"</p><a style=\"font-family:Arial;font-size:17px\" href=\""+PLAY_STORE_URL+"\">"+getString(R.string.download_play_store)+"</a></body></html>";
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shared_item_subject));
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailText));
                    if(file!=null){
                        intent.setType("application/image");
                        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                    }else{
                        intent.setType("message/rfc822");
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.send_email_to)));
                }
            }
        };
        shareTask.execute();
    }

    /**
     * Downloads the image the same way as the email share. It then sends the image, or a
     * text-typed intent without it, straight to one app instead of a chooser.
     */
    protected void shareWithFacebook() {
        AsyncTask<Void, Void, File> shareTask = new AsyncTask<Void, Void, File>(){

            @Override
            protected void onPreExecute() {
                if(getActivity() != null)((YumeMainActivity) getActivity()).showProgress();
            }

            @Override
            protected File doInBackground(Void... params) {
                return item.downloadItemShareableImage(getActivity());
            }

            @Override
            protected void onPostExecute(File file) {
                if(getActivity() != null){
                    ((YumeMainActivity)getActivity()).hideProgress();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    if(file!=null){
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                    }else{
                        shareIntent.setType("text/plain");
                    }

                    // Launch the share directly in the Facebook app; nothing happens if it is not installed
                    final PackageManager pm = getActivity().getPackageManager();
                    // Lists every activity that can handle the share intent and launches the first
                    // whose package matches, setting its component explicitly.
                    List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
                    for (final ResolveInfo ri : resInfo) {
                        if(ri.activityInfo.packageName.equals("com.facebook.katana")){
                            ActivityInfo activity = ri.activityInfo;
                            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                            shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // Makes the target start in a new task rather than on top of this
                            // app's task.
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            shareIntent.setComponent(name);
                            startActivity(shareIntent);
                            // Stops after the first match, so at most one activity is started.
                            return;
                        }
                    }
                }
            }
        };
        shareTask.execute();
    }

    /**
     * Posts a new comment and, on a 200 reply, shows it at once without reloading the list.
     */
    private void addComment(String comment){
        AsyncTask<String, Void, String> addCommentTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String response = null;
                try{
                    JSONObject jSend = new JSONObject();
                    jSend.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
                    jSend.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
                    jSend.put("installation", Utils.getDeviceId(getActivity()));
                    // The id key follows isRequest, and the URL below is chosen by the same flag,
                    // so the two must change together.
                    jSend.put(isRequest ? "requestId" : "itemId", item.getItemId());
                    jSend.put("comment", params[0]);
                    if(((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
                        jSend.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
                        jSend.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
                    }
                    response = RestfulClient.postToUrl(isRequest ? Utils.SERVER_URL + Urls.REQUEST_ADD_COMMENT_URL : Utils.SERVER_URL + Urls.ITEMS_ADD_COMMENT_URL, jSend);
                }catch (Exception e) {
                    Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String s) {
                // Without the activity nothing can be shown, so the reply is dropped even though
                // the server may have stored the comment.
                if(getActivity() == null){
                    return;
                }
                if(s == null){
                    Toast.makeText(getActivity(), R.string.comment_problem, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jReceived = new JSONObject(s);
                    if (jReceived.getString("statusCode").equals("200")) {
                        Toast.makeText(getActivity(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
                        String userName = ((YumeMainActivity) getActivity()).getLoggedUser().getName();
                        String userImg = ((YumeMainActivity) getActivity()).getLoggedUser().getImgUrl();
                        int userId = ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
                        // The local comment uses the logged user's name, image and id, together
                        // with the comment text echoed in the reply. It carries the item id
                        // whether the item is a request or not.
                        YumeComment yComment = new YumeComment(userName, userImg, jReceived.getString("comment"), item.getItemId(), userId);
                        // Appends when the list was already loaded. Otherwise a one-entry adapter
                        // is created, for example when loading failed or has not returned yet, and
                        // the count shows 1.
                        if(commentAdapter != null){
                            commentAdapter.addComment(yComment);
                            // The count is read back from the adapter after appending, so it
                            // includes the new comment.
                            if(numComments != null)numComments.setText(commentAdapter.getCount()+" "+getString(R.string.comments));
                        }else{
                            List<YumeComment> newList = new ArrayList<YumeComment>();
                            newList.add(yComment);
                            commentAdapter = new YumeCommentListAdapter(getActivity(), newList);
                            listView.setAdapter(commentAdapter);
                            if(numComments != null)numComments.setText(newList.size()+" "+getString(R.string.comments));
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.comment_problem, Toast.LENGTH_SHORT).show();
                    Log.d(null, e.getMessage());
                }
            }
        };
        addCommentTask.execute(comment);
    }

    /**
     * Adds this item to the user's bookmarks on the server and mirrors the change locally once it
     * answers 200.
     */
    private void addBookmark(){
        // The screen may be gone when the answer comes: its activity is kept for it
        final YumeMainActivity activity = (YumeMainActivity) getActivity();
        AsyncTask<Void, Void, String> addBookmarkTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try{
                    JSONObject jSend = new JSONObject();
                    // The request body is built from getActivity() at run time. If the fragment
                    // has been detached, the call throws, is logged and ends as a null response,
                    // which is reported by a toast.
                    jSend.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
                    jSend.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
                    jSend.put("installation", Utils.getDeviceId(getActivity()));
                    jSend.put("itemId", item.getItemId());
                    if(((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
                        jSend.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
                        jSend.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
                    }
                    response = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.ADD_BOOKMARK_URL, jSend);
                }catch (Exception e) {
                    Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String s) {
                // A null reply means the request failed or threw; the toast uses the captured
                // activity.
                if(s == null){
                    Toast.makeText(activity, R.string.bookmark_problem_add, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jReceived = new JSONObject(s);
                    if (jReceived.getString("statusCode").equals("200")) {
                        Toast.makeText(activity, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                        // Updating the logged user's bookmark list keeps the star correct the next
                        // time an item screen is built.
                        favButton.setSelected(true);
                        activity.getLoggedUser().getBookmarks().add(item);
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, R.string.bookmark_problem_add, Toast.LENGTH_SHORT).show();
                    Log.d(null, e.getMessage());
                }
            }
        };
        addBookmarkTask.execute();
    }

    /**
     * Mirror of addBookmark, sent to the delete URL, clearing the star and the local bookmark on
     * success.
     */
    private void removeBookmark(){
        // The screen may be gone when the answer comes: its activity is kept for it
        final YumeMainActivity activity = (YumeMainActivity) getActivity();
        AsyncTask<Void, Void, String> removeBookmarkTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try{
                    JSONObject jSend = new JSONObject();
                    jSend.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
                    jSend.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
                    jSend.put("installation", Utils.getDeviceId(getActivity()));
                    jSend.put("itemId", item.getItemId());
                    if(((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
                        jSend.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
                        jSend.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
                    }
                    response = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.DELETE_BOOKMARK_URL, jSend);
                }catch (Exception e) {
                    Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String s) {
                if(s == null){
                    Toast.makeText(activity, R.string.bookmark_problem_remove, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jReceived = new JSONObject(s);
                    if (jReceived.getString("statusCode").equals("200")) {
                        Toast.makeText(activity, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
                        favButton.setSelected(false);
                        // Removes local bookmarks whose item id matches this item.
                        for(int i = 0; i < activity.getLoggedUser().getBookmarks().size(); i++){
                            if(activity.getLoggedUser().getBookmarks().get(i).getItemId() == item.getItemId()) {
                                activity.getLoggedUser().getBookmarks().remove(i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, R.string.bookmark_problem_remove, Toast.LENGTH_SHORT).show();
                    Log.d(null, e.getMessage());
                }
            }
        };
        removeBookmarkTask.execute();
    }

    /**
     * Reports a completed share to the settings endpoint. The reply is not read and no UI change
     * follows.
     */
    private void sharingSocialNetwork(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                try{
                    JSONObject jSend = new JSONObject();
                    // Unlike the other requests, a missing token falls back to null here instead
                    // of an empty string.
                    jSend.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null));
                    jSend.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
                    jSend.put("installation", Utils.getDeviceId(getActivity()));
                    if(((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
                        jSend.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
                        jSend.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
                    }
                    result = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UPDATE_USER_SETTINGS_URL, jSend);
                }catch (Exception e) {
                    Log.e("SHARING_SOCIAL_NETWORK", "Error al formar el JSON para el env\ufffdo", e);
                }
                return result;
            }
        }.execute();
    }

    /**
     * Listener shared by every pager page. It reads the page's position back from the view tag and
     * opens that image full size.
     */
    public View.OnClickListener showFullImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set in instantiateItem, so this listener works only on views created
            // there.
            final int pos = (Integer) v.getTag();
            final ImageView image = new ImageView(getActivity());
            image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setView(image);
            // One full-image dialog at a time, under the tag "itemDialog". The dialog is shown
            // first, and the image fills in once Ion has loaded it.
            Fragment old = getChildFragmentManager().findFragmentByTag("itemDialog");
            if (old != null && old.isAdded()) getChildFragmentManager().beginTransaction().remove(old).commit();
            YumeMainActivity.YumeDialogFragment newFragment = new YumeMainActivity.YumeDialogFragment();
            newFragment.setDialog(dialog.create());
            newFragment.show(getChildFragmentManager(), "itemDialog");

            String url;
            // When md5 values exist, the one at the same index is appended to the image address,
            // so "A" and "B" give "AB". The two lists must line up by index.
            if(item.getMd5() == null || item.getMd5().isEmpty()){
                url = item.getImgs().get(pos);
            }else{
                url = item.getImgs().get(pos)+item.getMd5().get(pos);
            }

            Ion.with(getActivity())
                    .load(url)
                    .withBitmap()
                    .intoImageView(image);
        }
    };


    /**
     * Pager adapter that creates one full-size, center-cropped ImageView per item image and reads
     * the enclosing fragment's item.
     */
    public class ScreenSlidePagerAdapter extends PagerAdapter {

        private Context context;

        public ScreenSlidePagerAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getCount() {
            // Read on every call, so the page count always follows the current image list.
            return item.getImgs().size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page whenever the adapter reports a
            // change.
            return POSITION_NONE;
        }

        /**
         * Uses the View-based overloads. The page is added to the pager itself at index 0 and
         * returned as its own key.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            ImageView imagePromotionView = new ImageView(this.context);
            imagePromotionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imagePromotionView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Position stored as the tag so that showFullImageListener knows which image to open.
            imagePromotionView.setTag(position);
            imagePromotionView.setOnClickListener(showFullImageListener);

            String url;
            // Same address rule as the full-image dialog, so the page and its enlarged view load
            // the same image.
            if(item.getMd5() == null || item.getMd5().isEmpty()){
                url = item.getImgs().get(position);
            }else{
                url = item.getImgs().get(position)+item.getMd5().get(position);
            }
            Ion.with(this.context)
                    .load(url)
                    .withBitmap()
                    .intoImageView(imagePromotionView);
            ((ViewPager) collection).addView(imagePromotionView, 0);

            return imagePromotionView;
        }
        @Override
        public void destroyItem(View collection, int position, Object o) {
            ((ViewPager) collection).removeView((View) o);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so the match is a comparison of the view with the returned
            // object.
            return view.equals(object);
        }

        /**
         * Left empty; pages are added and removed directly in instantiateItem and destroyItem.
         */
        @Override
        public void finishUpdate(View container) {
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No page state is saved, so after a restore the pager rebuilds its pages from the item.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
