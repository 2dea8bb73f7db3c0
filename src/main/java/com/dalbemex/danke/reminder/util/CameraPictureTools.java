/*
 * Builds camera-capture and crop intents and starts them for result, so the calling Activity
 * receives capture results under request code 10 and crop results under 3021. Crops go to the
 * bundled CropImage activity, with the save file passed as EXTRA_OUTPUT.
 */
package com.dalbemex.danke.reminder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalbemex.danke.cropimage.media.CropImage;

import java.io.File;

/**
 * 拍照与裁剪图片工具类
 */
public class CameraPictureTools {
    /**
     * Read once, when the class is loaded.
     */
    public final static String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The context must be an Activity, because it is cast to call startActivityForResult. The
     * camera is told to write the picture to imageUri.
     */
    public static void taskCameraPhoto(Context context, Uri imageUri) {
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        ((Activity) context).startActivityForResult(imageCaptureIntent, 10);

    }

    public static void doCropPhoto(Uri uriData, File f, Activity context, int width, int height) {
        Intent intent1 = getCropImageIntent(context, uriData, Uri.fromFile(f), width, height, false);
        context.startActivityForResult(intent1, 3021);
    }

    /**
     * Same as doCropPhoto, except that the source is the temporary camera file and the isCarema
     * extra is true instead of false.
     */
    public static void doCameraAndCrop(File fTmp, File f, Activity context, int width, int height) {
        Intent intent = getCropImageIntent(context, Uri.fromFile(fTmp), Uri.fromFile(f), width, height, true);
        context.startActivityForResult(intent, 3021);
    }

    private static Intent getCropImageIntent(Context context, Uri photoUri, Uri saveUri, int width, int height, boolean cframe) {
        Intent intent = getCropImageIntentNoData(context, saveUri, width, height, cframe);
        intent.setData(photoUri);

        return intent;
    }

    private static Intent getCropImageIntentNoData(Context context, Uri saveUri, int width, int height, boolean cframe) {

        // The component is explicit, so the CROP action string does not choose which activity
        // opens.
        Intent intent = new Intent(context, CropImage.class);
        intent.setAction("com.android.camera.action.CROP");
        // Aspect stays 1:1 with the given output size unless width is 0, and then any height
        // passed in is replaced too. For example, 200 and 300 give a 1:1 ratio with outputs
        // 200x300.
        int aspectX = 1;
        int aspectY = 1;

        // no size given: use 640x480 at 4:3
        if (width == 0) {
            width = 640;
            height = 480;
            aspectX = 4;
            aspectY = 3;
        }
        intent.setType("image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        intent.putExtra("isCarema", cframe);

        return intent;
    }

}
