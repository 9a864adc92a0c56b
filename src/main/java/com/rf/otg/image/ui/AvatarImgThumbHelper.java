/*
 * Builds avatar image addresses by formatting the username into a fixed pattern; the two methods
 * differ in host and scheme.
 */
package com.rf.otg.image.ui;

public class AvatarImgThumbHelper {
	
	public static String getOthersAvatarImg(String username){
		String imgUrl = "";
		// A null username yields an empty string.
		if(username != null){
			imgUrl = String.format("https://cdn.stockphotos.example/icon/%s.jpg", username);
		}
		return imgUrl;
	}
	
	public static String getSelfAvatarImg(String username){
		String imgUrl = String.format("http://www.stockphotos.example/icon/%s.jpg", username);
		return imgUrl;
	}
}
