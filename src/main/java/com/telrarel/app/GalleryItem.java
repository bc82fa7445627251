/*
 * Parcelable value pairing a sketch id with the path of its image file. It lets gallery items pass
 * through Intents and dialog arguments. The id may be null, so the parcel form writes a presence
 * byte before the id.
 */
package com.telrarel.app;

import android.os.Parcel;
import android.os.Parcelable;

public class GalleryItem implements Parcelable {
	private Long id;
	private String path;

	public GalleryItem(Long id, String path) {
		this.id = id;
		this.path = path;
	}

	String getPath() {
		return path;
	}


	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return "GalleryItem{" + "mId='" + id + '\'' +
				", mBitmapPath='" + path + '\'' + '}';
	}

	public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
		@Override
		public GalleryItem createFromParcel(Parcel in) {
			return new GalleryItem(in);
		}

		@Override
		public GalleryItem[] newArray(int size) {
			return new GalleryItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A leading 0 byte stands for a null id and 1 means a long follows. The Parcel constructor
		// must read the flag, the id and the path in this same order.
		if (id == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(id);
		}
		dest.writeString(path);
	}

	protected GalleryItem(Parcel in) {
		if (in.readByte() == 0) {
			id = null;
		} else {
			id = in.readLong();
		}
		path = in.readString();
	}
}
