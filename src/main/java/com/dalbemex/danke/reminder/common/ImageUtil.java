package com.dalbemex.danke.reminder.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalbemex.danke.reminder.util.DimenUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

	/**
	 * The photo at url, or null when it cannot be decoded.
	 */
	public static Bitmap returnBitmap(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(30 * 1000);
		InputStream is = conn.getInputStream();
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
			conn.disconnect();
		}
	}

	/**
	 * A round avatar cut from the middle of the photo; null for no photo.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return getRoundedCornerBitmap(bitmap, size, size / 2f);
	}

	/**
	 * The default avatar, rounded like a photo avatar.
	 */
	public static Bitmap getRoundedCornerBitmapDefault(Bitmap bitmap) {
		return getRoundedCornerBitmap(bitmap);
	}

	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int size, float radius) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF dst = new RectF(0, 0, size, size);
		canvas.drawRoundRect(dst, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), dst, paint);
		return output;
	}

	/**
	 * A red badge showing num in white, for the "selected" counters.
	 */
	public static Bitmap getIconWithNum(Context context, int num) {
		int size = DimenUtil.dip2px(context, 20);
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		String text = String.valueOf(num);
		paint.setTextSize(text.length() > 2 ? size * 0.45f : size * 0.6f);
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(text, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
		return icon;
	}
}
