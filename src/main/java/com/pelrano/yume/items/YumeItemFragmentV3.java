/*
 * Shows the detail screen of one item or request and lets the signed-in user like, bookmark,
 * comment on, report, share or chat about it. onCreate takes the item, or only its id, from the
 * arguments. Every onResume fetches it again with getItemById or getRequestById, whose result goes
 * to loadDataOnUI; that method fills the views, builds the image pager and ends with startLoading,
 * which fetches the comments and then runs setComments and setBookmarks. Each server action is an
 * AsyncTask that sends the session token, userId, device id and, when known, the last location.
 * The tasks share the item, isRequest, user and comments fields, and wasShared ties the share
 * dialog to onPause.
 */
package com.pelrano.yume.items;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeChatFragment;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.YumeProfileFragment;
import com.pelrano.yume.core.YumeUsersLikeListFragment;
import com.pelrano.yume.model.YumeComment;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.image.RoundedTransform;
import com.viewpagerindicator.CirclePageIndicator;
import com.pelrano.yume.utils.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding one item or request. It reads its arguments in onCreate, binds views in
 * onCreateView and loads data once the item is known. All of its click handlers cast the host to
 * YumeMainActivity, so it must be attached to that activity.
 */
public class YumeItemFragmentV3 extends Fragment {

	/**
	 * Tag for log lines and the failure logs of the server tasks; it is spelled as the fully
	 * qualified class name.
	 */
	public static final String TAG = "com.pelrano.yume.items.YumeItemFragmentV3";

	/**
	 * Starts as the "item" argument and is replaced by each successful fetch by id. Every handler
	 * that calls getUserId or getItemId on it assumes it is non-null by the time views are
	 * clickable.
	 */
	private YumeItem item;
	/**
	 * Set when the screen shows a request rather than an item. Requests hide the image pager,
	 * never get the bookmark button, and use the requestId parameter and the request comment and
	 * fetch URLs.
	 */
	private boolean isRequest;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	private TextView itemName;
	private TextView itemType;
	private TextView itemDescription;
	private TextView itemPrice;
	private CirclePageIndicator pageIndicator;

	private ImageButton rateButton;
	private ImageButton voteButton;
	private ImageButton reportButton;
	private TextView rateTextView;
	private Button seeAllButton;
	private Button denounceButton;
	private Button counterofferButton;
	/**
	 * Id used for the by-id fetch: the item's own id when an item was passed in, otherwise the
	 * "item_id" argument, or -1 when that is absent too.
	 */
	private int itemId;

	private View commentLayout1;
	private View commentLayout2;
	private View commentLayout3;
	private View separator1;
	private View separator2;
	private ImageView commentImage1;
	private ImageView commentImage2;
	private ImageView commentImage3;
	private TextView commentName1;
	private TextView commentName2;
	private TextView commentName3;
	private TextView commentText1;
	private TextView commentText2;
	private TextView commentText3;
	private TextView commentDate1;
	private TextView commentDate2;
	private TextView commentDate3;

	//counterofers elements
	private boolean counterTouched = false;
	/**
	 * Created anew on each first tap of the report button so that the hide of the denounce button
	 * can be posted or cancelled.
	 */
	private Handler handler;
	/**
	 * Hides the denounce button again and clears counterTouched; it is built in onCreateView
	 * because it needs the fade-out animation made there.
	 */
	private Runnable denounceRunnable;

	/**
	 * The up-to-three comments now on screen, in the same order as comment layouts 1 to 3, so that
	 * a layout's tag 0, 1 or 2 indexes straight into this list.
	 */
	private List<YumeComment> comments = new ArrayList<YumeComment>();

	/**
	 * Logged user taken from the activity once in onCreate. It is compared with the item owner to
	 * hide owner-only actions, and its bookmark list decides whether the bookmark button starts
	 * selected.
	 */
	private YumeUser user;

	private Button wantIt;
	private Button leaveComment;
	private ImageView userImage;
	private TextView userName;

	/**
	 * Set by any choice in the share dialog and read in onPause, which reports the share to the
	 * server once and clears the flag.
	 */
	private boolean wasShared;

	/**
	 * Link appended to shared text and put in the e-mailed HTML.
	 */
	private static final String PLAY_STORE_URL = "http://www.sharing-app.example/";

	/**
	 * Reads the arguments before any view exists, so onCreateView and the tasks can rely on item,
	 * isRequest, itemId and user. The "item" Parcelable is optional; the id is the fallback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		item = getArguments().getParcelable("item");
		isRequest = getArguments().getBoolean("isRequest");
		if(item != null){
			itemId = item.getItemId();
		}else{
			// With no Parcelable item, the screen can only be drawn after the by-id fetch in
			// onResume succeeds.
			itemId = getArguments().getInt("item_id", -1);
		}
		// Cast and read once here; it assumes the host is YumeMainActivity and that a user object
		// exists even for unregistered sessions, since the click guards call getUserId on it.
		user = ((YumeMainActivity) getActivity()).getLoggedUser();
		wasShared = false;
		
		Log.i("ITEM V3", "isRequest: " + isRequest);
		Log.i("ITEM V3", "on create itemID: " + itemId);
	}

	/**
	 * With an item from the arguments the screen is drawn at once, without waiting for the
	 * network. onResume still fetches it again and draws a second time with the fresh data.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (item != null) {
			loadDataOnUI();
		}
	}

	/**
	 * Opens the tapped pager image full screen in a dialog. The image view's tag holds the page
	 * position set in instantiateItem.
	 */
	public OnClickListener showFullImageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is an Integer boxed by setTag(position); it unboxes back to the page index.
			int pos = (Integer) v.getTag();
			ImageView image = new ImageView(getActivity());
			image.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
			Dialog imageDialog = new Dialog(getActivity(), R.style.ItemImageDialog);
			imageDialog.setContentView(image);
			imageDialog.show();
			
			String img;
			// The image URL is the base path plus the matching md5 entry when an md5 list exists
			// and is not empty; for example, entry 1 becomes imgs[1] + md5[1]. The md5 list must
			// then be at least as long as the image list.
			if(item.getMd5() != null && !item.getMd5().isEmpty()){
				img = item.getImgs().get(pos) + item.getMd5().get(pos);
			}else{
				img = item.getImgs().get(pos);
			}

