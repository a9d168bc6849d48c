package com.ralbelio.gshare.share_media;

import android.graphics.Bitmap;

/**
 * Media shown by title, description and a picture: web, music and video (their thumbnail) and
 * vendor image (the image itself).
 */
public abstract class GShareThumbMedia extends GShareBaseMedia {
	private String m_strTitle;
	private String m_strDescription;
	private Bitmap m_thumb;

	public String getTitle() {
		return m_strTitle;
	}

	public void setTitle(String title) {
		m_strTitle = title;
	}

	public String getDescription() {
		return m_strDescription;
	}

	public void setDescription(String description) {
		m_strDescription = description;
	}

	public Bitmap getThumb() {
		return m_thumb;
	}

	public void setThumb(Bitmap thumb) {
		m_thumb = thumb;
	}
}
