/*
 * Stand-in for the Weibo SDK's share message (not served).
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public WebpageObject mediaObject;
	public TextObject textObject;
	public ImageObject imageObject;
	public VideoSourceObject videoSourceObject;
}
