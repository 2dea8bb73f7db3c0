/*
 * Parcelable record linking a getup entry to a task, holding a cycle string, its cycle type and a
 * sleep time type.
 */
package com.dalbemex.danke.reminder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalbemex.danke.reminder.util.StringUtil;

public class GetupObj implements Parcelable {
  public long getupId;
  public long taskId;
  public String cycle;
  public int cycle_type;//0 为week 1 为month
  public int sleeptimeType;

  
  public static final Parcelable.Creator<GetupObj> CREATOR = new Parcelable.Creator<GetupObj>() {
    @Override
    public GetupObj[] newArray(int size) {
      return new GetupObj[size];
    }

    @Override
    public GetupObj createFromParcel(Parcel source) {
      return new GetupObj(source);
    }
  };

  public GetupObj() {
  }

  /**
   * Reads fields in the exact order writeToParcel writes them: two longs, a string, then two ints.
   * Changing one side without the other shifts every later field.
   */
  public GetupObj(Parcel in) {
    getupId = in.readLong();
    taskId = in.readLong();
    cycle = in.readString();
    cycle_type = in.readInt();
    sleeptimeType = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(getupId);
    dest.writeLong(taskId);
    dest.writeString(cycle);
    dest.writeInt(cycle_type);
    dest.writeInt(sleeptimeType);
  }
  @Override
  public boolean equals(Object obj)
  {
      if(obj != null)
      {
          GetupObj m_obj = (GetupObj)obj;
          // Both ids and both ints must match. The cycle strings match when both are null or both
          // are non-empty and equal, so two empty strings, or an empty string against null, make
          // the objects unequal.
          if(getupId == m_obj.getupId &&
                  taskId == m_obj.taskId &&
                  ((cycle == null && m_obj.cycle == null) ||
                   (StringUtil.isNotNullOrEmpty(cycle) && StringUtil.isNotNullOrEmpty(m_obj.cycle) && cycle.equals(m_obj.cycle))) &&
                   cycle_type == m_obj.cycle_type &&
                   sleeptimeType == m_obj.sleeptimeType)
          {
              return true;
          }
      }
      return false;
  }
  
}
