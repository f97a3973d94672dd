/*
 * Carries a user's profile, item, request and bookmark lists, follow lists and 14 notification
 * settings. Gson builds it from the server's JSON, and Parcelable passes it between components,
 * nested users included. The parcel order in writeToParcel and the Parcel constructor must match
 * field for field. getAlerts and setAlerts move the settings as one array with a fixed index
 * order.
 */
package com.pelrano.yume.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the server sends it (Gson: field names are the JSON keys), passed between components
 * as a Parcelable. The item and user lists are changed in place by callers and are never null.
 */
public class YumeUser implements Parcelable {

	private int userId;
	private String name;
	private String email;
	private String imgUrl;
	private String address;
	private String city;
	private String web;
	private String description;
	private String facebookId;
	private int country;
	private double rating;
	/**
	 * Created here, and Gson builds the object through the no-arg constructor, so lists absent
	 * from the JSON start empty instead of null.
	 */
	private List<YumeItem> items = new ArrayList<YumeItem>();
	private List<YumeItem> requests = new ArrayList<YumeItem>();
	private List<YumeItem> bookmarks = new ArrayList<YumeItem>();
	private List<YumeUser> following = new ArrayList<YumeUser>();
	private List<YumeUser> followers = new ArrayList<YumeUser>();
	private String yumerChampionCode;
	private List<YumeUser> yumerChampionReferences = new ArrayList<YumeUser>();
	private int newMessageAlert;
	private int newCommentAlert;
	private int newFriendAlert;
	private int newItemAlert;
	private int newFbFriendAlert;
	private int newFriendItemAlert;
	private int newFriendRequestAlert;
	private int newFollowedRequestAlert;
	private int newCommentCommentedItemAlert;
	private int newCommentBookmarkAlert;
	private int updateCommentedItemAlert;
	private int updateBookmarkAlert;
	private int itemMatchAlert;
	private int requestMatchAlert;

	/**
	 * Used by Gson, so the field initialisers run before the JSON fields are set.
	 */
	public YumeUser() {
		super();
	}

	/**
	 * Reads must follow writeToParcel's order exactly.
	 */
	public YumeUser(Parcel in) {
		userId = in.readInt();
		name = in.readString();
		email = in.readString();
		imgUrl = in.readString();
		address = in.readString();
		city = in.readString();
		web = in.readString();
		description = in.readString();
		facebookId = in.readString();
		country = in.readInt();
		rating = in.readDouble();
		// Field initialisers run before this body, so readTypedList fills the lists already
		// created.
		in.readTypedList(items, YumeItem.CREATOR);
		in.readTypedList(requests, YumeItem.CREATOR);
		in.readTypedList(bookmarks, YumeItem.CREATOR);
		// Nested users are read with this class's own CREATOR, so each one repeats this whole read
		// order.
		in.readTypedList(following, CREATOR);
		in.readTypedList(followers, CREATOR);
		yumerChampionCode = in.readString();
		in.readTypedList(yumerChampionReferences, CREATOR);
		// readIntArray needs an array of exactly the written length, which is 14 because
		// writeToParcel writes getAlerts.
		int[] alerts = new int[14];
		in.readIntArray(alerts);
		setAlerts(alerts);
	}

