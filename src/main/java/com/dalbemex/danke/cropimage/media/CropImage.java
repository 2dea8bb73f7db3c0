package com.dalbemex.danke.cropimage.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dalbemex.danke.reminder.util.CameraPictureTools;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen CameraPictureTools starts ("com.android.camera.action.CROP"). The image is the
 * intent's data; with "isCarema" it is first taken with the camera into that file. It is cut to
 * aspectX:aspectY around its centre, scaled to outputX x outputY, written as JPEG to the
 * MediaStore.EXTRA_OUTPUT Uri, and also returned as "data" when there is no output Uri or
 * "return-data" is set. RESULT_CANCELED when no picture could be read.
 */
public class CropImage extends Activity {

	/** The request code CameraPictureTools.taskCameraPhoto uses. */
	private static final int REQUEST_CAMERA = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		Uri source = getIntent().getData();
		if (getIntent().getBooleanExtra("isCarema", false)) {
			if ("file".equals(source.getScheme())) {
				new File(source.getPath()).getParentFile().mkdirs();
			}
			CameraPictureTools.taskCameraPhoto(this, source);
		} else {
			cropAndFinish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			cropAndFinish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void cropAndFinish() {
		Intent intent = getIntent();
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		int aspectX = intent.getIntExtra("aspectX", outputX);
		int aspectY = intent.getIntExtra("aspectY", outputY);
		Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap cropped = null;
		try {
			Bitmap bitmap = load(intent.getData(), outputX, outputY);
			if (bitmap != null) {
				cropped = crop(bitmap, aspectX, aspectY, outputX, outputY);
				if (saveUri != null) {
					if ("file".equals(saveUri.getScheme())) {
						new File(saveUri.getPath()).getParentFile().mkdirs();
					}
					OutputStream out = getContentResolver().openOutputStream(saveUri);
					try {
						cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
					} finally {
						out.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			cropped = null;
		}
		if (cropped == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.setData(saveUri);
			if (saveUri == null || intent.getBooleanExtra("return-data", false)) {
				result.putExtra("data", cropped);
			}
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/**
	 * Decodes the picture at a power-of-two reduction that still covers the output size, turned
	 * upright by its EXIF orientation when it is a file.
	 */
	private Bitmap load(Uri uri, int outputX, int outputY) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (outputX > 0 && options.outWidth / (options.inSampleSize * 2) >= outputX
				&& options.outHeight / (options.inSampleSize * 2) >= outputY) {
			options.inSampleSize *= 2;
		}
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		if (bitmap != null && "file".equals(uri.getScheme())) {
			float degrees = Shared.exifOrientationToDegrees(new ExifInterface(uri.getPath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		}
		return bitmap;
	}

	/**
	 * The largest centred aspectX:aspectY part of the bitmap, scaled to outputX x outputY (kept at
	 * its own size when no output size is given). Example: 800x600 at 1:1 to 240x240 takes the
	 * middle 600x600 and scales it down.
	 */
	private static Bitmap crop(Bitmap bitmap, int aspectX, int aspectY, int outputX, int outputY) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = width;
		int cropHeight = height;
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				cropWidth = height * aspectX / aspectY;
			} else {
				cropHeight = width * aspectY / aspectX;
			}
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
		if (outputX > 0 && outputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		return cropped;
	}
}
