/*
 * Tests GATT connections made through BluetoothManager. It covers connecting to a listed device,
 * the ID that names the connection, and reading and writing characteristics. It also covers
 * notification listeners, the callbacks for a dropped link, and the LE server's replies. connect()
 * builds a peripheral with one service holding two notifiable characteristics, of which only one
 * carries the notification descriptor. It then brings the link up and returns the ID that every
 * characteristic call uses.
 */
package com.torbetro.androidplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class GattConnectionTest extends UnityHostTestBase
{
	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * UUIDs the peripheral offers; LEVEL gets the notification descriptor and PLAIN does not,
	 * which is all that sets them apart.
	 */
	private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	private static final String LEVEL = "00002a37-0000-1000-8000-00805f9b34fb";
	private static final String PLAIN = "00002a38-0000-1000-8000-00805f9b34fb";

	/**
	 * Set by connect(): gatt is the connection the plug-in opened, and level and plain are the
	 * characteristics the tests change or notify.
	 */
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic level;
	private BluetoothGattCharacteristic plain;

	/** Scans the peripheral, connects to it and brings the link up with one service on offer. */
	private int connect()
	{
		enableBluetooth();
		BluetoothManager.StartDeviceScan();
		device = device(ADDRESS, "Peripheral");
		advertise(device);
		// ConnectToDevice(0) then dials this device, the only one listed.
		BluetoothManager.EndDeviceScan();
		int id = BluetoothManager.ConnectToDevice(0);
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// Each connect adds a GATT to the device's list, so the newest one is the connection just
		// opened.
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		level = new BluetoothGattCharacteristic(UUID.fromString(LEVEL), properties, BluetoothGattCharacteristic.PERMISSION_READ);
		// The descriptor uses the plug-in's own notification descriptor UUID, which is what lets
		// notifications be turned on for LEVEL.
		level.addDescriptor(new BluetoothGattDescriptor(BluetoothDeviceScanService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		plain = new BluetoothGattCharacteristic(UUID.fromString(PLAIN), properties, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(level);
		service.addCharacteristic(plain);
		shadowOf(gatt).addDiscoverableService(service);
		// The service is offered before the link comes up, since the plug-in reports the device
		// only once discovery has found its services.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Android's list of connected GATT devices is kept in step with the simulated link.
		shadowOf(btManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		return id;
	}

	@Test
	public void connectReportsTheDeviceOnceItsServicesAreKnownThenDisconnects()
	{
		int id = connect();
		// 0 is the value ConnectToDevice gives on failure, so a real connection has a non-zero ID.
		assertNotEquals(0, id);
		assertEquals(Arrays.asList(ADDRESS), received("DeviceConnectedCallback"));
		// Looking up the connection by address ignores case.
		assertEquals(id, BluetoothManager.GetConnectionIDFromAddress(ADDRESS.toLowerCase()));
		assertEquals(0, BluetoothManager.GetConnectedDeviceIndex(id));
		assertTrue(BluetoothManager.GetDeviceServiceAvailable(0, SERVICE));
		assertTrue(BluetoothManager.DisconnectFromDevice(id));
		// A second disconnect of the same ID fails, and the address no longer maps to a
		// connection.
		assertFalse(BluetoothManager.DisconnectFromDevice(id));
		assertEquals(0, BluetoothManager.GetConnectionIDFromAddress(ADDRESS));
		// A finished connect leaves the next one free to start
		assertNotEquals(0, BluetoothManager.ConnectToDevice(0));
	}

	@Test
	public void connectByAddressFindsOnlyAListedDevice()
	{
		connect();
		BluetoothManager.StartDeviceScan();
		// An address that is not in the list returns 0 and dials nothing.
		assertEquals(0, BluetoothManager.ConnectToDevice("00:11:22:33:44:66"));
		// The scan goes on, since no device was dialled
		advertise(device("00:11:22:33:44:77", "Later"));
		assertEquals(2, BluetoothManager.GetDeviceCount());
		int id = BluetoothManager.ConnectToDevice(ADDRESS.toLowerCase());
		assertNotEquals(0, id);
		// The ID is the hash code of the device's second GATT, the one this connect opened.
		assertEquals(id, shadowOf(device).getBluetoothGatts().get(1).hashCode());
	}

	@Test
	public void aDroppedLinkOrStatus133TellsUnityTheDeviceIsGone()
	{
		connect();
		// A clean disconnect and a status of 133 reported as connected each count as the device
		// gone, adding one DeviceDisconnectedCallback with the address.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(Arrays.asList(ADDRESS), received("DeviceDisconnectedCallback"));
		shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
		assertEquals(Arrays.asList(ADDRESS, ADDRESS), received("DeviceDisconnectedCallback"));
	}

	@Test
	public void aConnectThatFailsLetsTheScanAndTheNextConnectGoOn()
	{
		connect();
		BluetoothManager.StartDeviceScan();
		// This connect is ended as a failure by the next line; the scan keeps listing devices and
		// the following connect is still accepted.
		assertNotEquals(0, BluetoothManager.ConnectToDevice(0));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		advertise(device("00:11:22:33:44:01", "First"));
		assertNotEquals(0, BluetoothManager.ConnectToDevice(0));
		shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
		advertise(device("00:11:22:33:44:02", "Second"));
		// A count of 3 shows both devices advertised during failed connects were listed.
		assertEquals(3, BluetoothManager.GetDeviceCount());
		assertNotEquals(0, BluetoothManager.ConnectToDevice(0));
	}

	@Test
	public void setCharacteristicWritesOneByteOrMany()
	{
		int id = connect();
		// The single-byte form writes one byte and the array form writes all bytes as given; the
		// service UUID matches regardless of case.
		assertTrue(BluetoothManager.SetCharacteristic(id, SERVICE, LEVEL, (byte) 7));
		assertArrayEquals(new byte[] { 7 }, shadowOf(gatt).getLatestWrittenBytes());
		assertTrue(BluetoothManager.SetCharacteristic(id, SERVICE.toUpperCase(), LEVEL, new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, shadowOf(gatt).getLatestWrittenBytes());
		// An unknown connection ID, a service that is not offered and a characteristic that is not
		// in the service each make the write return false.
		assertFalse(BluetoothManager.SetCharacteristic(id + 1, SERVICE, LEVEL, (byte) 7));
		assertFalse(BluetoothManager.SetCharacteristic(id, "0000180f-0000-1000-8000-00805f9b34fb", LEVEL, new byte[] { 1 }));
		assertFalse(BluetoothManager.SetCharacteristic(id, SERVICE, "00002a39-0000-1000-8000-00805f9b34fb", (byte) 7));
	}

	@Test
	public void getCharacteristicReadsBytesAndALittleEndianShort()
	{
		int id = connect();
		level.setValue(new byte[] { 0x34, 0x12 });
		assertArrayEquals(new byte[] { 0x34, 0x12 }, (byte[]) BluetoothManager.GetCharacteristicAsByteArray(id, SERVICE, LEVEL));
		assertEquals(0x34, BluetoothManager.GetCharacteristicAsByte(id, SERVICE, LEVEL));
		// Worked value: bytes 0x34 0x12 read little-endian give 0x1234, and 0xFE 0xFF give 0xFFFE,
		// which as a signed short is -2.
		assertEquals(0x1234, BluetoothManager.GetCharacteristicAsShort(id, SERVICE, LEVEL));
		level.setValue(new byte[] { (byte) 0xfe, (byte) 0xff });
		assertEquals(-2, BluetoothManager.GetCharacteristicAsShort(id, SERVICE, LEVEL));
		// One byte is too short for a short
		level.setValue(new byte[] { 5 });
		assertEquals(0, BluetoothManager.GetCharacteristicAsShort(id, SERVICE, LEVEL));
		// An unknown ID or an unknown characteristic gives null.
		assertNull(BluetoothManager.GetCharacteristicAsByteArray(id + 1, SERVICE, LEVEL));
		assertNull(BluetoothManager.GetCharacteristicAsByteArray(id, SERVICE, "00002a39-0000-1000-8000-00805f9b34fb"));
	}

	@Test
	public void aListenedCharacteristicSendsItsCallbackIdWhenTheDeviceNotifiesIt()
	{
		int id = connect();
		// PLAIN lacks the notification descriptor, so a listener cannot be added to it.
		assertFalse(BluetoothManager.AddCharacteristicListener(id, SERVICE, PLAIN, "PLAIN"));
		assertTrue(BluetoothManager.AddCharacteristicListener(id, SERVICE, LEVEL, "HEARTRATE"));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, level);
		// PLAIN has notifications on but no listener
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, plain);
		assertEquals(Arrays.asList("HEARTRATE"), received("CharacteristicChangedCallback"));
		// The listener can also be removed on the service itself, which returns true for one that
		// exists.
		assertTrue(service.RemoveCharacteristicListener(id, SERVICE, LEVEL));
	}

	@Test
	public void theLeServerAnswersEveryRequestWithSuccess() throws Exception
	{
		enableBluetooth();
		// The service field is private, so reflection is used to check that the server was set up
		// with one service.
		assertTrue(service.EnableBluetoothLEServer());
		Field field = BluetoothDeviceScanService.class.getDeclaredField("mBluetoothServer");
		field.setAccessible(true);
		BluetoothGattServer server = (BluetoothGattServer) field.get(service);
		assertEquals(1, server.getServices().size());
		device = device(ADDRESS, "Central");
		level = new BluetoothGattCharacteristic(UUID.fromString(LEVEL), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		// A write request, a read request and an execute-write each get one response, three in
		// all.
		shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, level, false, true, 0, new byte[] { 1 });
		shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(device, 2, 0, level);
		shadowOf(server).getGattServerCallback().onExecuteWrite(device, 3, true);
		assertEquals(3, shadowOf(server).getResponses().size());
	}
}
