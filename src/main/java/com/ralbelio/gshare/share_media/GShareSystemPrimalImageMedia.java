package com.ralbelio.gshare.share_media;

public class GShareSystemPrimalImageMedia extends GShareSystemPrimalMedia {
	@Override
	public String getMediaType() {
		return "image/*";
	}

	@Override
	public String getMediaName() {
		return "图片";
	}
}
