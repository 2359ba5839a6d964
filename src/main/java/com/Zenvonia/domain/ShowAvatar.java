/*
 * Pairs a decoded avatar bitmap with the URL string it belongs to, both as plain settable values.
 */
package com.Zenvonia.domain;

import android.graphics.Bitmap;

public class ShowAvatar {

	private Bitmap bitmap;
	private String url;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