			Ion.with(getActivity()).load(img).withBitmap().intoImageView(image);
		}
	};

	/**
	 * Inflates the layout, keeps references to every view the data methods fill later, and wires
	 * all click handlers. It also takes over the activity's action bar title and share button, so
	 * it must run before loadDataOnUI touches any of these fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.item_fragment_v3, container, false);

		userImage = (ImageView) rootView.findViewById(R.id.item_user_image);

		userName = (TextView) rootView.findViewById(R.id.item_user_name);

		rateButton = (ImageButton) rootView.findViewById(R.id.rateButton);
		voteButton = (ImageButton) rootView.findViewById(R.id.voteButton);
		reportButton = (ImageButton) rootView.findViewById(R.id.reportButton);
		denounceButton = (Button) rootView.findViewById(R.id.denounceButton);
		counterofferButton = (Button) rootView.findViewById(R.id.counterofferButton);
		
		// Like button. A user cannot like their own item. The first tap by another user sends a
		// like; once the item shows userLike 1, a tap opens the list of users who liked it
		// instead. Unregistered users get no response.
		voteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered()) {
					if(((YumeMainActivity) getActivity()).getLoggedUser().getUserId() == item.getUserId()){
						Toast.makeText(getActivity(), R.string.cant_like_problem, Toast.LENGTH_SHORT).show();
					}else {
						// getUserLike is 0 until the server says this user liked the item, or
						// until addLikeItem sets it to 1 after a successful post.
						if(item.getUserLike() == 0){
							addLikeItem();
						}else{
							YumeUsersLikeListFragment likesFragment = new YumeUsersLikeListFragment();
							final Bundle args = new Bundle();
							args.putInt("item_id", item.getItemId());
							likesFragment.setArguments(args);
							((YumeMainActivity) getActivity()).addFragment(likesFragment, "com.pelrano.yume.core.YumeUsersLikesListFragment", true, true);
						}
					}
				}
			}
		});

		// Bookmark toggle for registered users who do not own the item. The button's selected
		// state is treated as the current bookmark state: selected removes the bookmark,
		// unselected adds it. Requests are never bookmarked.
		rateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered() && user.getUserId() != item.getUserId()) {
					if(!isRequest){
						if(!rateButton.isSelected()){
							addBookmark();
						}else{
							removeBookmark();
						}
					}
				}
			}
		});

		// Both "want it" and the counteroffer button open a chat with the item owner.
		wantIt = (Button) rootView.findViewById(R.id.wantit_button);
		wantIt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered()) {
					YumeChatFragment chatFragment = YumeChatFragment.create(item.getUserId());
					((YumeMainActivity) getActivity()).addFragment(chatFragment, "com.pelrano.yume.core.YumeChatFragment", true, true);
				}

			}
		});

		seeAllButton  = (Button) rootView.findViewById(R.id.see_all);
		// Opens the full comment list, passing isRequest so that it queries the right kind of
		// comments.
		seeAllButton .setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered()) {
					YumeItemCommentsFragment commentsFragment = new YumeItemCommentsFragment();
					final Bundle args = new Bundle();
					args.putBoolean("isRequest", isRequest);
					args.putInt("item_id", item.getItemId());
					commentsFragment.setArguments(args);
					((YumeMainActivity) getActivity()).addFragment(commentsFragment, "com.pelrano.yume.items.YumeItemCommentsFragment", true, true);
				}

			}
		});

		leaveComment = (Button) rootView.findViewById(R.id.leave_comment);
		leaveComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered()) {
					showLeaveCommentNotification();
				}
			}
		});
		
		// Both fade animations are shared by the report button and by denounceRunnable, so they
		// are final locals captured by the anonymous classes.
		final Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		final Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		
		// Posted 2500 ms after the first report tap. If the user has not tapped again by then, the
		// denounce button fades out and the toggle is reset.
		denounceRunnable = new Runnable() {
			public void run() {
				denounceButton.startAnimation(animFadeOut);
				denounceButton.setVisibility(View.INVISIBLE);
				counterTouched = false;
			}
		};
		
		// Two-step report. The first tap shows the denounce button for 2.5 seconds. A second tap
		// within that time cancels the pending hide and hides the button at once. Tapping the
		// denounce button itself sends the report.
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered() && user.getUserId() != item.getUserId()) {
					if(!counterTouched){
						denounceButton.startAnimation(animFadeIn);
						denounceButton.setVisibility(View.VISIBLE);
						counterTouched = true;
						// handler is only set on this branch, and the else branch uses it. The
						// else branch is only reached after counterTouched was set to true here,
						// so the handler exists by then.
						handler = new Handler();
						handler.postDelayed(denounceRunnable, 2500);
					}else{
						// Removing the posted runnable keeps it from hiding the button a second
						// time and from flipping counterTouched after a new first tap.
						handler.removeCallbacks(denounceRunnable);
						denounceButton.startAnimation(animFadeOut);
						denounceButton.setVisibility(View.INVISIBLE);
						counterTouched = false;
					}
				}
			}
		});
		
		// Sends the report to the server; the confirmation dialog only appears after a 200 reply.
		denounceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered() && user.getUserId() != item.getUserId()) {
					reportItem();
				}
			}
		});
		
		counterofferButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((YumeMainActivity) getActivity()).isRegistered()) {
					YumeChatFragment chatFragment = YumeChatFragment.create(item.getUserId());
					((YumeMainActivity) getActivity()).addFragment(chatFragment, "com.pelrano.yume.core.YumeChatFragment", true, true);
				}
			}
		});

		// The pager and its indicator are bound here but only given an adapter in loadDataOnUI,
		// because the image count comes from the item.
		mPager = (ViewPager) rootView.findViewById(R.id.viewpager);

		pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

		itemName = (TextView) rootView.findViewById(R.id.item_name);
		itemType = (TextView) rootView.findViewById(R.id.item_type);
		itemDescription = (TextView) rootView.findViewById(R.id.descriptionTextView);
		itemPrice = (TextView) rootView.findViewById(R.id.priceTextView);
		rateTextView = (TextView) rootView.findViewById(R.id.rateTextView);

		// Each comment layout is tagged with its index into the comments field, so that one shared
		// listener can open the profile of the right commenter.
		commentLayout1 = rootView.findViewById(R.id.comment_layout1);
		commentLayout1.setTag(0);
		commentLayout1.setOnClickListener(commentsClickListener);
		commentLayout2 = rootView.findViewById(R.id.comment_layout2);
		commentLayout2.setTag(1);
		commentLayout2.setOnClickListener(commentsClickListener);
		commentLayout3 = rootView.findViewById(R.id.comment_layout3);
		commentLayout3.setTag(2);
		commentLayout3.setOnClickListener(commentsClickListener);

		commentImage1 = (ImageView) rootView.findViewById(R.id.comment_userimage1);
		commentImage2 = (ImageView) rootView.findViewById(R.id.comment_userimage2);
		commentImage3 = (ImageView) rootView.findViewById(R.id.comment_userimage3);

		commentName1 = (TextView) rootView.findViewById(R.id.comment_username1);
		commentName2 = (TextView) rootView.findViewById(R.id.comment_username2);
		commentName3 = (TextView) rootView.findViewById(R.id.comment_username3);

		commentText1 = (TextView) rootView.findViewById(R.id.comment_text1);
		commentText2 = (TextView) rootView.findViewById(R.id.comment_text2);
		commentText3 = (TextView) rootView.findViewById(R.id.comment_text3);

		commentDate1 = (TextView) rootView.findViewById(R.id.comment_date1);
		commentDate2 = (TextView) rootView.findViewById(R.id.comment_date2);
		commentDate3 = (TextView) rootView.findViewById(R.id.comment_date3);

		separator1 = rootView.findViewById(R.id.separator1);
		separator2 = rootView.findViewById(R.id.separator2);

		// Tapping the top bar opens the item owner's profile.
		rootView.findViewById(R.id.topBar).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Fragment fragment = new YumeProfileFragment();
				final Bundle args = new Bundle();
				args.putInt("userId", item.getUserId());
				fragment.setArguments(args);
				((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
			}
		});

		// Change action bar title
		((YumeMainActivity) getActivity()).customizeActionBar(R.string.item, Utils.ITEM_FRAGMENT_ID);
		((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.share_button).setOnClickListener(new OnClickListener(){
			// The share button lives in the action bar owned by the activity, so this fragment
			// replaces its listener each time its view is created.
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});

		return rootView;
	}

	/**
	 * Fills every item view from the item field and then starts the comment fetch. It runs from
	 * onActivityCreated and again after each successful fetch by id, so it must be safe to repeat;
	 * it rebuilds the pager adapter each time.
	 */
	private void loadDataOnUI() {
		Ion.with(getActivity()).load(item.getUserImg()).withBitmap()
		.transform(new RoundedTransform(6)).intoImageView(userImage);
		userName.setText(item.getUsername());

		itemName.setText(item.getName());

		// Builds the label listing the item's modes, joined by " / ". Buy takes precedence over
		// sell, so an item flagged as both shows only the buy label. For example, swap, sell and
		// share give swap / sell / share, and swap alone gives just swap.
		StringBuilder builder = new StringBuilder();
		if (item.getSwap()) {
			builder.append(getString(R.string.swap));
			if (item.getBuy() || item.getSell() || item.getShare()) {
				builder.append(" / ");
			}
		}
		if (item.getBuy()) {
			builder.append(getString(R.string.buy));
			if (item.getShare()) {
				builder.append(" / ");
			}
		} else if (item.getSell()) {
			builder.append(getString(R.string.sell));
			if (item.getShare()) {
				builder.append(" / ");
			}
		}
		if (item.getShare()) {
			builder.append(getString(R.string.share));
		}
		itemType.setText(builder.toString());

		// The description view reads "username. description", and the part after the name is
		// greyed.
		itemDescription.setText(item.getUsername() + ". " + item.getDescription());
		Spannable descriptionText = new SpannableString(itemDescription.getText());
		// The bounds come from string lengths after concatenation. The username plus the digit 2
		// has one more character than the name, and the description plus the digit 1 has one more
		// than the description. For user "ana" and description "bike", the text "ana. bike" has
		// length 9, and the span covers 4 to 9, that is " bike".
		descriptionText.setSpan(
				new ForegroundColorSpan(0xffa9a9a9),
				(item.getUsername()+ 2).length(),
				(item.getUsername()+ 2).length() + (item.getDescription() + 1).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemDescription.setText(descriptionText);

		// The price line only appears for a non-empty price when the item is for buying, selling
		// or sharing. The view is never hidden again here, so a later call with no price leaves
		// the earlier state.
		if ((item.getPrice() != null) && (!item.getPrice().equals("")) && (item.getBuy() || item.getSell() || item.getShare())) {
			itemPrice.setVisibility(View.VISIBLE);
			final String auxString = getResources().getString(R.string.price);
			// Resource label followed by the price, with only the price part greyed; the span
			// starts at the label's length.
			Spannable priceText = new SpannableString(auxString + item.getPrice());
			priceText.setSpan(
					new ForegroundColorSpan(0xffa9a9a9),
					auxString.length(),
					auxString.length() + item.getPrice().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			itemPrice.setText(priceText);
		}

		// Shows the number of likes; addLikeItem updates this view itself after a successful like.
		rateTextView.setText(String.valueOf(item.getNumLikes()));

		// If item is request, not show pictures
		if(isRequest){
			// Requests show no pictures, so the pager is removed and no adapter is built.
			mPager.setVisibility(View.GONE);
		}else{
			// A fresh adapter per call. Its getCount reads item.getImgs() live, so it always
			// reflects the current item field.
			mPagerAdapter = new ScreenSlidePagerAdapter(getActivity());
			mPager.setAdapter(mPagerAdapter);
			pageIndicator.setViewPager(mPager);
		}

		// Comments are fetched last, and that fetch also sets the bookmark button state once it
		// returns.
		startLoading();
	}

	private void addBookmark() {
		// The screen may be gone when the answer comes: its activity is kept for it
		final YumeMainActivity activity = (YumeMainActivity) getActivity();
		// Posts the bookmark. On a 200 status it selects the button and adds the item to the
		// logged user's cached bookmark list, which setBookmarks later reads to preselect the
		// button. A reply that parses but has another status does nothing and shows no message.
		AsyncTask<Void, Void, String> addBookmarkTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				String result = null;
				try {
					String url = Utils.SERVER_URL + Urls.ADD_BOOKMARK_URL;

					JSONObject holder = new JSONObject();

					// The session token is read from the private "com.pelrano.SESSION" preferences
					// and defaults to an empty string when none is stored.
					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					holder.put("itemId", item.getItemId());
					// Location is optional; latitude and longitude are added together only when
					// the activity has a last known location.
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						holder.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
					}

					// Any exception in building or sending the request, including a failed
					// getActivity cast, ends as a null result and so as the failure toast.
					result = RestfulClient.postToUrl(url, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The result is handled with the activity captured before the task started rather
				// than getActivity(), so toasts and the bookmark cache still work after the
				// fragment has been detached.
				if (result != null) {
					try {
						JSONObject response = new JSONObject(result);
						if (response.getString("statusCode").equals("200")) {
							Toast.makeText(activity, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
							rateButton.setSelected(true);
							activity.getLoggedUser().getBookmarks().add(item);
						}
					} catch (JSONException e) {
						Toast.makeText(activity, R.string.bookmark_problem_add, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(activity, R.string.bookmark_problem_add, Toast.LENGTH_SHORT).show();
				}
			}
		};

		addBookmarkTask.execute();
	}

	/**
	 * Mirror of addBookmark against the delete URL. On success it clears the button and drops
	 * every cached bookmark whose id matches this item.
	 */
	private void removeBookmark() {
		// The screen may be gone when the answer comes: its activity is kept for it
		final YumeMainActivity activity = (YumeMainActivity) getActivity();
		AsyncTask<Void, Void, String> removeBookmarkTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				String result = null;
				try {
					String url = Utils.SERVER_URL + Urls.DELETE_BOOKMARK_URL;
					JSONObject holder = new JSONObject();
					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					holder.put("itemId", item.getItemId());
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						holder.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
					}

					result = RestfulClient.postToUrl(url, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						JSONObject response = new JSONObject(result);
						if (response.getString("statusCode").equals("200")) {
							Toast.makeText(activity, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
							rateButton.setSelected(false);
							// Matches on item id rather than on object identity, because the
							// cached entries may be other YumeItem instances built from earlier
							// server data.
							for(int i = 0; i < activity.getLoggedUser().getBookmarks().size(); i++){
								if(activity.getLoggedUser().getBookmarks().get(i).getItemId() == item.getItemId()){
									activity.getLoggedUser().getBookmarks().remove(i);
								}
							}
						}
					} catch (JSONException e) {
						Toast.makeText(activity, R.string.bookmark_problem_remove, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(activity, R.string.bookmark_problem_remove, Toast.LENGTH_SHORT).show();
				}
			}
		};

		removeBookmarkTask.execute();
	}

	/**
	 * Shows a text dialog for a new comment, hosted in a dialog fragment under the child fragment
	 * manager. Empty text is refused with a toast. Non-empty text closes the dialog and posts the
	 * comment.
	 */
	private void showLeaveCommentNotification() {
		if (getActivity() == null) {
			return;
		}

		final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.new_comment);

		Button saveButton = (Button) dialog.findViewById(R.id.send_comment_button);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText text = (EditText) dialog.findViewById(R.id.comment_text);
				// Only the empty string is refused; text made only of spaces is sent as it is.
				if (!text.getText().toString().equals("")) {
					dialog.dismiss();
					addComment(text.getText().toString());
				} else {
					Toast.makeText(getActivity(), R.string.no_text_comment, Toast.LENGTH_SHORT).show();
				}


			}
		});

		// Any dialog fragment still added under the same tag is removed before a new one is shown.
		// The e-mail dialog uses the same tag, so opening either one replaces the other.
		Fragment f = getChildFragmentManager().findFragmentByTag("commentDialog");
		if (f != null && f.isAdded()) {
			getChildFragmentManager().beginTransaction().remove(f).commit();
		}

		// YumeMainActivity.YumeDialogFragment wraps the plain Dialog, so the child fragment
		// manager handles showing it and finding it later by tag.
		YumeMainActivity.YumeDialogFragment frag = new YumeMainActivity.YumeDialogFragment();
		frag.setDialog(dialog);
		frag.show(getChildFragmentManager(), "commentDialog");
	}

	/**
	 * Posts a comment for the item or the request. On a 200 reply it shows a toast and runs
	 * startLoading again, so the new comment appears among the last three and the see-all count
	 * goes up.
	 */
	private void addComment(final String text) {
		AsyncTask<String, Void, String> addCommentTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... comment) {
				try {
					JSONObject holder = new JSONObject();
					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					// The same id goes under a different key depending on the kind: requestId for
					// requests, itemId for items.
					holder.put((isRequest ? "requestId" : "itemId"), item.getItemId());
					holder.put("comment", comment[0]);
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						holder.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
					}
					final String url = (isRequest ? Utils.SERVER_URL + Urls.REQUEST_ADD_COMMENT_URL 
							: Utils.SERVER_URL + Urls.ITEMS_ADD_COMMENT_URL);
					return RestfulClient.postToUrl(url, holder);

				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// The reply is dropped once the main activity is gone or this fragment is not
				// visible, since the handling touches its views.
				if (!Utils.isMainActivityAvailable() || !isVisible()) {
					return;
				}

				if (result != null) {
					try {
						JSONObject response = new JSONObject(result);
						if (response.getString("statusCode").equals("200")) {
							Toast.makeText(getActivity(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
							startLoading();
						}
					} catch (JSONException e) {
						Toast.makeText(getActivity(), R.string.comment_problem, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(getActivity(), R.string.comment_problem, Toast.LENGTH_SHORT).show();
				}
			}

		};

		addCommentTask.execute(text);
	}

	/**
	 * Fetches all comments with a GET whose query carries the item or request id and, for
	 * registered users, their credentials and location. It then shows the total count on the
	 * see-all button and only the newest three on screen, and refreshes the bookmark state.
	 */
	private void startLoading() {
		AsyncTask<Void, Void, String> loadCommentsTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					String url = (isRequest ? Utils.SERVER_URL + Urls.GET_REQUEST_COMMENTS_URL 
							: Utils.SERVER_URL + Urls.GET_ITEM_COMMENTS_URL);
					// The query starts with the id. Registered users then add userId, installation
					// and token, plus latitude and longitude when a location is known, each after
					// an ampersand.
					url += "?";
					// Uses the fetched item's id when there is one and otherwise the id from the
					// arguments, so comments can load before the item itself.
					if(item != null){
						url += (isRequest ? "requestId=" + item.getItemId() : "itemId=" + item.getItemId());
					}else{
						url += (isRequest ? "requestId=" + itemId : "itemId=" + itemId);
					}

					if(((YumeMainActivity) getActivity()).isRegistered()){
						url += "&";
						url += "userId=" + ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
						url += "&";
						url += "installation=" + Utils.getDeviceId(getActivity());
						url += "&";						
						url += "token=" +  getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", "");
						if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
							url += "&";						
							url += "latitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude();
							url += "&";
							url += "longitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude();
						}
					}

					// The access token is masked before logging
					Log.i(TAG, "URL PETICION: " + url.replaceAll("token=[^&]*", "token=***"));

					return RestfulClient.getFromUrl(url);


				} catch (Exception e){
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Like the other tasks, the result is thrown away when the screen is not visible,
				// so comments and bookmark state stay unchanged until the next load.
				if (!Utils.isMainActivityAvailable() || !isVisible()) {
					return;
				}

				if (result != null) {
					try {
						JSONObject response = new JSONObject(result);
						if (response.getString("statusCode").equals("200")) {
							List<YumeComment> l = new ArrayList<YumeComment>();
							// Each comment is parsed by Gson, and its display date is worked out
							// from its creation date relative to the reply's serverDate, not the
							// device clock.
							JSONArray comments = response.getJSONArray("comments");		
							Gson gson = new Gson();
							for(int i = 0; i < comments.length(); i++){
								YumeComment comment = gson.fromJson(comments.getJSONObject(i).toString(), YumeComment.class);
								comment.setFormattedDate(Utils.getFormattedDate(response.getString("serverDate"), comment.getCreationDate()));
								l.add(comment);
							}
							// The count shows every comment returned, before trimming to three.
							seeAllButton.setText(getString(R.string.see_all) + " (" + l.size() + ")");
							// Keeps the last three entries in the server's order. For example, 5
							// comments give subList(2, 5), entries 2, 3 and 4; since the layout
							// shows them in list order, the server's order decides which three
							// appear and where.
							if(l.size() > 3){
								l = l.subList(l.size() - 3, l.size());
							}
							setComments(l);
							// Bookmark state is only set after a successful comment fetch;
							// rateButton stays in its layout state until then.
							setBookmarks();
						}
					} catch (JSONException e) {
						Log.d(null, e.getMessage());
					}
				}
			}
		}; 

		loadCommentsTask.execute();
	}

	/**
	 * Stores the shown comments for commentsClickListener and fills up to three fixed layouts.
	 * Unused layouts and separators are hidden: separator 1 appears from two comments, separator 2
	 * only with three. The list reaching here never exceeds three, so the default branch changes
	 * nothing.
	 */
	private void setComments(List<YumeComment> comments) {
		this.comments = comments;

		switch (comments.size()) {
		case 0:
			separator1.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
			commentLayout1.setVisibility(View.GONE);
			commentLayout2.setVisibility(View.GONE);
			commentLayout3.setVisibility(View.GONE);
			break;

		// With one comment only the first layout is visible and both separators stay hidden.
		case 1:
			separator1.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
			commentLayout1.setVisibility(View.VISIBLE);
			commentLayout2.setVisibility(View.GONE);
			commentLayout3.setVisibility(View.GONE);

			YumeComment comment;
			comment = comments.get(0);
			Ion.with(getActivity()).load(comment.getUserImg()).withBitmap()
			.transform(new RoundedTransform(6)).intoImageView(commentImage1);
			commentName1.setText(comment.getUsername());
			commentText1.setText(comment.getComment());
			commentDate1.setText(comment.getFormattedDate());
			break;

		// With two comments the first separator sits between them, and the third layout and second
		// separator are hidden.
		case 2:
			separator1.setVisibility(View.VISIBLE);
			separator2.setVisibility(View.GONE);
			commentLayout1.setVisibility(View.VISIBLE);
			commentLayout2.setVisibility(View.VISIBLE);
			commentLayout3.setVisibility(View.GONE);

			comment = comments.get(0);
			Ion.with(getActivity()).load(comment.getUserImg()).withBitmap()
			.transform(new RoundedTransform(6)).intoImageView(commentImage1);
			commentName1.setText(comment.getUsername());
			commentText1.setText(comment.getComment());
			commentDate1.setText(comment.getFormattedDate());

			comment = comments.get(1);
			Ion.with(getActivity()).load(comment.getUserImg()).withBitmap()
			.transform(new RoundedTransform(6)).intoImageView(commentImage2);
			commentName2.setText(comment.getUsername());
			commentText2.setText(comment.getComment());
			commentDate2.setText(comment.getFormattedDate());
			break;

		// All three layouts and both separators are shown, filled in list order from index 0 to 2.
		case 3:
			commentLayout1.setVisibility(View.VISIBLE);
			commentLayout2.setVisibility(View.VISIBLE);
			commentLayout3.setVisibility(View.VISIBLE);
			separator1.setVisibility(View.VISIBLE);
			separator2.setVisibility(View.VISIBLE);

			comment = comments.get(0);
			Ion.with(getActivity()).load(comment.getUserImg()).withBitmap()
			.transform(new RoundedTransform(6)).intoImageView(commentImage1);
			commentName1.setText(comment.getUsername());
			commentText1.setText(comment.getComment());
			commentDate1.setText(comment.getFormattedDate());

			comment = comments.get(1);
			Ion.with(getActivity()).load(comment.getUserImg()).withBitmap()
			.transform(new RoundedTransform(6)).intoImageView(commentImage2);
			commentName2.setText(comment.getUsername());
			commentText2.setText(comment.getComment());
			commentDate2.setText(comment.getFormattedDate());

			comment = comments.get(2);
			Ion.with(getActivity()).load(comment.getUserImg()).withBitmap()
			.transform(new RoundedTransform(6)).intoImageView(commentImage3);
			commentName3.setText(comment.getUsername());
			commentText3.setText(comment.getComment());
			commentDate3.setText(comment.getFormattedDate());
			break;
		default:
			break;
		}

	}

	/**
	 * Confirms a sent report with a dialog whose single button only closes it. The dialog is
	 * hosted the same way as the comment dialog, under its own tag.
	 */
	private void showDenounceDialog() {
		if (getActivity() == null) {
			return;
		}

		final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.denounce_item_dialog);

		Button denounceDialogBtn = (Button) dialog.findViewById(R.id.denounce_button_dialog);
		denounceDialogBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Unlike the comment dialog, an earlier dialog under this tag is only removed while it is
		// visible.
		Fragment f = getChildFragmentManager().findFragmentByTag("denounceDialog");
		if (f != null && f.isVisible()) {
			getChildFragmentManager().beginTransaction().remove(f).commit();
		}

		YumeMainActivity.YumeDialogFragment frag = new YumeMainActivity.YumeDialogFragment();
		frag.setDialog(dialog);
		frag.show(getChildFragmentManager(), "denounceDialog");
	}
	
	/**
	 * Offers three ways to share: with the package com.facebook.katana, by e-mail, or with the
	 * system chooser. Every choice sets wasShared, so the next onPause reports the share.
	 */
	private void showShareDialog() {
		if (getActivity() == null) {
			return;
		}

		final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.share_item_dialog);

		Button shareFbBtn = (Button) dialog.findViewById(R.id.share_item_dialog_fb);
		shareFbBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the share runs. It stays set even if the share is later
				// cancelled or no matching app is found.
				wasShared = true;
				shareWithFacebook();
				dialog.dismiss();
			}
		});
		
		Button shareEmailBtn = (Button) dialog.findViewById(R.id.share_item_dialog_email);
		shareEmailBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				wasShared = true;
				showEmailMessageDialog();
				dialog.dismiss();
			}
		});
		
		Button shareOthersBtn = (Button) dialog.findViewById(R.id.share_item_dialog_others);
		shareOthersBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				wasShared = true;

				// Plain text message of fixed resource phrases around the item name, ending with
				// PLAY_STORE_URL.
				String message = getString(R.string.looking) + " " + item.getName() + " " + getString(R.string.at_yume) + " " + getString(R.string.download_play_store) + " " + PLAY_STORE_URL;

				// ACTION_SEND wrapped in a chooser lets the user pick any app that accepts
				// text/plain.
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(share, getString(R.string.share)));
			}
		});

		// An earlier share dialog under this tag is removed only while it is visible.
		Fragment f = getChildFragmentManager().findFragmentByTag("shareDialog");
		if (f != null && f.isVisible()) {
			getChildFragmentManager().beginTransaction().remove(f).commit();
		}

		YumeMainActivity.YumeDialogFragment frag = new YumeMainActivity.YumeDialogFragment();
		frag.setDialog(dialog);
		frag.show(getChildFragmentManager(), "shareDialog");
	}

	/**
	 * Fetches the item or request by id on every resume, so returning to the screen shows fresh
	 * likes, price and comments.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("ITEM V3", "on resume itemID: " + itemId);


		if (isRequest) {
			getRequestById();
		}else{
			getItemById();
		}
	}

	/**
	 * Starting a share app or chooser pauses this fragment, so a share chosen in the dialog is
	 * reported here once and the flag is cleared.
	 */
	@Override
	public void onPause() {
		if(wasShared){
			sharingSocialNetwork();
			wasShared = false; // posted once for each share
		}

		super.onPause();
	}

	/**
	 * Downloads the item's shareable image off the main thread while the activity shows progress.
	 * It then sends ACTION_SEND straight to the first resolved activity of the package
	 * com.facebook.katana. If the download gives no file, the intent is sent as text/plain with
	 * only a subject; if no such app resolves, nothing is started.
	 */
	protected void shareWithFacebook() {
		new AsyncTask<Void, Void, File>() {
			@Override
			protected void onPreExecute() {
				if (getActivity() != null) {
					((YumeMainActivity)getActivity()).showProgress();
				}
			}

			@Override
			protected File doInBackground(Void... params) {
				// Runs on the background thread; a null file selects the text-only intent below.
				return item.downloadItemShareableImage(getActivity());
			}

			@Override
			protected void onPostExecute(File imageFile) {
				if (getActivity() != null) {
					((YumeMainActivity)getActivity()).hideProgress();

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

					if (imageFile == null) {
						shareIntent.setType("text/plain");
					} else {
						shareIntent.setType("image/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFile.getAbsolutePath()));
					}

					// Lists every activity that can take this intent and picks the first whose
					// package matches. The loop ends after the first launch, so at most one
					// activity starts.
					List<ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
					for (final ResolveInfo app : activityList) {
						final String packageName = app.activityInfo.packageName;
						if (packageName.equals("com.facebook.katana")) {
							final ActivityInfo activity = app.activityInfo;
							final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

							// The component is set explicitly so the launch skips the chooser. The
							// flags start it in a new task and reset that task if needed.
							shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							shareIntent.setComponent(name);

							startActivity(shareIntent);
							break;
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * Same dialog flow as the comment dialog, but with the new_message layout; non-empty text goes
	 * to sendItemEmail. It does not check for a null activity first.
	 */
	private void showEmailMessageDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.new_message);

		Button saveButton = (Button) dialog.findViewById(R.id.send_comment_button);
		saveButton.setOnClickListener(new OnClickListener() {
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

		// Shares the "commentDialog" tag with showLeaveCommentNotification, so either dialog
		// replaces the other.
		Fragment f = getChildFragmentManager().findFragmentByTag("commentDialog");
		if (f != null && f.isAdded()) {
			getChildFragmentManager().beginTransaction().remove(f).commit();
		}

		YumeMainActivity.YumeDialogFragment frag = new YumeMainActivity.YumeDialogFragment();
		frag.setDialog(dialog);
		frag.show(getChildFragmentManager(), "commentDialog");

		
	}

	/**
	 * Downloads the shareable image and then opens a chooser for an e-mail built as HTML: the item
	 * name as a heading, the user's message and a link to PLAY_STORE_URL. The user's text is put
	 * into the markup unescaped.
	 */
	protected void sendItemEmail(final String userMessage) {
		new AsyncTask<Void, Void, File>() {
			@Override
			protected void onPreExecute() {
				if (getActivity() != null) {
					((YumeMainActivity)getActivity()).showProgress();
				}
			}

			@Override
			protected File doInBackground(Void... params) {
				return item.downloadItemShareableImage(getActivity());
			}

			@Override
			protected void onPostExecute(File imageFile) {
				if (getActivity() != null) {
					((YumeMainActivity)getActivity()).hideProgress();

					// Inline styles keep the look when the HTML is turned into styled text by
					// Html.fromHtml below.
					String emailText = "<html><body>" 
							+ "<h2 style=\"font-family:Arial Black;letter-spacing:-2px;color:#e66b2e\">" 
							+ item.getName() 
							+ "</h2>" 
							+ "<p style=\"font-family:Arial;font-size:15px\">" 
							+ userMessage
							+ "</p>" 
							+ "<a style=\"font-family:Arial;font-size:17px\" href=\"" 
							+ PLAY_STORE_URL
							+ "\">"
							+ getString(R.string.download_play_store)
							+ "</a>"
							+ "</body></html>";

					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);    
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shared_item_subject));
					// Html.fromHtml gives a Spanned, so apps that honour styled extras keep the
					// heading, paragraph and link.
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailText));

					if (imageFile == null) {
						emailIntent.setType("message/rfc822");
					} else {
						emailIntent.setType("application/image");
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFile.getAbsolutePath()));
					}

					startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_to)));
				}
			}
		}.execute();
	}

	/**
	 * Posts a like. On a 200 reply it sets userLike to 1, so the next tap on the like button opens
	 * the likes list, and it raises the shown count by one locally rather than fetching it again.
	 */
	private void addLikeItem() {
		AsyncTask<Void, Void, String> addLikeItemTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				String result = null;
				try {
					String url = Utils.SERVER_URL + Urls.ITEM_ADD_LIKE_URL;

					JSONObject holder = new JSONObject();

					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					holder.put("itemId", item.getItemId());

					result = RestfulClient.postToUrl(url, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor", e);
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// No change is made once the screen is gone; the next fetch by id brings the
				// server's like state anyway.
				if (!Utils.isMainActivityAvailable() || !isVisible()) {
					return;
				}

				if (result != null) {
					try {
						JSONObject response = new JSONObject(result);
						if (response.getString("statusCode").equals("200")) {
							Toast.makeText(getActivity(), R.string.add_like_success, Toast.LENGTH_SHORT).show();
							// Local update only: a count of 7 becomes 8 and is shown at once, and
							// the next onResume fetch replaces it with the server's value.
							item.setUserLike(1);
							item.setNumLikes(item.getNumLikes() + 1);
							rateTextView.setText(String.valueOf(item.getNumLikes()));

						}
					} catch (JSONException e) {
						Toast.makeText(getActivity(), R.string.add_like_problem, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(getActivity(), R.string.add_like_problem, Toast.LENGTH_SHORT).show();
				}
			}
		};

		addLikeItemTask.execute();
	}
	
	/**
	 * Tells the server about a share by posting to the user settings URL. Nothing reads the reply,
	 * and a failure is only logged.
	 */
	private void sharingSocialNetwork() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				String result = null;
				try {
					String url = Utils.SERVER_URL + Urls.UPDATE_USER_SETTINGS_URL;
					JSONObject holder = new JSONObject();

					// The default is null here, not "". With org.json, putting a null value
					// removes the key, so with no stored token the request carries no token field.
					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null));
					holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						holder.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
					}
					result = RestfulClient.postToUrl(url, holder);
				} catch (Exception e) {
					Log.e("SHARING_SOCIAL_NETWORK", "Error al formar el JSON para el env\ufffdo", e);
				}

				return result;
			}
		}.execute();
	}

	/**
	 * Posts a report for the item. A 200 reply opens the confirmation dialog. A reply with another
	 * status does nothing; no reply or unparseable JSON shows the failure toast.
	 */
	private void reportItem() {
		AsyncTask<Void, Void, String> reportItemTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				String result = null;
				try {
					String url = Utils.SERVER_URL + Urls.REPORT_ITEM_URL;

					JSONObject holder = new JSONObject();

					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					holder.put("itemId", item.getItemId());

					result = RestfulClient.postToUrl(url, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor", e);
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!Utils.isMainActivityAvailable() || !isVisible()) {
					return;
				}

				if (result != null) {
					try {
						JSONObject response = new JSONObject(result);
						// The confirmation only appears after the server accepted the report.
						if (response.getString("statusCode").equals("200")) {
							showDenounceDialog();
						}
					} catch (JSONException e) {
						Toast.makeText(getActivity(), R.string.report_item_problem, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(getActivity(), R.string.report_item_problem, Toast.LENGTH_SHORT).show();
				}
			}
		};

		reportItemTask.execute();
	}

	/**
	 * Shows the bookmark button only to a registered user who does not own this item, and never
	 * for requests. It selects the button when the user's cached bookmark list holds the same item
	 * id. It never clears the selection or hides the button, so it only adds state.
	 */
	private void setBookmarks() {
		if(((YumeMainActivity) getActivity()).isRegistered() && item != null){
			if(user.getUserId() != item.getUserId() && !isRequest){
				rateButton.setVisibility(View.VISIBLE);
				// Scans the whole list and selects on any matching id; duplicates just select the
				// button again.
				for(int i = 0; i < user.getBookmarks().size(); i++){
					if(user.getBookmarks().get(i).getItemId() == item.getItemId()){
						rateButton.setSelected(true);
					}
				}
			}
		}
	}

	// ImageAdapter for the Bitmap Gallery
	public class ScreenSlidePagerAdapter extends PagerAdapter {
		/**
		 * Context the page ImageViews are built with; loadDataOnUI passes the activity.
		 */
		private Context context;

		/**
		 * The adapter keeps no list of its own and reads images and md5 values straight from the
		 * enclosing fragment's item field.
		 */
		public ScreenSlidePagerAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Page count is the number of image URLs on the current item; an empty list gives an empty
		 * pager.
		 */
		@Override	
		public int getCount() {
			return item.getImgs().size();
		}

		/**
		 * Builds one full-size, center-cropped ImageView per page, tags it with its position for
		 * showFullImageListener, loads it with Ion and adds it to the pager. The view itself is
		 * returned as the page key, which isViewFromObject relies on.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setTag(position);

			imageView.setOnClickListener(showFullImageListener);

			String img;
			// Same URL rule as the full-screen view: the base image path plus the md5 entry at the
			// same index when an md5 list is present and not empty.
			if(item.getMd5() != null && !item.getMd5().isEmpty()){
				img = item.getImgs().get(position) + item.getMd5().get(position);
			}else{
				img = item.getImgs().get(position);
			}

			Ion.with(context).load(img).withBitmap().intoImageView(imageView);
			((ViewPager) collection).addView(imageView, 0);
			// The returned object is the view itself, so destroyItem can remove it directly.
			return imageView;
		}

		/**
		 * Removes exactly the view built in instantiateItem, since that view was used as the page
		 * key.
		 */
		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

		/**
		 * Pages are keyed by their own views, so equality is all that is needed.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View view) {} 

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {} 

		/**
		 * No state is saved, so pages are rebuilt from the item rather than restored.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		} 

		@Override
		public void startUpdate(View view) {}

		/**
		 * POSITION_NONE marks every page as changed, so a data-set change rebuilds all pages
		 * instead of keeping the old ones.
		 */
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Opens the profile of the comment author whose layout was tapped. The layout's tag, 0 to 2,
	 * indexes the comments field, which setComments keeps in step with the visible layouts.
	 */
	private OnClickListener commentsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hidden layouts cannot be tapped, so the tag stays within the list's size.
			final int position = (Integer) v.getTag();
			final YumeComment comment = comments.get(position);
			Fragment fragment = new YumeProfileFragment();
			final Bundle args = new Bundle();
			args.putInt("userId", comment.getUserId());
			fragment.setArguments(args);
			((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
		}
	}; 

	/* Calls to backend */
	public void getItemById() {
		// Necesitamos pedir el item
		AsyncTask<Void, Void, String> getItemByIdTask = new AsyncTask<Void, Void, String>() {
			// getItemById fetches the item by itemId with a GET whose query adds userId,
			// installation, token and location for registered users. On a 200 reply it replaces
			// the item field with the parsed object and redraws the screen; otherwise it keeps the
			// item passed in.
			@Override
			protected String doInBackground(Void... v) {

				String result = null;
				try {
					String url = Utils.SERVER_URL + Urls.GET_ITEM_BY_ID_URL;
					url += "?";
					url += "itemId=" + itemId;
					if(((YumeMainActivity) getActivity()).isRegistered()){
						url += "&";
						url += "userId=" +  ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
						url += "&";
						url += "installation=" +  Utils.getDeviceId(getActivity());
						url += "&";
						url += "token=" + getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", "");
						if(((YumeMainActivity) getActivity()).obtainUserLastLocation() != null){
							url += "&";
							url += "latitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude();
							url += "&";
							url += "longitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude();
						}					
					}
					// The token value is replaced by asterisks before the URL is logged, so the
					// log line does not carry it.
					Log.d(TAG, "GET ITEM BY ID - URL: " + url.replaceAll("token=[^&]*", "token=***"));
					result = RestfulClient.getFromUrl(url);

				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion getItemById", e);
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The reply is ignored once the activity is gone or finishing or the fragment is
				// detached, because loadDataOnUI needs both.
				if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}

				if (result != null) {
					try {
						Log.d(TAG, "GET ITEM BY ID - RESPUESTA: " + result);
						JSONObject response = new JSONObject(result);
						if (response.getString("statusCode").equals("200")) {
							Gson gson = new Gson();
							// The reply's "item" object is turned into a YumeItem by Gson, so
							// field names must match that class.
							item = gson.fromJson(response.get("item").toString(), YumeItem.class);
						}else{
							Log.i("YumeItemFragmentV3", "Error en getItemById - 1630");
						}
						// Opened by id only, there is nothing to show when the server has no such item
						if (item != null) {
							loadDataOnUI();
						} else {
							Toast.makeText(getActivity(), R.string.item_not_exist, Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e) {
						Log.d(null, e.getMessage());
					}
				}
			}
		};
		getItemByIdTask.execute();
	}

	/**
	 * Same flow as getItemById for requests. The id is sent as requestId to the request URL, and
	 * the object is read from the reply's "request" key into the same YumeItem type.
	 */
	public void getRequestById() {
		// Necesitamos pedir el item
		AsyncTask<Void, Void, String> getRequestByIdTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {

				String result = null;
				try {
					String url = Utils.SERVER_URL + Urls.GET_REQUEST_BY_ID_URL;
					url += "?";
					url += "requestId=" + itemId;
					if(((YumeMainActivity) getActivity()).isRegistered()){
						url += "&";
						url += "userId=" +  ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
						url += "&";
						url += "installation=" +  Utils.getDeviceId(getActivity());
						url += "&";
						url += "token=" + getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", "");
						if(((YumeMainActivity) getActivity()).obtainUserLastLocation() != null){
							url += "&";
							url += "latitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude();
							url += "&";
							url += "longitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude();
						}					
					}
					Log.d(TAG, "GET REQUEST BY ID - URL: " + url.replaceAll("token=[^&]*", "token=***"));
					result = RestfulClient.getFromUrl(url);

				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion getRequestById", e);
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Same lifecycle guard as for items: the reply is dropped once the fragment is
				// detached or its activity is finishing.
				if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}

				if (result != null) {
					try {
						Log.d(TAG, "GET REQUEST BY ID - RESPUESTA: " + result);
						JSONObject response = new JSONObject(result);
						if (response.getString("statusCode").equals("200")) {
							Gson gson = new Gson();
							// A request is held in the same item field, so every later handler
							// treats it like an item, with isRequest choosing the differences.
							item = gson.fromJson(response.get("request").toString(), YumeItem.class);
						}else{
							Log.i("YumeItemFragmentV3", "Error en getRequestById - 1822");
						}
						// Opened by id only, there is nothing to show when the server has no such item
						if (item != null) {
							loadDataOnUI();
						} else {
							Toast.makeText(getActivity(), R.string.item_not_exist, Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e) {
						Log.d(null, e.getMessage());
					}
				}
			}
		};
		getRequestByIdTask.execute();
	}

}
