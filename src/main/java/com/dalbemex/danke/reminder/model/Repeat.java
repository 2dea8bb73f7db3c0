/*
 * Describes how a task repeats: a RepeatEnum type, a rate, a key value, an end type and end key,
 * and a custom flag. Getters substitute defaults for null fields (ONCE, rate 1, key 0, Never, 0L,
 * false). Both writeToParcel and equals go through those getters, so a field left null behaves
 * like its default. The Parcel CREATOR reads values back in the same order writeToParcel writes
 * them.
 */
package com.dalbemex.danke.reminder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;

import java.util.Calendar;

public class Repeat implements Parcelable {
  
  private RepeatEnum type;
  private Integer rate;
  private Integer repeatKey;
  private EndType endType;
  private Long endKey;
  private Boolean isCustom;
  public static final Parcelable.Creator<Repeat> CREATOR = new Parcelable.Creator<Repeat>() {
    @Override
    public Repeat createFromParcel(Parcel source) {
      // Fields are rebuilt through setters in write order: type, rate, repeat key, end type, end
      // key, then the custom flag stored as 1 or 0.
      Repeat re = new Repeat();
      re.setType(RepeatEnum.getRepeat(source.readInt()));
      re.setRate(source.readInt());
      re.setRepeatKey(source.readInt());
      re.setEndType(EndType.getEndType(source.readInt()));
      re.setEndKey(source.readLong());
      int custom = source.readInt();
      if (custom == 1) {
        re.setIsCustom(true);
      } else {
        re.setIsCustom(false);
      }
      return re;
    }
    
    @Override
    public Repeat[] newArray(int size) {
      return new Repeat[size];
    }
  };
  
  private static final Integer DEFAULT_RATE = 1;
  private static final Integer DEFAULT_REPEAT_KEY = 0;
  
  public Repeat() {
    this(RepeatEnum.ONCE);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The getters keep null fields out of the parcel, and a rate of 0 or less is written as 1.
    dest.writeInt(this.getType().getValue());
    dest.writeInt(this.getRate());
    dest.writeInt(this.getRepeatKey());
    dest.writeInt(this.getEndType().getValue());
    dest.writeLong(this.getEndKey());
    if (this.getIsCustom()) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
  }
  
  public Repeat(RepeatEnum type) {
    if (type != null) {
      this.type = type;
    } else {
      this.type = RepeatEnum.ONCE;
    }
  }
  
  /**
   * Resets rate to 1 and end type to Never. For ONCEPERWEEK it sets the single bit for startTime's
   * weekday: DAY_OF_WEEK counts from Sunday = 1, so a Wednesday start gives w = 3 and repeatKey =
   * 8. ONCEPERMONTH sets the key to 0, and other types keep their current key.
   */
  public void changeTypeToDefault(RepeatEnum type, long startTime) {
    this.type = type;
    this.rate = DEFAULT_RATE;
    switch (type) {
      case ONCEPERWEEK:
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        this.repeatKey = 1 << w;
        break;
      case ONCEPERMONTH:
        repeatKey = DEFAULT_REPEAT_KEY;
        break;
      default:
        break;
    }
    this.endType = EndType.Never;
  }
  
  public RepeatEnum getType() {
    return this.type != null ? this.type : RepeatEnum.ONCE;
  }
  
  public void setType(RepeatEnum type) {
    this.type = type;
  }
  
  public Integer getRate() {
    return this.rate != null && this.rate > 0 ? this.rate : DEFAULT_RATE;
  }
  
  public void setRate(Integer rate) {
    this.rate = rate;
  }
  
  public Integer getRepeatKey() {
    return repeatKey != null ? repeatKey : DEFAULT_REPEAT_KEY;
  }
  
  public void setRepeatKey(Integer repeatKey) {
    this.repeatKey = repeatKey;
  }
  
  /**
   * 设置或清除repeatKey中第dayOfWeek位（星期几）
   */
  public void setRepeatKeyWithDayOfWeek(int dayOfWeek, boolean isEnabled) {
    // Accepts indexes 0 to Calendar.SATURDAY and ignores anything else. Example: starting from key
    // 0, enabling 2 gives 4, and disabling 2 again gives 0.
    if (dayOfWeek < 0 || dayOfWeek > Calendar.SATURDAY) {
      return;
    }
    if (this.repeatKey == null) {
      this.repeatKey = 0;
    }
    if (isEnabled) {
      this.repeatKey |= 1 << dayOfWeek;
    } else {
      this.repeatKey &= ~(1 << dayOfWeek);
    }
  }
  
  public boolean getDayOfWeekIsEnable(int dayOfWeek) {
    // The shift binds tighter than &, so this tests bit dayOfWeek; a null key means no day is
    // enabled.
    return this.repeatKey != null && (this.repeatKey & 1 << dayOfWeek) != 0;
  }
  
  public EndType getEndType() {
    return endType != null ? endType : EndType.Never;
  }
  
  public void setEndType(EndType endType) {
    this.endType = endType;
  }
  
  public Long getEndKey() {
    return endKey != null ? endKey : Long.valueOf(0L);
  }
  
  public void setEndKey(Long endKey) {
    this.endKey = endKey;
  }
  
  public Boolean getIsCustom() {
    return isCustom != null ? isCustom : false;
  }
  
  public void setIsCustom(Boolean isCustom) {
    this.isCustom = isCustom;
  }
  
  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (this == o) {
      result = true;
    } else if (o != null && o instanceof Repeat) {
      Repeat re = (Repeat) o;
      // Compares through the getters, so a null field equals its default: a Repeat with rate null
      // equals one with rate 1.
      result =
          this.getType().equals(re.getType()) && this.getRepeatKey().equals(re.getRepeatKey())
              && this.getRate().equals(re.getRate()) && this.getEndKey().equals(re.getEndKey())
              && this.getEndType().equals(re.getEndType())
              && this.getIsCustom().equals(re.getIsCustom());
      
    }
    return result;
  }
}
