/*
 * Converts an EXIF orientation code into a rotation in degrees that can be applied to the image.
 */
package com.dalbemex.danke.cropimage.media;

import android.media.ExifInterface;

public final class Shared {
	public static float exifOrientationToDegrees(int exifOrientation) {
		// Only the three rotate constants map to 90, 180 or 270; every other code, including flips
		// and undefined, yields 0.
		float degree = 0;
        if(ExifInterface.ORIENTATION_ROTATE_90 == exifOrientation)
        {
            degree = 90;            
        } 
        else if(ExifInterface.ORIENTATION_ROTATE_180 == exifOrientation)
        {
            degree = 180;            
        }        
        else if(ExifInterface.ORIENTATION_ROTATE_270 == exifOrientation)
        {
            degree = 270;            
        }
        
        return degree;
	}
}
