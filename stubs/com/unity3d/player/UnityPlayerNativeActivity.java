package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerNativeActivity, which Unity brings at run time and is not
 * rebuilt here.
 */
public class UnityPlayerNativeActivity extends Activity
{
}
