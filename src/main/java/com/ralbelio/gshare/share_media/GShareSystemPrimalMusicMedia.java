package com.ralbelio.gshare.share_media;

public class GShareSystemPrimalMusicMedia extends GShareSystemPrimalMedia {
	@Override
	public String getMediaType() {
		return "audio/*";
	}

	@Override
	public String getMediaName() {
		return "音乐";
	}
}
