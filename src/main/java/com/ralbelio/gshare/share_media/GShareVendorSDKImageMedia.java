package com.ralbelio.gshare.share_media;

import android.graphics.Bitmap;

/**
 * 图片分享（第三方SDK）: the image is its own thumbnail.
 */
public class GShareVendorSDKImageMedia extends GShareThumbMedia {
	public Bitmap getImage() {
		return getThumb();
	}

	public void setImage(Bitmap image) {
		setThumb(image);
	}

	@Override
	public String getMediaName() {
		return "图片";
	}
}
