/*
 * Maps a numeric media type to its display label from string resources. The map is built on the
 * first readMediaType call and reused afterwards.
 */
package com.rf.otg.image.ui;

import android.annotation.SuppressLint;
import android.content.Context;

import com.rf.otg.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaTypeHelper {
	
	/**
	 * Built once from the first caller's context and read-only afterwards; later contexts are
	 * never used to rebuild it.
	 */
	private static Map<Integer, String> mediaTypeDef;
	
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, String> createMap(Context context) {
		Map<Integer, String> aMap = new HashMap<Integer, String>();
		// Types 2 and 3 share one label, as do types 5 and 6.
		aMap.put(0, context.getResources().getString(R.string.commercial));
		aMap.put(1, context.getResources().getString(R.string.illustration));
		aMap.put(2, context.getResources().getString(R.string.evo_label));
		aMap.put(3, context.getResources().getString(R.string.evo_label));
		aMap.put(4, context.getResources().getString(R.string.editorial));
		aMap.put(5, context.getResources().getString(R.string.footage));
		aMap.put(6, context.getResources().getString(R.string.footage));
		aMap.put(7, context.getResources().getString(R.string.audio));
		aMap.put(8, context.getResources().getString(R.string.logo));
		aMap.put(9, context.getResources().getString(R.string.mobile_commercial));
		aMap.put(10, context.getResources().getString(R.string.mobile_editorial));
		
		return Collections.unmodifiableMap(aMap);
	}
	
	public static String readMediaType(int mType, Context context) {
		
		if(mediaTypeDef == null){
			mediaTypeDef = createMap(context);
		}
		// Any type outside 0 to 10 returns null.
		String def = mediaTypeDef.get(mType);
		return def;
	}
}
