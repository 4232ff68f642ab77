/*
 * Callback contract for activity results; returning false lets the activity's own handling run.
 */
package com.torbetro.androidplayer;

import android.content.Intent;

public interface ActivityResultHandler 
{
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent);
}
