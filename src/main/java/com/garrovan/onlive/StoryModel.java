/*
 * Holds one organisation entry (id, domain, display name, picture url, count and verified flag)
 * and is Parcelable, so a list of entries can be passed in an Intent bundle. writeToParcel and the
 * Parcel constructor must handle the fields in the same order; changing one without the other
 * shifts every later field.
 */
package com.garrovan.onlive;

import android.os.Parcel;
import android.os.Parcelable;

public class StoryModel implements Parcelable {

    String id, domain, name, ppurl;
    int count;
    boolean verified;

    public StoryModel(String id, String domain, String name, String ppurl, Long count, boolean verified){
        this.id = id;
        this.domain = domain;
        this.name = name;
        this.ppurl = ppurl;
        // The count goes from Long to String to int. A null count becomes "null" and makes
        // parseInt throw NumberFormatException, as does a value beyond int range such as
        // 3000000000.
        this.count = Integer.parseInt(String.valueOf(count));
        this.verified = verified;
    }

    protected StoryModel(Parcel in) {
        id = in.readString();
        domain = in.readString();
        name = in.readString();
        ppurl = in.readString();
        count = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        verified = in.readByte() != 0;
    }

    /**
     * Android looks up CREATOR to rebuild instances, for example when getParcelableArrayList reads
     * the list in the viewer.
     */
    public static final Creator<StoryModel> CREATOR = new Creator<StoryModel>() {
        @Override
        public StoryModel createFromParcel(Parcel in) {
            return new StoryModel(in);
        }

        @Override
        public StoryModel[] newArray(int size) {
            return new StoryModel[size];
        }
    };

    public String getId(){
        return id;
    }

    public String getDomain(){
        return domain;
    }

    public int getCount(){
        return count;
    }

    public String getName(){
        return name;
    }

    public String getPpurl(){
        return ppurl;
    }

    public boolean isVerified(){
        return verified;
    }

    @Override
    public int describeContents() {
        // 0 means none of the contents are file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.domain);
        parcel.writeString(this.name);
        parcel.writeString(this.ppurl);
        parcel.writeInt(this.count);
        parcel.writeByte((byte) (this.verified? 1 : 0));
    }
}
