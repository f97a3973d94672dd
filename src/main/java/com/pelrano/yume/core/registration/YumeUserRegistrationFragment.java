/*
 * Collects the fields of a new user account, a country and a square profile picture, and hands
 * them as one JSON object to the hosting YumeAuthenticationActivity. onCreateView binds the
 * widgets, and onActivityCreated then fills the country spinner from the activity's countries
 * manager, so the views exist before the adapter is set. Tapping the picture area opens a dialog
 * whose camera or gallery choice starts another activity. onActivityResult then calls
 * processBitmapAndSet, which decodes the image at pictureUri, downsamples, rotates and crops it
 * into pictureBitmap. On next, validateFields requires that bitmap, a name, a valid email and a
 * password of at least eight characters before the password is hashed and the payload is built.
 */
package com.pelrano.yume.core.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeSpinnerAdapter;
import com.pelrano.yume.model.YumeCountriesManager;
import com.pelrano.yume.utils.PictureOverlayDialogFragment;
import com.pelrano.yume.utils.Utils;
import org.mindrot.jbcrypt.BCrypt;
import com.pelrano.yume.utils.crypto.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class YumeUserRegistrationFragment
 * @brief this fragment shows the view to start the process of a user registration
 *
 */
public class YumeUserRegistrationFragment extends Fragment implements View.OnClickListener {
	
	/** ACTION_REQUEST_CAMERA */
	public static final int ACTION_REQUEST_CAMERA = 500;

	/** ACTION_REQUEST_GALLERY */
	public static final int ACTION_REQUEST_GALLERY = 501;

	/** tag of the fragment */
	public static final String TAG = "com.pelrano.yume.core.registration.YumeUserRegistrationFragment";

	/** uri of the picture taken with the camera or selected in the gallery */
	protected Uri pictureUri;
	
	/** temporal picture capture */
	private static final String USER_PIC_FILE = ".img";
	
	/** the size of the new picture */
	private static final int NEW_PICTURE_SIZE = 150;

	/** the widget to introduce the user name */
	private EditText usernameEdit;
	
	/** the widget to introduce the user email */
	private EditText emailEdit;
	
	/** the widget to introduce the user password */
	private EditText passEdit;
	
	/** the widget to introduce the user zip code */
	private EditText zipEdit;
	
	/** the widget to introduce the user web site */
	private EditText webEdit;
	
	/** the widget to introduce the user biography */
	private EditText bioEdit;
	
	/** widget used to display the picture form gallery or camera */
	private ImageView pictureView;

	/** bitmap sent as the profile picture of the registration */
	private Bitmap pictureBitmap;
	
	/**the list of countries*/
	private YumeCountriesManager countriesManager;
	
	/**the spinner with the list of countries*/
	private Spinner countriesSpinner;
	
	/**country id selected*/
	private int countrySelected;
	
