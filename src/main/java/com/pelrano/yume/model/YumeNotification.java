/*
 * Holds one notification's type, sender, message, referenced user and parameter, with a raw and a
 * display date, all filled by Gson. Identity is the notification id alone, so equals and hashCode
 * let collections treat two copies of one notification as one entry.
 */
package com.pelrano.yume.model;

/**
 * A notification as getNotificationsByUser sends it (Gson: field names are the JSON keys). Two
 * notifications are the same when their ids are.
 */
public class YumeNotification {

	private int notificationId;
	private String pushType;
	private int userId;
	private String userImg;
	private String username;
	private String mssg;
	private int referencedUser;
	private int paramId;
	private String paramName;
	private String creationDate;
	private String formattedDate;

	public int getNotificationId() {
		return notificationId;
	}

	public String getPushType() {
		return pushType;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserImg() {
		return userImg;
	}

	public String getUsername() {
		return username;
	}

	public String getMssg() {
		return mssg;
	}

	public int getReferencedUser() {
		return referencedUser;
	}

	public int getParamId() {
		return paramId;
	}

	public String getParamName() {
		return paramName;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null; for example, two objects with id 7 are equal even if their
		// messages or dates differ.
		return o instanceof YumeNotification && ((YumeNotification) o).notificationId == notificationId;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, so objects that are equal always share a hash, as equals
		// requires.
		return notificationId;
	}
}
