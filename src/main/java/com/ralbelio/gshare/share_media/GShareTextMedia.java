/*
 * Plain text to share, one string that is null until setText; named "文本" in messages.
 */
package com.ralbelio.gshare.share_media;

/**
 * 文本分享
 */
public class GShareTextMedia extends GShareBaseMedia {
	private String m_strText;

	public String getText() {
		return m_strText;
	}

	public void setText(String text) {
		m_strText = text;
	}

	@Override
	public String getMediaName() {
		return "文本";
	}
}
