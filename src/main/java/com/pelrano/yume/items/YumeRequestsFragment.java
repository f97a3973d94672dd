/*
 * Shows the requests screen: a two-page pager of request lists (own network and world) loaded from
 * the server, plus a search box in the host activity's action bar. When the activity is created,
 * the activity's registration flag picks loadRequests or loadRequestsNoRegistered. Each starts an
 * AsyncTask that fetches JSON in the background, parses it into YumeItem lists and stores them on
 * YumeMainActivity. Back on the main thread it applies the activity's filters and attaches a new
 * RequestsScreenSlidePagerAdapter, whose pages read the filtered lists back from the activity.
 * Submitting a search runs searchQuery, whose results open in a YumeSearchRequestsListFragment
 * added through the activity.
 */
package com.pelrano.yume.items;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.YumeSearchRequestsListFragment;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeRequestsFragment extends Fragment
{
	public static final String TAG = "com.pelrano.yume.core.YumeRequestsFragment";
	
	private ViewPager mPager;
	/**
	 * Replaced by a new adapter after every load; setPagerAdapter only changes this field and does
	 * not attach the adapter to mPager.
	 */
	private PagerAdapter mPagerAdapter;
	/**
	 * Copied from the activity in onActivityCreated; it decides which loader runs and is not
	 * re-read while this fragment lives.
	 */
	private boolean isRegistered;
	public  PagerAdapter getPagerAdapter()
	{
		return mPagerAdapter;
	}
	public  void setPagerAdapter(PagerAdapter pager)
	{
		mPagerAdapter=pager;
	}
	
	/**
	 * Returned by the adapter's getCount; it is set to 2 in onActivityCreated, before any load can
	 * build an adapter, matching the two titles in getPageTitle.
	 */
	private int numPages;
	/**
	 * The SearchView belongs to the activity's action bar, not to this fragment's layout, so its
	 * listeners are set again each time this view is created.
	 */
	private SearchView search;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.requests_fragment, null);
		mPager = (ViewPager) rootView.findViewById(R.id.requests_viewpager);
		PagerTabStrip strip = ((PagerTabStrip)rootView.findViewById(R.id.requests_strip));
        strip.setTabIndicatorColorResource(R.color.tabs_bg);
        
        // The cast requires the host to be a YumeMainActivity; any other activity throws
        // ClassCastException here.
        search = (SearchView) ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.search);
        search.setIconifiedByDefault(true);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
        {
			public boolean onQueryTextSubmit(String query) 
			{	
				// The search starts before the progress indicator is shown; returning false leaves
				// the SearchView's own submit handling in place.
				YumeRequestsFragment.this.searchQuery(query);
				((YumeMainActivity)getActivity()).showProgress();
				return false;
			}
			
			public boolean onQueryTextChange(String newText) {
				// Nothing happens per keystroke; searches run only on submit.
				return false;
			}
		});
        
        search.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) 
			{
				// Opening the search box hides the menu button and the title; onClose and a
				// finished search show them again. Each check re-reads the activity, which is null
				// once the fragment is detached.
				if(YumeRequestsFragment.this.getActivity() != null && ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.menu_button).getVisibility() == View.VISIBLE)
				{
					((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.menu_button).setVisibility(View.GONE);
				}
				
				if( YumeRequestsFragment.this.getActivity() != null && ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).getVisibility() == View.VISIBLE)
				{					
					((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).setVisibility(View.GONE);
				}
			}
        	
        });
        
        search.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() 
			{
				// Returning false below lets the SearchView clear and collapse itself as usual
				// after the hidden views are restored.
				if (  YumeRequestsFragment.this.getActivity() != null && ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.menu_button).getVisibility() == View.GONE)
				{
					((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
				}
				
				if ( YumeRequestsFragment.this.getActivity() != null &&  ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).getVisibility() == View.GONE)
				{					
					((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);

				}
				return false;
			}
        	
        });
        

        return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		YumeMainActivity activity= ((YumeMainActivity) getActivity());
		isRegistered = activity.isRegistered();
		
		// Must be set before either loader's onPostExecute builds the adapter, or getCount would
		// report 0 pages.
		numPages = 2;
		activity.customizeActionBar(R.string.requests, Utils.REQUESTS_FRAGMENT_ID);
		if( isRegistered )
		{
			loadRequests();
		}
		else
		{
			this.loadRequestsNoRegistered();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Collapsing the search box on resume and on pause means it is never left expanded when
		// the screen comes back.
		this.search.setIconified(true);
	}
	
	@Override
	public void onPause() {
		this.search.setIconified(true);
		super.onPause();
	}
	
	public void loadRequests()
	{
		// Runs the registered user's load: the network call and parsing happen in doInBackground,
		// and all view and activity UI updates wait for onPostExecute.
		final AsyncTask<Void, Void, Void> loadRequestsTask = new AsyncTask<Void, Void, Void>()
				{
					/** whether the server's answer could not be read */
					private boolean failed;

					@Override
					protected void onPreExecute()
					{
						if( YumeRequestsFragment.this.getActivity() != null )
						{
							((YumeMainActivity)getActivity()).showProgress();
						}						
					}

					@Override
					protected Void doInBackground(Void... params)
					{
						// The screen may be left while this runs: its activity is read once
						YumeMainActivity activity = (YumeMainActivity)YumeRequestsFragment.this.getActivity();
						// When the activity is gone or not in the foreground, no request is made
						// and the stored lists stay as they were, yet onPostExecute still rebuilds
						// the pager from them.
						if(activity != null && YumeMainActivity.isInForeground)
						{
							try
							{
								
								// For user 42 with a location the URL looks like base +
								// "?userId=42&installation=<device>&token=<token>&latitude=40.4&longitude=-3.7";
								// without a location the last two parameters are left out.
								String url = Utils.SERVER_URL + Urls.GET_REQUEST_URL;
								url += "?";
								url += "userId="+activity.getLoggedUser().getUserId();
								url += "&";
								url += "installation="+Utils.getDeviceId(activity);
								url += "&";
								url += "token="+activity.getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null);
								Location userLoc = activity.obtainUserLastLocation();
								if(userLoc != null)
								{
									url += "&";
									url += "latitude="+userLoc.getLatitude();
									url += "&";
									url += "longitude="+userLoc.getLongitude();
								}
								// The access token is masked before logging
								Log.d(TAG,url.replaceAll("token=[^&]*", "token=***"));
								// A null response, or below a status other than RESPONSE_OK,
								// leaves every list unchanged and failed false, so no error toast
								// appears.
								String output = RestfulClient.getFromUrl(url);
								if ( output != null)
								{
									Log.d(TAG,output);
									
									JSONObject requests = new JSONObject(output);
									int statusCode = requests.getInt("statusCode");
									Gson gson = new Gson();
									if( statusCode == ServerResponse.RESPONSE_OK )
									{
										Log.d(TAG,"Parseamos las peticiones");
										// getJSONArray throws when a key is missing, which sets
										// failed; lists stored before that point keep their new
										// content. For example, a missing "world" leaves fresh
										// network lists beside old world lists.
										JSONArray array = requests.getJSONArray("myNetwork");
										List<YumeItem> myNetItems = new ArrayList<YumeItem>();
										for(int i=0 ; i< array.length() ; i++)
										{
											myNetItems.add(gson.fromJson(array.get(i).toString(),YumeItem.class));
										}
										// Filtered and proximity lists get separate ArrayLists
										// with the same server order, so reordering one does not
										// reorder the other; the YumeItem objects themselves are
										// shared.
										activity.setMyNetRequestsFiltered(new ArrayList<YumeItem>(myNetItems));
										activity.setMyNetRequestsProximity(new ArrayList<YumeItem>(myNetItems));
										
										
										array = requests.getJSONArray("myNetworkRecent");
										myNetItems = new ArrayList<YumeItem>();
										for(int i=0 ; i< array.length() ; i++)
										{
											myNetItems.add(gson.fromJson(array.get(i).toString(),YumeItem.class));
										}
										activity.setMyNetRequestsRecent(myNetItems);
										
										Log.d(null,"mi red guardado");
										
										
										array = requests.getJSONArray("world");
										List<YumeItem> worldItems = new ArrayList<YumeItem>();
										for(int i=0 ; i< array.length() ; i++)
										{
											worldItems.add(gson.fromJson(array.get(i).toString(),YumeItem.class));
										}
										activity.setMyWorldRequestsFiltered(new ArrayList<YumeItem>(worldItems));
										activity.setMyWorldRequestsProximity(new ArrayList<YumeItem>(worldItems));
										
										array = requests.getJSONArray("worldRecent");
										worldItems = new ArrayList<YumeItem>();
										for(int i=0 ; i< array.length() ; i++)
										{
											worldItems.add(gson.fromJson(array.get(i).toString(),YumeItem.class));
										}
										activity.setMyWorldRequestsRecent(new ArrayList<YumeItem>(worldItems));
									}
								}								
							}
							catch(JSONException e)
							{
								Log.e(TAG,e.getLocalizedMessage());
								failed = true;
							}							
						}						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{						
						// UI work happens only while the fragment is still added and its activity
						// is not finishing.
						if(YumeRequestsFragment.this.getActivity() != null &&  !YumeRequestsFragment.this.getActivity().isFinishing() && isAdded() )
						{
							if(failed)
							{
								// the lists shown are not the server's
								Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
							}
							((YumeMainActivity)YumeRequestsFragment.this.getActivity()).hideProgress();
							// When the grid filter position is HOTTEST_FILTER, the list filter
							// position is set to PROXIMITY_FILTER before the filters are applied.
							if(((YumeMainActivity)getActivity()).getGridFilterPosition()==Utils.HOTTEST_FILTER)
							{
								((YumeMainActivity)getActivity()).setListFilterPosition(Utils.PROXIMITY_FILTER);
							}
							((YumeMainActivity)YumeRequestsFragment.this.getActivity()).setCategoriesAdapterToRequests();
							((YumeMainActivity)getActivity()).doApplyFilters();
							// A new adapter on the child fragment manager nests the pages in this
							// fragment and drops pages built from the previous lists.
							mPagerAdapter = new RequestsScreenSlidePagerAdapter(getChildFragmentManager());
							mPager.setAdapter(mPagerAdapter);
						}						
					}
					
				};
		loadRequestsTask.execute();
	}
	
	/**
	 * Same flow as loadRequests without user credentials; only the world lists are fetched and
	 * stored, so the network lists keep whatever the activity already held.
	 */
	private void loadRequestsNoRegistered()
	{

		
		final AsyncTask<Void, Void, Void> loadRequestsTask = new AsyncTask<Void, Void, Void>()
				{
					/** whether the server's answer could not be read */
					private boolean failed;

					@Override
					protected void onPreExecute()
					{
						if( YumeRequestsFragment.this.getActivity() != null )
						{
							((YumeMainActivity)getActivity()).showProgress();
						}						
					}

					@Override
					protected Void doInBackground(Void... params)
					{
						// The screen may be left before or while this runs: its activity is read once
						YumeMainActivity activity = (YumeMainActivity)YumeRequestsFragment.this.getActivity();
						// Only a missing activity skips the request here; unlike loadRequests,
						// there is no foreground check.
						if(activity == null)
						{
							return null;
						}
							try
							{
								
								// With a location the URL gains "?latitude=..&longitude=..", and
								// without one it has no query string at all.
								String url = Utils.SERVER_URL + Urls.GET_REQUEST_NO_REGISTERED;
								
								Location userLoc = activity.obtainUserLastLocation();
								if(userLoc != null)
								{
									url += "?";
									url += "latitude="+userLoc.getLatitude();
									url += "&";
									url += "longitude="+userLoc.getLongitude();
								}

								String output = RestfulClient.getFromUrl(url);
								if ( output != null)
								{
									Log.d(TAG,output);
									
									JSONObject requests = new JSONObject(output);
									int statusCode = requests.getInt("statusCode");
									Gson gson = new Gson();
									if( statusCode == ServerResponse.RESPONSE_OK )
									{
										JSONArray array = requests.getJSONArray("world");
										List<YumeItem> worldItems = new ArrayList<YumeItem>();
										for(int i=0 ; i< array.length() ; i++)
										{
											worldItems.add(gson.fromJson(array.get(i).toString(),YumeItem.class));
										}
										activity.setMyWorldRequestsFiltered(new ArrayList<YumeItem>(worldItems));
										activity.setMyWorldRequestsProximity(new ArrayList<YumeItem>(worldItems));
										
										array = requests.getJSONArray("worldRecent");
										worldItems = new ArrayList<YumeItem>();
										for(int i=0 ; i< array.length() ; i++)
										{
											worldItems.add(gson.fromJson(array.get(i).toString(),YumeItem.class));
										}
										activity.setMyWorldRequestsRecent(new ArrayList<YumeItem>(worldItems));
									}
								}								
							}
							catch(JSONException e)
							{
								Log.e(TAG,e.getLocalizedMessage());
								failed = true;
							}							
													
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{						
						if(YumeRequestsFragment.this.getActivity() != null &&  !YumeRequestsFragment.this.getActivity().isFinishing() && isAdded() )
						{
							if(failed)
							{
								// the lists shown are not the server's
								Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
							}
							((YumeMainActivity)YumeRequestsFragment.this.getActivity()).hideProgress();
							if(((YumeMainActivity)getActivity()).getGridFilterPosition()==Utils.HOTTEST_FILTER)
							{
								((YumeMainActivity)getActivity()).setListFilterPosition(Utils.PROXIMITY_FILTER);
							}
							((YumeMainActivity)YumeRequestsFragment.this.getActivity()).setCategoriesAdapterToRequests();
							((YumeMainActivity)getActivity()).doApplyFilters();
							mPagerAdapter = new RequestsScreenSlidePagerAdapter(getChildFragmentManager());
							mPager.setAdapter(mPagerAdapter);
						}						
					}
					
				};
		loadRequestsTask.execute();
		
	}

	private void searchQuery(String query) 
	{
		// The query arrives as v[0]; the raw response text, or null on any failure, is handed to
		// onPostExecute.
		final AsyncTask<String, Void, String> searchTask = new AsyncTask<String, Void, String>()
				{
					@Override
					protected String doInBackground(String... v) 
					{	
						try
						{
							String url ="";
							// Registration picks the endpoint, and below it decides whether
							// credentials and location are added.
							if(((YumeMainActivity)getActivity()).isRegistered())
							{
								url = Utils.SERVER_URL + Urls.SEARCH_REQUEST_URL;
							}
							else
							{
								url = Utils.SERVER_URL + Urls.SEARCH_REQUEST_NO_REGISTERED_URL;
							}
								
							url+="?";
							// Only the search text is encoded: "red shoes" becomes "red+shoes".
							// The UTF-8 encoding exception is caught below with everything else.
							url+= "searchStr="+URLEncoder.encode(v[0], "UTF-8");
							if(((YumeMainActivity)getActivity()).isRegistered())
							{
								url += "&";
								url += "userId="+((YumeMainActivity)YumeRequestsFragment.this.getActivity()).getLoggedUser().getUserId();
								url += "&";
								url += "installation="+Utils.getDeviceId(YumeRequestsFragment.this.getActivity());
								url += "&";
								url += "token="+YumeRequestsFragment.this.getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null);
								// The last location is read anew for the check and for each
								// coordinate.
								if( ((YumeMainActivity)getActivity()).obtainUserLastLocation() != null)
								{
									url += "&";
									url += "latitude="+((YumeMainActivity)YumeRequestsFragment.this.getActivity()).obtainUserLastLocation().getLatitude();
									url += "&";
									url += "longitude="+((YumeMainActivity)YumeRequestsFragment.this.getActivity()).obtainUserLastLocation().getLongitude();
								}
							}							
							// Any exception in building the URL or fetching it falls through to
							// return null, which onPostExecute reports with the error toast.
							return RestfulClient.getFromUrl(url);
						}
						catch(Exception e)
						{
							Log.e(TAG,"Error en la peticion al servidor con el id de FB",e);
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(final String result) 
					{
						// If the app is not in the foreground or the activity is gone, the result
						// is dropped and no view is touched, the progress indicator included.
						if( YumeMainActivity.isInForeground && YumeRequestsFragment.this.getActivity() != null)
						{
							// Stays false for a null response, a status other than "200" or a
							// parse error; each of these ends in the error toast.
							boolean found = false;
							if( YumeRequestsFragment.this.getActivity() != null && ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.menu_button).getVisibility() == View.GONE)
							{
								((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
							}
							
							if( YumeRequestsFragment.this.getActivity() != null &&  ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).getVisibility() == View.GONE)
							{					
								((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
			
							}
							JSONObject response;
							if( result != null)
							{
								try
								{
									response = new JSONObject(result);
									// getString also turns a numeric 200 into "200", so the
									// comparison holds whether the server sends a number or a
									// string.
									if(response.getString("statusCode").equals("200"))
									{
										JSONArray itemArray = response.getJSONArray("requests");
										List<YumeItem> items = new ArrayList<YumeItem>();
								        Gson gson = new Gson();
								        for(int i=0; i<itemArray.length();i++)
								        {
								        	YumeItem item = gson.fromJson(itemArray.get(i).toString(), YumeItem.class);
								        	items.add(item);
								        }
								        YumeSearchRequestsListFragment fragment = YumeSearchRequestsListFragment.create(0, items);
								        
								        // The search box is collapsed before the results fragment
								        // is added.
								        search.setIconified(true);
								        ( (YumeMainActivity)getActivity()).addFragment(fragment,"com.pelrano.yume.core.YumeRequestsListFragment" , true, true);
								        found = true;
									}
								}
								catch (JSONException e)
								{
									Log.d(null,e.getMessage());
								}								
							}
							if(!found)
							{
								Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
							}
							((YumeMainActivity)getActivity()).hideProgress();
						}											
					}				
				};
		searchTask.execute(query);
		
	}
	
	/**
	 * Pages are built on demand from the activity's filtered lists; registeredFragments tracks the
	 * pages that currently exist so they can be refreshed in place.
	 */
	public class RequestsScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Keyed by page position: filled in instantiateItem and cleared in destroyItem, so it
		 * holds only pages the pager currently keeps.
		 */
		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		public RequestsScreenSlidePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Position 0 gets the filtered network list and any other position the filtered world
			// list; the raw cast requires these lists to be ArrayLists of Parcelable items.
			Fragment fragment = Fragment.instantiate(getActivity(), YumeRequestsListFragment.class.getName());
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putParcelableArrayList("nets_items",(ArrayList)(position==0?
			        		((YumeMainActivity)getActivity()).getMyNetRequestsFiltered():
			        			((YumeMainActivity)getActivity()).getMyWorldRequestsFiltered())); 
			fragment.setArguments(args);
			return fragment;
		}
	
		@Override
		public int getCount()
		{
			return numPages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}
		
		public Fragment getRegisteredFragment(int position)
		{
			return registeredFragments.get(position);
		}
		
		public void notifyListSetsChanged()
		{
			// Only live pages are told to refresh; pages created later take the current lists
			// through getItem. The cast holds because getItem creates only
			// YumeRequestsListFragment pages.
			for(int i = 0 ;  i < registeredFragments.size() ; ++i)
			{
				((YumeRequestsListFragment)registeredFragments.valueAt(i)).notifyListDataChanged();
			}
			
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String title;
			switch(position)
			{
			case 0:
				title = getString(R.string.my_net);
				break;
			case 1:
				title = getString(R.string.world);
				break;
			default:
				// With numPages at 2 only positions 0 and 1 occur, so this title is never shown.
				title = "Custom";
				break;
			}
			return title;
		}
	}
}
