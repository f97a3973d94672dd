/*
 * Lets the logged-in user edit their name, address, web page, bio, password and profile picture,
 * then sends the changes to the server in one request. onCreate takes the user from the hosting
 * YumeMainActivity and restores pictureUri. onCreateView binds the fields, and onActivityCreated
 * fills them and wires the action bar OK button to processUpdateFields. A picture comes from
 * showPictureDialog through the camera or the gallery, and onActivityResult passes it to
 * processBitmapAndSet. That method leaves a small, rotated, square bitmap in pictureBitmap, which
 * the update request sends only when it is set. The background task builds the JSON request, posts
 * it, closes the screen and passes the returned user to onUserProfileEdited when the status is
 * "200".
 */
package com.pelrano.yume.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.PictureOverlayDialogFragment;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import org.mindrot.jbcrypt.BCrypt;
import com.pelrano.yume.utils.crypto.CryptoUtils;
import com.pelrano.yume.utils.Urls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for profile edition.
 */
public class YumeProfileEditFragment extends Fragment {
	
	public static final String TAG = "com.pelrano.yume.core.registration.YumeProfileEditFragment";
	
	/**
	 * Side in pixels of the final square picture, also used as the threshold for sampling the
	 * image while decoding.
	 */
	private static final int NEW_PICTURE_SIZE = 150;
	private static final String USER_PIC_FILE = ".img";

	// Pictures
	public static final int ACTION_REQUEST_GALLERY = 501;
	public static final int ACTION_REQUEST_CAMERA = 500;
	/**
	 * Set to the output file when the camera starts, or to the returned content URI for the
	 * gallery; processBitmapAndSet always reads from it.
	 */
	protected Uri pictureUri;
	/**
	 * Null until a picture is picked, so an untouched picture is never re-encoded and sent.
	 */
	private Bitmap pictureBitmap;
	
	private ImageView pictureView;
	private EditText usernameEdit, zipEdit, webEdit, bioEdit, passEdit;
	private YumeUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// the camera's picture is written to pictureUri, which outlives the screen if it is recreated meanwhile
		pictureUri = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable("pictureUri") : null;
		pictureBitmap = null;
		
