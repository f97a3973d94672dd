/*
 * Runs a form for creating or editing an offer item. The user types a name and a description whose
 * #-words become tags, picks a category, toggles the network, share, swap and sell buttons, enters
 * a price with a currency, and attaches up to two square pictures kept in internal storage as
 * tempImage1.jpg and tempImage2.jpg. The lifecycle reads flags from the arguments, binds the
 * views, then builds or restores the YumeItem and fills the fields from it. Pressing the
 * action-bar OK button validates the text and posts a new item or an update; on success the second
 * picture is posted separately, an optional Facebook share follows, and the form closes. The item,
 * the editing flag and the two picture flags are shared state that every step reads.
 */
package com.pelrano.yume.items;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.YumeSpaceTokenizer;
import com.pelrano.yume.utils.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by YumeMainActivity, since nearly every step casts getActivity() to it for
 * categories, the logged user, progress display and navigation.
 */
public class YumeOfferFormFragment extends Fragment {
	// EditTexts
	private EditText	name;
	/**
	 * Holds only the amount; the currency comes from the spinner field and is joined to it when a
	 * request is built.
	 */
	private EditText	prize;
	// ImageView
	private ImageView	imageView1;
	private ImageView	imageView2;
	// Spinner
	private Spinner		categories;
	/**
	 * Currency chooser; its selected entry is appended to the price text in both sendRequest and
	 * updateItem.
	 */
	private Spinner		spinner;
	// TagBox
	private MultiAutoCompleteTextView tagsMultiAutoComplete;
	// ImageButtons
	private ImageButton	myNet;
	private ImageButton	share;
	private ImageButton	change;
	private ImageButton	sell;
	private ImageButton shareFb;
	// TextViews -> Wrap My Net & Rent buttons
	private TextView	myNetTextView;
	private TextView	rentTextView;
	// We get this one reference from the Action Bar
	private ImageButton	okButton;
	// Other field variables
	private int			categorySelected	= 0;
	private YumeItem	item;
	/**
	 * Decides whether OK calls updateItem or sendRequest; set from the EDITING argument, or after
	 * the second-picture upload fails once the item already exists on the server.
	 */
	private boolean		editing				= false;
	// Image numbers passed to the picture fragment
	public static final int	FIRST_IMAGE			= 1;
	public static final int	SECOND_IMAGE		= 2;
	// Side of the square images, in pixels
	private static final int	OPTIMIZED_IMAGE_SIZE	= 640;
	// Tag for logging messages
	public static final String	TAG	= "com.pelrano.yume.core.YumeRequestFormFragment";
	// Whether the temporary images are stored in internal memory
	private boolean		fstImageAvailable;
	private boolean		sndImageAvailable;
    