	/**
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the camera's picture is written to pictureUri, which outlives the screen if it is recreated meanwhile
		pictureUri = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable("pictureUri") : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key matches the one read in onCreate, so a camera capture started before the
		// activity is recreated still finds its output file.
		outState.putParcelable("pictureUri", pictureUri);
	}
	
	/**
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast means the fragment only works inside a YumeAuthenticationActivity; any other
		// host makes it throw a ClassCastException.
		YumeAuthenticationActivity activity = (YumeAuthenticationActivity) getActivity();
		countriesManager = activity.getCountriesManager();
		// Without a countries manager the spinner stays empty and countrySelected keeps its
		// default of 0; updateCountriesSpinner can repeat this setup.
		if (countriesManager!=null){
			List<String> countries;
			// Spanish locales get the Spanish names and every other language gets the English
			// list; the id lookup below must use the same language, because it maps the displayed
			// name back to an id.
			if(Locale.getDefault().getLanguage().equals("es")){
				countries = countriesManager.getCountryNames();
			}
			else{
				countries = countriesManager.getCountryNamesEN();
			}
			YumeSpinnerAdapter adapter = new YumeSpinnerAdapter(getActivity(), countries);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			countriesSpinner.setAdapter(adapter);
			if(Locale.getDefault().getLanguage().equals("es")){
				// Reading the item shown right after the adapter is set gives countrySelected a
				// value even if the user never touches the spinner.
				countrySelected =  countriesManager.getIdForName((String) countriesSpinner.getSelectedItem());
			}
			else{
				countrySelected =  countriesManager.getIdForName_en((String)countriesSpinner.getSelectedItem());
			}
		}
	}
	
    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_reg_fragment, null);
        
        // back button
        Button backButton = (Button) rootView.findViewById(R.id.user_reg_fragment_back);
        backButton.setOnClickListener(this);
        // next button
        Button nextButton = (Button) rootView.findViewById(R.id.user_reg_fragment_next);
        nextButton.setOnClickListener(this);
		// pic layout
		View usePictureLayout = rootView.findViewById(R.id.user_reg_fragment_picture_layout);
		usePictureLayout.setOnClickListener(this);
		
        // username edit
		usernameEdit = (EditText) rootView.findViewById(R.id.user_reg_fragment_user);
		
        // email edit
		emailEdit = (EditText) rootView.findViewById(R.id.user_reg_fragment_email);
		
        // password edit
		passEdit = (EditText) rootView.findViewById(R.id.user_reg_fragment_password);
		
        // zip edit
		zipEdit = (EditText) rootView.findViewById(R.id.user_reg_fragment_zip);
		
        // web edit
		webEdit = (EditText) rootView.findViewById(R.id.user_reg_fragment_web);
		
        // biography edit
		bioEdit = (EditText) rootView.findViewById(R.id.user_reg_fragment_bio);
		
		// pic view
		pictureView = (ImageView) rootView.findViewById(R.id.user_reg_fragment_picture_view);
		
		// spinner countries
		countriesSpinner = (Spinner) rootView.findViewById(R.id.user_reg_fragment_country_spinner);
		// Keeps countrySelected in step with the user's choice, using the same language rule as
		// onActivityCreated so the id matches the shown name.
		countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				if (countriesManager!=null){
					if(Locale.getDefault().getLanguage().equals("es")){
						countrySelected =  countriesManager.getIdForName((String) countriesSpinner.getSelectedItem());
					}
					else{
						countrySelected =  countriesManager.getIdForName_en((String)countriesSpinner.getSelectedItem());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}

		});

		
        return rootView;
    }
    
    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        YumeAuthenticationActivity act = (YumeAuthenticationActivity) getActivity();
        // getActivity returns null once the fragment is detached, so a late click is ignored.
        if (act != null) {
            switch (view.getId()) {
            case R.id.user_reg_fragment_back:
                act.onBackPressed();
                break;
            case R.id.user_reg_fragment_picture_layout:
            	// show the picture dialog
                showPictureDialog();
            	break;
            case R.id.user_reg_fragment_next:
            	// get the user data
            	String username = usernameEdit.getText().toString();
            	String email = emailEdit.getText().toString();
            	String password = passEdit.getText().toString();
            	String zipCode = zipEdit.getText().toString();
            	String web = webEdit.getText().toString();
            	String bio = bioEdit.getText().toString();
            	// user fields validations
            	if (validateFields(username, email, password)) {
                    // hash password, salted with a value derived from the email
                    String base64Pass = CryptoUtils.getBase64(password);
                    String asPass = CryptoUtils.encryptPassword(email);
                    // BCrypt.hashpw reads the salt as a version and cost prefix followed by 22
                    // salt characters, so only the first 22 characters of the email-derived value
                    // are used; substring throws if that value is shorter.
                    String salt = "$2a$10$" + asPass.substring(0, 22);
                    String cryptoPassword = BCrypt.hashpw(base64Pass, salt);

                    // the json object 
                    try {
                        // pictureBitmap is non-null here because validateFields refuses a missing
                        // picture; country is 0 when no countries manager was available.
                        JSONObject cryptoPassholder  = new JSONObject();
                        cryptoPassholder.put("email", email);
                        cryptoPassholder.put("pass", cryptoPassword);
                        cryptoPassholder.put("name", username);
                        cryptoPassholder.put("country", countrySelected);
                        cryptoPassholder.put("profileImg",Utils.getBase64fromBitmap(pictureBitmap));
                        // Optional fields are left out of the payload when empty rather than sent
                        // as empty strings.
                        if (!zipCode.isEmpty()) {
                        	cryptoPassholder.put("address", zipCode);
                        }
                        if (!web.isEmpty()) {
                        	cryptoPassholder.put("web", web);
                        }
                        if (!bio.isEmpty()) {
                        	cryptoPassholder.put("description", bio);
                        }
                        cryptoPassholder.put("installation",Utils.getDeviceId(getActivity()));
                        // The language sent is the same locale language that chose which country
                        // name list was shown.
                        cryptoPassholder.put("language",Locale.getDefault().getLanguage());
                        // The finished object goes to the activity; this fragment does nothing
                        // further with it.
                        act.processUserRegistration(cryptoPassholder);
                    } catch (JSONException e) {
                        // DO NOTHING
                    }
            	}
                break;
            default:
                break;
            }
        }
            
    }
    
    /**
     * This method validates the register user fields 
     * @param username the username
     * @param email the user email
     * @param password the user password
     * @return true if register fields are correct, false in otherwise
     */
    private boolean validateFields(String username, String email, String password) {
        // The checks run in order and stop at the first failure, so the user sees exactly one
        // toast: a missing required field, then a bad email, then a password under eight
        // characters ("abc12345" passes with 8), then a missing picture.
        boolean result = false;
        if ((!username.isEmpty()) && (!email.isEmpty()) && (!password.isEmpty())) {
        	if (!Utils.validateEmail(email)) {
        		Toast.makeText(getActivity(), R.string.user_login_not_valid_email, Toast.LENGTH_SHORT).show();
        	} else if(password.length()<8) {
        		Toast.makeText(getActivity(), R.string.user_login_short_pass, Toast.LENGTH_SHORT).show();
        	} else if(pictureBitmap == null) {
        		Toast.makeText(getActivity(), R.string.user_reg_no_picture, Toast.LENGTH_SHORT).show();
        	} else {
        		result = true;
        	}
        } else {
        	Toast.makeText(getActivity(), R.string.user_reg_fields_required, Toast.LENGTH_SHORT).show();
        }
        return result;
    }
    
