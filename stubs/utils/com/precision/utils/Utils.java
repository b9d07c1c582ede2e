/*
 * Stand-in for the outside com.precision.utils.Utils, which this project can't have.
 * clearNeedlessChar does its real work; decodeWlt stands in for the licensed WLT photo
 * decoder: it gives a 102 x 126 picture computed from the photo bytes, not the real photo.
 */
package com.precision.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {
	static private final int mPhotoWidth = 102;
	static private final int mPhotoHeight = 126;

	/** A card's text field is fixed-width, padded with spaces: drops the padding. */
	public static String clearNeedlessChar(String str){
		return str.trim();
	}

	/** One grey pixel a photo byte, repeated over the picture. */
	public static Bitmap decodeWlt(byte[] wlt){
		int[] colors = new int[mPhotoWidth * mPhotoHeight];
		for(int i = 0; i < colors.length; i++){
			int v = wlt[i % wlt.length] & 0xFF;
			colors[i] = Color.rgb(v, v, v);
		}
		return Bitmap.createBitmap(colors, mPhotoWidth, mPhotoHeight, Bitmap.Config.ARGB_8888);
	}
}
