/*
 * Applies one of fourteen numbered effects to a bitmap through ImageFilterCustomEffect and keeps
 * each result in a map keyed only by effect id. Each instance therefore computes an effect once
 * and returns that same bitmap on later calls, whatever bitmap is passed. Ids outside 1 to 14,
 * NONE included, return the input unchanged and are not stored. The static savePhotoAfterEffect
 * writes a bitmap through Helper and puts the resulting file's URI and absolute path into an
 * Intent.
 */
package com.rf.otg.imagefilter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.rf.otg.helper.Helper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageFilterManager {
	
	/**
	 * Effect ids shared with ImageFilterFragment's effect list; 0 means no effect.
	 */
	public static int NONE = 0;	
	public static int EFFECT_1 = 1;	// sunny
	public static int EFFECT_2 = 2;	// expose
	public static int EFFECT_3 = 3;	// mystery
	public static int EFFECT_4 = 4;	// enhance
	public static int EFFECT_5 = 5;	// warm
	public static int EFFECT_6 = 6;	// retro
	public static int EFFECT_7 = 7;	// grayscale
	public static int EFFECT_8 = 8;	// monochrome
	public static int EFFECT_9 = 9;	// vintage
	public static int EFFECT_10 = 10;	// cherry
	public static int EFFECT_11 = 11;	// dawn
	public static int EFFECT_12 = 12;	// glow
	public static int EFFECT_13 = 13;	// fade
	public static int EFFECT_14 = 14;	// burnt
	
	private ImageFilterCustomEffect imageFilterCustomEffect = new ImageFilterCustomEffect();
	
	/**
	 * Results per effect id; the input bitmap is not part of the key, so one instance should only
	 * ever be fed one source bitmap.
	 */
	private Map<Integer, Bitmap> imageCache = new HashMap<Integer, Bitmap>();
	
	/**
	 * Looks up the map first; on a miss, ids 1 to 14 are dispatched to the matching applyEffect
	 * method of ImageFilterCustomEffect and the result is stored. For example, a first call with 7
	 * computes applyEffect7 and stores it, and a second call with 7 returns that stored bitmap.
	 */
	public Bitmap applyEffect(Bitmap bitmap, int effectId) {
		Bitmap cacheImage = getImageInCacheByEffectId(effectId);
					
		if(cacheImage != null) {
			Log.d("yy", "cache");
		}
		else if(effectId == EFFECT_1) {
			cacheImage = imageFilterCustomEffect.applyEffect1(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_2) {
			cacheImage = imageFilterCustomEffect.applyEffect2(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_3) {
			cacheImage = imageFilterCustomEffect.applyEffect3(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_4) {
			cacheImage = imageFilterCustomEffect.applyEffect4(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_5) {
			cacheImage = imageFilterCustomEffect.applyEffect5(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_6) {
			cacheImage = imageFilterCustomEffect.applyEffect6(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_7) {
			cacheImage = imageFilterCustomEffect.applyEffect7(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_8) {
			cacheImage = imageFilterCustomEffect.applyEffect8(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_9) {
			cacheImage = imageFilterCustomEffect.applyEffect9(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_10) {
			cacheImage = imageFilterCustomEffect.applyEffect10(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_11) {
			cacheImage = imageFilterCustomEffect.applyEffect11(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_12) {
			cacheImage = imageFilterCustomEffect.applyEffect12(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_13) {
			cacheImage = imageFilterCustomEffect.applyEffect13(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else if(effectId == EFFECT_14) {
			cacheImage = imageFilterCustomEffect.applyEffect14(bitmap);
			saveImageInCacheByEffectId(effectId, cacheImage);
		}
		else {
			// NONE and any unknown id return the input bitmap itself, without storing it.
			cacheImage = bitmap;
		}
		return cacheImage;
	}
	
	/**
	 * Returns the stored bitmap for the id, or null when none is stored; an empty map yields null.
	 */
	private Bitmap getImageInCacheByEffectId(int effectId) {
		for(int i=0; i<imageCache.size(); i++) {
			if(imageCache.containsKey(effectId)) {
				return imageCache.get(effectId);
			}
		}
		return null;
	}
	
	/**
	 * Overwrites any bitmap already stored for the same id and returns the bitmap passed in.
	 */
	private Bitmap saveImageInCacheByEffectId(int effectId, Bitmap bitmap) {
		imageCache.put(effectId, bitmap);
		return bitmap;
	}
	
	/**
	 * Returns an Intent whose "uri" extra is the file URI as a string and whose "path" extra is
	 * the absolute path of the saved file.
	 */
	public static Intent savePhotoAfterEffect(Bitmap bitmap, String filename) {
		File file = Helper.saveJPEGToDevice(bitmap, filename);
		Uri uri = Uri.fromFile(file);
		String path = file.getAbsolutePath();
		
		Intent intent = new Intent();
		intent.putExtra("uri", uri.toString());
		intent.putExtra("path", path);
		
		return intent;
	}		
	
}
