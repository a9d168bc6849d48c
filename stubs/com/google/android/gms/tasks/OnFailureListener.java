/*
 * Stand-in for Google Play services' task failure listener (absent here).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
