package com.dalbemex.danke.reminder.service.impl;

import android.content.Context;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.RemindRingUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.WifiUtil;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleAttachmentVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleItemVO;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.SystemScheduleVO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PushManager extends Thread implements ConvertCallback, IPushManager {

    private DownloadMyTasksImages downloadMyTaskImages;

    private IDaJsonService jsonService;

    /**
     * 将服务器返回的提醒数据转换为手机端可识别的数据
     * @param context
     * @param taskService
     * @param friendService
     * @param convertCallback
     * @param meId       当前用户的id
     * @param vo
     * @param isAsynDownloadImage 是否异步下载图片
     * @return
     */
    public static Task convertScheduleVOToTask(Context context, TaskService taskService, IFriendDBService friendService,
                                               ConvertCallback convertCallback, Long meId, ScheduleVO vo, boolean isAsynDownloadImage) {
        Task t = taskService.getByServerId(Long.valueOf(vo.getId()));
        if (t == null) {
            t = new Task();
        }
        t.serverId = Long.valueOf(vo.getId());
        t.creator = Long.valueOf(vo.getOwnerId());
        if (t.creator.equals(meId)) {
            t.isOwner = true;
        } else {
            t.isOwner = false;
        }
        if (vo.getPreUnit() != null && vo.getPreValue() != null) {
            t.preUnit = Integer.valueOf(vo.getPreUnit());
            t.preCount = Integer.valueOf(vo.getPreValue());
        }
        if (vo.getPreIsCustom() != null) {
            t.preIsCustom = Boolean.valueOf(vo.getPreIsCustom());
        }
        List<Attendee> attendees = new ArrayList<Attendee>();
        if (vo.getPartners() != null) {
            List<SchedulePartnerVO> vos = vo.getPartners();
            for (SchedulePartnerVO spv : vos) {
                Attendee attendee = new Attendee();
                attendee.name = spv.getName();
                if (spv.getPartnerId() != null) {
                    Friend f = friendService.getFriendByServerId(spv.getPartnerId());
                    if (f != null) {
                        attendee.friend = f;
                    } else {
                        convertCallback.downloadTaskNotFriendPhoto(Long.valueOf(spv.getPartnerId()));
                    }
                    attendee.serverId = Long.valueOf(spv.getPartnerId());
                }
                if (attendee.friend != null) {
                    attendee.type = AttendeeType.FRIEND;
                } else {
                    attendee.type = AttendeeType.OTHER;
                }
                if (StringUtil.isNotNullOrEmpty(spv.getPartnerStatus())) {
                    int value = Integer.valueOf(spv.getPartnerStatus());
                    attendee.status = AttendeeStatus.getAttendeeStatus(value);
                }
                if (!t.isOwner) {//如果是参与者且是自己
                    if (spv.getPartnerId() != null && spv.getPartnerId().equals(meId.toString())) {
                        if (spv.getFeedback() != null && !spv.getFeedback().equals("delete")) {
                            t.status = TaskStatus.valueOf(spv.getFeedback()).getValue();
                        }
                    }
                }
                attendees.add(attendee);
            }
        }
        t.attendees = attendees;
        if (vo.getItems() != null) {
            List<Notes> ns = new ArrayList<Notes>();
            List<ScheduleItemVO> vos = vo.getItems();
            for (ScheduleItemVO siv : vos) {
                Notes n = new Notes();
                n.title = siv.getDescription();
                if (t.taskId > 0) {
                    n.taskId = t.taskId;
                }
                if (siv.getStatus() != null) {
                    n.status = Integer.valueOf(siv.getStatus());
                }
                if (siv.getCreateTime() != null) {
                    n.createTime = Long.valueOf(siv.getCreateTime());
                }
                ns.add(n);
            }
            t.notes = ns;
        }
        if (vo.getCategory_id() != null) {
            t.categoryId = Integer.valueOf(vo.getCategory_id());
        }
        if (vo.getCreation_time() != null) {
            t.creationTime = Long.valueOf(vo.getCreation_time());
        }
        if (vo.getData_hash() != null) {
            t.dataHash = Integer.valueOf(vo.getData_hash());
        }
        if (vo.getGtask_data_hash() != null) {
            t.gtaskDataHash = Integer.valueOf(vo.getGtask_data_hash());
        }
        t.place = vo.getPlace();

        if (vo.getPlaceLatitude() != null) {
            t.placeLatitude = Double.valueOf(vo.getPlaceLatitude());
        }
        if (vo.getPlaceLongitude() != null) {
            t.placeLongitude = Double.valueOf(vo.getPlaceLongitude());
        }
        if (vo.getRepeat_type() != null) {
            Repeat repeat = new Repeat(RepeatEnum.getRepeat(Integer.valueOf(vo.getRepeat_type())));
            if (vo.getRepeat_rate() != null) {
                repeat.setRate(Integer.valueOf(vo.getRepeat_rate()));
            }
            if (vo.getRepeat_key() != null) {
                repeat.setRepeatKey(Integer.valueOf(vo.getRepeat_key()));
            }
            if (vo.getEndType() != null) {
                repeat.setEndType(EndType.getEndType(Integer.valueOf(vo.getEndType())));
            }
            if (vo.getEndTime() != null) {
                repeat.setEndKey(Long.valueOf(vo.getEndTime()));
            }
            if ("true".equals(vo.getRepeatIsCustom())) {
                repeat.setIsCustom(true);
            } else {
                repeat.setIsCustom(false);
            }
            t.repeat = repeat;
        }
        if (vo.getStampType() != null && vo.getStampValue() != null) {
            TaskStampType taskStampType = TaskStampType.getTaskStamp(Integer.valueOf(vo.getStampType()));
            if (taskStampType == TaskStampType.STAMP) {
                t.stampType = TaskStampType.STAMP;
                t.stampValue = vo.getStampValue();
            } else {
                t.stampType = TaskStampType.PHOTO;
                t.stampValue = vo.getStampValue();
                if (isNeedDownloadStamp(vo, t)) {
                    //把原有的已经下载的图片删除
                    deleteOldStame(t);
                    //添加任务，检测网络设置是否仅在wifi下同步常规图片
                    if (!Setting.getSyncPhotos(context) || WifiUtil.isWifiConnected(context)) {
                        //wifi状态则下载
                        convertCallback.downloadTaskTheme(t, vo, isAsynDownloadImage);
                    } else {
                        //非wifi状态创建
                        convertCallback.createDownAttachemnt(vo.getId());
                    }
                }
            }
        } else {
            t.stampType = null;
            t.stampValue = null;
        }
        if (vo.getLrTime() != null) {
            t.lrTime = Long.valueOf(vo.getLrTime());
        }
        if (t.isOwner) {
            t.status = Integer.valueOf(vo.getStatus());
        }
        t.subject = vo.getSubject();
        if (t.molds == null) {
            t.molds = TaskMolds.FBUNTREATED.getValue();
        }
        boolean hasPlaceInfo = (t.place != null && t.placeLatitude != null && t.placeLongitude != null);
        if (hasPlaceInfo) {
            t.locationReminde = Boolean.valueOf(vo.getLocationReminde());
        } else {
            t.locationReminde = false;
        }
        if (StringUtil.isNotNullOrEmpty(vo.getRemindRingType()) && StringUtil.isNotNullOrEmpty(vo.getRemindRingPath())) {
            int value = Integer.valueOf(vo.getRemindRingType());
            if (value > -1 && value < RemindRing.RingType.values().length) {
                RemindRing.RingType type = RemindRing.RingType.values()[value];
                String title = vo.getRemindRingName();
                String path = vo.getRemindRingPath();
                t.remindRing = RemindRingUtil.getRemindRing(context, type, path, title);
            }
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSolarYear())) {
            t.solarYear = Integer.valueOf(vo.getSolarYear());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSolarMonth())) {
            t.solarMonth = Integer.valueOf(vo.getSolarMonth());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSolarDay())) {
            t.solarDay = Integer.valueOf(vo.getSolarDay());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarYear())) {
            t.lunarYear = Integer.valueOf(vo.getLunarYear());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarMonth())) {
            t.lunarMonth = Integer.valueOf(vo.getLunarMonth());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarDay())) {
            t.lunarDay = Integer.valueOf(vo.getLunarDay());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarIsLeap())) {
            t.lunarIsLeap = Boolean.valueOf(vo.getLunarIsLeap());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSelectDateType())) {
            if (Integer.valueOf(vo.getSelectDateType()) == 1) {//农历
                t.isLunar = true;
            } else {
                t.isLunar = false;
            }
        }
        // 设置日程类型
        if (StringUtil.isNotNullOrEmpty(vo.getSleepTimeType())) {
            t.sleepTimeType = Integer.valueOf(vo.getSleepTimeType());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getIsIgnoreYear())) {
            t.birthIgnore = Boolean.valueOf(vo.getIsIgnoreYear());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getIsImportantDay())) {
            t.isImportantDay = Boolean.valueOf(vo.getIsImportantDay());
        }
        //添加服务器那边的版本号
        if (StringUtil.isNotNullOrEmpty(vo.getVersion())) {
            t.serverVersion = Integer.valueOf(vo.getVersion());
        }

        if (vo.getStartTime() != null) {
            t.startTime = Long.valueOf(vo.getStartTime());
            //根据当前时间重新计算起始时间
            t.startTime = TaskUtil.getTaskNextStartTime(t, System.currentTimeMillis());
            Long dueTime = TaskUtil.getTaskDueTime(t);
            //如果任务的提醒时间大于当前时间，则设置提醒时间
            if (dueTime != null && dueTime > System.currentTimeMillis()) {
                t.dueTime = dueTime;
            }
        } else {
            t.startTime = null;
            t.dueTime = null;
        }
        return t;
    }

    /**
     * 将提醒转换为服务器的数据
     * @param t
     * @param meId
     * @return
     */
    private static ScheduleVO convertTaskToScheduleVO(Task t, Long meId) {
        ScheduleVO vo = new ScheduleVO();
        if (t.serverId != null) {
            vo.setId(t.serverId.toString());
        }
        if (t.preUnit != null && t.preCount != null) {
            vo.setPreUnit(t.preUnit.toString());
            vo.setPreValue(t.preCount.toString());
        }
        vo.setPreIsCustom(String.valueOf(t.preIsCustom));
        vo.setCategory_id(String.valueOf(t.categoryId));
        vo.setCreation_time(String.valueOf(t.creationTime));
        vo.setData_hash(String.valueOf(t.dataHash));
        if (t.gtaskDataHash != null) {
            vo.setGtask_data_hash(String.valueOf(t.gtaskDataHash));
        } else {
            vo.setGtask_data_hash("");
        }
        vo.setOwnerId(meId.toString());
        if (t.place != null) {
            vo.setPlace(t.place);
        } else {
            vo.setPlace("");
        }
        if (t.placeLatitude != null) {
            vo.setPlaceLatitude(t.placeLatitude.toString());
        } else {
            vo.setPlaceLatitude("");
        }
        if (t.placeLongitude != null) {
            vo.setPlaceLongitude(t.placeLongitude.toString());
        } else {
            vo.setPlaceLongitude("");
        }
        if (t.repeat != null) {
            vo.setRepeat_type(String.valueOf(t.repeat.getType().getValue()));
            vo.setRepeat_rate(t.repeat.getRate().toString());
            vo.setRepeat_key(t.repeat.getRepeatKey().toString());
            vo.setEndType(String.valueOf(t.repeat.getEndType().getValue()));
            vo.setEndTime(t.repeat.getEndKey().toString());
            vo.setRepeatIsCustom(t.repeat.getIsCustom().toString());
        }
        if (t.startTime != null) {
            vo.setStartTime(t.startTime.toString());
        } else {
            vo.setStartTime("");
        }
        if (t.lrTime != null) {
            vo.setLrTime(t.lrTime.toString());
        } else {
            vo.setLrTime("");
        }
        if (t.status != null) {
            vo.setStatus(t.status.toString());
        } else {
            vo.setStatus("");
        }
        vo.setSubject(t.subject);
        if (t.stampType != null) {
            vo.setStampType(String.valueOf(t.stampType.getValue()));
        } else {
            vo.setStampType("");
        }
        if (t.stampValue != null) {
            vo.setStampValue(t.stampValue);
        } else {
            vo.setStampValue("");
        }
        boolean isHasPlaceInfo = t.locationReminde && t.place != null &&
                t.placeLatitude != null && t.placeLongitude != null;
        if (isHasPlaceInfo) {
            vo.setLocationReminde(String.valueOf(true));
        } else {
            vo.setLocationReminde(String.valueOf(false));
        }
        if (t.remindRing != null) {
        	vo.setRemindRingType(String.valueOf(t.remindRing.type.ordinal()));
            vo.setRemindRingName(t.remindRing.ringTitle);
            vo.setRemindRingPath(t.remindRing.ringPath);
        } else {
            vo.setRemindRingType("");
            vo.setRemindRingPath("");
            vo.setRemindRingName("");
        }
        if (t.solarYear != null) {
            vo.setSolarYear(t.solarYear.toString());
        } else {
            vo.setSolarYear("");
        }
        if (t.solarMonth != null) {
            vo.setSolarMonth(t.solarMonth.toString());
        } else {
            vo.setSolarMonth("");
        }
        if (t.solarDay != null) {
            vo.setSolarDay(t.solarDay.toString());
        } else {
            vo.setSolarDay("");
        }
        if (t.lunarYear != null) {
            vo.setLunarYear(t.lunarYear.toString());
        } else {
            vo.setLunarYear("");
        }
        if (t.lunarMonth != null) {
            vo.setLunarMonth(t.lunarMonth.toString());
        } else {
            vo.setLunarMonth("");
        }
        if (t.lunarDay != null) {
            vo.setLunarDay(t.lunarDay.toString());
        } else {
            vo.setLunarDay("");
        }
        if (t.lunarIsLeap != null) {
            vo.setLunarIsLeap(t.lunarIsLeap.toString());
        } else {
            vo.setLunarIsLeap("");
        }
        //是否是农历
        if (t.isLunar) {
            vo.setSelectDateType("1");
        } else {
            vo.setSelectDateType("0");
        }
        if (t.sleepTimeType != null) {
            vo.setSleepTimeType(t.sleepTimeType.toString());
        }
        //是否忽略年
        vo.setIsIgnoreYear(String.valueOf(t.birthIgnore));
        //是否重要
        vo.setIsImportantDay(String.valueOf(t.isImportantDay));
        return vo;
    }

    private void downloadTaskTheme(Task t, ScheduleVOForImage vo) {
        TaskStampType stampType = TaskStampType.getTaskStamp(vo.getStampType());
        if (stampType == TaskStampType.PHOTO && vo.getStampUri() != null && vo.getStampImageMd5() != null) {
            String path = Config.getStampTempPath();
            File file = new File(path + File.separator + vo.getStampValue());
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            jsonService.downloadFile(vo.getStampUri(), file);
        }
    }

    @Override
    public void downloadTaskTheme(Task t, ScheduleVO vo, boolean isAsyn) {
        TaskStampType stampType = TaskStampType.getTaskStamp(Integer.valueOf(vo.getStampType()));
        if (stampType == TaskStampType.STAMP) {
            t.stampValue = vo.getStampValue();
        } else {
            List<ScheduleAttachmentVO> savs = vo.getAttachments();
            ScheduleAttachmentVO sav = null;
            String name = null;
            if (stampType == TaskStampType.PHOTO) {
                name = "stamp";
            }
            if (name != null) {
                if (savs != null) {
                    for (ScheduleAttachmentVO c : savs) {
                        if (c.getName() != null && c.getName().equals(name)) {
                            sav = c;
                            break;
                        }
                    }
                }
                if (sav != null) {
                    String path = Config.getStampTempPath();
                    String fileName = sav.getOriginalFilename();
                    int pos = fileName.indexOf('.');//去掉文件后缀
                    if (pos != -1) {
                        fileName = fileName.substring(0, pos);
                    }
                    File file = new File(path + File.separator + fileName);
                    //文件存在，删除掉重新下载
                    if (file.exists()) {
                        file.delete();
                    } else {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isAsyn && downloadMyTaskImages != null) {
                        downloadMyTaskImages.addTask(sav);
                    } else {
                        if (jsonService.downloadFile(sav.getUri(), file)) {
                            if (stampType == TaskStampType.PHOTO) {
                                t.stampType = TaskStampType.PHOTO;
                                t.stampValue = fileName;
                            }
                        }
                    }
                }
            }
        }
    }

    private void uploadTaskTheme(Task t) {
        // 只上传图片的情况
        if (t.stampType == TaskStampType.PHOTO && t.stampValue != null) {
            File file = new File(Config.getStampTempPath() + File.separator + t.stampValue);
            if (file.exists() && file.canRead()) {
                ScheduleVOForImage svi = new ScheduleVOForImage();
                svi.setId(t.serverId);
                svi.setStampType(TaskStampType.PHOTO.getValue());
                svi.setStampValue(t.stampValue);
                jsonService.updateScheduleImage(svi, file);
            }
        }
    }

    private void convertSystemRemindToTask(SystemScheduleVO vo, Task task) throws IOException {
        task.subject = vo.getSubject();
        if (StringUtil.isNotNullOrEmpty(vo.getStartTime())) {
            task.startTime = Long.valueOf(vo.getStartTime());
            task.dueTime = task.startTime;
        }
        if (StringUtil.isNotNullOrEmpty(vo.getImage())) {
            task.stampType = TaskStampType.PHOTO;
            String fileName = "Sys_Re_" + vo.getId();
            File file = new File(Config.getStampTempPath() + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            jsonService.downloadFile(vo.getImage(), file);
            task.stampValue = fileName;
        }
        task.dataHash = Integer.valueOf(vo.getId());
        task.place = vo.getPlace();
        if(vo.getPlaceLatitude() != null) {
        	task.placeLatitude = Double.valueOf(vo.getPlaceLatitude());
        }
        if(vo.getPlaceLongitude() != null) {
        	task.placeLongitude = Double.valueOf(vo.getPlaceLongitude());
        }
    }
}
