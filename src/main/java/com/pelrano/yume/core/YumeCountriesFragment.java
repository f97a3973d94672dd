/*
 * Shows the list of countries the user can pick from and sends the chosen one to the server. The
 * list is sorted by a name that depends on the device language and split into single-letter header
 * rows. onActivityCreated copies the countries from the manager passed in the arguments, sorts
 * them, puts a header row before each new first letter and records that row's position in
 * alphaIndexer. It then attaches the adapter to the ListView built in onCreateView. A tap marks
 * one country selected and starts a background post; when the post returns, the fragment is popped
 * and the activity is told of the change only on an OK status.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeCountriesManager;
import com.pelrano.yume.model.YumeCountry;
import com.pelrano.yume.utils.AccentUtils;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class YumeCountriesFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "com.pelrano.yume.core.YumeCountriesFragment";
	
	private YumeCountriesManager manager;
	private CountriesListAdapter mAdapter;
	private ListView mListView;
	private List<YumeCountry> countries;
	/**
	 * Maps each upper-case first letter to the position of its header row in countries, so the
	 * stored positions already count the inserted headers.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Letters from alphaIndexer in ascending String order; the index into this array is the
	 * section number the fast scroller passes back to getPositionForSection.
	 */
	private String[] sections;
	
	/**
	 * Compares the Spanish name when the default language is "es" and the English name otherwise,
	 * after removeFirstAccent and ignoring case; the header loop below takes its letters from the
	 * same key so that each letter's countries sit together.
	 */
	protected Comparator<YumeCountry> alphaComparator = new Comparator<YumeCountry>() {
		@Override
		public int compare(YumeCountry lhs, YumeCountry rhs) {
			return (Locale.getDefault().getLanguage().equals("es"))?AccentUtils.removeFirstAccent(lhs.getName()).compareToIgnoreCase(AccentUtils.removeFirstAccent(rhs.getName())):AccentUtils.removeFirstAccent(lhs.getName_en()).compareToIgnoreCase(AccentUtils.removeFirstAccent(rhs.getName_en()));
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		if (args!=null) {
			manager = args.getParcelable("countriesParcelable");
		}
		// Copied into a new list so the header rows inserted below go into this fragment's own
		// list.
		countries = new ArrayList<YumeCountry>(manager.getCountries());
		((YumeMainActivity) getActivity()).customizeActionBar(R.string.choose_country, Utils.COUNTRIES_FRAGMENT_ID);
		
		alphaIndexer = new HashMap<String, Integer>();
		
		// Sorting must come first: the loop relies on countries that share a first letter being
		// adjacent and records only the first of them.
		Collections.sort(countries, alphaComparator);
		
		for (int i=0; i<countries.size();i++) {
			YumeCountry country = countries.get(i);
			// Letter taken from the same accent-stripped, language-chosen name that the comparator
			// sorted on.
			String ch = (Locale.getDefault().getLanguage().equals("es"))?AccentUtils.removeFirstAccent(country.getName()).substring(0, 1):AccentUtils.removeFirstAccent(country.getName_en()).substring(0, 1);
			ch = ch.toUpperCase(Locale.getDefault());
	        // Example: sorted [Alemania, Argentina, Brasil] gives A at 0, so a header goes to 0
	        // and i moves to Alemania; Argentina finds A already present; Brasil, now at 3, adds B
	        // at 3, ending as [A, Alemania, Argentina, B, Brasil] with A→0 and B→3.
	        if (!alphaIndexer.containsKey(ch))
	        {
	        	alphaIndexer.put(ch, i);
	        	YumeCountry header = new YumeCountry(-1, ch);
	        	countries.add(i, header);
	        	// Moves past the country that the insert shifted to i+1, so with the loop's own
	        	// increment no country is handled twice and header rows are never read as
	        	// countries.
	        	i++;
	        }
	    }
		
	    List<String> sectionsList = new ArrayList<String>(alphaIndexer.keySet());
	    Collections.sort(sectionsList);
	    sections = new String[sectionsList.size()];
	    sectionsList.toArray(sections); 

        // mListView was assigned in onCreateView, which runs before onActivityCreated, so it is
        // ready here.
        mAdapter = new CountriesListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.countries_list, null);
		mListView = (ListView) view.findViewById(R.id.countries_listView);
		// Fast scrolling uses the adapter's SectionIndexer to jump to letter headers.
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes countries directly because header rows live in the same list; the
		// adapter reports headers as disabled, so taps land on countries.
		YumeCountry country = countries.get(position);
		// Tapping the country that is already selected does nothing, so no repeat request is sent.
		if (!country.isSelected()) {
			// Clears the flag on every row, headers included, so that only one tic is shown after
			// the refresh.
			for (YumeCountry otherCountry : countries) {
				otherCountry.setSelected(false);
			}
			country.setSelected(true);
			mAdapter.notifyDataSetChanged();
			doChangeCountry(country.getId());
		}
	}
	
	private void doChangeCountry(final int country) {
		// Builds and posts the request off the main thread, and shows and hides the activity's
		// progress indicator around it.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				if (getActivity()!=null) {
					((YumeMainActivity) getActivity()).showProgress();
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				// Returns null when detached or when building the JSON body fails; onPostExecute
				// then skips the response handling.
				if (getActivity()!=null) {
					try {
						JSONObject holder = new JSONObject();
						holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
						holder.put("installation", Utils.getDeviceId(getActivity()));
						holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null));
						holder.put("country", country);
						Location userLoc = ((YumeMainActivity)getActivity()).obtainUserLastLocation();
						// Coordinates are sent only when a last location is known.
						if (userLoc!=null) {
							holder.put("latitude", userLoc.getLatitude());
							holder.put("longitude", userLoc.getLongitude());
						}
						
						return(RestfulClient.postToUrl(Utils.SERVER_URL + Urls.CHANGE_COUNTRY_URL, holder));
						
					} catch (JSONException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
				return(null);
			}
			
			@Override
			protected void onPostExecute(String result) {
				// The fragment may be detached by the time the post returns, so every use of the
				// activity is behind this check.
				YumeMainActivity activity = (YumeMainActivity) getActivity();
				if ((activity!=null) && (!activity.isFinishing()) && isAdded()) {
					activity.hideProgress();
					// Popped whatever the outcome, so the list closes even when the server does
					// not accept the change.
					activity.getSupportFragmentManager().popBackStackImmediate();
					if (result!=null) {
						Log.d(TAG, result);
						try {
							JSONObject response = new JSONObject(result);
							// Only an OK status updates the logged user's country and notifies the
							// activity; other statuses and unparsable bodies leave it unchanged.
							if (response.getInt("statusCode") == ServerResponse.RESPONSE_OK) {
								activity.getLoggedUser().setCountry(country);
								activity.onCountryChanged();
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getLocalizedMessage());
						}
					}
				}
			}
		};
		
		task.execute();
	}

	static class CountryHolder {
		public TextView name;
		public ImageView tic;
	}
	
	static class HeaderHolder {
		public TextView name;
	}
	
	private class CountriesListAdapter extends BaseAdapter implements SectionIndexer {
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ITEM = 1;
		
		private LayoutInflater mInflater;
		
		public CountriesListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return(countries.size());
		}

		@Override
		public YumeCountry getItem(int position) {
			return(countries.get(position));
		}

		@Override
		public long getItemId(int id) {
			return(id);
		}
		
		@Override
		public int getItemViewType(int position) {
			// An id of -1 marks the header rows inserted in onActivityCreated.
			return(getItem(position).getId()==-1?TYPE_HEADER:TYPE_ITEM);
		}
		
		@Override
		public int getViewTypeCount() {
			return(2);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return(false);
		}
		
		@Override
		public boolean isEnabled(int position) {
			return(getItem(position).getId()!=-1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HeaderHolder headerHolder;
			CountryHolder countryHolder;
			int type = getItemViewType(position);
			
			if (convertView == null) {
				headerHolder = new HeaderHolder();
				countryHolder = new CountryHolder();
				
				switch (type) {
				case TYPE_HEADER:
					convertView = mInflater.inflate(R.layout.countries_list_header, null);
					headerHolder.name = (TextView) convertView.findViewById(R.id.countries_header_text);
					// Each holder is tagged under its own layout id, so one lookup scheme serves
					// both row types.
					convertView.setTag(R.layout.countries_list_header, headerHolder);
					break;
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.countries_list_item, null);
					countryHolder.name = (TextView) convertView.findViewById(R.id.countries_item_name);
					countryHolder.tic = (ImageView) convertView.findViewById(R.id.countries_item_tic);
					convertView.setTag(R.layout.countries_list_item, countryHolder);
					break;
				}
				
			} else {
				// A recycled view comes from the same view type, because getViewTypeCount is 2, so
				// only the holder matching type is non-null, and only that one is used below.
				headerHolder = (HeaderHolder) convertView.getTag(R.layout.countries_list_header);
				countryHolder = (CountryHolder) convertView.getTag(R.layout.countries_list_item);
			}
			
			YumeCountry country = getItem(position);
			
			switch (type) {
			case TYPE_HEADER:
				headerHolder.name.setText(country.getName());
				break;
			case TYPE_ITEM:
				if (Locale.getDefault().getLanguage().equals("es")) {
					countryHolder.name.setText(country.getName());
				} else {
					countryHolder.name.setText(country.getName_en());
				}
				// INVISIBLE rather than GONE keeps the row width the same whether or not it is
				// ticked.
				countryHolder.tic.setVisibility(country.isSelected()?View.VISIBLE:View.INVISIBLE);
				break;
			}
			return(convertView);
		}

		@Override
		public int getPositionForSection(int section) {
			// Turns a section number into its header row, e.g. with sections [A, B] and B→3,
			// section 1 scrolls to position 3.
			return(alphaIndexer.get(sections[section]));
		}

		@Override
		public int getSectionForPosition(int position) {
			return(0);
		}

		@Override
		public Object[] getSections() {
			return(sections);
		}
	}
}
