/*
 * Plain holder of four public per-image arrays, with no behavior of its own.
 */
package com.dalbemex.danke.cropimage.cache;

public class ImageList {
	public long[] ids;
	public int[] orientation;
	public long[] thumbids;
	public long[] timestamp;
}
