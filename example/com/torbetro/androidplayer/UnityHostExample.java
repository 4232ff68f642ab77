/*
 * Runs the plug-in once, in the order a Unity script would call it. It first brings up the
 * activity and gives the simulated device Bluetooth and BLE with the adapter on. It maps
 * bindService to a created scan service before BluetoothManager.Initialize runs. It then starts a
 * scan and makes one device advertise through every LE scan callback registered on the adapter.
 * Finally it prints each message UnityPlayer recorded, then the device count and the first
 * device's name. Nothing is asserted; the printed output is the result.
 */
package com.torbetro.androidplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host for the plug-in: Robolectric as Android and its Bluetooth shadows as the device,
 * this class as the Unity script that calls BluetoothManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		// Android: start the activity, give the device Bluetooth and BLE, hand the service to bindService
		Robolectric.buildActivity(TorbeTroUnityActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		// Both features are set before EnableBluetooth runs. The tests show that without them it
		// reports no adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothDeviceScanService service = Robolectric.buildService(BluetoothDeviceScanService.class).create().get();
		BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		Intent intent = new Intent(app, BluetoothDeviceScanService.class);
		// This mapping has to exist before Initialize, because that call binds the service and the
		// binding is given this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDeviceScanService.class), service.onBind(intent));

		// Unity's script
		BluetoothManager.Initialize();
		// Lets the queued connection callback run on the main looper, so the service is bound
		// before EnableBluetooth uses it.
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothManager.EnableBluetooth();
		BluetoothManager.StartDeviceScan();

		// One peripheral advertises
		BluetoothDevice peripheral = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peripheral).setName("Peripheral");
		// Only callbacks the scan registered on the adapter hear this, so StartDeviceScan must
		// come first; -60 is the signal strength and the empty array an empty scan record.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(peripheral, -60, new byte[0]);

		for (String[] message : UnityPlayer.messages)
			System.out.println(message[0] + " received " + message[1] + "(" + message[2] + ")");
		System.out.println("GetDeviceCount() = " + BluetoothManager.GetDeviceCount());
		System.out.println("GetDeviceName(0) = " + BluetoothManager.GetDeviceName(0));
		BluetoothManager.EndDeviceScan();
	}
}
