/*
 * Another activity running Unity's player unchanged, with no overrides added.
 */
package com.mellelia.lovelive.allstars;

import com.unity3d.player.UnityPlayerActivity;

public class UnsafeMainActivity extends UnityPlayerActivity
{
}
