package com.ralbelio.gshare.share_media;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统原生分享媒体：local files of one MIME type and a description.
 */
public abstract class GShareSystemPrimalMedia extends GShareBaseMedia {
	private String m_strDescription;
	private final List<String> m_lstMediaPaths = new ArrayList<String>();

	public String getDescription() {
		return m_strDescription;
	}

	public void setDescription(String description) {
		m_strDescription = description;
	}

	public void addMediaPath(String path) {
		m_lstMediaPaths.add(path);
	}

	public List<String> getMediaPaths() {
		return m_lstMediaPaths;
	}

	/**
	 * The MIME type of the share intent.
	 */
	public abstract String getMediaType();
}
