/*
 * Carries a country between components as a Parcelable, and is also read by Gson from the server's
 * countries list, so its field names are the JSON keys. writeToParcel and the Parcel constructor
 * must keep the same field order, and CREATOR is how Android rebuilds it.
 */
package com.pelrano.yume.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country with its Spanish and English names. Id -1 marks a letter header in the countries list.
 */
public class YumeCountry implements Parcelable {

	private int id;
	private String name;
	private String name_en;
	/**
	 * A flag the app can change through setSelected, kept in the parcel too.
	 */
	private boolean selected;

	public YumeCountry(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads must follow writeToParcel's order exactly.
	 */
	public YumeCountry(Parcel in) {
		id = in.readInt();
		name = in.readString();
		name_en = in.readString();
		// A Parcel has no boolean write here, so the flag travels as the int 1 or 0.
		selected = in.readInt() == 1;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getName_en() {
		return name_en;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(name_en);
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<YumeCountry> CREATOR = new Parcelable.Creator<YumeCountry>() {
		public YumeCountry createFromParcel(Parcel in) {
			return new YumeCountry(in);
		}

		public YumeCountry[] newArray(int size) {
			return new YumeCountry[size];
		}
	};
}
