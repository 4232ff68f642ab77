/*
 * Covers the LE scan. A device reported through the adapter's scan callbacks is listed for Unity
 * and announced with DeviceDiscoveredCallback, while bonded devices are skipped. A required
 * service UUID holds a device back until a GATT probe finds that service. For those cases the test
 * plays the device: it waits for the scan to open a GATT, offers a service and reports the link as
 * connected. A probe that cannot find services is expected to end closed.
 */
package com.torbetro.androidplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class DeviceScanTest extends UnityHostTestBase
{
	/**
	 * The required feature used throughout; GetDeviceServiceAvailable is also checked with its
	 * upper-case form.
	 */
	private static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";

	@Test
	public void anAdvertisingDeviceIsReportedAndListed()
	{
		enableBluetooth();
		BluetoothManager.StartDeviceScan();
		assertTrue(BluetoothManager.IsScanning());
		advertise(device("00:11:22:33:44:55", "Peripheral"));
		// The callback's text is the device's address.
		assertEquals(Arrays.asList("00:11:22:33:44:55"), received("DeviceDiscoveredCallback"));
		assertEquals(1, BluetoothManager.GetDeviceCount());
		assertEquals("00:11:22:33:44:55", BluetoothManager.GetDeviceAddress(0));
		assertEquals("Peripheral", BluetoothManager.GetDeviceName(0));
		// GetDeviceIndex finds a listed device by address and returns -1 for one that is not
		// listed.
		assertEquals(0, BluetoothManager.GetDeviceIndex("00:11:22:33:44:55"));
		assertEquals(-1, BluetoothManager.GetDeviceIndex("00:11:22:33:44:66"));
		// Being listed records no services, so the service check is false here.
		assertFalse(BluetoothManager.GetDeviceServiceAvailable(0, HEART_RATE));
		BluetoothManager.EndDeviceScan();
		assertFalse(BluetoothManager.IsScanning());
	}

	@Test
	public void anIntentDeliveredToTheServiceStartsAScan() throws InterruptedException
	{
		enableBluetooth();
		// Starting the service with an intent begins a scan on its own, and the scan begins
		// asynchronously, hence the wait.
		serviceController.withIntent(new Intent(app, BluetoothDeviceScanService.class)).startCommand(0, 1);
		assertTrue(waitUntil(BluetoothManager::IsScanning));
	}

	@Test
	public void aBondedDeviceIsIgnored()
	{
		enableBluetooth();
		BluetoothManager.StartDeviceScan();
		BluetoothDevice bonded = device("00:11:22:33:44:55", "Bonded");
		// A device in the BOND_BONDED state is dropped, leaving the list empty.
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		advertise(bonded);
		assertEquals(0, BluetoothManager.GetDeviceCount());
	}

	@Test
	public void requiredFeaturesHoldBackADeviceUntilRemovedOrCleared()
	{
		scanRequiringHeartRate();
		// First is held back while the feature is required. After removal Second is reported at
		// once, and ClearRequiredFeatures drops the re-added feature, so Third is reported too.
		advertise(device("00:11:22:33:44:01", "First"));
		BluetoothManager.RemoveRequiredFeature(HEART_RATE);
		advertise(device("00:11:22:33:44:02", "Second"));
		BluetoothManager.AddRequiredFeature(HEART_RATE);
		BluetoothManager.ClearRequiredFeatures();
		advertise(device("00:11:22:33:44:03", "Third"));
		assertEquals(Arrays.asList("00:11:22:33:44:02", "00:11:22:33:44:03"), received("DeviceDiscoveredCallback"));
	}

	@Test
	public void withARequiredFeatureOnlyADeviceThatOffersItIsReported() throws InterruptedException
	{
		BluetoothDevice without = device("00:11:22:33:44:01", "Without");
		BluetoothDevice with = device("00:11:22:33:44:02", "With");
		scanRequiringHeartRate(without, with);
		// Without offers only a different service, so its probe finds no match and it is never
		// reported.
		offer(without, "0000180f-0000-1000-8000-00805f9b34fb");
		offer(with, HEART_RATE);
		assertEquals("00:11:22:33:44:02", await("DeviceDiscoveredCallback", 1));
		assertEquals(1, BluetoothManager.GetDeviceCount());
		// The service check ignores case.
		assertTrue(BluetoothManager.GetDeviceServiceAvailable(0, HEART_RATE.toUpperCase()));
	}

	@Test
	public void aPolledDeviceWhoseServicesCannotBeFoundIsReleased() throws InterruptedException
	{
		BluetoothDevice silent = device("00:11:22:33:44:01", "Silent");
		BluetoothDevice failing = device("00:11:22:33:44:02", "Failing");
		scanRequiringHeartRate(silent, failing);
		// Silent offers no service, so discovery cannot start
		offer(silent, null);
		// Failing's first GATT is the scan's probe, and a failed discovery status must make the
		// scan close it.
		BluetoothGatt probe = shadowOf(failing).getBluetoothGatts().get(0);
		shadowOf(probe).getGattCallback().onServicesDiscovered(probe, BluetoothGatt.GATT_FAILURE);
		assertTrue(shadowOf(shadowOf(silent).getBluetoothGatts().get(0)).isClosed());
		assertTrue(shadowOf(probe).isClosed());
	}

	/** Starts a scan that requires the heart rate service, then lets the given devices advertise. */
	private void scanRequiringHeartRate(BluetoothDevice... advertisers)
	{
		enableBluetooth();
		BluetoothManager.AddRequiredFeature(HEART_RATE);
		BluetoothManager.StartDeviceScan();
		for (BluetoothDevice advertiser : advertisers)
			advertise(advertiser);
	}

	/** Waits for the scan to dial the device, then brings the link up with one service, if any, on offer. */
	private static void offer(BluetoothDevice device, String serviceUuid) throws InterruptedException
	{
		// The scan opens the probe by itself, so the helper polls until the device has a GATT.
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		waitUntil(() -> !gatts.isEmpty());
		// A null UUID leaves the probe with no service to discover.
		if (serviceUuid != null)
			shadowOf(gatts.get(0)).addDiscoverableService(new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		// Reporting the link as connected is what lets the probe go on to discovery.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
	}
}
