/*
 * Parcelable pair of version text and content text, with getters, setters and a two-argument
 * constructor.
 */
package com.dalbemex.danke.reminder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UpgradInfo implements Parcelable{

  private String versionText;
  private String contentText;
  public static final Parcelable.Creator<UpgradInfo> CREATOR =
    new Parcelable.Creator<UpgradInfo>() {
    // Reads versionText and then contentText, the order writeToParcel writes them; swapping either
    // side would swap the two texts.
    public UpgradInfo createFromParcel(Parcel p) {
      UpgradInfo upgradInfo = new UpgradInfo();
      upgradInfo.setVersionText(p.readString()); 
      upgradInfo.setContentText(p.readString()); 
      return upgradInfo;
     }
    public UpgradInfo[] newArray(int size) {
      return new UpgradInfo[size];
     }
   };
  /**
   * createFromParcel needs this no-argument constructor and then fills the fields through the
   * setters.
   */
  public UpgradInfo(){
    
  }
  public UpgradInfo(String versionText,String contentText){
    this.versionText=versionText;
    this.contentText=contentText;
  }
  public String getVersionText() {
    return versionText;
  }  
  public void setVersionText(String versionText) {
    this.versionText=versionText;
  }
  public String getContentText() {
    return contentText;
  }
  public void setContentText(String contentText) {
    this.contentText=contentText;
  }
  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(versionText);
    dest.writeString(contentText);
  }
  
}
