/*
 * Shows a user profile screen, either the signed-in user's own profile or another user's profile
 * looked up by id. onCreate reads the target id from the arguments. onCreateView binds the views
 * and, for a registered viewer of someone else's profile, wires up chat, the rating overlay and
 * the star picker. onActivityCreated then fills the header: directly from the activity's logged
 * user for the own profile, or through loadUser, which fetches the other user. It also sets up the
 * two-page pager and the comments button in the action bar. Background tasks for loading,
 * following, unfollowing and rating only touch the screen when the server reply carries statusCode
 * "200", and they share the fields user, followed, followedPosition and rating.
 */
package com.pelrano.yume.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.image.RoundedTransform;
import com.pelrano.yume.utils.Urls;

import org.json.JSONException;
import org.json.JSONObject;

public class YumeProfileFragment extends Fragment {
	
	/**
	 * getCount returns this value, so the pager always holds exactly two list pages, titled by
	 * getPageTitle.
	 */
	private static final int NUM_PAGES = 2;
	
	private ViewPager mPager;
	
	private PagerAdapter mPagerAdapter;
	
	/**
	 * Profile of the other user, parsed in loadUser. It stays null on the own profile and until a
	 * load succeeds, which is why the chat, rate and comments handlers check it before using it.
	 */
	private YumeUser user;
	
	/**
	 * Id of the profile to show, taken from the "userId" argument. -1 means no id was passed, and
	 * every check treats it the same as the logged user's own id.
	 */
	private int userIdProfile;
	
	/**
	 * Mirrors followedPosition != -1. It flips only after the server confirms a follow or
	 * unfollow, and the follow button's click handler reads it to choose the request to send.
	 */
	private boolean followed;
	
	private ImageView smallStar1;
	private ImageView smallStar2;
	private ImageView smallStar3;
	private ImageView smallStar4;
	private ImageView smallStar5;
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;
	private Button followButton;
	/**
	 * Index returned by the activity's isUserIdFollowed or followUser, or -1 when the user is not
	 * followed. unfollowUser hands it back to the activity.
	 */
	private int followedPosition;
	
	/**
	 * Vote picked with the large stars. It is 0 until a star is tapped, and the rate button sends
	 * whatever value it holds at tap time.
	 */
	private int rating;
	
	private ImageView userImage;
	private TextView userName;
	private TextView userCity;
	private TextView userWeb;
	private TextView userBio;
	private View userBioLayout;
	
	/**
	 * Comes from the "showRequests" argument. When true, the pager jumps to the REQUEST_LIST page
	 * once an adapter has been set.
	 */
	private boolean showRequests;
	
	public static final String TAG = "com.pelrano.yume.core.YumeProfileFragment";
	
