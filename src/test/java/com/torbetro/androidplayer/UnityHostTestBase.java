/*
 * Builds and tears down the Android side for each test: a started activity, a created scan
 * service, and the Robolectric binding that hands that service to BluetoothManager.Initialize.
 * Helpers play the hardware (features, adapter, named devices and advertisements) and read back
 * what Unity was sent through UnityPlayer.messages. Messages come from the main looper or from
 * other threads, so tests either idle the looper or poll with waitUntil and await.
 */
package com.torbetro.androidplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android for the tests: starts TorbeTroUnityActivity and binds the real service as
 * BluetoothManager.Initialize() binds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTestBase
{
	/**
	 * Shared with subclasses and rebuilt before every test; service is the same instance
	 * Initialize ends up bound to.
	 */
	protected Application app;
	protected TorbeTroUnityActivity activity;
	protected ServiceController<BluetoothDeviceScanService> serviceController;
	protected BluetoothDeviceScanService service;
	protected android.bluetooth.BluetoothManager btManager;
	protected BluetoothAdapter adapter;

	@Before
	public void startHost()
	{
		// The message list is static and outlives each test, so it is emptied first or texts from
		// earlier tests would show up in received().
		UnityPlayer.messages.clear();
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(TorbeTroUnityActivity.class).setup().get();
		serviceController = Robolectric.buildService(BluetoothDeviceScanService.class).create();
		service = serviceController.get();
		btManager = (android.bluetooth.BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = btManager.getAdapter();
		// The binder is registered for the component before Initialize calls bindService, so the
		// connection is given this exact service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDeviceScanService.class), service.onBind(null));
		BluetoothManager.Initialize();
		// The connection callback waits on the main looper; running it here means the service is
		// bound when the test body starts.
		idle();
	}

	@After
	public void stopHost()
	{
		// Ending any scan and dropping the binding leaves BluetoothManager's static service
		// cleared for the next test.
		BluetoothManager.EndDeviceScan();
		disconnectService();
	}

	/** Android's way of dropping the binding, which also clears BluetoothManager's static service. */
	protected void disconnectService()
	{
		// Each connection Robolectric records as bound is told it was disconnected, as Android
		// would do.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceDisconnected(null);
	}

	/** Gives the device Bluetooth and BLE with the adapter on, then Unity enables Bluetooth. */
	protected void enableBluetooth()
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		// EnableBluetooth must return true here, so every test calling this helper starts with a
		// working adapter.
		assertTrue(BluetoothManager.EnableBluetooth());
	}

	protected BluetoothDevice device(String address, String name)
	{
		// The adapter gives a device for the address, and the name is set on its shadow.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	protected void advertise(BluetoothDevice device)
	{
		// Only callbacks a running scan registered hear this; -60 is the signal strength and the
		// scan record is empty.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(device, -60, new byte[0]);
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts UxBluetoothManager received for a callback, in order. */
	protected static List<String> received(String callback)
	{
		List<String> texts = new ArrayList<String>();
		// Iterating a synchronized list needs its lock held, since messages can be added from
		// other threads at the same time.
		synchronized (UnityPlayer.messages)
		{
			// Only messages to the UxBluetoothManager object for the given method count, and their
			// texts keep the order they were sent in.
			for (String[] message : UnityPlayer.messages)
				if (message[0].equals("UxBluetoothManager") && message[1].equals(callback))
					texts.add(message[2]);
		}
		return texts;
	}

	/** Polls the condition, running the main looper, for up to five seconds. */
	protected static boolean waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Each pass idles the looper, checks and then sleeps 20 ms, so at most about 250 passes
		// fit in the 5000 ms limit.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			idle();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Waits for the n-th message to a callback and returns its text. */
	protected static String await(String callback, int n) throws InterruptedException
	{
		// n counts from 1: await("X", 2) waits for at least two texts and returns the second, at
		// list index 1.
		if (!waitUntil(() -> received(callback).size() >= n))
			throw new AssertionError("no " + callback + " within 5 s");
		return received(callback).get(n - 1);
	}
}
