/*
 * Parcelable description of a reminder ring: title, path, source type, pinyin and duration.
 */
package com.dalbemex.danke.reminder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RemindRing implements Parcelable {
  
  public String ringTitle;
  public String ringPath;
  public RingType type;
  public String pinyin;
  public long duration;
  
  public enum RingType {
    System, AppResource, Music,
  }
  
  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o == null) {
      return result;
    }
    if (this == o) {
      result = true;
      return result;
    }
    
    if (o instanceof RemindRing) {
      RemindRing other = (RemindRing) o;
      // Two rings are equal when their types match and their paths match, with null matching only
      // null. Two AppResource rings are also equal whatever their paths, for example two with
      // different paths.
      if ((type == other.type
          && (ringPath == null ? other.ringPath == null : ringPath.equals(other.ringPath)))
          || (type == RingType.AppResource && other.type == RingType.AppResource)) {
        result = true;
      }
    }
    return result;
  }
  
  public static final Parcelable.Creator<RemindRing> CREATOR = new Parcelable.Creator<RemindRing>() {
    @Override
    public RemindRing[] newArray(int size) {
      return new RemindRing[size];
    }
    
    @Override
    public RemindRing createFromParcel(Parcel source) {
      return new RemindRing(source);
    }
  };
  
  public RemindRing() {
    
  }
  
  public RemindRing(Parcel in) {
    this.ringTitle = in.readString();
    this.ringPath = in.readString();
    // The int is matched against each constant's ordinal; a value that matches none leaves type
    // null.
    int type_value = in.readInt();
    if (type_value == RingType.AppResource.ordinal()) {
      this.type = RingType.AppResource;
    } else if (type_value == RingType.System.ordinal()) {
      this.type = RingType.System;
    } else if (type_value == RingType.Music.ordinal()) {
      this.type = RingType.Music;
    }
    this.pinyin = in.readString();
    this.duration = in.readLong();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(ringTitle);
    dest.writeString(ringPath);
    // type must be set before writing, since its ordinal is written here. The write order must
    // match the Parcel constructor.
    dest.writeInt(type.ordinal());
    dest.writeString(pinyin);
    dest.writeLong(duration);
  }
  
}