		// Get logged user from main activity
		user = ((YumeMainActivity) getActivity()).getLoggedUser();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("pictureUri", pictureUri);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.profile_edit_fragment, null);

		// Picture button
		view.findViewById(R.id.profile_edit_fragment_picture_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPictureDialog();
			}
		});
		
		usernameEdit = (EditText)   view.findViewById(R.id.profile_edit_fragment_user);
		zipEdit      = (EditText)   view.findViewById(R.id.profile_edit_fragment_zip);
		webEdit      = (EditText)   view.findViewById(R.id.profile_edit_fragment_web);
		bioEdit      = (EditText)   view.findViewById(R.id.profile_edit_fragment_bio);
		passEdit     = (EditText)   view.findViewById(R.id.profile_edit_fragment_password);
		pictureView  = (ImageView)  view.findViewById(R.id.profile_edit_fragment_picture_view);

		// The password field is shown only for users with an email, matching the hashing step in
		// processUpdateFields, which needs the email.
		if(user.getEmail().isEmpty()){
			passEdit.setVisibility(EditText.GONE);
		} else {
			passEdit.setVisibility(EditText.VISIBLE);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((YumeMainActivity)getActivity()).customizeActionBar(R.string.user_profile_update, Utils.PROFILE_EDIT_FRAGMENT_ID);
		
		// The button belongs to the custom action bar set up by customizeActionBar, so it can only
		// be looked up after that call.
		ImageButton okButton = (ImageButton)((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.request_form_button);
		okButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				processUpdateFields();
			}		
		});
		
		Ion.with(getActivity()).load(user.getImgUrl()).withBitmap().intoImageView(pictureView);
		
		usernameEdit.setText(user.getName());
		zipEdit.setText(user.getAddress());
		webEdit.setText(user.getWeb());
		bioEdit.setText(user.getDescription());
	}
	
	private void processUpdateFields(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				if(getActivity() != null){
					((YumeMainActivity) getActivity()).showProgress();
				}
			}
			
			@Override
			protected String doInBackground(Void... v) {
				// getActivity is null if the fragment was detached meanwhile; the task then
				// returns null and onPostExecute also does nothing.
				YumeMainActivity mainActivity = ((YumeMainActivity) getActivity());
				if(mainActivity != null){
					String username = usernameEdit.getText().toString();
					String address = zipEdit.getText().toString();
					String web = webEdit.getText().toString();
					String bio = bioEdit.getText().toString();
					String pass = passEdit.getText().toString();
					
					try {
						JSONObject object = new JSONObject();
						SharedPreferences prefs = mainActivity.getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE);
						// The session token comes from the private preferences file, or is an
						// empty string when none is stored.
						object.put("token", prefs.getString("access_token", ""));
						object.put("userId", mainActivity.getLoggedUser().getUserId());
						object.put("installation", Utils.getDeviceId(mainActivity));
						object.put("language", Locale.getDefault().getLanguage());
						
						// Coordinates are added only when the activity knows a last location.
						if (mainActivity.obtainUserLastLocation() != null) {
							object.put("latitude", mainActivity.obtainUserLastLocation().getLatitude());
							object.put("longitude", mainActivity.obtainUserLastLocation().getLongitude());
						}
						
						// An empty name is left out of the request entirely, whereas address, web
						// and description below are always sent, as "" when cleared.
						if (!username.isEmpty()) {
							object.put("name", username);
						}
						if (pictureBitmap != null) {
							object.put("profileImg", Utils.getBase64fromBitmap(pictureBitmap));
						}
						if (!address.isEmpty()) {
							object.put("address", address);
						} else {
							object.put("address", "");
						}
						if (!web.isEmpty()) {
							object.put("web", web);
						} else {
							object.put("web", "");
						}
						if (!bio.isEmpty()) {
							object.put("description", bio);
						} else {
							object.put("description", "");
						}
						// The password is sent only when typed and when the user has an email: the
						// text is base64 encoded, then hashed with BCrypt.
						if (!pass.isEmpty()){
							String email = user.getEmail();
							if(!email.equals("")){
								String base64 = CryptoUtils.getBase64(pass);
								String encryptedpassw = CryptoUtils.encryptPassword(email);
								// BCrypt salt: version and cost prefix followed by 22 characters derived from the mail
								String salt = "$2a$10$" + encryptedpassw.substring(0, 22);
								String cryptoPassword = BCrypt.hashpw(base64, salt);
								object.put("pass", cryptoPassword);
							}
						}
						// Returns the response body as a string; a JSONException while building
						// the request returns null, which onPostExecute reports as an error.
						return RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UPDATE_USER_URL, object);
					} catch (JSONException e) {
						return null;
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				YumeMainActivity mainActivity = ((YumeMainActivity)getActivity());
				if(mainActivity != null){
					mainActivity.hideProgress();
					// The screen is popped before the result is checked, so it closes on success
					// and failure alike.
					mainActivity.getSupportFragmentManager().popBackStackImmediate();
					if(result != null){
						try {
							JSONObject json = new JSONObject(result);
							String code = json.getString("statusCode");
							// statusCode is compared as a string; on "200" the nested "user"
							// object is parsed with Gson and handed to the activity.
							if(code.equals("200")){
								YumeUser newUser = new Gson().fromJson(json.getJSONObject("user").toString(), YumeUser.class);
								mainActivity.onUserProfileEdited(newUser);
							} else {
								Toast.makeText(mainActivity, R.string.error_occured, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mainActivity, R.string.error_occured, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mainActivity, R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute();
	}

	/**
	 * Shows a dialog with an option to open gallery and an option to open camera for
	 * user to take a picture/choose a picture for his/her profile picture
	 */
	private void showPictureDialog() {
	    // Removes any dialog still registered under the same tag, so that only one is shown.
	    Fragment prev = getChildFragmentManager().findFragmentByTag("PictureOverlayDialogFragmentTAG");
	    if(prev != null){
	    	getChildFragmentManager().beginTransaction().remove(prev).commit();
	    }
		DialogFragment dialog = new PictureOverlayDialogFragment(new PictureOverlayDialogFragment.OnPictureOverlayOptionSelectedListener() {
			@Override
			public void onCameraOptionSelected() {
				Intent takeAPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera is offered only when an app handles the intent and external storage
				// is writable; otherwise the choice does nothing.
				if (Utils.isIntentAvailable(getActivity(), takeAPictureIntent) && Utils.isExternalStorageWritable()) {
					File storageDirectory = Environment.getExternalStorageDirectory();
					File pictureFile = new File(storageDirectory, USER_PIC_FILE);
					// The camera writes the full image to this fixed file, overwriting the
					// previous capture, so the result intent's data is not needed.
					pictureUri = Uri.fromFile(pictureFile);

					takeAPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
					startActivityForResult(takeAPictureIntent,ACTION_REQUEST_CAMERA);
				}
			}
			
			@Override
			public void onGalleryOptionSelected() {
				Intent getAPictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(getAPictureIntent, ACTION_REQUEST_GALLERY);
			}
		});
		dialog.show(getChildFragmentManager(), "PictureOverlayDialogFragmentTAG");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ACTION_REQUEST_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				// The gallery returns the chosen image's content URI in the result data.
				pictureUri = data.getData();
				processBitmapAndSet();
			}
		} else if (requestCode == ACTION_REQUEST_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				
				// pictureUri was already set to the output file when the camera was launched
				processBitmapAndSet();
			}
		}
	}
	
	protected void processBitmapAndSet(){	
		Bitmap bitmap = null;
		try {
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    // The first pass decodes only the dimensions and allocates no pixels.
		    o.inJustDecodeBounds = true;   
		    o.inPurgeable = true;
		    o.inInputShareable = true;
		    o.inTempStorage = new byte[32 * 1024]; //Reusable buffer to avoid allocation of new one every time options are set
			InputStream input = getActivity().getContentResolver().openInputStream(pictureUri);
			BitmapFactory.decodeStream(input, null, o);
			input.close();
			o.inJustDecodeBounds = false;
			
		    int width_tmp = o.outWidth, height_tmp = o.outHeight;
		    int inSampleSize = 1;
		
		    // The smaller ratio is used so neither side falls far below the target; e.g. a
		    // 3000x2000 image gives heightRatio round(13.33)=13 and widthRatio 20, so inSampleSize
		    // 13.
		    if (height_tmp > NEW_PICTURE_SIZE || width_tmp > NEW_PICTURE_SIZE) {
		        final int heightRatio = Math.round((float) height_tmp / (float) NEW_PICTURE_SIZE);
		        final int widthRatio = Math.round((float) width_tmp / (float) NEW_PICTURE_SIZE);
		        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		    }
		    o.inSampleSize = inSampleSize;
		    // The stream is reopened because the first decode consumed it.
		    input = getActivity().getContentResolver().openInputStream(pictureUri);
		    bitmap = BitmapFactory.decodeStream(input, null, o);
		    input.close();
		} catch (IOException e) {}
		
		if (bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// The scale uses the shorter side, so that side becomes the square's edge after
			// cropping; e.g. a 230x153 bitmap scales by 150/153 ≈ 0.98.
			boolean isInLandscape = w > h;
			float ratioToResize;
			
			if (isInLandscape) {
				ratioToResize = (float) NEW_PICTURE_SIZE / (float) h;
			} else { // in portrait
				ratioToResize = (float) NEW_PICTURE_SIZE / (float) w;
			}
			
			Matrix matrix = new Matrix();
			matrix.postScale(ratioToResize, ratioToResize);
			
			// Check orientation of the taken picture and make required rotation over
			// the bitmap to match screen orientation
			int orientation = 0;
			try {
				// The EXIF tag is read from the file path that Utils.getPicturePath resolves; any
				// IOException keeps the rotation at 0.
				File file = new File(Utils.getPicturePath(getActivity(), pictureUri));
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				switch(exifOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
					
				default:
					break;
				}
			} catch (IOException ioe) { /* Do nothing: rotation = 0 */}
			
			// The rotation is applied after the scale, and createBitmap below applies both to the
			// cropped region only.
			matrix.postRotate(orientation);
			
			// Crop image in order to remain a square picture but keep the information on the center
			if (isInLandscape) {
				// Center crop: for 230x153, start=(230-153)/2=38, so columns 38 to 190 at full
				// height are kept, then scaled to about 150x150.
				int start = (w - h) / 2;
				pictureBitmap = Bitmap.createBitmap(bitmap, start, 0, h, h, matrix, true);
			} else { // in portrait
				int start = (h - w) / 2;
				pictureBitmap = Bitmap.createBitmap(bitmap, 0, start, w, w, matrix, true);
			}
			
			// Only the preview changes here; the bitmap stays in pictureBitmap until OK is
			// pressed.
			pictureView.setImageBitmap(pictureBitmap);
		}
	}
}
