/*
 * Checks BluetoothManager's static entry points against a bound service. It covers the Initialize
 * callback, the default each guarded call falls back to once the binding drops, and how
 * EnableBluetooth reacts to the device's features. It also checks which adapter-state broadcasts
 * reach Unity and how a discoverability result is routed back. Each test starts from the host
 * UnityHostTestBase builds, so Initialize has already run and the service is bound.
 */
package com.torbetro.androidplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BluetoothManagerTest extends UnityHostTestBase
{
	@Test
	public void initializeBindsTheServiceAndTellsUnity()
	{
		// Initialize sends BluetoothInitializedCallback exactly once, with an empty text.
		assertEquals(Arrays.asList(""), received("BluetoothInitializedCallback"));
		assertTrue(BluetoothManager.HasBluetoothService());
		assertSame(service, BluetoothManager.getBluetoothService());
	}

	@Test
	public void guardedCallsReturnTheirDefaultsOnceTheServiceIsDisconnected()
	{
		enableBluetooth();
		// After the drop every call below must give its default: false, 0, -1, an empty name or
		// null, depending on the method.
		disconnectService();
		assertFalse(BluetoothManager.HasBluetoothService());
		assertFalse(BluetoothManager.IsInitialized());
		assertFalse(BluetoothManager.IsScanning());
		assertEquals(0, BluetoothManager.GetDeviceCount());
		assertEquals("", BluetoothManager.GetDeviceName(0));
		assertEquals(-1, BluetoothManager.GetDeviceIndex("00:11:22:33:44:55"));
		assertEquals(0, BluetoothManager.ConnectToDevice(0));
		assertEquals(0, BluetoothManager.GetCharacteristicAsShort(1, "a", "b"));
		assertNull(BluetoothManager.GetBondedDeviceName(0));
		assertNull(BluetoothManager.ReadSocketData("1"));
		// The listen socket's UUID is parsed only when a service is bound
		assertFalse(BluetoothManager.EnableBluetoothListenSocket("server", "not a uuid"));
	}

	@Test
	public void enableBluetoothChecksTheFeaturesAndAsksAndroidToSwitchTheAdapterOn()
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		// With Bluetooth but no BLE feature, and the adapter not switched on here, EnableBluetooth
		// returns false yet still marks itself initialized and starts the request to enable the
		// adapter.
		assertFalse(BluetoothManager.EnableBluetooth());
		assertTrue(BluetoothManager.IsInitialized());
		assertTrue(BluetoothManager.HasBluetooth());
		assertFalse(BluetoothManager.HasBluetoothLE());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
		// ClassExists is true for a class the platform provides and false for a name that matches
		// no class.
		assertTrue(BluetoothManager.ClassExists("android.bluetooth.BluetoothGattCallback"));
		assertFalse(BluetoothManager.ClassExists("android.bluetooth.NoSuchClass"));
	}

	@Test
	public void withoutAnyBluetoothFeatureThereIsNoAdapter()
	{
		assertFalse(BluetoothManager.EnableBluetooth());
		assertTrue(BluetoothManager.IsInitialized());
		assertFalse(BluetoothManager.HasBluetooth());
		// With no feature at all, no request to enable is started.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Without an adapter the RFCOMM server cannot start, even with a well-formed UUID.
		assertFalse(BluetoothManager.EnableBluetoothServer("server", "00001101-0000-1000-8000-00805f9b34fb"));
	}

	@Test
	public void unityHearsTheAdapterSwitchedOffAndOnWhileTheServiceLives()
	{
		// Three states are sent but Unity hears only two texts, so the turning-on state is not
		// reported.
		broadcastAdapterState(BluetoothAdapter.STATE_OFF);
		broadcastAdapterState(BluetoothAdapter.STATE_TURNING_ON);
		broadcastAdapterState(BluetoothAdapter.STATE_ON);
		// After the service is destroyed the last OFF broadcast no longer reaches Unity, which
		// shows the receiver lives only as long as the service.
		serviceController.destroy();
		broadcastAdapterState(BluetoothAdapter.STATE_OFF);
		assertEquals(Arrays.asList("AdapterDisabled", "AdapterEnabled"), received("BluetoothStateChangedCallback"));
	}

	/**
	 * Broadcasts are delivered on the main looper, so each one is run before the next is sent.
	 */
	private void broadcastAdapterState(int state)
	{
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle();
	}

	@Test(expected = IllegalArgumentException.class)
	public void aMalformedFeatureUuidThrowsBeforeTheServiceIsTouched()
	{
		disconnectService();
		// Eight hex digits are not a full UUID, and the exception comes even though no service is
		// bound.
		BluetoothManager.AddRequiredFeature("0000180d");
	}

	@Test
	public void discoverabilityIsAskedForAResultThatIsRoutedBackToTheService()
	{
		enableBluetooth();
		// 120 is the discoverable duration in seconds, and it must arrive unchanged in the
		// intent's extra.
		assertTrue(BluetoothManager.EnableDiscoverability(120));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		assertEquals(120, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// The request code maps to the service in the activity's map, so the result delivered next
		// goes back to the service.
		assertSame(service, activity.m_ActivityMap.get(request.requestCode));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
	}
}
