package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.dalbemex.danke.cropimage.media.CropImage;
import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.model.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStampTest {
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The device's media store, as far as starting the camera needs it: the app targets SDK 17, so the system
	 * has it scan the file:// output Uri into a content:// one, which the camera then writes through.
	 */
	public static class MediaStoreProvider extends Host.Provider {
		private final List<String> files = new ArrayList<>();


		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM,
					ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return new MatrixCursor(projection);
		}
	}

	@Test
	public void cameraPhotoBecomesTheTaskStamp() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Task task = new Task();
		task.subject = "看展览";
		task.categoryId = 1;
		task.group = GroupMode.TODAY;
		task.molds = TaskMolds.INVITED.getValue();
		task.creationTime = System.currentTimeMillis();
		long id = new TaskService(app).addTask(task).taskId;

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(300);
		ParticipantsTest.rowOf(main, id).findViewById(R.id.storkeLayout).performClick();
		Host.settle(300);
		ParticipantsTest.rowOf(main, id).findViewById(R.id.setSubject).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(EditPhotoActivity.class.getName(), started.getComponent().getClassName());

		// the grid's first cell is the camera
		EditPhotoActivity edit = Robolectric.buildActivity(EditPhotoActivity.class, started).setup().get();
		Host.settle(200);
		GridView grid = (GridView) edit.findViewById(R.id.photoListView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult toCrop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), toCrop.intent.getComponent().getClassName());

		// the crop screen asks the camera for a picture, the camera writes it where it was told
		CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop.intent).setup().get();
		ShadowActivity.IntentForResult toCamera = shadowOf(crop).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());
		Uri shot = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (OutputStream out = app.getContentResolver().openOutputStream(shot)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(crop).receiveResult(toCamera.intent, Activity.RESULT_OK, null);
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

		shadowOf(edit).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		Host.settle(100);
		Task saved = new TaskService(app).getTaskById(id);
		assertEquals(TaskStampType.PHOTO, saved.stampType);
		Bitmap stamp = BitmapFactory.decodeFile(Config.getStampTempPath() + File.separator + saved.stampValue);
		assertEquals(640, stamp.getWidth());
		assertEquals(480, stamp.getHeight());
	}
}
