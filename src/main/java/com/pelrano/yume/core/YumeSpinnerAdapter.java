/*
 * Spinner adapter over a list of strings that draws both the closed spinner and its drop-down rows
 * as the single TextView of spinner_item, differing only in vertical padding.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelrano.yume.R;

import java.util.List;

public class YumeSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	private LayoutInflater mInflater;
	private int dp18;
	private int dp12;
	private int dp6;
	
	public YumeSpinnerAdapter(Context context, List<String> objects) {
		super(context, R.layout.spinner_item, objects);
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Density-independent sizes are converted to pixels once here, and the cast truncates. For
		// example, 18dp at density 1.5 becomes 27 px, and 6dp at density 2.625 becomes 15 px
		// rather than 15.75.
		this.dp18 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, context.getResources().getDisplayMetrics());
		this.dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, context.getResources().getDisplayMetrics());
		this.dp6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, context.getResources().getDisplayMetrics());
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent, true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent, false);
	}
	
	public View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
		TextView spinnerTextView = null;
		if (convertView == null) {
			// The layout's root must be a TextView, since the result is cast to one below. With a
			// null parent, the root's XML layout parameters are not applied.
			convertView = this.mInflater.inflate(R.layout.spinner_item, null);
		}
		spinnerTextView = (TextView) convertView;
		
		// Padding is set on every call so a recycled view always gets 12dp top and bottom in the
		// drop-down and 6dp in the closed spinner, with 18dp on each side.
		spinnerTextView.setPadding(this.dp18, isDropDown ? this.dp12 : this.dp6, this.dp18, isDropDown ? this.dp12 : this.dp6);
		
		spinnerTextView.setText(getItem(position));
		return spinnerTextView;
	}
	
}
