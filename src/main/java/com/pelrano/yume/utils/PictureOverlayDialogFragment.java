/*
 * A title-less dialog with two choices whose taps close the dialog and report the choice to a
 * listener given at construction. The host implements OnPictureOverlayOptionSelectedListener and
 * reacts to either callback, for example by starting the camera or a picker.
 */
package com.pelrano.yume.utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelrano.yume.R;

/**
 * Asks where a picture comes from: the camera or the gallery.
 */
public class PictureOverlayDialogFragment extends DialogFragment {

	public interface OnPictureOverlayOptionSelectedListener {
		void onCameraOptionSelected();

		void onGalleryOptionSelected();
	}

	/**
	 * Set only by the one-argument constructor; a fragment built with the no-argument constructor,
	 * as the system does when it recreates fragments, keeps it null.
	 */
	private OnPictureOverlayOptionSelectedListener listener;

	public PictureOverlayDialogFragment() {
	}

	/**
	 * The listener is held in a field and not in the arguments bundle, so it does not survive a
	 * recreation of the fragment.
	 */
	public PictureOverlayDialogFragment(OnPictureOverlayOptionSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the dialog's content is shown; asking for a window feature later is
		// refused by the window.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.picture_overlay_dialog, container, false);
		view.findViewById(R.id.picture_overlay_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the callback, so whatever the listener opens comes
				// up with the dialog already gone; with a null listener a tap only closes it.
				dismiss();
				if (listener != null)
					listener.onCameraOptionSelected();
			}
		});
		view.findViewById(R.id.picture_overlay_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.onGalleryOptionSelected();
			}
		});
		return view;
	}
}
