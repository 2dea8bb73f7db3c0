package com.dalbemex.danke.reminder.model;

import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.InviteStatus;
import com.dalbemex.danke.reminder.enums.TaskStampType;

import java.util.List;

/**
 * 任务
 */
public class Task {
  // 主键Local
  public long taskId;
  // 主键Global
  public Long serverId;
  // 标题
  public String subject;
  // 提醒类型
  public TaskStampType stampType;
  // 提醒类型的值: drawable resource name, or the photo file name under Config.getStampTempPath()
  public String stampValue;
  // 触点
  @Deprecated
  public Alarm alarm;
  // 重复
  public Repeat repeat;
  // 参与人
  public List<Attendee> attendees;
  // 地点
  public String place;
  // 创建时间
  public long creationTime;
  // 笔记
  public List<Notes> notes;
  // 状态
  public Integer status;
  // 数据Hash
  public Integer dataHash;
  // 从Google Task来的数据Hash
  public Integer gtaskDataHash;
  // 组模式
  public GroupMode group;
  // 分类Id
  public int categoryId;
  // 创建者Id
  public Long creator;
  // 开始时间
  public Long startTime;
  // 截止时间
  public Long dueTime;
  // 到期提醒类型
  public int remind_type;
  // 是否已经发出通知
  public boolean isNotifyed;
  /**
   * remindRing starts null until a ring is assigned.
   */
  public RemindRing remindRing;
  // 调用系统提供声音方式
  public Integer ringWay;
  // 声音大小
  public Integer ringVolume;
  // 静音
  public boolean ringInSilent;
  // 渐开提醒
  public boolean ringIsRise;
  // 外部强制改变的时间
  public long tmpStartTime;
  // 表明是否重要日子任务
  public boolean isImportantDay;
  // 农历是否闰月
  public Boolean lunarIsLeap;
  // 农历月
  public Integer lunarMonth;
  // 农历日
  public Integer lunarDay;
  // 农历年
  public Integer lunarYear;
  // 是否农历
  public boolean isLunar;
  // 公历月
  public Integer solarMonth;
  // 公历日
  public Integer solarDay;
  // 公历年
  public Integer solarYear;
  public Integer molds;
  // 是否为自己的任务
  public boolean isOwner;
  // 服务器版本
  public Integer serverVersion;
  // 是否开启地点提醒
  public boolean locationReminde;
  // 经纬度地址坐标
  public Double placeLatitude;
  /**
   * Paired with placeLatitude; both are boxed and null when no coordinates are set.
   */
  public Double placeLongitude;
  // 是否震动提示
  public boolean isVibrate;
  // 提前多久
  public Integer preCount;
  // 提前多久单位
  public Integer preUnit;
  // 自定义提前时间
  public boolean preIsCustom;
  // 上次地点提醒时间
  public Long lrTime;
  // 生日忽略
  public boolean birthIgnore;
  /**
   * Boxed, so null when unset.
   */
  public Integer sleepTimeType;
  // 任务邀请状态
  public InviteStatus inviteStatus;
  /**
   * Fields from here down start at zero or the empty string instead of null.
   */
  public int typeIconId = 0;
  public String currentDay = "";
  public String afterDayName = "";
  public int textColorId = 0;
  public int leftTypeId = 0;
  public int rightDayTextSize = 0;
  public int detailHeight = 0;
}