	/**
	 * Defaults only; onCreate overwrites userIdProfile and may overwrite showRequests from the
	 * arguments.
	 */
	public YumeProfileFragment() {
		followed = false;
		followedPosition = -1;
		rating = 0;
		showRequests = false;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset before reading the arguments, so a missing "userId" always falls back to the own
		// profile. "showRequests" is only read when a userId is present.
		userIdProfile = -1;
		if(this.getArguments()!=null && this.getArguments().containsKey("userId"))
		{
			this.userIdProfile = getArguments().getInt("userId");
			if(this.getArguments().containsKey("showRequests"))
				this.showRequests = getArguments().getBoolean("showRequests");
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.profile_fragment, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.profile_viewpager);
        PagerTabStrip tabStrip = (PagerTabStrip) rootView.findViewById(R.id.profile_pagerstrip);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColorResource(R.color.item_orange_bar);
        userImage = (ImageView)rootView.findViewById(R.id.user_image);
        userName = (TextView)rootView.findViewById(R.id.user_name);
        userCity = (TextView)rootView.findViewById(R.id.user_city);
        userWeb = (TextView)rootView.findViewById(R.id.user_web);
        userBioLayout = rootView.findViewById(R.id.user_bio_layout);
        userBio = (TextView)rootView.findViewById(R.id.user_bio_text);
        followButton =  (Button)rootView.findViewById(R.id.follow_button);
        star1 = (ImageView)rootView.findViewById(R.id.star1);
        star2 = (ImageView)rootView.findViewById(R.id.star2);
        star3 = (ImageView)rootView.findViewById(R.id.star3);
        star4 = (ImageView)rootView.findViewById(R.id.star4);
        star5 = (ImageView)rootView.findViewById(R.id.star5);
        smallStar1 = (ImageView)rootView.findViewById(R.id.small_star1);
        smallStar2 = (ImageView)rootView.findViewById(R.id.small_star2);
        smallStar3 = (ImageView)rootView.findViewById(R.id.small_star3);
        smallStar4 = (ImageView)rootView.findViewById(R.id.small_star4);
        smallStar5 = (ImageView)rootView.findViewById(R.id.small_star5);
        
        // Only registered viewers get interactive controls. Unregistered viewers get a read-only
        // screen with no listeners.
        if(((YumeMainActivity)getActivity()).isRegistered())
        {
	    	// Own profile (matching id or -1): tapping the picture opens the profile edit screen
	    	// instead of showing chat and rating controls.
	    	if(userIdProfile==((YumeMainActivity)getActivity()).getLoggedUser().getUserId() || userIdProfile == -1)
	        {
	        	userImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((YumeMainActivity)getActivity()).addFragment(new YumeProfileEditFragment(), "com.pelrano.yume.core.registration.YumeProfileEditFragment", true, true);
					}
				});
	        }
	    	else
	    	{
	    		// The chat button is made visible only for another user's profile. A tap does
	    		// nothing until loadUser has filled user, since the chat needs that user's id.
	    		Button chatButton = (Button) rootView.findViewById(R.id.chat_button);
	    		chatButton.setVisibility(View.VISIBLE);
	    		chatButton.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				if(user!=null)
	    				{
	    					YumeChatFragment chatFragment = YumeChatFragment.create(user.getUserId());
	    					((YumeMainActivity)getActivity()).addFragment(chatFragment, "com.pelrano.yume.core.YumeChatFragment", true, true);
	    				}
	    			}
	    		});
	    		
	    		// The rate area toggles the overlay. When it is GONE, the overlay is shown with
	    		// scale_down. When it is VISIBLE, it plays scale_up and is hidden at the end. Any
	    		// other visibility matches neither branch and is left alone.
	    		LinearLayout rateLayout = (LinearLayout) rootView.findViewById(R.id.rate_layout);
	    		rateLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						final RelativeLayout vote = (RelativeLayout) rootView.findViewById(R.id.rate_overlay);
						if(vote.getVisibility()==RelativeLayout.GONE)
						{
							vote.setVisibility(RelativeLayout.VISIBLE);
							Animation animation = AnimationUtils.loadAnimation(YumeProfileFragment.this.getActivity(), R.anim.scale_down);
							vote.startAnimation(animation);
							// Set again each time the overlay opens, replacing the previous
							// listener, so tapping the overlay itself closes it.
							vote.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Animation animation = AnimationUtils.loadAnimation(YumeProfileFragment.this.getActivity(), R.anim.scale_up);
									animation.setAnimationListener(new Animation.AnimationListener() {
										
										@Override
										public void onAnimationStart(Animation animation) {
										}
										
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										
										@Override
										public void onAnimationEnd(Animation animation) {
											// Visibility changes only in onAnimationEnd, so the
											// scale_up animation stays on screen until it finishes
											// instead of the view vanishing at once.
											rootView.findViewById(R.id.rate_overlay).setVisibility(RelativeLayout.GONE);
										}
									});
									v.startAnimation(animation);
								}
							});
						}
						else if(vote.getVisibility()==RelativeLayout.VISIBLE)
						{
							Animation animation = AnimationUtils.loadAnimation(YumeProfileFragment.this.getActivity(), R.anim.scale_up);
							animation.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									rootView.findViewById(R.id.rate_overlay).setVisibility(RelativeLayout.GONE);									
								}
							});
							vote.startAnimation(animation);
						}
					}
				});
	    		
	    		// All five large stars share one listener, which maps the tapped view's id to a
	    		// rating from 1 to 5.
	    		star1.setOnClickListener(ratingListener);
	    		star2.setOnClickListener(ratingListener);
	    		star3.setOnClickListener(ratingListener);
	    		star4.setOnClickListener(ratingListener);
	    		star5.setOnClickListener(ratingListener);
	    		// Sends the current rating, then closes the overlay with the same
	    		// animate-then-hide pattern.
	    		Button rateButton = (Button) rootView.findViewById(R.id.rate_button);
	    		rateButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(user!= null)
						{
							// rateUser runs in the background, so the overlay closes right away
							// without waiting for the server's answer.
							rateUser(rating);
							Animation animation = AnimationUtils.loadAnimation(YumeProfileFragment.this.getActivity(), R.anim.scale_up);
							animation.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									rootView.findViewById(R.id.rate_overlay).setVisibility(RelativeLayout.GONE);									
								}
							});
							RelativeLayout vote = (RelativeLayout) rootView.findViewById(R.id.rate_overlay);
							vote.startAnimation(animation);
						}
					}
				});
	    	}
        }
        return rootView;
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	// Own profile: the follow button is hidden and the header is built locally. Another user's
    	// profile goes through loadUser instead.
    	if(userIdProfile==((YumeMainActivity)getActivity()).getLoggedUser().getUserId() || userIdProfile == -1)
    	{
    		followButton.setVisibility(View.INVISIBLE);
	    	if(((YumeMainActivity)this.getActivity()).isRegistered())
	        {	
		    	final YumeUser loggedUser = ((YumeMainActivity)getActivity()).getLoggedUser();
		    	
		    	// The address takes priority over the city. A city of "0" counts as absent, the
		    	// same as null or empty. For example, an empty address with city "0" leaves
		    	// userCity unchanged.
		    	if(loggedUser.getAddress()!=null && !loggedUser.getAddress().isEmpty())
		    		userCity.setText(loggedUser.getAddress());
		    	else if(loggedUser.getCity()!=null && !loggedUser.getCity().isEmpty() && !loggedUser.getCity().equals("0"))
		    		userCity.setText(loggedUser.getCity());
		    	// The website line is shown only for a real value. Null, empty and "0" all keep it
		    	// hidden.
		    	if(loggedUser.getWeb()!=null && !loggedUser.getWeb().isEmpty() && !loggedUser.getWeb().equals("0"))
		    	{
		    		userWeb.setVisibility(View.VISIBLE);
		    		userWeb.setClickable(true);
		    		userWeb.setText(R.string.user_profile_website);
		    		userWeb.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								String url = loggedUser.getWeb();
							    if(!url.startsWith("http://") && !url.startsWith("https://"))
							       url = "http://" + url;
							    intent.setData(Uri.parse(url));
							    startActivity(intent);
							} catch(ActivityNotFoundException e) {
								Toast.makeText(YumeProfileFragment.this.getActivity(), R.string.install_browser, Toast.LENGTH_SHORT).show();
						    }
						}
					});
		    	}
		    	if(loggedUser.getDescription()!=null && !loggedUser.getDescription().isEmpty() && !loggedUser.getDescription().equals("0"))
		    	{
		    		userBioLayout.setVisibility(View.VISIBLE);
		    		userBio.setText(loggedUser.getDescription());
		    	}
		    	// Ion loads the picture asynchronously and rounds it with RoundedTransform(12)
		    	// before placing it in userImage.
		    	Ion.with(this.getActivity())
		    		.load(loggedUser.getImgUrl())
		    		.withBitmap()
		    		.transform(new RoundedTransform(12))
		    		.intoImageView(userImage);
		    	userName.setText(loggedUser.getName());
	        }
	    	else
	    	{
	    		// Placeholder image and name for an unregistered viewer, who has no profile data.
	    		userImage.setImageResource(R.drawable.dark_gray_round_bg);
	    		userName.setText(R.string.empty_profile_name);
	    	}
	    
	    	// On the own profile, the adapter is created here while user is still null, so each
	    	// page receives a null user. For another user, the adapter is rebuilt in loadUser once
	    	// user is parsed.
	    	mPagerAdapter = new ProfileScreenSlidePagerAdapter(getChildFragmentManager());
	        mPager.setAdapter(mPagerAdapter);
	        // -1 selects PROFILE_FRAGMENT_ID. An explicit id equal to the logged user's selects
	        // FRIEND_PROFILE_FRAGMENT_ID, the same id used for other users below.
	        if(userIdProfile==-1)
	        	((YumeMainActivity)getActivity()).customizeActionBar(R.string.profile, Utils.PROFILE_FRAGMENT_ID);
	        else if(userIdProfile==((YumeMainActivity)this.getActivity()).getLoggedUser().getUserId())
	        	((YumeMainActivity)getActivity()).customizeActionBar(R.string.profile, Utils.FRIEND_PROFILE_FRAGMENT_ID);
	        
	        // setCurrentItem comes after setAdapter because the pager needs an adapter before it
	        // can move to a page.
	        if(showRequests)
	        	mPager.setCurrentItem(YumeProfileListAdapter.REQUEST_LIST);
	        
	        
    	}
    	else
    	{
    		((YumeMainActivity)getActivity()).customizeActionBar(R.string.profile, Utils.FRIEND_PROFILE_FRAGMENT_ID);
    		loadUser();
    	}
    	if(((YumeMainActivity)getActivity()).isRegistered())
    	{
    		// The comments button lives in the support action bar, not in this fragment's layout,
    		// so it is looked up there.
    		View comments = ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.comments_button);
    		comments.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens comments only for the own profile or once the other user is loaded.
					// The other user's profile passes the loaded user; the own profile passes the
					// logged user plus "user_profile" = true.
					if(userIdProfile==((YumeMainActivity)YumeProfileFragment.this.getActivity()).getLoggedUser().getUserId() || userIdProfile==-1 || user!=null)
		        	{
						YumeProfileCommentsFragment commentsFragment = new YumeProfileCommentsFragment();
						Bundle arguments = new Bundle();
						if(userIdProfile !=((YumeMainActivity)YumeProfileFragment.this.getActivity()).getLoggedUser().getUserId() && userIdProfile !=-1)
			        		arguments.putParcelable("user", user);
			        	else 
			        	{
			        		arguments.putParcelable("user", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).getLoggedUser());
			        		arguments.putBoolean("user_profile", true);
			        	}
						commentsFragment.setArguments(arguments);
						((YumeMainActivity)getActivity()).addFragment(commentsFragment, "com.pelrano.yume.core.YumeProfileCommentsFragment", true, true);
		        	}
				}
			});
    	}
    }
    
    /**
     * Refreshes the header from the activity's logged user, using the same rules as the
     * own-profile branch of onActivityCreated. It only ever makes the web and bio views visible
     * and never hides them again. It requires onCreateView to have bound the views already.
     */
    public void updateProfile()
    {
		final YumeUser loggedUser = ((YumeMainActivity)getActivity()).getLoggedUser();
		
		if(loggedUser.getAddress()!=null && !loggedUser.getAddress().isEmpty())
			userCity.setText(loggedUser.getAddress());
		else if(loggedUser.getCity()!=null && !loggedUser.getCity().isEmpty() && !loggedUser.getCity().equals("0"))
			userCity.setText(loggedUser.getCity());
    	if(loggedUser.getWeb()!=null && !loggedUser.getWeb().isEmpty() && !loggedUser.getWeb().equals("0"))
    	{
    		userWeb.setVisibility(View.VISIBLE);
    		userWeb.setClickable(true);
    		userWeb.setText(R.string.user_profile_website);
    		userWeb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String url = loggedUser.getWeb();
					    if(!url.startsWith("http://") && !url.startsWith("https://"))
					       url = "http://" + url;
					    intent.setData(Uri.parse(url));
					    startActivity(intent);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(YumeProfileFragment.this.getActivity(), R.string.install_browser, Toast.LENGTH_SHORT).show();
				    }
				}
			});
    	}
    	if(loggedUser.getDescription()!=null && !loggedUser.getDescription().isEmpty() && !loggedUser.getDescription().equals("0"))
    	{
    		userBioLayout.setVisibility(View.VISIBLE);
    		userBio.setText(loggedUser.getDescription());
    	}
    	Ion.with(this.getActivity())
    		.load(loggedUser.getImgUrl())
    		.withBitmap()
    		.transform(new RoundedTransform(12))
    		.intoImageView(userImage);
    	userName.setText(loggedUser.getName());
    }
    
    /**
     * Pages are built through the child fragment manager passed in, so they belong to this
     * fragment. FragmentStatePagerAdapter keeps page state rather than page instances.
     */
    private class ProfileScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ProfileScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a fresh list fragment for the position, using whatever user holds
            // at that moment. This is why loadUser sets a new adapter after parsing.
            return YumeProfileListFragment.create(position, user);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Maps the two list constants to the "offer" and "need" strings. Any other position
        	// falls back to the literal "Custom".
        	String data;
        	switch(position)
        	{
        		case YumeProfileListAdapter.ITEM_LIST:
        			data = getString(R.string.offer);
        			break;
        		case YumeProfileListAdapter.REQUEST_LIST:
        			data = getString(R.string.need);
        			break;
        		default:
        			data = "Custom";
        			break;
        	}
        	return data;
        }
    }
    
    /**
     * Picks the vote from the tapped star's id, then redraws the large stars. An id outside
     * star1..star5 leaves rating unchanged but still redraws.
     */
    private final View.OnClickListener ratingListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.star1:
					rating = 1;
					break;
				case R.id.star2:
					rating = 2;
					break;
				case R.id.star3:
					rating = 3;
					break;
				case R.id.star4:
					rating = 4;
					break;
				case R.id.star5:
					rating = 5;
					break;
			}
			fillRatingStars();
		}
	};
    
    /**
     * Fetches the other user with a GET request. For a registered viewer with target 42 and own id
     * 7, the query starts ?targetUser=42&userId=7, followed by installation, token and, when a
     * last location exists, latitude and longitude.
     */
    private void loadUser()
    {
    	AsyncTask<Void, Void, String> loadUserTask = new AsyncTask<Void, Void, String>() {
    		@Override
    		protected String doInBackground(Void... params) {
    			String url = null;
    			try
    			{
    				// The whole URL is built inside the try block, so any exception, including
    				// from the activity lookups, ends in a logged error and a null result.
    				url = Utils.SERVER_URL + Urls.GET_USER_BY_ID_URL;
    				url+="?";
    				url+="targetUser="+userIdProfile;
    				if(((YumeMainActivity)getActivity()).isRegistered())
    				{
    					url+="&";
    					url+="userId="+((YumeMainActivity)getActivity()).getLoggedUser().getUserId();
    					url+="&";
    					url+="installation="+Utils.getDeviceId(getActivity());
    					url+="&";
    					// The access token is read from the "com.pelrano.SESSION" preferences.
    					url+="token="+getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null);
    					if(((YumeMainActivity)getActivity()).obtainUserLastLocation()!=null)
    					{
    						url+="&";
    						url+="latitude="+((YumeMainActivity)getActivity()).obtainUserLastLocation().getLatitude();
    						url+="&";
    						url+="longitude="+((YumeMainActivity)getActivity()).obtainUserLastLocation().getLongitude();
    					}
    				}
    				
    				return RestfulClient.getFromUrl(url);
    			}
    			catch(Exception e)
    			{
    				Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
    				return null;
    			}
    		}
    		
    		@Override
    		protected void onPostExecute(String result) {
    			// The reply is dropped unless the fragment is still attached, the app is in the
    			// foreground and a response arrived. This keeps a late answer from touching views
    			// of a screen that is gone.
    			if(getActivity()!=null && YumeMainActivity.isInForeground && YumeProfileFragment.this.isAdded() && result!=null)
    			{    				
    				Log.d(TAG, "El usuario: "+result);
    				try{
    					JSONObject jsonRes = new JSONObject(result);
    					// statusCode is compared as the string "200". Any other code leaves the
    					// screen as it was.
    					if(jsonRes.getString("statusCode").equals("200"))
						{
    						// user is parsed with Gson from the "user" object before anything
    						// else, because fillStars, the new adapter and all later fields read
    						// from it.
    						user = new Gson().fromJson(jsonRes.get("user").toString(), YumeUser.class);
    						fillStars();
    						// A new adapter is set so the pages are recreated with the loaded user
    						// instead of the null user.
    						mPagerAdapter = new ProfileScreenSlidePagerAdapter(getChildFragmentManager());
    				        mPager.setAdapter(mPagerAdapter);
							Ion.with(getActivity())
		    		    		.load(user.getImgUrl())
		    		    		.withBitmap()
		    		    		.transform(new RoundedTransform(12))
		    		    		.intoImageView(userImage);
							// Name and picture come from the loaded user. The address, city, web
							// and bio rules match the own-profile branch.
							userName.setText(user.getName());
							
							//Llenado de direccion, dependiendo de si se obtiene ciudad
							String userAddress = user.getAddress();
							if(userAddress!=null && !userAddress.isEmpty())
						    	userCity.setText(userAddress);
							else
							{
								String city = user.getCity();
								if(city!=null && !city.isEmpty() && !city.equals("0"))
									userCity.setText(city);	
							}
						    if(user.getWeb()!=null && !user.getWeb().isEmpty() && !user.getWeb().equals("0"))
							{
						    	userWeb.setVisibility(View.VISIBLE);
							    userWeb.setClickable(true);
							    userWeb.setText(R.string.user_profile_website);
							    userWeb.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											String url = YumeProfileFragment.this.user.getWeb();
										    if(!url.startsWith("http://") && !url.startsWith("https://"))
										       url = "http://" + url;
										    intent.setData(Uri.parse(url));
										    startActivity(intent);
										} catch(ActivityNotFoundException e) {
											Toast.makeText(YumeProfileFragment.this.getActivity(), R.string.install_browser, Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						    if(user.getDescription()!=null && !user.getDescription().isEmpty() && !user.getDescription().equals("0"))
						    {
						    	userBioLayout.setVisibility(View.VISIBLE);
						    	userBio.setText(user.getDescription());
						    }
						    // Applied after setAdapter above; the new adapter would otherwise have
						    // no page to move to.
						    if(showRequests)
						    	mPager.setCurrentItem(YumeProfileListAdapter.REQUEST_LIST);
						    // getActivity is checked again here because the follow state lives in
						    // the activity's followed list.
						    if(getActivity()!=null && ((YumeMainActivity)getActivity()).isRegistered())
						    {
						    	followButton.setVisibility(View.VISIBLE);
						    	// followedPosition is -1 when the activity's list lacks this id,
						    	// and followed is derived from it. The button shows "unfollow" and
						    	// a selected state only when the user is already followed.
						    	followedPosition = ((YumeMainActivity)getActivity()).isUserIdFollowed(user.getUserId());
							    followed = followedPosition==-1?false:true;
							    if(followed)
					    		{
							    	followButton.setSelected(true);
							    	followButton.setText(getActivity().getString(R.string.unfollow));
					    		}
							    followButton.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Which request to send is decided by followed at tap
										// time; followed only changes once the server confirms.
										if(!followed)
											followUser();
										else
											unfollowUser();
									}
								});
						    }
						}
    				}catch(JSONException e){
    					// A JSON error stops the update partway, so fields set before the failing
    					// call stay as they are.
    					Log.d(null, e.getMessage());
    				}
    			}
    		}
    	};
    	loadUserTask.execute();
    }
    
    /**
     * Posts token, userId, installation, targetUser and an optional location to the follow
     * endpoint. On "200" it marks the button as selected, stores the position returned by
     * activity.followUser(user) and sets followed.
     */
    private void followUser()
    {
		// The screen may be gone when the answer comes: its activity is kept for it
		final YumeMainActivity activity = (YumeMainActivity) getActivity();
		AsyncTask<Void, Void, String> followUserTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				try
				{
					JSONObject parameters = new JSONObject();
					// A missing token falls back to "" here, whereas loadUser uses null.
					parameters.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					parameters.put("userId", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).getLoggedUser().getUserId()); 
					parameters.put("installation", Utils.getDeviceId(YumeProfileFragment.this.getActivity()));
					parameters.put("targetUser", userIdProfile);
					if(((YumeMainActivity)getActivity()).obtainUserLastLocation()!=null)
					{
						parameters.put("latitude", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).obtainUserLastLocation().getLatitude());
						parameters.put("longitude", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).obtainUserLastLocation().getLongitude());
					}
					// Network and JSON-building errors both return null, which onPostExecute skips
					// silently.
					result = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.FOLLOW_USER_URL, parameters);
				}
				catch(Exception e)
				{
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
					return null;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				try{
					if(result!=null)
					{
						JSONObject jsonRes = new JSONObject(result);
						
						if(jsonRes.getString("statusCode").equals("200"))
						{
							followButton.setSelected(true);
							followButton.setText(activity.getString(R.string.unfollow));
							followedPosition = activity.followUser(user);
							followed = true;
						}
						
					}
				}catch(JSONException e){
					Log.d(null, e.getMessage());
				}
				
			}
		};
		followUserTask.execute();
    }
    
    /**
     * Mirrors followUser against the unfollow endpoint. On "200" it reverts the button to "follow"
     * and clears the follow state.
     */
    private void unfollowUser()
    {
    	// The screen may be gone when the answer comes: its activity is kept for it
    	final YumeMainActivity activity = (YumeMainActivity) getActivity();
    	AsyncTask<Void, Void, String> unfollowUserTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				try
				{
					JSONObject parameters = new JSONObject();
					parameters.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					parameters.put("userId", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).getLoggedUser().getUserId()); 
					parameters.put("installation", Utils.getDeviceId(YumeProfileFragment.this.getActivity()));
					parameters.put("targetUser", userIdProfile);
					if(((YumeMainActivity)getActivity()).obtainUserLastLocation()!=null)
					{
						parameters.put("latitude", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).obtainUserLastLocation().getLatitude());
						parameters.put("longitude", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).obtainUserLastLocation().getLongitude());
					}
					result = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UNFOLLOW_USER_URL, parameters);
				}
				catch(Exception e)
				{
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
					return null;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				try{
					if(result!=null)
					{
						JSONObject jsonRes = new JSONObject(result);
						
						if(jsonRes.getString("statusCode").equals("200"))
						{
							followButton.setSelected(false);
							followButton.setText(activity.getString(R.string.follow));
							// The old followedPosition is handed to the activity before it is
							// reset to -1. Reversing these two steps would pass -1 instead of the
							// stored index.
							activity.unfollowUser(userIdProfile, followedPosition);
							followedPosition = -1;
							followed = false;
						}
						
					}
				}catch(JSONException e){
					Log.d(null, e.getMessage());
				}
				
			}
		};
		unfollowUserTask.execute();
    }
    
    /**
     * Sends value as the vote for userIdProfile; the task receives it as params[0]. On "200" the
     * reply's "vote" field replaces the user's rating and the small stars are redrawn.
     */
    private void rateUser(int value)
    {
    	AsyncTask<Integer, Void, String> rateUserTask = new AsyncTask<Integer, Void, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				String result = null;
				try
				{
					JSONObject parameters = new JSONObject();
					parameters.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", ""));
					parameters.put("userId", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).getLoggedUser().getUserId()); 
					parameters.put("installation", Utils.getDeviceId(YumeProfileFragment.this.getActivity()));
					parameters.put("targetUser", userIdProfile);
					parameters.put("vote", params[0]);
					if(((YumeMainActivity)getActivity()).obtainUserLastLocation()!=null)
					{
						parameters.put("latitude", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).obtainUserLastLocation().getLatitude());
						parameters.put("longitude", ((YumeMainActivity)YumeProfileFragment.this.getActivity()).obtainUserLastLocation().getLongitude());
					}
					result = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.ADD_VOTE_URL, parameters);
				}
				catch(Exception e)
				{
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
					return null;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				try{
					if(result!=null)
					{
						JSONObject jsonRes = new JSONObject(result);
						
						if(jsonRes.getString("statusCode").equals("200"))
						{
							Log.d(null, result);
							// The server's "vote" value is stored as the user's new rating, so the
							// small stars show the updated average rather than the vote just cast.
							user.setRating(jsonRes.getDouble("vote"));
							fillStars();
						}					
					}
				}catch(JSONException e){
					Log.d(null, e.getMessage());
				}
			}
		};
		rateUserTask.execute(value);
    }
    
    /**
     * Lights the first rating large stars and dims the rest. For example, rating 3 marks star1 to
     * star3 active and star4 and star5 inactive. A rating of 0 or above 5 matches no case and
     * leaves the backgrounds untouched.
     */
    private void fillRatingStars()
    {
    	switch(rating)
    	{
    		case 1:
    			star1.setBackgroundResource(R.drawable.ic_rate_large);
    			star2.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			star3.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			star4.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			star5.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			break;
    		case 2:
    			star1.setBackgroundResource(R.drawable.ic_rate_large);
    			star2.setBackgroundResource(R.drawable.ic_rate_large);
    			star3.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			star4.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			star5.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			break;
    		case 3:
    			star1.setBackgroundResource(R.drawable.ic_rate_large);
    			star2.setBackgroundResource(R.drawable.ic_rate_large);
    			star3.setBackgroundResource(R.drawable.ic_rate_large);
    			star4.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			star5.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			break;
    		case 4:
    			star1.setBackgroundResource(R.drawable.ic_rate_large);
    			star2.setBackgroundResource(R.drawable.ic_rate_large);
    			star3.setBackgroundResource(R.drawable.ic_rate_large);
    			star4.setBackgroundResource(R.drawable.ic_rate_large);
    			star5.setBackgroundResource(R.drawable.ic_rate_inactive_large);
    			break;
    		case 5:
    			star1.setBackgroundResource(R.drawable.ic_rate_large);
    			star2.setBackgroundResource(R.drawable.ic_rate_large);
    			star3.setBackgroundResource(R.drawable.ic_rate_large);
    			star4.setBackgroundResource(R.drawable.ic_rate_large);
    			star5.setBackgroundResource(R.drawable.ic_rate_large);
    			break;
    	}
    }
    
    /**
     * Draws the small stars from the user's average rating, rounded half up by Math.round. For
     * example, 3.5 becomes 4 and 2.49 becomes 2. Below 0.5 the result is 0, which matches no case,
     * so the stars keep their earlier backgrounds. user must be non-null when this is called.
     */
    private void fillStars()
    {
    	// This local rating shadows the field: the small stars always reflect user.getRating(),
    	// never the picked vote.
    	int rating = (int)Math.round(user.getRating());
    	Log.d(null, rating+"");
    	switch(rating)
    	{
    		case 1:
    			smallStar1.setBackgroundResource(R.drawable.ic_rate);
    			smallStar2.setBackgroundResource(R.drawable.ic_rate_inactive);
    			smallStar3.setBackgroundResource(R.drawable.ic_rate_inactive);
    			smallStar4.setBackgroundResource(R.drawable.ic_rate_inactive);
    			smallStar5.setBackgroundResource(R.drawable.ic_rate_inactive);
    			break;
    		case 2:
    			smallStar1.setBackgroundResource(R.drawable.ic_rate);
    			smallStar2.setBackgroundResource(R.drawable.ic_rate);
    			smallStar3.setBackgroundResource(R.drawable.ic_rate_inactive);
    			smallStar4.setBackgroundResource(R.drawable.ic_rate_inactive);
    			smallStar5.setBackgroundResource(R.drawable.ic_rate_inactive);
    			break;
    		case 3:
    			smallStar1.setBackgroundResource(R.drawable.ic_rate);
    			smallStar2.setBackgroundResource(R.drawable.ic_rate);
    			smallStar3.setBackgroundResource(R.drawable.ic_rate);
    			smallStar4.setBackgroundResource(R.drawable.ic_rate_inactive);
    			smallStar5.setBackgroundResource(R.drawable.ic_rate_inactive);
    			break;
    		case 4:
    			smallStar1.setBackgroundResource(R.drawable.ic_rate);
    			smallStar2.setBackgroundResource(R.drawable.ic_rate);
    			smallStar3.setBackgroundResource(R.drawable.ic_rate);
    			smallStar4.setBackgroundResource(R.drawable.ic_rate);
    			smallStar5.setBackgroundResource(R.drawable.ic_rate_inactive);
    			break;
    		case 5:
    			smallStar1.setBackgroundResource(R.drawable.ic_rate);
    			smallStar2.setBackgroundResource(R.drawable.ic_rate);
    			smallStar3.setBackgroundResource(R.drawable.ic_rate);
    			smallStar4.setBackgroundResource(R.drawable.ic_rate);
    			smallStar5.setBackgroundResource(R.drawable.ic_rate);
    			break;
    	}
    }
}
