/*
 * Plays a reminder's ring through MediaPlayer on stream 4, optionally with vibration, a rising
 * volume and a screen wake lock. The ring stops either on request or when a delayed message keyed
 * by the task id fires. Before playing, the stream volume and the ringer-affected-streams setting
 * are saved into fields and changed; backupRingVolum writes them back after the player is
 * released. playRemindRing schedules the timeout through checkAfterTime, handler performs the
 * stop, snooze and next-reminder broadcast, and volumHandler applies the volume ramp steps. The
 * player, vibrators, saved values and current task are instance fields shared by all methods, so a
 * new play first releases the previous player.
 */
package com.dalbemex.danke.reminder.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.RemindRing.RingType;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.task.ReminderTaskView;

/**
 * 铃声振动类
 */
public class RingsVibrating {

    private PowerManager powerManager;
    private MediaPlayer mp;
    /**
     * Looping vibration from keepVibrating; cancelled by stopRingVibrate and the timeout handler.
     */
    private Vibrator vibrator;
    /**
     * Finite vibration from vibratingThreeTimes; cancelled in stopRingVibrate.
     */
    private Vibrator threeVibrator;
    private Vibrator vibrator2;
    private Context mContext;

    // 提醒时，remmind的值
    private int alarmVolumValueBefore = 0;
    // 提醒时，仅铃声同步的值
    private int alarmModelValueBefore = 0;
    /**
     * Ringer-affected mask written into settings while the ring plays.
     */
    private int ringModelAfter = 0;

    private AudioManager mAudioManager;
    /**
     * Target volume of the current reminder, taken from the task or global settings; also the top
     * of the volume ramp.
     */
    private int ringVolume;

    private boolean isVibrating;
    /**
     * Held while ringing; on stop it is swapped for delayWakeLock, which is held for 30 s.
     */
    private WakeLock mWakeLock;
    private WakeLock delayWakeLock;
    /**
     * True once the saved volume has been restored; volumHandler drops ramp steps while it is set,
     * and playRemindRing resets it.
     */
    private boolean backUp = false;
    /**
     * Length in ms of the ring being played; drives the single-pass timeout.
     */
    private long currentRingDuration = 0;
    private TaskService mTaskService;
    /**
     * Reminder now ringing; stopRingVibrate and handler compare task ids against it.
     */
    private Task task;
    private boolean isRingRise;
    private boolean isRingInSilent;

