/*
 * Lets the user take or pick a picture for one of two item image slots, crops it to a centred
 * square of OPTIMIZED_IMAGE_SIZE pixels and hands it to the FeatherActivity editor before opening
 * the offer form. The camera path runs through the SurfaceHolder callbacks, which open the back
 * camera, lay out the preview and start it; jpegCallback then downsamples the shot and
 * processCameraImage crops, rotates and sharpens it off the UI thread. The gallery path decodes
 * the chosen image inside onActivityResult. Both paths write tempImage<slot>.jpg to private
 * storage. showAviaryActivity passes that file to the editor, an edited result overwrites it, and
 * showOfferFragment then builds the form's arguments.
 */
package com.pelrano.yume.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.image.ConvolutionMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class YumeUploadItemPictureFragment extends Fragment implements
		SurfaceHolder.Callback, OnClickListener {

	public static final String TAG = "com.pelrano.yume.newItem.YumeUploadItemPictureFragment";

	/** Fragmento interior UPLOAD **/
	public static final String UPLOADTAB = "yume.upload";

	/** Análisis imagenes */
	public static final String IMAGE = "image";

	/**
	 * Side length in pixels of the square image that both the camera and gallery paths produce,
	 * and the target used to pick the decode sample size.
	 */
	private static final int OPTIMIZED_IMAGE_SIZE = 320;

	// Camara
	private Camera camera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * True only between a startPreview call and the matching stopPreview, takePicture or release,
	 * so the lifecycle methods and the capture button neither start nor stop the preview twice.
	 */
	private boolean cameraHasPreview;
	/**
	 * Set by the first surfaceChanged call, which only resizes the preview view; later calls are
	 * the ones that start the preview.
	 */
	private boolean surfaceChanged;
	private int cameraId;

	// Visual
	private View progressView;
	private ImageView progressImage;
	private ImageButton buttonCamera;
	private ImageButton buttonGallery;
	private Animation rotation;

	// Item
	private YumeItem item;
	private boolean editing = false;

	// datos intent Offer Fragment
	private boolean fstImageAvailable;
	private boolean sndImageAvailable;
	/**
	 * Image slot being filled. It is also part of the temp file name, so each slot writes and
	 * reads its own tempImage file.
	 */
	private int currentImageNum = YumeOfferFormFragment.FIRST_IMAGE;

	/**
	 * Request codes that onActivityResult uses to tell the gallery picker's reply from the
	 * editor's reply.
	 */
	private static final int GALLERY_REQUEST = 0;
	private static final int AVIARY_REQUEST = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cameraHasPreview = false;
		surfaceChanged = false;

		// Without arguments, editing and the slot fields keep their initial values (not editing,
		// first slot, neither slot available).
		if (getArguments() != null) {
			if (getArguments().containsKey("item"))
				this.item = getArguments().getParcelable("item");

			if (getArguments().containsKey("EDITING"))
				this.editing = getArguments().getBoolean("EDITING");
			else
				this.editing = false;

			// Slot number and availability flags are read only when the form opened this fragment;
			// otherwise the first slot is chosen and both slots count as empty.
			if (getArguments().containsKey("from_form")) {
				this.currentImageNum = getArguments().getInt(
						"currentImageNum");
				this.fstImageAvailable = getArguments().getBoolean(
						"fstImageAvailable");
				this.sndImageAvailable = getArguments().getBoolean(
						"sndImageAvailable");
			} else {
				this.fstImageAvailable = false;
				this.sndImageAvailable = false;
				this.currentImageNum = YumeOfferFormFragment.FIRST_IMAGE;
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_upload, container, false);
		this.progressView = view.findViewById(R.id.upload_progress);
		this.progressImage = (ImageView) view
				.findViewById(R.id.progress_upload_indicator);
		this.buttonCamera = (ImageButton) view
				.findViewById(R.id.upload_button_camera);
		this.buttonGallery = (ImageButton) view
				.findViewById(R.id.upload_button_gallery);
		this.surfaceView = (SurfaceView) view.findViewById(R.id.camera_preview);
		TextView advice3 = (TextView) view.findViewById(R.id.upload_advice3);
		// The colour resource is inserted as the decimal int that getColor returns, placed inside
		// the font tag's color attribute.
		advice3.setText(Html.fromHtml(getString(R.string.advice3)
				+ " <strong><font color=\""
				+ getResources().getColor(R.color.tabs_bg) + "\">"
				+ getString(R.string.yume_smiley) + "</font></strong> "
				+ ":-)"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.buttonCamera.setOnClickListener(this);
		this.buttonGallery.setOnClickListener(this);
		this.rotation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.progress_rotation);
		// Repeats the spinner animation until hideProgress clears it.
		this.rotation.setRepeatCount(Animation.INFINITE);
		setHasOptionsMenu(false);

		// Registering this fragment as the holder callback starts the camera flow: surfaceCreated
		// opens the camera, and surfaceChanged lays out and starts the preview.
		this.surfaceHolder = this.surfaceView.getHolder();
		this.surfaceHolder.addCallback(this);

		// Runs after takePicture with the JPEG bytes. It decodes twice, first only the bounds and
		// then a downsampled bitmap, so the full-size photo is never held in memory.
		this.jpegCallback = new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Crop & Resize
				// Cargo solo los bounds de la imagen
				BitmapFactory.Options op = new BitmapFactory.Options();
				// With inJustDecodeBounds set, the first decode fills only outWidth and outHeight
				// and returns no bitmap.
				op.inJustDecodeBounds = true;
				op.inPurgeable = true; // Dont Care
				op.inInputShareable = true; // Dont Care
				op.inTempStorage = new byte[32 * 1024];
				BitmapFactory.decodeByteArray(data, 0, data.length, op);

				// Calculo el factor de compresion
				op.inJustDecodeBounds = false;
				int outWidth = op.outWidth;
				int outHeight = op.outHeight;
				int inSampleSize = 1;

				// Sample size is the smaller of the two rounded ratios, so the shorter side stays
				// near or above the target. Example: 2592x1944 gives round(8.1)=8 and
				// round(6.075)=6, so inSampleSize is 6.
				if (outHeight > OPTIMIZED_IMAGE_SIZE
						|| outWidth > OPTIMIZED_IMAGE_SIZE) {

					final int heightRatio = Math.round((float) outHeight
							/ (float) OPTIMIZED_IMAGE_SIZE);
					final int widthRatio = Math.round((float) outWidth
							/ (float) OPTIMIZED_IMAGE_SIZE);

					inSampleSize = heightRatio < widthRatio ? heightRatio
							: widthRatio;
				}
				op.inSampleSize = inSampleSize;

				// cargo la bitmap cuadrada
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, op);

				processCameraImage(bitmap);
			}
		};
	}

	Camera.ShutterCallback shutterCallback;
	Camera.PictureCallback rawCallback;
	private Camera.PictureCallback jpegCallback;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Always opens the back-facing camera. A RuntimeException from open or setParameters,
			// or an IOException from setPreviewDisplay, is only logged and toasted, which can
			// leave camera null for the other callbacks.
			this.cameraId = CameraInfo.CAMERA_FACING_BACK;
			this.camera = Camera.open(cameraId);

			setCameraDisplayOrientation();

			Camera.Parameters p = this.camera.getParameters();
			// Continuous video focus is requested only when the device lists it among its
			// supported focus modes.
			if (p.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			this.camera.setParameters(p);
			this.camera.setPreviewDisplay(holder);

		} catch (RuntimeException e) {
			Log.e(TAG, "Error starting camera: " + e.getMessage());
			Toast.makeText(getActivity(), R.string.camera_not_available,
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e(TAG, "Error starting camera: " + e.getMessage());
			Toast.makeText(getActivity(), R.string.camera_not_available,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (holder.getSurface() == null) {
			return;
		}

		// On the first change the preview view is shifted by negative top and positive bottom
		// margins so the picture frame sits over its centre. Example: an 800 px longer side and a
		// 400 px frame give superiorMargin 400-200=200, so the margins become top -180 and bottom
		// 220.
		if (!surfaceChanged) {
			surfaceChanged = true;
			int mayor = (width >= height) ? width : height;

			ImageView visor = (ImageView) getActivity().findViewById(
					R.id.picture_frame);
			visor.measure(ImageView.MeasureSpec.UNSPECIFIED,
					ImageView.MeasureSpec.UNSPECIFIED);
			int altoVisor = visor.getMeasuredHeight();
			int superiorMargin = (mayor / 2) - (altoVisor / 2);

			RelativeLayout.LayoutParams p = (LayoutParams) this.surfaceView
					.getLayoutParams();
			// TODO: DP Conversion: margen de 20 dps !!
			p.setMargins(20, -superiorMargin + 20, 20, superiorMargin + 20);
			this.surfaceView.setLayoutParams(p);

		} else if (this.camera != null && !this.cameraHasPreview) {
			// Starts the preview only on a later surface change, and only if surfaceCreated
			// managed to open the camera.
			this.camera.startPreview();
			this.cameraHasPreview = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview is stopped when it runs, and an open camera is released with or without one.
		// The camera is then set to null so onResume and surfaceChanged do not reuse it.
		if (this.camera != null) {
			if (this.cameraHasPreview)
				this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
			this.cameraHasPreview = false;
		}
	}

	/**
	 * Computes the clockwise preview rotation from the camera's mounting angle minus the screen
	 * rotation. Example: orientation 90 with ROTATION_90 gives (90-90+360)%360 = 0. The added 360
	 * keeps the result non-negative before the modulo.
	 */
	private void setCameraDisplayOrientation() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(this.cameraId, info);
		int rotation = getActivity().getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result = (info.orientation - degrees + 360) % 360;
		if (this.camera != null) {
			this.camera.setDisplayOrientation(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((YumeMainActivity) getActivity()).customizeActionBar(
				R.string.offer, Utils.REQUEST_FORM_FRAGMENT_ID);
		((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(
				R.id.request_form_button).setVisibility(View.GONE);
		
		// Restarts the preview when resuming while an open camera is not previewing.
		if (this.camera != null && !this.cameraHasPreview) {
			this.camera.startPreview();
			this.cameraHasPreview = true;
		}
	}

	@Override
	public void onPause() {
		// Stops and releases the camera only while a preview is running, and clears the reference
		// so later callbacks skip it.
		if (this.camera != null && this.cameraHasPreview) {
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
			this.cameraHasPreview = false;
		}
		super.onPause();
	}

	public void showProgress() {
		this.progressView.setVisibility(View.VISIBLE);
		this.progressImage.startAnimation(this.rotation);
	}

	public void hideProgress() {
		this.progressImage.clearAnimation();
		this.progressView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.upload_button_camera:
				// Without an open camera and a running preview, no picture is taken, but the options
				// menu is still enabled. Taking a picture stops the preview.
				if (this.camera != null && this.cameraHasPreview) {
					this.camera.takePicture(this.shutterCallback,
												this.rawCallback,
												this.jpegCallback);
					this.cameraHasPreview = false;
				}
				setHasOptionsMenu(true);
				break;
	
			case R.id.upload_button_gallery:
				setHasOptionsMenu(false);
				Intent picker = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(picker, GALLERY_REQUEST);
				break;
		}
	}

	/**
	 * Both branches act only on RESULT_OK. A cancelled picker or editor leaves this fragment
	 * showing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case GALLERY_REQUEST:
			if (resultCode == Activity.RESULT_OK) {

				// Crop & Resize
				try {

					Uri selectedImage = data.getData();

					// Cargo solo los bounds de la imagen
					BitmapFactory.Options op = new BitmapFactory.Options();
					// Same two-pass decode and sample-size rule as jpegCallback, applied to the
					// image picked from the gallery.
					op.inJustDecodeBounds = true;
					op.inPurgeable = true; // Dont Care
					op.inInputShareable = true; // Dont Care
					op.inTempStorage = new byte[32 * 1024];
					InputStream input = getActivity().getContentResolver()
							.openInputStream(selectedImage);
					BitmapFactory.decodeStream(input, null, op);
					input.close();

					// Calculo el factor de compresion
					op.inJustDecodeBounds = false;
					int outWidth = op.outWidth;
					int outHeight = op.outHeight;
					int inSampleSize = 1;

					if (outHeight > OPTIMIZED_IMAGE_SIZE
							|| outWidth > OPTIMIZED_IMAGE_SIZE) {

						final int heightRatio = Math.round((float) outHeight
								/ (float) OPTIMIZED_IMAGE_SIZE);
						final int widthRatio = Math.round((float) outWidth
								/ (float) OPTIMIZED_IMAGE_SIZE);

						inSampleSize = heightRatio < widthRatio ? heightRatio
								: widthRatio;
					}
					op.inSampleSize = inSampleSize;

					// cargo la bitmap cuadrada
					input = getActivity().getContentResolver().openInputStream(
							selectedImage);
					Bitmap squaredImage = BitmapFactory.decodeStream(input,
							null, op);
					input.close();

					// A null bitmap, for example from an undecodable image, skips the save and the
					// editor.
					if (squaredImage != null) {

						outWidth = squaredImage.getWidth();
						outHeight = squaredImage.getHeight();
						float scale;
						Bitmap scaledBitmap;

						boolean isHorizontal = outWidth > outHeight;

						// Scale maps the shorter side to OPTIMIZED_IMAGE_SIZE, and the crop takes
						// a centred square of that side. Example: 432x324 is horizontal, so scale
						// = 320/324 and startPoint = (432-324)/2 = 54, which yields a 320x320
						// bitmap.
						if (isHorizontal)
							scale = (float) OPTIMIZED_IMAGE_SIZE
									/ (float) outHeight;
						else
							scale = (float) OPTIMIZED_IMAGE_SIZE
									/ (float) outWidth;

						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);

						if (isHorizontal) {
							int startPoint = (outWidth - outHeight) / 2;
							scaledBitmap = Bitmap.createBitmap(squaredImage,
									startPoint, 0, outHeight, outHeight,
									matrix, true);
						} else {
							int startPoint = (outHeight - outWidth) / 2;
							scaledBitmap = Bitmap.createBitmap(squaredImage, 0,
									startPoint, outWidth, outWidth, matrix,
									true);
						}

						// Guardo La foto recortada y re-escalada
						FileOutputStream fos = getActivity().openFileOutput(
								"tempImage" + currentImageNum + ".jpg",
								Context.MODE_PRIVATE);
						// JPEG at quality 100 overwrites any earlier temp file for this slot.
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								fos);
						fos.close();
						
						// The editor opens only after the file is written and closed, because it
						// reads that same file.
						showAviaryActivity();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;

		case AVIARY_REQUEST:
			if (resultCode == Activity.RESULT_OK) { // Almacenar imagen en
													// memoria interna
				Uri fileUri = data.getData();

				// When the editor reports bitmap-changed, the edited image at the returned URI
				// replaces the temp file; otherwise the cropped file stays as it is. The form
				// opens in both cases.
				Bundle bundleExtras = data.getExtras();

				if (bundleExtras != null) {

					if (bundleExtras.getBoolean("bitmap-changed")) {
						try {
							BitmapFactory.Options op = new BitmapFactory.Options();
							op.inPurgeable = true; // Dont Care
							op.inInputShareable = true; // Dont Care
							op.inTempStorage = new byte[32 * 1024];
							InputStream input = getActivity()
									.getContentResolver()
									.openInputStream(fileUri);
							Bitmap bmp = BitmapFactory.decodeStream(input,
									null, op);
							input.close();
							FileOutputStream fos = getActivity()
									.openFileOutput(
											"tempImage" + currentImageNum
													+ ".jpg",
											Context.MODE_PRIVATE);
							
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				showOfferFragment();
			}
			break;
		}
	}

	/**
	 * Arranca el editor de imagenes FeatherActivity (AVIARY) con la foto
	 * recortada y reescalada.
	 */
	private void showAviaryActivity() {
		// Points the editor at this slot's temp file in private storage through a file URI.
		File file = getActivity().getFileStreamPath(
				"tempImage" + this.currentImageNum + ".jpg");

		Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
		newIntent.setData(Uri.fromFile(file));
		newIntent.putExtra("extra-api-key-secret",
				"AVIARY_API_SECRET");
		startActivityForResult(newIntent, AVIARY_REQUEST);
	}

	/**
	 * Después de editar la foto, se llama al YumeOfferFormFragment
	 */
	private void showOfferFragment() {
		// Item and editing flag are passed on unchanged.
		YumeOfferFormFragment fragment = new YumeOfferFormFragment();
		Bundle args = new Bundle();
		if (item != null)
			args.putParcelable("item", item);

		if (editing)
			args.putBoolean("EDITING", true);

		// The slot just filled is marked available, and the other slot keeps the flag this
		// fragment received.
		if (this.currentImageNum == YumeOfferFormFragment.FIRST_IMAGE) {
			args.putBoolean("fstImageAvailable", true);
			args.putBoolean("sndImageAvailable", this.sndImageAvailable);
		} else {
			args.putBoolean("fstImageAvailable", this.fstImageAvailable);
			args.putBoolean("sndImageAvailable", true);
		}

		fragment.setArguments(args);
		((YumeMainActivity) getActivity()).addFragment(fragment,
				"com.pelrano.yume.core.YumeRequestFormFragment", false, true);
	}

	private void processCameraImage(Bitmap bitmap) {
		// Crop, rotation, sharpening and the file write run in doInBackground. The progress
		// spinner is shown before and hidden after on the UI thread, and the editor opens only
		// when the write succeeded.
		new AsyncTask<Bitmap, Void, Boolean>() {

			protected void onPreExecute() {
				showProgress();
			};

			@Override
			protected Boolean doInBackground(Bitmap... params) {
				Bitmap intermediate = params[0];

				if (intermediate != null) {

					int outWidth = intermediate.getWidth();
					int outHeight = intermediate.getHeight();
					float scale;
					Bitmap scaledBitmap;

					boolean isHorizontal = outWidth > outHeight;

					if (isHorizontal)
						scale = (float) OPTIMIZED_IMAGE_SIZE
								/ (float) outHeight;
					else
						scale = (float) OPTIMIZED_IMAGE_SIZE / (float) outWidth;

					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);

					Display dpy = getActivity().getWindowManager()
							.getDefaultDisplay();
					int rotation = 0;
					// Sensor output is turned to match the screen: portrait (ROTATION_0) needs 90
					// degrees, and landscape ROTATION_90 needs none.
					switch (dpy.getRotation()) {
					case Surface.ROTATION_0:
						rotation = 90;
						break;
					case Surface.ROTATION_90:
						rotation = 0;
						break;
					case Surface.ROTATION_180:
						rotation = 270;
						break;
					case Surface.ROTATION_270:
						rotation = 180;
						break;
					}
					// postRotate follows the scale in the same matrix, so createBitmap scales and
					// rotates the cropped square in one step.
					matrix.postRotate(rotation);

					if (isHorizontal) {
						int startPoint = (outWidth - outHeight) / 2;
						scaledBitmap = Bitmap.createBitmap(intermediate,
								startPoint, 0, outHeight, outHeight, matrix,
								true);
					} else {
						int startPoint = (outHeight - outWidth) / 2;
						scaledBitmap = Bitmap.createBitmap(intermediate, 0,
								startPoint, outWidth, outWidth, matrix, true);
					}

					// The square is sharpened before it is saved, and a failed write returns false
					// so onPostExecute skips the editor.
					if (scaledBitmap != null) {
						// Sharp

						scaledBitmap = sharpen(scaledBitmap, 11);

						try {
							FileOutputStream fos = getActivity()
									.openFileOutput(
											"tempImage" + currentImageNum
													+ ".jpg",
											Context.MODE_PRIVATE);
							scaledBitmap.compress(Bitmap.CompressFormat.JPEG,
									100, fos);
							fos.close();
							return true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				return false;
			}

			// Runs on the UI thread, so it can hide the spinner and start the editor activity.
			protected void onPostExecute(Boolean ok) {
				hideProgress();
				if (ok)
					showAviaryActivity();
			};

		}.execute(bitmap);
	}

	/**
	 * Uses a 3x3 kernel with weight at the centre and -2 at its four neighbours. Factor is set to
	 * the sum of those entries; with the weight 11 used here, 11 - 4*2 = 3.
	 */
	private Bitmap sharpen(Bitmap src, double weight) {
		double[][] SharpConfig = new double[][] { { 0, -2, 0 },
				{ -2, weight, -2 }, { 0, -2, 0 } };
		ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
		convMatrix.applyConfig(SharpConfig);
		convMatrix.Factor = weight - 8;
		return ConvolutionMatrix.computeConvolution3x3(src, convMatrix);
	}
}
