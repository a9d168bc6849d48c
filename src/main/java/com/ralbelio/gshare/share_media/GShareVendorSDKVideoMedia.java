/*
 * A share item for a video link: it adds the video URL to GShareThumbMedia and reports 视频 as its
 * media name.
 */
package com.ralbelio.gshare.share_media;

/**
 * 视频分享（第三方SDK）
 */
public class GShareVendorSDKVideoMedia extends GShareThumbMedia {
	private String m_strVideoUrl;

	public String getVideoUrl() {
		return m_strVideoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		m_strVideoUrl = videoUrl;
	}

	@Override
	public String getMediaName() {
		return "视频";
	}
}
