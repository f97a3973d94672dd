/*
 * Describes a listed item: its text, category, owner, trade flags, price, location, image URLs
 * with their md5 parts, and removal state, and passes it between components as a Parcelable. The
 * trade flags are stored as ints and exposed as booleans, and items compare equal by itemId alone.
 * downloadItemShareableImage fetches the item's first image and saves it as a JPEG in the public
 * Downloads folder.
 */
package com.pelrano.yume.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrano.yume.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class YumeItem implements Parcelable {
	
	/**
	 * Because the file name is fixed, each call overwrites the image saved by the previous one.
	 */
	public static final String SHAREABLE_IMAGE_FILENAME = "itemShareableImg.jpg";
	
	public static final int ITEM_DELETED = 0;
	public static final int ITEM_SOLD = 1;
	public static final int ITEM_CHANGED = 2;
	
	private int itemId;
	private String name;
	private String description;
	private int category;
	private int network;
	private int swap;
	private int share;
	private int sell;
	private int numLikes;
	private int buy;
	private String price;
	/**
	 * Both coordinates start at 0.0 because the field constructor never sets them, and
	 * writeToParcel unboxes them.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	private List<String> imgs;
	private List<String> md5;
	
	private String username;
	private String userImg;
	private int userId;
	
	private int userLike;
	
	private String removalDate;
	private int removalStatus;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. numLikes and userLike are not
	 * in the parcel, so they come back as 0.
	 */
	public YumeItem(Parcel in) {
	   	setItemId(in.readInt());
	   	setName(in.readString());
	   	setDescription(in.readString());
	   	setCategory(in.readInt());
	   	setUsername(in.readString());
	   	setUserImg(in.readString());
	   	setUserId(in.readInt());
	   	setNetwork(in.readInt());
	   	setSwap(in.readInt());
	   	setShare(in.readInt());
	   	setSell(in.readInt());
	   	setBuy(in.readInt());
	   	setPrice(in.readString());
	   	setLatitude(in.readDouble());
	   	setLongitude(in.readDouble());
	   	imgs = new ArrayList<String>();
	   	in.readStringList(imgs);
	   	md5 = new ArrayList<String>();
	   	in.readStringList(md5);
	   	setRemovalDate(in.readString());
	   	setRemovalStatus(in.readInt());
	}

	/**
	 * itemId is not set here and stays 0 until setItemId is called, so all items built this way
	 * are equal to each other under equals.
	 */
	public YumeItem(String name, String description, int category, String username, String userImg, int userId, int network, int swap, int share, int sell, int buy, String price, List<String> imgs, List<String> md5, String remDate, int remStatus) {
		super();
		this.name = name;
		this.description = description;
		this.category = category;
		this.username = username;
		this.userImg = userImg;
		this.userId = userId;
		this.network = network;
		this.swap = swap;
		this.share = share;
		this.sell = sell;
		this.buy = buy;
		this.price = price;
		this.imgs = imgs;
		this.md5 = md5;
		this.removalDate = remDate;
		this.removalStatus = remStatus;
	}
	
	public int getUserLike() {
		return userLike;
	}

	public void setUserLike(int userLike) {
		this.userLike = userLike;
	}

	public int getItemId() {
		return itemId;
	}
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getNetwork() {
		return network;
	}
	public void setNetwork(int network) {
		this.network = network;
	}
	public boolean getSwap() {
		// Only the stored value 1 reads as true; for example, setSwap(2) makes getSwap return
		// false. The same holds for share, sell and buy.
		return swap == 1 ? true : false;
	}
	public void setSwap(boolean swap) {
		this.swap = swap ? 1 : 0;
	}
	/**
	 * The int overload lets the Parcel constructor restore the raw stored value unchanged.
	 */
	public void setSwap(int swap) {
		this.swap = swap;
	}
	public boolean getShare() {
		return share == 1 ? true : false;
	}
	public void setShare(boolean share) {
		this.share = share ? 1 : 0;
	}
	public void setShare(int share) {
		this.share = share;
	}
	public boolean getSell() {
		return sell == 1 ? true : false;
	}
	public void setSell(boolean sell) {
		this.sell = sell ? 1 : 0;
	}
	public void setSell(int sell) {
		this.sell = sell;
	}
	public boolean getBuy() {
		return buy == 1 ? true : false;
	}
	public void setBuy(boolean buy) {
		this.buy = buy ? 1 : 0;
	}
	public void setBuy(int buy) {
		this.buy = buy;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	
	public List<String> getImgs() {
		return imgs;
	}
	public void setImgs(List<String> imgs) {
		this.imgs = imgs;
	}
	
	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}
	
	public List<String> getMd5() {
		return md5;
	}

	public void setMd5(List<String> md5) {
		this.md5 = md5;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public String getRemovalDate() {
		return removalDate;
	}

	public void setRemovalDate(String removalDate) {
		this.removalDate = removalDate;
	}

	public int getRemovalStatus() {
		return removalStatus;
	}

	public void setRemovalStatus(int removalStatus) {
		this.removalStatus = removalStatus;
	}
	
	@Override
	public boolean equals(Object o){
		if(o == null || !(o instanceof YumeItem)){
			return false;
		}
		YumeItem objItem = (YumeItem) o;
		// Only itemId is compared, so two items with the same id but different names or prices are
		// equal.
		if(itemId == objItem.itemId)
			return true;
		else
			return false;
	}

	@Override
	public int hashCode(){
		// Equal items share their itemId, so they hash alike
		return itemId;
	}
	
	/**
	 * Returns the written file, or null when the item has no images, external storage is not
	 * writable, the image cannot be decoded, or reading or writing fails, including running out of
	 * memory.
	 */
	public File downloadItemShareableImage(Context context){
		InputStream input = null;
	    OutputStream output = null;
	    File file = null;
	    try {
	    	// With a non-empty md5 list, the URL is the first image entry followed directly by the
	    	// first md5 entry, so "a/" and "b" give "a/b". Otherwise the first image entry is used
	    	// alone.
	    	if((md5 != null) && (!md5.isEmpty()))
	    		input = new URL(imgs.get(0)+md5.get(0)).openStream();  //We will download the first image of the item...
	    	else if((imgs != null) && (!imgs.isEmpty()))
	    		input = new URL(imgs.get(0)).openStream();  //We will download the first image of the item...
	    	else
	    		return null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inInputShareable = true;
			// These two flags let older Android versions purge the decoded pixels under memory
			// pressure; newer versions ignore them.
			opts.inPurgeable = true;
			opts.inTempStorage = new byte[16 * 1024];  //16kb for temporary storage
			Bitmap downloadBitmap = BitmapFactory.decodeStream(new BufferedInputStream(input), null, opts);
	    		    	
		    /* Checks if external storage is available for read and write */
		    if (Utils.isExternalStorageWritable()) {
		    	//We will always store the image in the same location.
		    	file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SHAREABLE_IMAGE_FILENAME);
		    	if(file.exists())
		    		file.delete();
		    	output = new FileOutputStream(file);
			    // JPEG quality is 90 out of 100. A null bitmap means decodeStream could not read
			    // the image.
			    if(downloadBitmap != null)
				    downloadBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
			    else
			    	return null;
		    }else{
		    	return null;
		    }	    	
	    } catch (IOException e) {
	    	return null;
	    }
	    catch(java.lang.OutOfMemoryError e){
	    	return null;
	    }finally{
	        // Both streams are closed on every path, including the early returns. Close errors are
	        // ignored because the result is already decided.
	        try {
	            if(output!=null)
	                output.close();
	            if(input!=null)
	                input.close();
	        } catch (IOException ignored) {
	        }
	    }
	    return file;
	}
	
    @Override
	public int describeContents(){
    	return 0;
    }
    
    @Override
    public void writeToParcel (Parcel dest, int flags){
    	// The write order must match the Parcel constructor field for field, so a new field goes
    	// at the same position in both.
    	dest.writeInt(itemId);
    	dest.writeString(name);
    	dest.writeString(description);
    	dest.writeInt(category);
    	dest.writeString(username);
    	dest.writeString(userImg);
    	dest.writeInt(userId);
    	dest.writeInt(network);
    	dest.writeInt(swap);
    	dest.writeInt(share);
    	dest.writeInt(sell);
    	dest.writeInt(buy);
    	dest.writeString(price);  
    	dest.writeDouble(latitude);
    	dest.writeDouble(longitude);
    	dest.writeStringList(imgs);
    	dest.writeStringList(md5);
    	
    	dest.writeString(removalDate);
    	dest.writeInt(removalStatus);
    }
    
    public static final Parcelable.Creator<YumeItem> CREATOR = new Parcelable.Creator<YumeItem>() {
        public YumeItem createFromParcel(Parcel in) {
            return new YumeItem(in);
        }

        public YumeItem[] newArray(int size) {
            return new YumeItem[size];
        }
    };

	public int getNumLikes() {
		return numLikes;
	}
	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}
}
