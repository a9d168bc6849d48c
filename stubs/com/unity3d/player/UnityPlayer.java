/*
 * Stand-in for the Unity engine's player (a host program, absent here): only the running activity
 * that the app's SDK parts read.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
