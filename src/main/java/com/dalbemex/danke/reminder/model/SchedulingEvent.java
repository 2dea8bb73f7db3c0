/*
 * Plain holder of a scheduling event: title, description, type, participating friend or contact,
 * state, task id and photos.
 */
package com.dalbemex.danke.reminder.model;

public class SchedulingEvent {
  public Integer id;
  public String title;
  public String des;
  public Integer type;  //0日程，1备忘录，2加密日程
  public Integer friendId;  //参与好友
  public Integer contactId; //参与联系人
  public String userName;
  public Integer state;
  public Integer taskId;
  public String photoUri;
  public String photoLocal;
}