    public RingsVibrating(Context context) {
        super();
        this.mContext = context;
        mTaskService = new TaskService(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Previews a ring at ringVolum before any reminder fires: it releases an earlier player, saves
     * the stream state, plays the ring once and restores that state when playback completes. A
     * ringVolum of 0 plays nothing and shows a toast.
     */
    @SuppressLint("Wakelock")
    public synchronized void prePlay(Context context, RemindRing ring, int ringVolum) { // 在提醒之前试听铃声
        if (ring != null) {
            try {
                // 释放媒体播放器
                if (mp != null) {
                    mp.release();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // 初始化MediaPlayer
            mp = new MediaPlayer();
            alarmVolumValueBefore = mAudioManager.getStreamVolume(4);
            alarmModelValueBefore = Settings.System
                    .getInt(context.getContentResolver(), "mode_ringer_streams_affected", 0);
            ringModelAfter = alarmModelValueBefore;
            // With the system stream at 0, the alarm-stream bit is cleared from the
            // ringer-affected mask, and the saved volume is read again after that change.
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) {
                ringModelAfter = (ringModelAfter & ~(1 << AudioManager.STREAM_ALARM));
                Settings.System.putInt(context.getContentResolver(), "mode_ringer_streams_affected", ringModelAfter);
                alarmVolumValueBefore = mAudioManager.getStreamVolume(4);
            }
            if (ringVolum != 0) {
                mAudioManager.setStreamVolume(4, ringVolum, AudioManager.FLAG_VIBRATE);
            } else {
                // The player was never started, so it is released and the saved volume and mask
                // are written back before returning.
                mp.release();
                backupRingVolum();
                Toast.makeText(context, R.string.set_silent_not_play_ring, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                Uri uri;
                if (ring.type == RingType.AppResource) {
                    uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.remind_ring1);
                } else if (ring.type == RingType.System) {
                    uri = Uri.parse(ring.ringPath);
                } else {
                    uri = Uri.parse("file://" + ring.ringPath);
                }
                mp.setDataSource(context, uri);
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);

                mp.prepare();
                mp.start();

                // Registered after start(); when the preview ends it releases the player and
                // restores the saved volume and mask.
                mp.setOnCompletionListener(new OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            mp.release();
                            backupRingVolum();
                        }
                    }
                });

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts ringing for task. It releases any earlier player, applies ring options, sets the
     * stream volume, starts playback and schedules the stop. It then starts vibration and the
     * volume ramp and takes the wake lock. With playOnce the ring plays one pass and the stop is
     * timed from the ring's length; otherwise it loops until duration ms pass.
     */
    @SuppressLint("Wakelock")
    public synchronized void playRemindRing(RemindRing ring, final boolean playOnce, Task task, long duration) {
        this.task = task;

        // 获取新的铃声振动强度和时间
        if (task.ringWay != null) {
            isVibrating = task.isVibrate;
            isRingRise = task.ringIsRise;
            isRingInSilent = task.ringInSilent;
            ringVolume = task.ringVolume;
        } else {
            isVibrating = Setting.getNewVibratingEnabled(mContext);
            isRingRise = Setting.getNewRingRiseEnabled(mContext);
            isRingInSilent = Setting.getNewRingingInSilent(mContext);
            ringVolume = Setting.getNewRingVolume(mContext);
        }

        if (ring != null) {
            try {
                // 释放媒体播放器
                if (mp != null) {
                    mp.release();
                    backupRingVolum();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Drops ramp steps pending from a previous ring and re-enables ramping, since
            // backupRingVolum above leaves backUp true.
            volumHandler.removeCallbacksAndMessages(null);
            backUp = false;

            // 初始化MediaPlayer
            mp = new MediaPlayer();
            alarmVolumValueBefore = mAudioManager.getStreamVolume(4);
            alarmModelValueBefore = Settings.System.getInt(mContext.getContentResolver(),
                    "mode_ringer_streams_affected", 0);
            ringModelAfter = alarmModelValueBefore;
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) {
                ringModelAfter = (ringModelAfter & ~(1 << AudioManager.STREAM_ALARM));
                Settings.System.putInt(mContext.getContentResolver(), "mode_ringer_streams_affected", ringModelAfter);
                alarmVolumValueBefore = mAudioManager.getStreamVolume(4);
                // While the system stream is silent, the ring is audible only when the task allows
                // ringing in silent mode; otherwise stream 4 is set to 0 and the ring runs muted
                // until its timeout.
                if (isRingInSilent) {
                    mAudioManager.setStreamVolume(4, ringVolume, AudioManager.FLAG_VIBRATE);
                } else {
                    mAudioManager.setStreamVolume(4, 0, AudioManager.FLAG_VIBRATE);
                }
            } else {
                mAudioManager.setStreamVolume(4, ringVolume, AudioManager.FLAG_VIBRATE);
            }

            try {
                Uri uri;
                if (ring.type == RingType.AppResource) {
                    uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.remind_ring1);
                    currentRingDuration = 1000L;
                } else if (ring.type == RingType.System) {
                    uri = Uri.parse(ring.ringPath);
                    currentRingDuration = ring.duration;
                } else {
                    uri = Uri.parse("file://" + ring.ringPath);
                    currentRingDuration = ring.duration;
                }

                mp.setDataSource(mContext, uri);
                mp.setAudioStreamType(4);

                mp.prepare();
                mp.start();

                // vibratingThreeTimes lasts 6 × 500 = 3000 ms, so a short vibrating ring, such as
                // the 1000 ms built-in one, is stopped at 3000 ms to let the pattern finish.
                // Without vibration it stops at its own length, and rings of 3000 ms or more
                // always stop at their own length.
                if (playOnce) {
                    if (currentRingDuration < 3000) {
                        if (isVibrating) {
                            // 振动三次
                            vibratingThreeTimes();
                            checkAfterTime(3000L, task.taskId);
                        } else {
                            checkAfterTime(currentRingDuration, task.taskId);
                        }
                    } else {
                        if (isVibrating) {
                            // 振动三次
                            vibratingThreeTimes();
                        }
                        checkAfterTime(currentRingDuration, task.taskId);
                    }
                } else {
                    if (isVibrating) {
                        keepVibrating();
                    }
                    // A looping ring stops only after duration ms or through stopRingVibrate.
                    checkAfterTime(duration, task.taskId);
                }

                acquireWakeLock(mContext);

                // The ramp needs an audible stream, rising enabled and a target above 2. Example:
                // ringVolume 5 sets the stream to 2 now, then queues levels 2, 3, 4 and 5 at 2000,
                // 4000, 6000 and 8000 ms.
                if ((mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0 || isRingInSilent) && isRingRise
                        && ringVolume > 2) {
                    int intevelTime = 2000;
                    int maxVolume = ringVolume;
                    if (playOnce) {
                        // A single pass ramps only when the ring lasts at least 5 × 2000 = 10000
                        // ms; shorter single-pass rings stay at the full ringVolume set above.
                        if (currentRingDuration >= (5 * intevelTime)) {
                            mAudioManager.setStreamVolume(4, 2, AudioManager.FLAG_VIBRATE);
                            for (int i = 2; i <= maxVolume; i++) {
                                volumHandler.sendEmptyMessageDelayed(i, intevelTime * (i - 1));
                            }
                        }
                    } else {
                        mAudioManager.setStreamVolume(4, 2, AudioManager.FLAG_VIBRATE);
                        for (int i = 2; i <= maxVolume; i++) {
                            volumHandler.sendEmptyMessageDelayed(i, intevelTime * (i - 1));
                        }
                    }
                }

                // In looping mode each completion restarts playback; a single pass is left for the
                // timeout handler to release.
                mp.setOnCompletionListener(new OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        if (!playOnce) {
                            mp.start();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
                // A delay of 0 runs the stop handler on its next turn, so a failed start still
                // restores volume, snoozes and broadcasts.
                checkAfterTime(0, task.taskId);
            }
        }
    }

    /**
     * Both full wake locks with ACQUIRE_CAUSES_WAKEUP are created once; mWakeLock is not reference
     * counted, so repeated plays need only one release.
     */
    private void acquireWakeLock(Context context) {
        if (mWakeLock == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            mWakeLock.setReferenceCounted(false);
        }
        if (delayWakeLock == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            delayWakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        }
        mWakeLock.acquire();
    }

    /**
     * 关闭Vibrator和MediaPlayer
     */
    public synchronized void stopRingVibrate(long taskId) {
        // Acts only when taskId is the task now ringing; calls with any other id do nothing.
        if (task != null && task.taskId == taskId) {

            if (handler != null && handler.hasMessages((int) taskId)) {
                handler.removeMessages((int) taskId);
            }

            if ((mWakeLock != null) && (mWakeLock.isHeld())) {
                // The screen lock moves to delayWakeLock for 30 s only when noMore() returns true;
                // otherwise mWakeLock stays held.
                if (ReminderTaskView.getInstance(mContext).noMore()) {
                    delayWakeLock.acquire(30000);
                    mWakeLock.release();
                }
            }

            try {
                if (mp != null) {
                    mp.release();
                    backupRingVolum();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
            if (threeVibrator != null) {
                threeVibrator.cancel();
                threeVibrator = null;
            }
        }
    }

    /**
     * 关闭MediaPlayer
     */
    public void stopRing() {
        // Releases the player and restores the saved volume and mask, with no task check, and
        // leaves vibration, the timeout and the wake locks as they are.
        try {
            if (mp != null) {
                mp.release();
                backupRingVolum();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 不停的震动
     */
    public void keepVibrating() {
        // Pattern {500, 500} with repeat index 0 waits 500 ms, vibrates 500 ms and repeats from
        // the start until cancelled.
        vibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
        long[] pattern = new long[] {
                500, 500
        }; // 停止 开启
        vibrator.vibrate(pattern, 0);
    }

    /**
     * Alternates 500 ms off and 500 ms on three times with no repeat (-1), 3000 ms in all, then
     * ends on its own.
     */
    public void vibratingThreeTimes() {
        threeVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
        long[] pattern = new long[] {
                500, 500, 500, 500, 500, 500
        };
        threeVibrator.vibrate(pattern, -1);
    }

    /**
     * 用于超过提醒规定的时间后停止震动和播放铃声go_to_sleep
     */
    private Handler handler = new Handler() {
        // Timeout handler: a message whose what differs from the current task id goes to default
        // dispatch untouched. A matching message, or any message when no task is set, stops the
        // looping vibration and releases the player with a volume restore. It then moves the
        // screen lock to delayWakeLock when noMore() holds, registers a snooze and broadcasts
        // INTENT_ACTION_SHOW_NEXT.
        public void dispatchMessage(Message msg) {
            if (task != null && msg.what != (int) task.taskId) {
                super.dispatchMessage(msg);
                return;
            }
            try {
                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }

                if (mp != null) {
                    mp.release();
                    backupRingVolum();
                }

                if ((mWakeLock != null) && (mWakeLock.isHeld())) {
                    if (ReminderTaskView.getInstance(mContext).noMore()) {
                        delayWakeLock.acquire(30000);
                        mWakeLock.release();
                    }
                }

                // The snooze is registered before the broadcast that asks for the next reminder.
                gotoSleep(task);
                mContext.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_NEXT"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * 在规定的时间轻和重
     */
    private Handler volumHandler = new Handler() {
        // Each message's what is a volume level applied to stream 4; once backUp is set the step
        // is dropped, so a ramp cannot raise the volume after it has been restored.
        public void dispatchMessage(Message msg) {
            int volum = msg.what;
            if (!backUp) {
                mAudioManager.setStreamVolume(4, volum, AudioManager.FLAG_VIBRATE);
                super.dispatchMessage(msg);
            }
        }
    };

    /**
     * Keeps one pending timeout per task: any message already queued for elementId is removed,
     * then a new one is sent after time ms. The long id is cast to int, so the key is its low 32
     * bits; a time of -1 schedules nothing.
     */
    private void checkAfterTime(long time, long elementId) {
        if (time != -1) {
            if (handler != null) {
                if (handler.hasMessages((int) elementId)) {
                    handler.removeMessages((int) elementId);
                }
            }
            handler.sendEmptyMessageDelayed((int) elementId, time);// 延时后做进一步的操作,如去休眠
        }
    }

    /**
     * Registers a snooze through TaskService at the current time plus the delay of the matching
     * SleepWhileType, for FiveMinute, FifTeen and Thirty; any other type, a null type and
     * categoryId 4 register nothing.
     */
    private void gotoSleep(Task task) {
        if (task != null && task.sleepTimeType != null && task.categoryId != 4) {
            long nowTime = System.currentTimeMillis();
            Integer currentType = task.sleepTimeType;
            if (currentType.intValue() == SleepWhileType.FiveMinute.getValue()) {
                nowTime += SleepWhileType.FiveMinute.getTime();
                mTaskService.registerPutOffRemind(task, nowTime);
            } else if (currentType.intValue() == SleepWhileType.FifTeen.getValue()) {
                nowTime += SleepWhileType.FifTeen.getTime();
                mTaskService.registerPutOffRemind(task, nowTime);
            } else if (currentType.intValue() == SleepWhileType.Thirty.getValue()) {
                nowTime += SleepWhileType.Thirty.getTime();
                mTaskService.registerPutOffRemind(task, nowTime);
            }
        }
    }

    /**
     * Writes back the stream 4 volume and ringer-affected mask saved when playback began, and sets
     * backUp so that pending ramp steps are ignored.
     */
    private void backupRingVolum() {
        backUp = true;
        mAudioManager.setStreamVolume(4, alarmVolumValueBefore, AudioManager.FLAG_VIBRATE);
        Settings.System
                .putInt(mContext.getContentResolver(), "mode_ringer_streams_affected", alarmModelValueBefore);
    }

    /**
     * Vibrates once for time ms through a Vibrator created on first use and kept in vibrator2, a
     * field that the stop methods leave untouched.
     */
    public void vibrator(long time) {
        synchronized (this) {
            if (vibrator2 == null) {
                vibrator2 = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
            }

            vibrator2.vibrate(time);
        }
    }

}
