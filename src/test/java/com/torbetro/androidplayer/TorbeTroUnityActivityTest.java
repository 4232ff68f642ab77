/*
 * Checks two parts of TorbeTroUnityActivity. onCreate publishes the activity in the static
 * thisActivity and keeps the bundle it was created with. Results are dispatched by request code to
 * the handler registered for that code, until that handler is unregistered.
 */
package com.torbetro.androidplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TorbeTroUnityActivityTest extends UnityHostTestBase
{
	@Test
	public void onCreatePublishesTheActivityAndKeepsTheSavedState()
	{
		Bundle state = new Bundle();
		state.putString("level", "3");
		TorbeTroUnityActivity started = Robolectric.buildActivity(TorbeTroUnityActivity.class).create(state).get();
		assertSame(started, TorbeTroUnityActivity.thisActivity);
		assertSame(state, started.getSavedBundleState());
	}

	@Test
	public void activityResultsGoToTheHandlerOfTheirRequestCodeUntilItIsUnregistered()
	{
		final List<Integer> seen = new ArrayList<Integer>();
		// The handler records each result code it is given.
		assertTrue(activity.registerActivityResultCallback(7, (requestCode, resultCode, intent) -> {
			seen.add(resultCode);
			return false;
		}));
		activity.onActivityResult(7, Activity.RESULT_OK, null);
		// Not consumed, and no handler at all: both fall back to the default handling
		activity.onActivityResult(8, Activity.RESULT_CANCELED, null);
		assertTrue(activity.UnregisterActivityResultCallback(7));
		activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
		// Only the first result reached the handler: code 8 had no handler, and code 7 had been
		// unregistered before its second result.
		assertEquals(Arrays.asList(Activity.RESULT_OK), seen);
	}
}