    /**
     * This method shows up the dialog to use camera or gallery to set and alter the picture
     * associated to the user
     */
    private void showPictureDialog() {
		// check if the dialog is being displayed, and close it if yes
		Fragment pictureDialogFragmentAux = getChildFragmentManager().findFragmentByTag("PictureOverlayDialogFragmentTAG");
		// Removing any dialog already under the tag before showing a new one keeps at most one
		// picture dialog in the child fragment manager.
		if (pictureDialogFragmentAux != null) {
			getChildFragmentManager().beginTransaction().remove(pictureDialogFragmentAux).commit();
		}
		
		// create a new fragment
		PictureOverlayDialogFragment pictureDialogFragment = new PictureOverlayDialogFragment(new PictureOverlayDialogFragment.OnPictureOverlayOptionSelectedListener() {
			/**
			 * @see com.pelrano.yume.utils.PictureOverlayDialogFragment.OnPictureOverlayOptionSelectedListener#onCameraOptionSelected()
			 */
			@Override
			public void onCameraOptionSelected() {
				// show camera to take a picture
	    		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    		// Without a camera app or writable external storage this option does nothing, and
	    		// no result arrives.
	    		if (Utils.isIntentAvailable(getActivity(), takePictureIntent) && Utils.isExternalStorageWritable()) {
	    			File exportDir = Environment.getExternalStorageDirectory();
	    			File captureFile = new File(exportDir, YumeUserRegistrationFragment.USER_PIC_FILE);
	    			// The capture file has a fixed name in the external storage root, so each
	    			// capture overwrites the previous one; pictureUri is also where
	    			// processBitmapAndSet reads from.
	    			pictureUri = Uri.fromFile(captureFile);
		    		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		    		startActivityForResult(takePictureIntent, YumeUserRegistrationFragment.ACTION_REQUEST_CAMERA);
	    		}
			}
			
			/**
			 * @see com.pelrano.yume.utils.PictureOverlayDialogFragment.OnPictureOverlayOptionSelectedListener#onGalleryOptionSelected()
			 */
			@Override
			public void onGalleryOptionSelected() {
				// show gallery to take a picture
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The result comes back to onActivityResult under ACTION_REQUEST_GALLERY, with the
				// chosen image's uri in the returned data.
				startActivityForResult(intent, YumeUserRegistrationFragment.ACTION_REQUEST_GALLERY);
			}
		});
		
		// show up the dialog
		pictureDialogFragment.show(getChildFragmentManager(), "PictureOverlayDialogFragmentTAG");
	}
	
