/*
 * A share item for a web page: it adds the page URL to GShareThumbMedia and reports 网页 as its
 * media name.
 */
package com.ralbelio.gshare.share_media;

/**
 * 网页分享
 */
public class GShareWebMedia extends GShareThumbMedia {
	private String m_strWebPageUrl;

	public String getWebPageUrl() {
		return m_strWebPageUrl;
	}

	public void setWebPageUrl(String webPageUrl) {
		m_strWebPageUrl = webPageUrl;
	}

	@Override
	public String getMediaName() {
		return "网页";
	}
}
