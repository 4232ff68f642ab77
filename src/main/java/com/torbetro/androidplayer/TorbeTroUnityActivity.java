/*
 * Unity activity that publishes itself in a static field for other classes, such as
 * BluetoothManager.Initialize, and keeps its saved-state bundle. It passes each activity result to
 * a handler registered under the request code, and super handles results that no handler consumes.
 */
package com.torbetro.androidplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayerNativeActivity;

public class TorbeTroUnityActivity extends UnityPlayerNativeActivity
{ 
	public static TorbeTroUnityActivity thisActivity = null;	
	protected Bundle m_SavedBundleState;	
	protected SparseArray<ActivityResultHandler> m_ActivityMap = new SparseArray<ActivityResultHandler>();
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Null on a fresh launch; non-null only when the activity is recreated.
		m_SavedBundleState = savedInstanceState;

		thisActivity = this;			
	}
	
	public Bundle getSavedBundleState()
	{
		return m_SavedBundleState;
	}
	
	public boolean registerActivityResultCallback(int uid, ActivityResultHandler Handler)
	{
		boolean result = false;
		
		try
		{
			// SparseArray.put replaces any handler already stored under the same uid.
			m_ActivityMap.put(uid, Handler);
			result = true;
		}
		catch(Exception e)
		{
			Log.e("Unity", e.getMessage());
		}
		
		return result;
	}
	
	public boolean UnregisterActivityResultCallback(int uid)
	{
		boolean result = false;
		
		try
		{
			// Removing an absent uid changes nothing and still returns true.
			m_ActivityMap.remove(uid);
			result = true;
		}
		catch(Exception e)
		{
			Log.e("Unity", e.getMessage());
		}
		
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ActivityResultHandler activityResult = m_ActivityMap.get(requestCode);
		
		if (activityResult != null)		
		{
			// Fall back to the default handling if the registered handler did not consume the result
			if (!activityResult.onActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}	
}