    /**
     * Each toggle flips the button's selected state and copies it into item at once, so item
     * matches the buttons even before OK is pressed. The Facebook toggle is kept only in the view
     * and is read when a save succeeds. The keyboard is hidden before any toggle is handled.
     */
    private View.OnClickListener buttonsListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Must hide keyboard in every case
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Check pressed button
			switch (v.getId()) {
				case R.id.my_net_button:
					myNet.setSelected(!myNet.isSelected());
					item.setNetwork(myNet.isSelected() ? 1 : 0);
					break;
				case R.id.share_button:
					share.setSelected(!share.isSelected());
					item.setShare(share.isSelected());
					break;
				case R.id.change_button:
					change.setSelected(!change.isSelected());
					item.setSwap(change.isSelected());
					break;
				case R.id.sell_button:
					sell.setSelected(!sell.isSelected());
					item.setSell(sell.isSelected());
					break;
				case R.id.share_facebook_button:
					shareFb.setSelected(!shareFb.isSelected());
					break;
				default:
					break;
			}	
		}
	};

	/**
	 * Runs before the views exist, so it only copies flags out of the arguments; Bundle.getBoolean
	 * yields false for a missing key, so absent picture flags mean no local picture.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read editing flag and image availability from arguments
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("EDITING")) {
				editing = getArguments().getBoolean("EDITING");
			}
			fstImageAvailable = args.getBoolean("fstImageAvailable");
			sndImageAvailable = args.getBoolean("sndImageAvailable");
		}
	}

	/**
	 * Runs after onCreateView, so every view field is bound here. With an item argument the form
	 * edits that item; otherwise a blank item is built for the logged user, and any pictures
	 * shared from another app are cropped into the temporary files before fillFields and
	 * loadImages read them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Construct item depending on arguments
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("item")) {
				// The spinner adapter is rebuilt and the item's category is located by id, so the
				// selection follows the item rather than staying on the first entry.
				item = args.getParcelable("item");
				// Add adapter with the categories and select the item one
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, 
						((YumeMainActivity) getActivity()).getCategoriesStringArray());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				categories.setAdapter(adapter);
				categorySelected = ((YumeMainActivity) getActivity()).getCategoryPositionById(item.getCategory());
				categories.setSelection(categorySelected);
				// Set item texts
				name.setText(item.getName());
				tagsMultiAutoComplete.setText(item.getDescription());				
			}
			else {
				// categorySelected is still 0 here, so a new item starts in the first category of
				// the activity's list until the spinner listener changes it.
				item = new YumeItem(
						"",
						"",
						((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId(), 	// Category 
						((YumeMainActivity) getActivity()).getLoggedUser().getName(), 		// User name 
						((YumeMainActivity) getActivity()).getLoggedUser().getImgUrl(), 	// User photo url
						((YumeMainActivity) getActivity()).getLoggedUser().getUserId(), 	// User id 
						0,
						0,
						0,
						1,
						0,
						"",
						null,
						null,
						null,
						-1);
				// Images shared from another app
				if (args.containsKey(Intent.EXTRA_STREAM)) {
					// A single shared picture arrives as one Uri; when the extra holds a list
					// instead, this typed read gives null and the list branch below handles it.
					Uri imageUri = args.getParcelable(Intent.EXTRA_STREAM);
					if (imageUri != null) {
						processImageUri(args, imageUri);
					}
					else {
						ArrayList<Uri> imageUris =	args.getParcelableArrayList(Intent.EXTRA_STREAM);
						if (imageUris != null && !imageUris.isEmpty()) {
							processImageUris(args, imageUris);
						}
					}
				}
			}
		}

		((YumeMainActivity) getActivity()).customizeActionBar(R.string.offer, Utils.REQUEST_FORM_FRAGMENT_ID);
		// Set Send Request Button
		okButton = (ImageButton) ((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.request_form_button);
		// The button belongs to the activity's action bar, not to this layout, so it is shown here
		// and hidden again only after a successful update.
		okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// We set item params on every press of the button too
				item.setName(name.getText().toString());
				item.setDescription(tagsMultiAutoComplete.getText().toString());
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
				// Checks run in order (name, then description, then price) and stop at the first
				// failure with a single toast; nothing is sent until every check passes.
				if (name.getText().toString() == null || name.getText().toString().equals(""))
				{
					Toast.makeText(getActivity(), R.string.request_no_name, Toast.LENGTH_SHORT).show();
				}
				else if (tagsMultiAutoComplete.getText().toString() == null || tagsMultiAutoComplete.getText().toString().equals("")) {
					Toast.makeText(getActivity(), R.string.request_no_description, Toast.LENGTH_SHORT).show();	
				}
				else if (sell.isSelected() || share.isSelected()) {
					if (prize.getText().toString() == null || prize.getText().toString().equals("")) {
						Toast.makeText(getActivity(), R.string.request_no_prize, Toast.LENGTH_SHORT).show();
					}
					else if (!editing) {
						sendRequest();
					}
					else {
						updateItem();
					}
				} 
				else {
					if (!editing) {
						sendRequest();
					}
					else {
						updateItem();
					}
				}
			}
		});
        
        // Fill fields with item info
        fillFields();
        
        loadImages();
        
        // Get tags for auto complete suggestions
        getAllYumeTags();
	}
	
	/**
	 * Retrieving all yume tags from the app server.
	 * (These will be the suggestions for the auto complete box)
	 */
	private void getAllYumeTags() {
		// Fetches every known tag on a background thread. A missing response, a status other than
		// RESPONSE_OK or malformed JSON all return null, and then no suggestions are attached.
		// Each element of the tags array is an object whose value field holds the tag text.
		AsyncTask<Void, Void, List<String>> getAllYumeTagsTask = new AsyncTask<Void, Void, List<String>>() {
			
			@Override
			protected List<String> doInBackground(Void... v) {				
				String output = RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_ALL_TAGS_URL);
				try {
					if (output != null) {
						JSONObject result = new JSONObject(output);
						if (result.getInt("statusCode") == ServerResponse.RESPONSE_OK) {
							List<String> list = new ArrayList<String>();
							JSONArray tagsArray = result.getJSONArray("tags");
							for (int i = 0; i < tagsArray.length(); i++) {
								list.add(tagsArray.getJSONObject(i).getString("value"));
							}
							return list;
						}
					}
				} catch (JSONException e) {}
				return null;
			}
			
			@Override
			protected void onPostExecute(List<String> list) {
				// The result can arrive after the fragment has left its activity, so suggestions
				// are attached only while it is added and the activity is in the foreground.
				if (YumeMainActivity.isInForeground && isAdded() && list != null) {
					// Dumb adapter with all possible tags
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
							android.R.layout.simple_dropdown_item_1line, 
							list);
					tagsMultiAutoComplete.setAdapter(adapter);
				}
			}
			
		};
		getAllYumeTagsTask.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only binds views and listeners; item may still be null at this point, so nothing here
		// reads it directly.
		View rootView = inflater.inflate(R.layout.offer_form_fragment, container, false);
		// Find the views
        spinner = (Spinner) rootView.findViewById(R.id.euro_dollar);
        name = (EditText) rootView.findViewById(R.id.request_name);
        prize = (EditText) rootView.findViewById(R.id.request_prize);
        categories = (Spinner) rootView.findViewById(R.id.categories_dropdown);
        myNet = (ImageButton) rootView.findViewById(R.id.my_net_button);
        share = (ImageButton) rootView.findViewById(R.id.share_button);
        change = (ImageButton) rootView.findViewById(R.id.change_button);
        sell = (ImageButton) rootView.findViewById(R.id.sell_button);
        shareFb = (ImageButton) rootView.findViewById(R.id.share_facebook_button);
        myNetTextView = (TextView) rootView.findViewById(R.id.my_net);
        rentTextView = (TextView) rootView.findViewById(R.id.share);
        
        // Listeners for the My Net and Rent texts
        myNetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 Toast.makeText(getActivity(), R.string.my_net_toast, Toast.LENGTH_SHORT).show();
            }
        });
        rentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 Toast.makeText(getActivity(), R.string.rent_toast, Toast.LENGTH_SHORT).show();
            }
        });
        
        // Add adapter with the categories
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, 
        		((YumeMainActivity) getActivity()).getCategoriesStringArray());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categories.setAdapter(adapter);
	        
	    // Keeps categorySelected and the item's category in step with the spinner, and sendRequest
	    // and updateItem read them later; it relies on item having been set in onActivityCreated
	    // before the first selection is reported.
	    categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) {
				categorySelected = position;
				item.setCategory(((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
        
        // Tags field
    	tagsMultiAutoComplete = (MultiAutoCompleteTextView) rootView.findViewById(R.id.request_tags);
    	// YumeSpaceTokenizer splits the text into space-separated words for suggestions, and a
    	// threshold of one shows matches after a single typed character.
    	tagsMultiAutoComplete.setTokenizer(new YumeSpaceTokenizer());
    	tagsMultiAutoComplete.setThreshold(1);
        
        // Radio listener
        myNet.setOnClickListener(buttonsListener);
        share.setOnClickListener(buttonsListener);
        change.setOnClickListener(buttonsListener);
        sell.setOnClickListener(buttonsListener);
        shareFb.setOnClickListener(buttonsListener);
        
        // Image listeners
        imageView1 = (ImageView) rootView.findViewById(R.id.first_image);
        imageView2 = (ImageView) rootView.findViewById(R.id.second_image);
        // Before the picture screen opens, the current texts and price are copied into item. Item
        // travels in the arguments with both picture flags and the editing flag, so the form state
        // can be rebuilt from them; currentImageNum names the slot to fill.
        imageView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setName(name.getText().toString());
				item.setDescription(tagsMultiAutoComplete.getText().toString());
				item.setPrice(prize.getText().toString());
				Fragment fr = new YumeUploadItemPictureFragment();
				Bundle args = new Bundle();
				if (editing) args.putBoolean("EDITING", true);
				args.putBoolean("fstImageAvailable", fstImageAvailable);
				args.putBoolean("sndImageAvailable", sndImageAvailable);
				args.putInt("currentImageNum", FIRST_IMAGE);
				args.putParcelable("item", item);
				args.putBoolean("from_form", true);
				fr.setArguments(args);
				((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.newItem.YumeUploadItemPictureFragment", false, true);
			}
		});
        // Same hand-off as the first image; only the slot number differs.
        imageView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setName(name.getText().toString());
				item.setDescription(tagsMultiAutoComplete.getText().toString());
				item.setPrice(prize.getText().toString());
				Fragment fr = new YumeUploadItemPictureFragment();
				Bundle args = new Bundle();
				if (editing) args.putBoolean("EDITING", true);
				args.putBoolean("fstImageAvailable", fstImageAvailable);
				args.putBoolean("sndImageAvailable", sndImageAvailable);
				args.putInt("currentImageNum", SECOND_IMAGE);
				args.putParcelable("item", item);
				args.putBoolean("from_form", true);
				fr.setArguments(args);
				((YumeMainActivity) getActivity()).addFragment(fr, "com.pelrano.yume.newItem.YumeUploadItemPictureFragment", false, true);
			}
		});
        return rootView;
	}
    
	/**
	 * Fills all the fields with the item info.
	 * 
	 */
    private void fillFields() {
		// network is stored as 1 or 0, so only the value 1 lights the button.
		myNet.setSelected(item.getNetwork() == 1 ? true : false);
        share.setSelected(item.getShare());
        change.setSelected(item.getSwap());
        sell.setSelected(item.getSell());
        shareFb.setSelected(false);	// Facebook sharing always starts unselected
        name.setText(item.getName());
        tagsMultiAutoComplete.setText(item.getDescription());
        // A price is shown only for sale or share offers. The suffix picks the currency entry: for
        // example "25 €" selects position 0 and leaves "25" in the price box. A price with none of
        // the three suffixes is shown unchanged, and the currency spinner stays where it was.
        if (sell.isSelected() || share.isSelected()) {
	        if (item.getPrice().endsWith("€")) {
	        	spinner.setSelection(0);
	        	prize.setText(item.getPrice().replace(" €", ""));
	        }
	        else if (item.getPrice().endsWith("$")) {
	        	spinner.setSelection(1);
	        	prize.setText(item.getPrice().replace(" $", ""));
	        }
	        else if (item.getPrice().endsWith("BRR")) {
	        	spinner.setSelection(2);
	        	prize.setText(item.getPrice().replace(" BRR", ""));
	        }
	        else prize.setText(item.getPrice());
        }
        // Selects the spinner entry whose category id equals the item's. If none matches, the
        // selection is left unchanged; if several match, the last one wins.
        for (int i=0; i<((YumeMainActivity) getActivity()).getCategories().size(); i++) {
        	if (((YumeMainActivity) getActivity()).getCategories().get(i).getCategoryId() == item.getCategory()) categories.setSelection(i);
        }
    }
    
    /**
     * Sends the new item info to the app server.
     * 
     */
    private void sendRequest() {
    	// Requests a collection and pending finalizers before the full-size picture is decoded;
    	// both are only hints to the runtime.
    	System.gc();
    	System.runFinalization();
    	// We will obtain the access token and the userId when creating a new item
        AsyncTask<Integer, Void, String> sendRequestTask = new AsyncTask<Integer, Void, String>() {

            protected void onPreExecute() {
            	((YumeMainActivity) getActivity()).showProgress();
            }
            
            @Override
			protected String doInBackground(Integer... v) {
            	String s = null;
				try {				
            		JsonObject holder = new JsonObject();
					// The session token comes from private preferences and is null when no session
					// was stored.
					holder.addProperty("token", 	getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null));
					holder.addProperty("userId", 	((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.addProperty("installation", 	Utils.getDeviceId(getActivity()));
					holder.addProperty("name", 		name.getText().toString());
					holder.addProperty("description", tagsMultiAutoComplete.getText().toString());
					holder.addProperty("category", 	((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId());
					// Each flag is taken from the button state rather than from item and is sent
					// as 1 or 0.
					holder.addProperty("netWork", 	myNet.isSelected() ? 1 : 0);
					holder.addProperty("share", 	share.isSelected() ? 1 : 0);
					holder.addProperty("sell", 		sell.isSelected() ? 1 : 0);
					holder.addProperty("swap", 		change.isSelected() ? 1 : 0);					
					// A new offer always carries the first picture. If tempImage1.jpg is missing,
					// loadBitmap returns null and the compress call throws. The catch below logs
					// it, s stays null, and onPostExecute shows the error toast.
					Bitmap b = loadBitmap("tempImage1.jpg");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					// The JPEG bytes are sent inline as Base64 text; Base64.DEFAULT inserts line
					// breaks into the output.
					holder.addProperty("itemImg1", Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));	
					b.recycle();
					// Tags
					String tags = tagsMultiAutoComplete.getText().toString();
					if (!tags.isEmpty()){
						// Only words containing # become tags. The description is still sent
						// whole, and the tags field is left out when no word qualifies.
						JsonArray tagsArray = obtainTags(tags);
						if (tagsArray != null && tagsArray.size() > 0)
							holder.add("tags", tagsArray);
					}
					if (sell.isSelected() || share.isSelected()) {
						// The price is sent as the amount, a space and the selected currency
						// entry, which is the shape fillFields later splits on; free offers send
						// the number 0.
						holder.addProperty("price", prize.getText().toString() + " " + spinner.getSelectedItem());
					}
					else
						holder.addProperty("price", 0);
					// Coordinates are included only when a last location is known.
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						holder.addProperty("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
						holder.addProperty("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
					}
                	s = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.ADD_ITEM_URL, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				return s;
            }

			@Override
			protected void onPostExecute(String s) {
				// When the activity is in the background the result is dropped entirely, and the
				// progress indicator is not hidden either.
				if (YumeMainActivity.isInForeground) {
					if (s != null) {
						Log.d(TAG, s);
						try {
							JSONObject response = new JSONObject(s);
							// getString turns a numeric statusCode into text, so both 200 and
							// "200" match here.
							if (response.getString("statusCode").equals("200")) {
								// item is replaced with the server's copy, which carries the new
								// item id that updateSecondImage sends next.
								item = new Gson().fromJson(response.getJSONObject("item").toString(), YumeItem.class);
								((YumeMainActivity) getActivity()).getLoggedUser().getItems().add(item);
								// If the second image is available, we must update it as "Finalize" was clicked
								if (sndImageAvailable) {
									updateSecondImage();
								}
								// Otherwise, if the offer item has been selected to also be shared with Facebook
								// then we obtain the picture and share it with Facebook
								else if (shareFb.isSelected()) {
									checkImageForFacebook();
								}
								// Otherwise, there was no second image and no share to Facebook, so we finalize successfully
								else {
									((YumeMainActivity) getActivity()).hideProgress();
									((YumeMainActivity) getActivity()).onBackPressed();
									Toast.makeText(getActivity(), R.string.offer_send_ok, Toast.LENGTH_SHORT).show();
								}
							} else {
								((YumeMainActivity) getActivity()).hideProgress();
								Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							((YumeMainActivity) getActivity()).hideProgress();
							Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
						}
					}
					else {
						((YumeMainActivity) getActivity()).hideProgress();
						Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
				}
			}
        };
        sendRequestTask.execute();
    }
    
    /**
     * Obtains item tags from a given string (words containing #).
     * 
     * @param tags
     * @return JsonArray
     */
    private JsonArray obtainTags(String tags) {
    	// Add tags if any
		JsonArray tagsArray = new JsonArray();
		// Splits on spaces only and keeps any word that contains # anywhere, so "red bike #sale
		// x#y" gives ["#sale", "x#y"]. The result is never null; it is empty when no word
		// qualifies.
		StringTokenizer tokens = new StringTokenizer(tags, " ");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token.contains("#"))
				tagsArray.add(new JsonPrimitive(token));
		}
		return tagsArray;
    }
    
    /**
     * Sends the second image tempImage2.jpg to the app server.
     * 
     */
    private void updateSecondImage() {
    	System.gc();
    	System.runFinalization();
        // Called only after a successful create or update. It posts just tempImage2.jpg against
        // item's id, so item must already hold the id the server knows.
        AsyncTask<Integer, Void, String> updateSecondImageTask = new AsyncTask<Integer, Void, String>() {
            @Override
			protected String doInBackground(Integer... v) {
            	String s = null;
				try {				
            		JSONObject holder = new JSONObject();
					holder.put("token", 	getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null));
					holder.put("userId", 	((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.put("installation", 	Utils.getDeviceId(getActivity()));
					holder.put("itemId", 	item.getItemId());
					Bitmap b = loadBitmap("tempImage2.jpg");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					holder.put("itemImg2", Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
					b.recycle();
                	s = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UPDATE_ITEMS_URL, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				return s;
            }

			@Override
			protected void onPostExecute(String s) {
				if (YumeMainActivity.isInForeground) {
					// Stays false on a missing response, a non-200 status or malformed JSON, and
					// all three lead to the error branch below.
					boolean uploaded = false;
					if (s != null) {
						try {
							JSONObject response = new JSONObject(s);
							// On success the OK button is hidden, stored entries with this item id
							// are removed from the user's item list, and the fresh copy is
							// appended.
							if (response.getString("statusCode").equals("200")) {
								okButton.setVisibility(View.GONE);
								item = new Gson().fromJson(response.getJSONObject("item").toString(), YumeItem.class);
								for(int i=0; i<((YumeMainActivity) getActivity()).getLoggedUser().getItems().size(); i++) {
									if(((YumeMainActivity) getActivity()).getLoggedUser().getItems().get(i).getItemId() == item.getItemId()) ((YumeMainActivity) getActivity()).getLoggedUser().getItems().remove(i);
								}
								((YumeMainActivity) getActivity()).getLoggedUser().getItems().add(item);
								uploaded = true;
							}
						} catch (JSONException e) { 
							Log.d(null, e.getMessage());
						}
					}
					// Without the second image the form stays, with its pictures, and sending it
					// again updates the offer that the server already has
					if (!uploaded) {
						editing = true;
						((YumeMainActivity) getActivity()).hideProgress();
						Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
					// Finally, if the offer item has been selected to also be shared with Facebook
					// then we obtain the picture and share it with Facebook
					else if (shareFb.isSelected()) {
						checkImageForFacebook();
					}
					// Otherwise, finalization was successful
					else {
						// editing picks the message: it is true when this run began as an update,
						// or when an earlier failed upload switched the form to updating.
						Toast.makeText(getActivity(), editing ? R.string.offer_update_ok : R.string.offer_send_ok, Toast.LENGTH_SHORT).show();
						((YumeMainActivity) getActivity()).hideProgress();
						((YumeMainActivity) getActivity()).onBackPressed();
					}
				}
			}
        };
        updateSecondImageTask.execute();
    }
    
    /**
     * Updates the item info to the servers.
     * 
     */
    private void updateItem() {
    	System.gc();
    	System.runFinalization();
        // Mirrors sendRequest, but also sends itemId and includes the first picture only when a
        // new local one exists; otherwise itemImg1 is left out of the request.
        AsyncTask<Integer, Void, String> updateItemTask = new AsyncTask<Integer, Void, String>() {

            protected void onPreExecute() {
            	((YumeMainActivity) getActivity()).showProgress();
            }
            
            @Override
			protected String doInBackground(Integer... v) {
            	String s = null;
				try {				
            		JsonObject holder = new JsonObject();
            		holder.addProperty("itemId", 	item.getItemId());
					holder.addProperty("token", 	getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", null));
					holder.addProperty("userId", 	((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					holder.addProperty("installation", 	Utils.getDeviceId(getActivity()));
					holder.addProperty("name", 		name.getText().toString());
					holder.addProperty("description", tagsMultiAutoComplete.getText().toString());
					holder.addProperty("category", 	((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId());
					holder.addProperty("netWork", 	myNet.isSelected() ? 1 : 0);
					holder.addProperty("share", 	share.isSelected() ? 1 : 0);
					holder.addProperty("sell", 		sell.isSelected() ? 1 : 0);
					holder.addProperty("swap", 		change.isSelected() ? 1 : 0);
					if (fstImageAvailable) {
						Bitmap b = loadBitmap("tempImage1.jpg");
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						holder.addProperty("itemImg1", Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
						b.recycle();
					}
					// Tags
					String tags = tagsMultiAutoComplete.getText().toString();
					if (!tags.isEmpty()){
						JsonArray tagsArray = obtainTags(tags);
						if (tagsArray != null && tagsArray.size() > 0)
							holder.add("tags", tagsArray);
					}
					if (sell.isSelected() || share.isSelected()) {
						holder.addProperty("price", prize.getText().toString() + " " + spinner.getSelectedItem());
					}
					else
						holder.addProperty("price", 0);
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						holder.addProperty("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
						holder.addProperty("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
					}
                	s = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UPDATE_ITEMS_URL, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				return s;
            }

			@Override
			protected void onPostExecute(String s) {
				if (YumeMainActivity.isInForeground) {
					if (s != null) {
						try {
							JSONObject response = new JSONObject(s);
							if (response.getString("statusCode").equals("200")) {
								okButton.setVisibility(View.GONE);
								// The parsed offer goes only into the user's list; item keeps its
								// earlier state, and updateSecondImage below uses its id.
								YumeItem offer = new Gson().fromJson(response.getJSONObject("item").toString(), YumeItem.class);
								offer.setNetwork(response.getJSONObject("item").getInt("netWork"));
								for(int i=0; i<((YumeMainActivity) getActivity()).getLoggedUser().getItems().size(); i++) {
									if(((YumeMainActivity) getActivity()).getLoggedUser().getItems().get(i).getItemId() == offer.getItemId()) ((YumeMainActivity) getActivity()).getLoggedUser().getItems().remove(i);
								}
								((YumeMainActivity) getActivity()).getLoggedUser().getItems().add(offer);
								// If the second image is available, we must update it as "Finalize" was clicked
								if (sndImageAvailable) {
									updateSecondImage();
								}
								// Otherwise, if the offer item has been selected to also be shared with Facebook
								// then we obtain the picture and share it with Facebook
								else if (shareFb.isSelected()) {
									checkImageForFacebook();
								}
								// Otherwise, there was no second image and no share to Facebook, so we finalize successfully
								else {
									Toast.makeText(getActivity(), R.string.offer_update_ok, Toast.LENGTH_SHORT).show();
									((YumeMainActivity) getActivity()).hideProgress();
									((YumeMainActivity) getActivity()).onBackPressed();
								}
							} else {
								((YumeMainActivity) getActivity()).hideProgress();
								Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							((YumeMainActivity) getActivity()).hideProgress();
							Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
						}
					}
					else {
						((YumeMainActivity) getActivity()).hideProgress();
						Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
				}
			}
        };
        updateItemTask.execute();
    }
	
	/**
	 * Loads the item images into the image views, from internal
	 * memory when available or from the server otherwise.
	 * 
	 */
	private void loadImages() {
        // Each slot uses the first source available: the local temporary file, then the server URL
        // with the md5 text appended, then the bare URL. When none exists the view keeps its
        // layout image. Ion loads remote images into the view asynchronously.
        if (fstImageAvailable) //  If image is in memory 
        {
        	imageView1.setImageBitmap(loadBitmap("tempImage1.jpg"));
        }
        else if (item.getImgs() != null && !item.getImgs().isEmpty() && item.getImgs().get(0) != null 
        		&& item.getMd5() != null && !item.getMd5().isEmpty() && item.getMd5().get(0) != null){
        	Ion.with(getActivity())
        	.load(item.getImgs().get(0) + item.getMd5().get(0))
    		.withBitmap()
    		.intoImageView(imageView1);
        }
        else if (item.getImgs() != null && !item.getImgs().isEmpty() && item.getImgs().get(0) != null) {
        	Ion.with(getActivity())
        	.load(item.getImgs().get(0))
    		.withBitmap()
    		.intoImageView(imageView1);
        }
        
        // The second slot follows the same order but needs lists of at least two entries.
        if (sndImageAvailable) //  If image is in memory 
        {
        	imageView2.setImageBitmap(loadBitmap("tempImage2.jpg"));
        }
        else if (item.getImgs() != null && item.getImgs().size() > 1 && item.getImgs().get(1) != null 
        		&& item.getMd5() != null && item.getMd5().size() > 1 && item.getMd5().get(1) != null){
        	Ion.with(getActivity())
        	.load(item.getImgs().get(1) + item.getMd5().get(1))
    		.withBitmap()
    		.intoImageView(imageView2);
        }
        else if (item.getImgs() != null && item.getImgs().size() > 1 && item.getImgs().get(1) != null) {
        	Ion.with(getActivity())
        	.load(item.getImgs().get(1))
    		.withBitmap()
    		.intoImageView(imageView2);
        }
	}

	/**
	 * Loads a bitmap from internal memory of the phone
	 * without optimizing it to the ImageView.
	 * 
	 * @param path file name in internal memory
	 * @return the bitmap, or null if the file does not exist
	 */
	private Bitmap loadBitmap(String path) {
		// Decodes the whole file at full size from the app's private storage. A missing file
		// prints a stack trace and returns null, and undecodable data also yields null from
		// BitmapFactory.
		Bitmap bitmap = null;
		InputStream is;
		try {
			is = getActivity().openFileInput(path);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

    /**
     * Obtains the image to share with Facebook: the local tempImage1.jpg
     * when available, otherwise the item shareable image downloaded in background.
     * 
     */
	protected void checkImageForFacebook() {
		// If the image is available for item then we obtain it
		if (fstImageAvailable) {
			// A locally stored first picture is shared directly; otherwise the item's shareable
			// image is fetched in the background.
			File f = getActivity().getFileStreamPath("tempImage1.jpg");
			if (f != null) 
				shareWithFacebook(f);
			else
				getFacebookImageOnBackground();
		}
		else {
			getFacebookImageOnBackground();
		}
	}

	protected void getFacebookImageOnBackground() {
		// The download runs off the main thread, and each UI step is skipped when the fragment no
		// longer has an activity. A null file is passed on unchanged, and shareWithFacebook then
		// shares the subject text alone.
		new AsyncTask<Void, Void, File>() {

			@Override
			protected void onPreExecute() {
				if (getActivity() != null) {
					((YumeMainActivity) getActivity()).showProgress();
				}
			}
			@Override
			protected File doInBackground(Void... v) {
				return item.downloadItemShareableImage(getActivity());
			}
			@Override
			protected void onPostExecute(File f) {
				// Facebook post
				if (getActivity() != null) {
					((YumeMainActivity) getActivity()).hideProgress();
					shareWithFacebook(f);
				}
			}
		}.execute();
	}
	
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        // Any return from the share screen with this request code ends the flow, whatever the
        // result code: progress is hidden, the form closes and the success toast is shown.
        if (requestCode == YumeRequestFormFragment.FACEBOOK_SHARING_REQUEST_CODE) {
			((YumeMainActivity) getActivity()).hideProgress();
			((YumeMainActivity) getActivity()).onBackPressed();
			Toast.makeText(getActivity(), R.string.offer_send_ok, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the given image file (or plain text when there is none)
     * through the Facebook app.
     * 
     */
	protected void shareWithFacebook(File f) {
		// Looks through the activities that accept this share intent for the package
		// com.facebook.katana and starts the first match for a result; when no activity matches,
		// nothing is started.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		if (f != null) {
			shareIntent.setType("image/*");
			// With a file, the picture is attached as a file Uri; without one, the intent carries
			// only the subject text.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		}
		else {
			shareIntent.setType("text/plain");
		}
		
		List<ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList) {
			if ((app.activityInfo.packageName).equals("com.facebook.katana")) {
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				shareIntent.setComponent(name);
				startActivityForResult(shareIntent, YumeRequestFormFragment.FACEBOOK_SHARING_REQUEST_CODE);
				break;
			}
		}
	}

	/**
	 * Crops the centered square of the shared picture, scales it to OPTIMIZED_IMAGE_SIZE, and
	 * saves it as tempImage1.jpg at quality 100. The flag is written into the arguments as well as
	 * the field, so a recreated fragment reads it back in onCreate. Read or write failures only
	 * print a stack trace and leave the flag false.
	 */
	private void processImageUri(Bundle args, Uri imageUri) {
		// Create temporal image file
		Bitmap bitmap;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
			if (bitmap != null) {
			    // Get bitmap dimensions
			    final int w = bitmap.getWidth();
			    final int h = bitmap.getHeight();
			    final boolean isLandscape = (w > h);
			    final int start;
			    final float scale;
			    if (isLandscape) {
				    // For a 4000 by 3000 landscape picture, start is 500 and scale is 640/3000,
				    // about 0.213, so the 3000 by 3000 square starting at x 500 becomes 640 by
				    // 640.
				    start = (w-h)/2;
				    scale = (float) OPTIMIZED_IMAGE_SIZE/h;
			    }
			    else {
				    // For a 3000 by 4000 portrait picture, start is 500 and the square is taken
				    // from y 500; a square picture has start 0 and also takes this branch.
				    start = (h-w)/2;
				    scale = (float) OPTIMIZED_IMAGE_SIZE/w;
			    }
			    Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
			    // Crop a square from that
			    Bitmap croppedBitmap; 
			    if (isLandscape)
			    	croppedBitmap = Bitmap.createBitmap(bitmap, start, 0, h, h, matrix, true);
			    else 
			    	croppedBitmap = Bitmap.createBitmap(bitmap, 0, start, w, w, matrix, true);
			    // Save it in the internal phone memory
				FileOutputStream fos = getActivity().openFileOutput("tempImage1.jpg", Context.MODE_PRIVATE);
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				args.putBoolean("fstImageAvailable", true);
				fstImageAvailable = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles pictures shared as a list. The first Uri fills tempImage1.jpg and the second, if
	 * present, fills tempImage2.jpg; any further entries are ignored. Both are cropped to the
	 * centered square as in processImageUri, and the second is saved at quality 90.
	 */
	private void processImageUris(Bundle args, ArrayList<Uri> imageUris) {
		// Create temporal image file
		Bitmap bitmap;
		try {
			// First image
			bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUris.get(0));
			if (bitmap != null) {
			    // Get bitmap dimensions
			    final int w = bitmap.getWidth();
			    final int h = bitmap.getHeight();
			    final boolean isLandscape = (w > h);
			    final int start;
			    final float scale;
			    if (isLandscape) {
				    start = (w-h)/2;
				    scale = (float) OPTIMIZED_IMAGE_SIZE/h;
			    }
			    else {
				    start = (h-w)/2;
				    scale = (float) OPTIMIZED_IMAGE_SIZE/w;
			    }
			    Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
			    // Crop a square from that
			    Bitmap croppedBitmap; 
			    if (isLandscape)
			    	croppedBitmap = Bitmap.createBitmap(bitmap, start, 0, h, h, matrix, true);
			    else 
			    	croppedBitmap = Bitmap.createBitmap(bitmap, 0, start, w, w, matrix, true);
			    // Save it in the internal phone memory
				FileOutputStream fos = getActivity().openFileOutput("tempImage1.jpg", Context.MODE_PRIVATE);
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				args.putBoolean("fstImageAvailable", true);
				fstImageAvailable = true;
			}
			// Second image
			if (imageUris.size() > 1) {
				bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUris.get(1));
				if (bitmap != null) {
				    // Get bitmap dimensions
				    final int w = bitmap.getWidth();
				    final int h = bitmap.getHeight();
				    final boolean isLandscape = (w > h);
				    final int start;
				    final float scale;
				    if (isLandscape) {
					    start = (w-h)/2;
					    scale = (float) OPTIMIZED_IMAGE_SIZE/h;
				    }
				    else {
					    start = (h-w)/2;
					    scale = (float) OPTIMIZED_IMAGE_SIZE/w;
				    }
				    Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
				    // Crop a square from that
				    Bitmap croppedBitmap; 
				    if (isLandscape)
				    	croppedBitmap = Bitmap.createBitmap(bitmap, start, 0, h, h, matrix, true);
				    else 
				    	croppedBitmap = Bitmap.createBitmap(bitmap, 0, start, w, w, matrix, true);
				    // Save it in the internal phone memory
					FileOutputStream fos = getActivity().openFileOutput("tempImage2.jpg", Context.MODE_PRIVATE);
					croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					args.putBoolean("sndImageAvailable", true);
					sndImageAvailable = true;
				}
				loadImages();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
