/*
 * Shows a grid of device images, loaded in the background, from which the user takes a new photo
 * (position 0) or picks an existing one, then crops it through CameraPictureTools. The intent
 * extras "isHead", "taskId" and "isRef" set the mode and the task. Only a RESULT_OK result with
 * request code 3021 is acted on. In head mode the crop is 240x240 and the activity just returns
 * RESULT_OK. Otherwise the crop file is renamed under the stamp temp path, made the task's photo
 * stamp, and its name is returned with result code -2. A rightward swipe or a released back key
 * closes the screen with a slide animation.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.AbstractViewHolder;
import com.dalbemex.danke.reminder.adapter.PhotoFragmentAdapter;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.model.ImageInfo;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.ImageManager;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.CameraPictureTools;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EditPhotoActivity extends Activity {
    private Context mContext;

    private GridView listView;
    private PhotoFragmentAdapter adapter;
    private Bitmap headBitmap;
    private Task event;
    /**
     * Overwritten from the "isRef" extra in initData. When true, opening a task marks it old and
     * saving a photo refreshes the task list.
     */
    private boolean isRefList = true;
    private boolean isHead;
    private TaskService taskService;
    /**
     * Stays "" unless savePhoto runs with a non-null task, so the returned "savePhoto" extra is
     * empty when no task id was given.
     */
    private String savePhoto = "";

    /**
     * Position of the last ACTION_DOWN, used as the start point when dispatchTouchEvent tests for
     * a swipe.
     */
    float downX = 0, downY = 0;
    int touchSlop = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_photolist);
        initParams();
        initUI();
        initData();
    }

    @Override
    protected void onResume() {
        FlurryUtil.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        FlurryUtil.onPause(this);
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Re-read on every event rather than cached once in onCreate.
        touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A swipe counts only when it moves right by at least the slop while vertical
                // drift stays within it. With slop 24, down at (100,500) and a move to (130,510),
                // dx is 30 and dy is 10, so the screen finishes. Leftward moves give a negative dx
                // and never qualify.
                if ((ev.getX() - downX) >= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop) {
                    finshAnimation();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // The event is still passed on even after finshAnimation has run.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * overridePendingTransition is called after finish() so it sets the animation for this
     * closing.
     */
    private void finshAnimation() {
        finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_right);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Reacting only to ACTION_UP means one back press closes the screen once, not on both
            // down and up.
            if (KeyEvent.ACTION_UP == event.getAction()) {
                finshAnimation();
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void initParams() {
        mContext = this;
        taskService = new TaskService(mContext);
        // initUI and loadImageList both branch on isHead, so initParams must run before them.
        isHead = getIntent().getBooleanExtra("isHead", false);
    }

    private void initUI() {
        listView = (GridView) this.findViewById(R.id.photoListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the camera. Head mode asks for a 240x240 crop, while the other
                // mode passes 0,0.
                if (position == 0) {
                    if (isHead) {
                        FlurryUtil.onEvent(mContext, "PersonalInfo_ClickHeadSettingCamera", null);
                        CameraPictureTools.doCameraAndCrop(Setting.getTakePhotoFile(mContext), Setting.getCropImageFile(mContext), EditPhotoActivity.this, 240, 240);
                    } else {
                        CameraPictureTools.doCameraAndCrop(Setting.getTakePhotoFile(mContext), Setting.getCropImageFile(mContext), EditPhotoActivity.this, 0, 0);
                        FlurryUtil.onEvent(mContext, "Personalized_ClickCameraItem", null);
                    }
                } else {
                    // Every other cell carries its MediaStore image id in the holder tag, which is
                    // turned into an external-images content URI for cropping.
                    AbstractViewHolder holder = (AbstractViewHolder) view.getTag();
                    Long selectedId = holder.entityId;
                    if (isHead) {
                        FlurryUtil.onEvent(mContext, "PersonalInfo_ClickHeadSettingCropPic", null);
                        CameraPictureTools.doCropPhoto(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectedId), Setting.getCropImageFile(mContext), EditPhotoActivity.this, 240, 240);
                    } else {
                        FlurryUtil.onEvent(mContext, "Personalized_ClickPictureItem", null);
                        CameraPictureTools.doCropPhoto(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectedId), Setting.getCropImageFile(mContext), EditPhotoActivity.this, 0, 0);
                    }
                    overridePendingTransition(R.anim.out, R.anim.out_to_left);
                }
            }
        });

        // The background and title resources are chosen by mode.
        int bg = 0;
        int title = 0;
        if (isHead) {
            bg = R.drawable.personalinfo_head_photo_background_and_icon;
            title = R.string.personal_info_setting_head;
        } else {
            bg = R.drawable.personalized_skins_photo_background;
            title = R.string.selectPictrue;
        }
        initRef(findViewById(R.id.my_title_bar), bg, title,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finshAnimation();
                    }

                });
    }

    /**
     * The title argument is a string resource set as text, while resId is the image shown on the
     * back button.
     */
    protected void initRef(View view, int resId, int titleImageResId,
                           View.OnClickListener onClickListener) {
        ImageView imageview = (ImageView) view.findViewById(R.id.back);
        imageview.setImageResource(resId);
        imageview.setOnClickListener(onClickListener);
        TextView txt_top_title = (TextView) view.findViewById(R.id.txt_top_title);
        txt_top_title.setText(titleImageResId);
    }

    private void initData() {
        //获取屏幕宽度，动态调整每张图片的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Read before the adapter is built, because the adapter is constructed with this width.
        screenWidth = dm.widthPixels;
        adapter = new PhotoFragmentAdapter(mContext,screenWidth);
        listView.setAdapter(adapter);
        long eventId = getIntent().getLongExtra("taskId", -1);
        isRefList = getIntent().getBooleanExtra("isRef", true);
        // -1 means no task. The task then stays null, and savePhoto later does nothing but return.
        if (eventId != -1) {
            event = taskService.getTaskById(eventId);
        }
        // The task is marked old only when an id was given and "isRef" was not false.
        if (eventId != -1 && isRefList) {
            ReminderManager.updateToOld(EditPhotoActivity.this, eventId);
        }
        loadImageList();
    }

    private int screenWidth;

    /**
     * Collects ImageInfo items on a worker thread and passes them to the adapter on the UI thread
     * in batches.
     */
    private void loadImageList() {
        new AsyncTask<Void, List<ImageInfo>, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                final List<ImageInfo> list = new ArrayList<ImageInfo>();
                int maxWidth;
                int maxHeight;
                // The size limits passed to the loader: 240x240 in head mode, 320x240 otherwise.
                if (isHead) {
                    maxWidth = 240;
                    maxHeight = 240;
                } else {
                    maxWidth = 320;
                    maxHeight = 240;
                }

                ImageManager.getImageInfoList(mContext, new ImageManager.LoadImageCallback() {
                    @Override
                    public boolean onLoadImageInfo(ImageInfo retInfo) {
                        // Each time 30 items are waiting, a copy is published, because the list is
                        // cleared right after and onProgressUpdate runs later. The new item then
                        // starts the next batch. With 65 images, item 31 sends 1 to 30, item 61
                        // sends 31 to 60, and the last 5 go out after the loader returns.
                        if (list.size() == 30) {
                            List<ImageInfo> l = new ArrayList<ImageInfo>();
                            l.addAll(list);
                            publishProgress(l);
                            list.clear();
                            list.add(retInfo);
                        } else {
                            list.add(retInfo);
                        }

                        // Hands the loader the isDestroy flag, which onDestroy sets to true.
                        return isDestroy;
                    }
                }, maxWidth, maxHeight);
                //发送剩余不足一批的图片。
                if (list.size() > 0)
                    publishProgress(list);
                return null;
            }

            @Override
            protected void onProgressUpdate(List<ImageInfo>... values) {
                for (List<ImageInfo> value : values) {
                    // The adapter is null after onDestroy, so batches that arrive late are
                    // dropped.
                    if (adapter != null)
                        adapter.addDatas(value);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any other request code or result leaves the activity open. An exception is printed
            // and also skips the finish.
            if (resultCode == RESULT_OK && requestCode == 3021) {
                if (!isHead) {
                    File file = Setting.getCropImageFile(mContext);
                    //若选取的照片，需要执行保存操作。
                    savePhoto(file);
                    //返回保存的图片名称
                    Intent intent_photo = new Intent();
                    intent_photo.putExtra("savePhoto", savePhoto);
                    // A non-head caller gets -2 plus the saved file name. A head-mode caller gets
                    // RESULT_OK with no data.
                    setResult(-2, intent_photo);
                } else {
                    setResult(RESULT_OK);
                }
                finshAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the crop file to a UUID-named file in the stamp temp folder. It deletes the previous
     * stamp file, points the task at the new photo only if the rename succeeded, then saves the
     * task.
     */
    private void savePhoto(final File file) {
        if (event != null) {

            String newstampFolder = Config.getStampTempPath();//获得文件目录
            String name = UUID.randomUUID().toString();
            boolean isUpdate = FileUtil.reNameToNewFile(file, newstampFolder + File.separator + name, mContext);
            // Must run before the stamp fields are replaced, since deleteOldStame builds the old
            // file path from the current stampType and stampValue.
            deleteOldStame(event);
            if (isUpdate) {
                event.stampType = TaskStampType.PHOTO;
                event.stampValue = name;
            }
            // Set even when the rename failed, and the task is saved either way.
            savePhoto = name;
            taskService.updateTask(event);
            if (isRefList) {
                taskService.refreshTasks();
            }

            // A server push is sent only when a server id is stored and is not 0.
            if (Setting.getServerId(mContext) != null && Setting.getServerId(mContext) != 0) {
                AssistantService.getPushManager(this).updateScheduleImage(event.taskId, true);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Set first so the background loader's callback sees it.
        isDestroy = true;
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        if (headBitmap != null) {
            headBitmap.recycle();
            headBitmap = null;
        }
        // Destroying and nulling the adapter makes onProgressUpdate skip any remaining batches.
        if (adapter != null) {
            adapter.destroy();
        }
        adapter = null;
        listView = null;
        super.onDestroy();
    }

    /**
     * 删除旧的表情
     */
    private void deleteOldStame(Task mTask) {
        // A photo stamp holds only a file name inside the stamp temp folder, while a video stamp
        // holds a full path. For any other type, filePath stays null and is still passed to
        // deleteFile.
        String filePath = null;
        if (mTask.stampType == TaskStampType.PHOTO) {
            filePath = Config.getStampTempPath() + File.separator + mTask.stampValue;
        } else if (mTask.stampType == TaskStampType.VIDEO) {
            filePath = mTask.stampValue;
        }
        FileUtil.deleteFile(filePath);
    }

    private boolean isDestroy;
    private ContentObserver mObserver;

}
