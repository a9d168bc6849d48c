/*
 * A share item for a music link: it adds the music URL to GShareThumbMedia and reports 音乐 as its
 * media name.
 */
package com.ralbelio.gshare.share_media;

/**
 * 音乐分享（第三方SDK）
 */
public class GShareVendorSDKMusicMedia extends GShareThumbMedia {
	private String m_strMusicUrl;

	public String getMusicUrl() {
		return m_strMusicUrl;
	}

	public void setMusicUrl(String musicUrl) {
		m_strMusicUrl = musicUrl;
	}

	@Override
	public String getMediaName() {
		return "音乐";
	}
}