	/**
     * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result or any other request code leaves pictureBitmap and the shown picture as
        // they were.
        switch (requestCode) {
            case YumeUserRegistrationFragment.ACTION_REQUEST_GALLERY :
        		// the result code depends of the selection made, in case the 
        		// user select gallery and tap cancel the data is null, in otherwise
        		// the user select gallery and select a picture, returning the correct
        		// uri.
                if (resultCode == Activity.RESULT_OK) {
                	// the picture has been selected in gallery, then save the uri and
                	// process the picture
                	this.pictureUri = data.getData();
                	this.processBitmapAndSet();
                }
            	break;
            case YumeUserRegistrationFragment.ACTION_REQUEST_CAMERA:
        		// the picture is written by the camera to the uri set before
        		// launching it, so only the result code is checked.
        		if (resultCode == Activity.RESULT_OK) {
                	// the picture has been taken then process it
                	this.processBitmapAndSet();
        		}
            default:
                break;
        }
    }
    
    /**
     * This method process the selected bitmap of gallery or camera to fit the view and save it in memory
     */
    protected void processBitmapAndSet() {
        Bitmap bitmap = null;
        // set the input stream for the uri
        InputStream inputStream;
        try {
            // first decode only the bounds of the image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode fills only options.outWidth and outHeight without allocating
            // pixels; the stream is closed and reopened afterwards because decoding consumed it.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // A 32 KB scratch buffer that the decoder uses while reading.
            options.inTempStorage = new byte[32 * 1024];
            inputStream = getActivity().getContentResolver().openInputStream(pictureUri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // reopen the input stream to decode the bitmap making a sub sample
            // of the original if needed.
            options.inJustDecodeBounds = false;
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            if (height > YumeUserRegistrationFragment.NEW_PICTURE_SIZE || width > YumeUserRegistrationFragment.NEW_PICTURE_SIZE) {
                final int hRatio = Math.round((float) height / (float) YumeUserRegistrationFragment.NEW_PICTURE_SIZE);
                final int wRatio = Math.round((float) width / (float) YumeUserRegistrationFragment.NEW_PICTURE_SIZE);
                // The smaller ratio keeps both sides at or near NEW_PICTURE_SIZE or above. For a
                // 3000x4000 photo, wRatio is 20 and hRatio is 27, so inSampleSize 20 gives about
                // 150x200, which leaves enough pixels for the square crop.
                inSampleSize = hRatio < wRatio ? hRatio : wRatio;
            }
            options.inSampleSize = inSampleSize;

            inputStream = getActivity().getContentResolver().openInputStream(pictureUri);
            // bitmap stays null if decoding fails or a read throws; pictureBitmap and the view
            // then keep their previous picture.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (IOException e) {
            // in case we are unable to read the file, the picture is left unchanged
        }
        // the bitmap is sub sampled close to the new picture size
        if (bitmap!=null) {
        	int originalBitmapWidth = bitmap.getWidth();
        	int originalBitmapHeight = bitmap.getHeight();

        	// check if the bitmap is landscape or not
        	boolean isLandScape = false;
        	// A square image counts as portrait; either branch handles it with an offset of zero.
        	if (originalBitmapWidth>originalBitmapHeight) {
        		isLandScape = true;
        	}

        	// calculate the new scale
        	float newScale;
        	// The scale is based on the shorter side, because that side becomes the side of the
        	// square. A 150x200 decode gets newScale 1.0, while a 100x80 image gets 150/80 = 1.875
        	// and is enlarged.
        	if (isLandScape) {
        		newScale = YumeUserRegistrationFragment.NEW_PICTURE_SIZE / (float) originalBitmapHeight;
        	} else {
        		newScale = YumeUserRegistrationFragment.NEW_PICTURE_SIZE / (float) originalBitmapWidth;
        	}

        	// calculate
        	Matrix scaledMatrix = new Matrix();
        	scaledMatrix.postScale(newScale, newScale);
        	int rotation = 0;
        	try {
        		// The EXIF orientation is read from a file path resolved from the uri; if reading
        		// fails, rotation stays 0 and the image is kept as decoded.
        		String selectedPath = Utils.getPicturePath(getActivity(), pictureUri);
        		File imageFile = new File(selectedPath);
        		ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
        		int orientationDeg = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        		switch(orientationDeg) {
        		case ExifInterface.ORIENTATION_ROTATE_90:
        			rotation = 90;
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_180:
        			rotation = 180;
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_270:
        			rotation = 270;
        			break;
        		default:
        			rotation = 0;
        		}
        	} catch (IOException e) {
        		// DO NOTHING
        	}
        	// Rotation is added after scaling in the same matrix; because the crop is square, the
        	// result stays NEW_PICTURE_SIZE on each side whatever the angle.
        	scaledMatrix.postRotate(rotation);
        	Bitmap scaledBitmap = null;
        	// crop the centered square of the bitmap
        	if (isLandScape) {
        		// For a 200x150 landscape bitmap, xStartPoint is 25, so the 150x150 square taken
        		// covers columns 25 to 175.
        		int xStartPoint = (originalBitmapWidth-originalBitmapHeight) / 2;
        		scaledBitmap = Bitmap.createBitmap(bitmap, xStartPoint, 0, originalBitmapHeight, originalBitmapHeight, scaledMatrix, true);
        	} else {
        		int yStartPoint = (originalBitmapHeight-originalBitmapWidth) / 2;
        		scaledBitmap = Bitmap.createBitmap(bitmap, 0, yStartPoint, originalBitmapWidth, originalBitmapWidth, scaledMatrix, true);
        	}
        	// The cropped bitmap replaces any earlier pictureBitmap and is what onClick encodes as
        	// profileImg.
        	pictureBitmap = scaledBitmap;
        	pictureView.setImageBitmap(pictureBitmap);
        }
    }

    /**
     * Refills the country spinner from the activity's current countries manager using the same
     * steps as onActivityCreated. It needs the view to be created and the fragment attached, since
     * it uses countriesSpinner and casts getActivity().
     */
    public void updateCountriesSpinner(){
    	YumeAuthenticationActivity activity = (YumeAuthenticationActivity) getActivity();
		countriesManager = activity.getCountriesManager();
		if (countriesManager!=null){
			List<String> countries;
			if(Locale.getDefault().getLanguage().equals("es")){
				countries = countriesManager.getCountryNames();
			}
			else{
				countries = countriesManager.getCountryNamesEN();
			}
			YumeSpinnerAdapter adapter = new YumeSpinnerAdapter(getActivity(), countries);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The new adapter may show a different item, so countrySelected is read again from the
			// shown item below.
			countriesSpinner.setAdapter(adapter);
			if(Locale.getDefault().getLanguage().equals("es")){
				countrySelected =  countriesManager.getIdForName((String) countriesSpinner.getSelectedItem());
			}
			else{
				countrySelected =  countriesManager.getIdForName_en((String)countriesSpinner.getSelectedItem());
			}
		}
    }
}
