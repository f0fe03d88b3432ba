/*
 * Parcelable record of one browsing event: a key, a numeric kind, a domain, a url, a name and a
 * time. All fields are public, exposed to Gson and kept from code shrinking. Instances pass
 * between components through a Parcel, and NavigationsActivity filters them by kind and joins
 * domain and url into a link.
 */
package com.pelrelio.teacher;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;

public class NavEvent implements Parcelable {
	@Keep
	@Expose
	public String key;
	@Keep
	@Expose
	public int kind;
	@Keep
	@Expose
	public String domain;
	@Keep
	@Expose
	public String url;
	@Keep
	@Expose
	public String name;
	@Keep
	@Expose
	public String time;

	public NavEvent(String key, int kind, String domain, String url, String name, String time) {
		setKey(key);
		setKind(kind);
		setDomain(domain);
		setUrl(url);
		setName(name);
		setTime(time);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other scrambles every field after the change.
	 */
	protected NavEvent(Parcel in) {
		key = in.readString();
		kind = in.readInt();
		domain = in.readString();
		url = in.readString();
		name = in.readString();
		time = in.readString();
	}

	/**
	 * Required by Parcelable to rebuild single instances and arrays from a Parcel.
	 */
	public static final Creator<NavEvent> CREATOR = new Creator<NavEvent>() {
		@Override
		public NavEvent createFromParcel(Parcel in) {
			return new NavEvent(in);
		}

		@Override
		public NavEvent[] newArray(int size) {
			return new NavEvent[size];
		}
	};

	public String getDomain() {
		return domain;
	}
	public int getKind() {
		return kind;
	}
	public String getName() {
		return name;
	}
	public String getTime() {
		return time;
	}
	public String getUrl() {
		return url;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setKind(int kind) {
		this.kind = kind;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeInt(kind);
		dest.writeString(domain);
		dest.writeString(url);
		dest.writeString(name);
		dest.writeString(time);
	}
}
