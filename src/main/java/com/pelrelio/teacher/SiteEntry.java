/*
 * Holds one site's title, URL, kind and state, plus a public sortOrder and selectedIndex, and
 * orders entries by title ignoring case. Only title, URL, kind and state are parcelled, in that
 * order, and the Parcel constructor must read them back in the same order.
 */
package com.pelrelio.teacher;

import android.os.Parcel;
import android.os.Parcelable;

public class SiteEntry implements Comparable<SiteEntry>, Parcelable  {

    private String title;
    private String url;

    private int kind;
    private int state;
    public int sortOrder;
    public int selectedIndex;


    /**
     * sortOrder and selectedIndex are not read, so an unparcelled entry has both at 0, whereas the
     * public constructor sets selectedIndex to -1.
     */
    protected SiteEntry(Parcel in) {
        title = in.readString();
        url = in.readString();
        kind = in.readInt();
        state = in.readInt();
    }

    public static final Creator<SiteEntry> CREATOR = new Creator<SiteEntry>() {
        @Override
        public SiteEntry createFromParcel(Parcel in) {
            return new SiteEntry(in);
        }

        @Override
        public SiteEntry[] newArray(int size) {
            return new SiteEntry[size];
        }
    };

    public SiteEntry(String title, String url,int kind, int state, int sortOrder) {
        setTitle(title);
        setUrl(url);
        setKind(kind);
        setState(state);
        this.sortOrder = sortOrder;
        this.selectedIndex = -1;
    }

    @Override
    public int compareTo(SiteEntry o) {
        // Case is ignored, so "apple" sorts before "Banana"; a null title on this entry or the
        // other one throws.
        return this.getTitle().compareToIgnoreCase(o.getTitle());
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public int getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getTitle());
        parcel.writeString(getUrl());
        parcel.writeInt(getKind());
        parcel.writeInt(getState());
    }


}
