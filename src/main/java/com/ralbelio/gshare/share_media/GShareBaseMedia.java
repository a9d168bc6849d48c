package com.ralbelio.gshare.share_media;

/**
 * 分享媒体基类
 */
public abstract class GShareBaseMedia {
	/**
	 * The media's name in messages, such as "图片".
	 */
	public abstract String getMediaName();
}
