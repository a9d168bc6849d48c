/*
 * Global-build activity running Unity's player unchanged, with no overrides.
 */
package com.mellelia.lovelive.allstars.global;

import com.unity3d.player.UnityPlayerActivity;

public class GlobalMainActivity extends UnityPlayerActivity
{
}
