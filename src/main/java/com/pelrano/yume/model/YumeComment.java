/*
 * Carries one comment with its author's name and picture, the text, and the raw and display dates.
 * Gson fills the server's comments, and the constructor builds a comment written on this device
 * before any server copy exists.
 */
package com.pelrano.yume.model;

import com.pelrano.yume.utils.Utils;

/**
 * A comment on an item, a request or a user, as the server sends it (Gson: field names are the
 * JSON keys).
 */
public class YumeComment {

	private String username;
	private String userImg;
	private String comment;
	private int targetId;
	private int userId;
	private String creationDate;
	private String formattedDate;

	/**
	 * A comment just written on this device: targetId is the commented item or user, userId the
	 * author. Its date is now.
	 */
	public YumeComment(String username, String userImg, String comment, int targetId, int userId) {
		super();
		this.username = username;
		this.userImg = userImg;
		this.comment = comment;
		this.targetId = targetId;
		this.userId = userId;
		// creationDate stays null for such a comment; only the display date is set, and
		// setFormattedDate can replace it later.
		formattedDate = Utils.getFormattedDate(null, "");
	}

	public String getUsername() {
		return username;
	}

	public String getUserImg() {
		return userImg;
	}

	public String getComment() {
		return comment;
	}

	public int getUserId() {
		return userId;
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
}