	public int getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public int getCountry() {
		return country;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public List<YumeItem> getItems() {
		return items;
	}

	public List<YumeItem> getRequests() {
		return requests;
	}

	public List<YumeItem> getBookmarks() {
		return bookmarks;
	}

	public List<YumeUser> getFollowing() {
		return following;
	}

	public List<YumeUser> getFollowers() {
		return followers;
	}

	public String getYumerChampionCode() {
		return yumerChampionCode;
	}

	public List<YumeUser> getYumerChampionReferences() {
		return yumerChampionReferences;
	}

	public int getNewMessageAlert() {
		return newMessageAlert;
	}

	public int getNewCommentAlert() {
		return newCommentAlert;
	}

	public int getNewFriendAlert() {
		return newFriendAlert;
	}

	public int getNewItemAlert() {
		return newItemAlert;
	}

	public int getNewFbFriendAlert() {
		return newFbFriendAlert;
	}

	public int getNewFriendItemAlert() {
		return newFriendItemAlert;
	}

	public int getNewFriendRequestAlert() {
		return newFriendRequestAlert;
	}

	public int getNewFollowedRequestAlert() {
		return newFollowedRequestAlert;
	}

	public int getNewCommentCommentedItemAlert() {
		return newCommentCommentedItemAlert;
	}

	public int getNewCommentBookmarkAlert() {
		return newCommentBookmarkAlert;
	}

	public int getUpdateCommentedItemAlert() {
		return updateCommentedItemAlert;
	}

	public int getUpdateBookmarkAlert() {
		return updateBookmarkAlert;
	}

	public int getItemMatchAlert() {
		return itemMatchAlert;
	}

	public int getRequestMatchAlert() {
		return requestMatchAlert;
	}

	/**
	 * The 14 notification settings, in the order of the settings screen's switches.
	 */
	public int[] getAlerts() {
		// Index order: 0 message, 1 comment, 2 friend, 3 item, 4 Facebook friend, 5 friend item, 6
		// friend request, 7 followed request, 8 commented-item comment, 9 bookmark comment, 10
		// commented-item update, 11 bookmark update, 12 item match, 13 request match. setAlerts
		// reads the same order.
		return new int[] { newMessageAlert, newCommentAlert, newFriendAlert, newItemAlert,
				newFbFriendAlert, newFriendItemAlert, newFriendRequestAlert, newFollowedRequestAlert,
				newCommentCommentedItemAlert, newCommentBookmarkAlert, updateCommentedItemAlert,
				updateBookmarkAlert, itemMatchAlert, requestMatchAlert };
	}

	/**
	 * Needs at least 14 elements, or it throws ArrayIndexOutOfBoundsException; extra elements are
	 * ignored. For example, a[0] sets newMessageAlert and a[13] sets requestMatchAlert.
	 */
	public void setAlerts(int[] a) {
		newMessageAlert = a[0];
		newCommentAlert = a[1];
		newFriendAlert = a[2];
		newItemAlert = a[3];
		newFbFriendAlert = a[4];
		newFriendItemAlert = a[5];
		newFriendRequestAlert = a[6];
		newFollowedRequestAlert = a[7];
		newCommentCommentedItemAlert = a[8];
		newCommentBookmarkAlert = a[9];
		updateCommentedItemAlert = a[10];
		updateBookmarkAlert = a[11];
		itemMatchAlert = a[12];
		requestMatchAlert = a[13];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userId);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(imgUrl);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(web);
		dest.writeString(description);
		dest.writeString(facebookId);
		dest.writeInt(country);
		dest.writeDouble(rating);
		// Each typed list is written through its elements' own writeToParcel; the lists are never
		// null here because they are always initialised and have no setters.
		dest.writeTypedList(items);
		dest.writeTypedList(requests);
		dest.writeTypedList(bookmarks);
		dest.writeTypedList(following);
		dest.writeTypedList(followers);
		// The champion code sits between the follower list and the references list, and the Parcel
		// constructor reads it at the same point.
		dest.writeString(yumerChampionCode);
		dest.writeTypedList(yumerChampionReferences);
		// Written through getAlerts, so the array has the same order and length that the Parcel
		// constructor hands to setAlerts.
		dest.writeIntArray(getAlerts());
	}

	/**
	 * Also used by the Parcel constructor for the nested following, follower and reference lists.
	 */
	public static final Parcelable.Creator<YumeUser> CREATOR = new Parcelable.Creator<YumeUser>() {
		public YumeUser createFromParcel(Parcel in) {
			return new YumeUser(in);
		}

		public YumeUser[] newArray(int size) {
			return new YumeUser[size];
		}
	};
}
