/*
 * Pairs a keyword string with an Android Point; both fields are public and mutable.
 */
package com.rf.api.library.v1.core;

import android.graphics.Point;

public class KeywordTag {
	public String keyword;
	public Point point;
	
	public KeywordTag(String keyword, Point point) {
		this.keyword = keyword;
		this.point = point;
	}
}
