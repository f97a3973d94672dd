/*
 * Holds one chat message (sender name, id and image, text, whether it is the local user's, and two
 * date strings) and moves it between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the seven fields in the same order and with the same types.
 * CREATOR is the entry point the platform uses to rebuild instances from a parcel.
 */
package com.pelrano.yume.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrano.yume.utils.Utils;

public class YumeChatMessage implements Parcelable{
	
	private String username;
	private int userId;
	private String userImg;
	private String mssg;
	private boolean mine;
	private String creationDate;
	private String formattedDate;

	public YumeChatMessage(String username, int userId, String userImg, String mssg, boolean mine) {
		super();
		this.username = username;
		this.userId = userId;
		this.userImg = userImg;
		this.mssg = mssg;
		this.mine = mine;
		// formattedDate comes from Utils.getFormattedDate called with a null first argument. Both
		// field constructors leave creationDate null until setCreationDate is called.
		formattedDate = Utils.getFormattedDate(null, "");
	}
	
	public YumeChatMessage(String username, int userId, String userImg, String mssg, boolean mine, String date) {
		super();
		this.username = username;
		this.userId = userId;
		this.userImg = userImg;
		this.mssg = mssg;
		this.mine = mine;
		// The given date is stored as formattedDate as it is, with no formatting step.
		formattedDate = date;
	}
	
    public YumeChatMessage(Parcel in) {
    	setUsername(in.readString());
    	setUserId(in.readInt());
    	setUserImg(in.readString());
    	setMssg(in.readString());
    	// The boolean travels as an int: 1 means mine, and any other value reads as false.
    	setMine(in.readInt() == 1 ? true : false);
    	setCreationDate(in.readString());
    	setFormattedDate(in.readString());
    }

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public String getMssg() {
		return mssg;
	}

	public void setMssg(String mssg) {
		this.mssg = mssg;
	}

	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}
	
    @Override
	public int describeContents(){
    	return 0;
    }
    
    @Override
    public void writeToParcel (Parcel dest, int flags){
    	dest.writeString(username);
    	dest.writeInt(userId);
    	dest.writeString(userImg);
    	dest.writeString(mssg);
    	dest.writeInt(isMine() ? 1:0);
    	// creationDate may still be null here; Parcel.writeString and readString carry a null
    	// string through intact.
    	dest.writeString(creationDate);
    	dest.writeString(formattedDate);
    }
    
    public static final Parcelable.Creator<YumeChatMessage> CREATOR = new Parcelable.Creator<YumeChatMessage>() {
        public YumeChatMessage createFromParcel(Parcel in) {
            return new YumeChatMessage(in);
        }

        public YumeChatMessage[] newArray(int size) {
            return new YumeChatMessage[size];
        }
    };
	

}
