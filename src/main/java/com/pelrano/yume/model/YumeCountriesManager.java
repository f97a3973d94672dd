/*
 * Keeps a list of YumeCountry entries, saves it as Gson JSON in private SharedPreferences, and
 * answers name-to-id and id-to-name lookups over it. The list is null after the no-arg
 * constructor, so loadCountries or setCountries must run before any lookup or save. The Parcel
 * constructor fills the list from the typed list that writeToParcel writes.
 */
package com.pelrano.yume.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class YumeCountriesManager implements Parcelable {
	
	public static final String COUNTRIES_PARCELABLE = "countriesParcelable";
	
	private List<YumeCountry> countries;
	
	public YumeCountriesManager() {
		super();
	}

	public YumeCountriesManager(Parcel in) {
		countries = new ArrayList<YumeCountry>();
		// Reads the entries with YumeCountry.CREATOR in the order writeTypedList wrote them.
		in.readTypedList(countries, YumeCountry.CREATOR);
	}

	public List<YumeCountry> getCountries() {
		return countries;
	}

	public void setCountries(List<YumeCountry> countries) {
		this.countries = countries;
	}
	
	public void saveCountries(Context context){
    	Gson gson = new Gson();
    	String jsonCountries = gson.toJson(countries);
		// commit writes synchronously, so the data is stored when this returns; loadCountries
		// reads the same preferences file and key.
		context.getSharedPreferences("com.pelrano.SAVED_DATA", Context.MODE_PRIVATE).edit()
				.putString("countriesData", jsonCountries).commit();
	}
	
	public void loadCountries(Context context){
		String jsonCountries = context.getSharedPreferences("com.pelrano.SAVED_DATA", Context.MODE_PRIVATE)
				.getString("countriesData", null);
		if(jsonCountries != null){
	        // The anonymous TypeToken subclass keeps the List<YumeCountry> element type, which
	        // erasure would otherwise drop, so Gson builds YumeCountry objects.
	        Type type = new TypeToken<List<YumeCountry>>(){}.getType();
	        Gson gson = new Gson();
			countries = gson.fromJson(jsonCountries, type);
		}else{
			// With nothing saved yet, the list becomes empty rather than null, so every lookup
			// returns its miss value of -1 or null.
			countries = new ArrayList<YumeCountry>();
		}
	}
	
	public List<String> getCountryNames(){
		List<String> names = new ArrayList<String>();
		for (YumeCountry cnt : countries) {
			names.add(cnt.getName());
		}
		return names;
	}
	
	public List<String> getCountryNamesEN(){
		List<String> names = new ArrayList<String>();
		for (YumeCountry cnt : countries) {
			names.add(cnt.getName_en());
		}
		return names;
	}
	
	public int getIdForName(String name){
		for (YumeCountry cnt : countries) {
			// Linear scan where the first country whose name equals the argument wins; a null
			// argument throws, because equals is called on it.
			if(name.equals(cnt.getName())){
				return cnt.getId();
			}
		}
		return -1;
	}
	
	public int getIdForName_en(String name){
		for (YumeCountry cnt : countries) {
			if(name.equals(cnt.getName_en())){
				return cnt.getId();
			}
		}
		return -1;
	}
	
	public String getNameForId(int id){
		for (YumeCountry cnt : countries) {
			if(id == cnt.getId()){
				return cnt.getName();
			}
		}
		return null;
	}
	
	public String getNameENForId(int id){
		for (YumeCountry cnt : countries) {
			if(id == cnt.getId()){
				return cnt.getName_en();
			}
		}
		return null;
	}
	
	/**
	 * Marks only the first matching country as selected and never clears any earlier selection; an
	 * unknown id changes nothing.
	 */
	public void setSelectedCountry(int id){
		for (YumeCountry cnt : countries) {
			if(id == cnt.getId()){
				cnt.setSelected(true);
				return;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(countries);		
	}

	public static final Parcelable.Creator<YumeCountriesManager> CREATOR = new Parcelable.Creator<YumeCountriesManager>() {
		public YumeCountriesManager createFromParcel(Parcel in) {
			return new YumeCountriesManager(in);
		}

		public YumeCountriesManager[] newArray(int size) {
			return new YumeCountriesManager[size];
		}
	};

}
