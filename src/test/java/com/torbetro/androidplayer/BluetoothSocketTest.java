/*
 * Exercises RFCOMM sockets through BluetoothManager: a listening server that accepts a client,
 * outgoing connections to a bonded device, and the queue of incoming data kept per socket. Unity
 * knows each socket by a string ID. An accepted socket is named by its hash code, and an outgoing
 * one by the ID ConnectToBondedDevice returns. Connects and reads report back asynchronously, so
 * the tests wait for the messages Unity receives instead of checking at once.
 */
package com.torbetro.androidplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

public class BluetoothSocketTest extends UnityHostTestBase
{
	/**
	 * Service UUID shared by every server and client socket in these tests.
	 */
	private static final String SERIAL = "00001101-0000-1000-8000-00805f9b34fb";

	/**
	 * The socket the shadow device hands out in connectSocket, kept so tests can feed its input
	 * and drain its output.
	 */
	private BluetoothSocket socket;

	private BluetoothDevice bond()
	{
		enableBluetooth();
		BluetoothDevice device = device("00:11:22:33:44:55", "Headset");
		// Bonding is what lets GetBondedDeviceName and ConnectToBondedDevice find this device at
		// index 0.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** Connects to the bonded device over the one socket it hands out, and returns its ID. */
	private String connectSocket() throws Exception
	{
		// Creating the socket before ConnectToBondedDevice keeps a reference to the one the
		// plug-in then connects over, which later tests feed and drain.
		socket = bond().createRfcommSocketToServiceRecord(UUID.fromString(SERIAL));
		String id = BluetoothManager.ConnectToBondedDevice(0, SERIAL);
		await("OutgoingSocketConnectionSuccessCallback", 1);
		return id;
	}

	@Test
	public void theServerAcceptsAClientAndTellsUnityItsSocket() throws Exception
	{
		enableBluetooth();
		assertTrue(BluetoothManager.EnableBluetoothServer("server", SERIAL));
		// A second listen socket is refused while the server opened on the line above is
		// listening.
		assertFalse(BluetoothManager.EnableBluetoothListenSocket("again", SERIAL));
		// The server socket is private, so reflection is used to reach its shadow and make a
		// client connect.
		Field field = BluetoothDeviceScanService.class.getDeclaredField("mServerSocket");
		field.setAccessible(true);
		BluetoothSocket client = shadowOf((BluetoothServerSocket) field.get(service)).deviceConnected(device("00:11:22:33:44:66", "Client"));
		// Unity learns the accepted socket as the client's hash code written as text.
		assertEquals("" + client.hashCode(), await("IncomingSocketConnection", 1));
		assertTrue(BluetoothManager.DisableBluetoothServer());
		// Once the server is disabled, disabling the listen socket returns false and opening one
		// again succeeds.
		assertFalse(BluetoothManager.DisableBluetoothListenSocket());
		assertTrue(BluetoothManager.EnableBluetoothListenSocket("again", SERIAL));
	}

	@Test
	public void aBondedDeviceIsListedAndConnectedToOverASocket() throws Exception
	{
		bond();
		BluetoothManager.UpdateBondedDevices();
		assertEquals(1, BluetoothManager.GetBondedDeviceCount());
		assertEquals("Headset", BluetoothManager.GetBondedDeviceName(0));
		// Index 1 is past the only bonded device, so there is no name and the connect returns no
		// ID.
		assertNull(BluetoothManager.GetBondedDeviceName(1));
		assertNull(BluetoothManager.ConnectToBondedDevice(1, SERIAL));
		String id = BluetoothManager.ConnectToBondedDevice(0, SERIAL);
		// The success callback carries the same ID that ConnectToBondedDevice had already
		// returned.
		assertEquals(id, await("OutgoingSocketConnectionSuccessCallback", 1));
	}

	@Test
	public void aDeviceThatRefusesTheSocketFailsTheConnection() throws Exception
	{
		// Closing the socket the device hands out makes the plug-in's connect over it fail.
		bond().createRfcommSocketToServiceRecord(UUID.fromString(SERIAL)).close();
		String id = BluetoothManager.ConnectToBondedDevice(0, SERIAL);
		assertEquals(id, await("OutgoingSocketConnectionFailedCallback", 1));
	}

	@Test
	public void socketDataIsQueuedOldestFirstAndWrittenOut() throws Exception
	{
		String id = connectSocket();
		// Nothing is queued until reading is enabled for the socket.
		assertFalse(BluetoothManager.SocketDataAvailable(id));
		assertNull(BluetoothManager.ReadSocketData(id));
		assertTrue(BluetoothManager.EnableSocketRead(id));
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1, 2 });
		assertEquals(id, await("IncomingDataCallback", 1));
		// The second write is sent only after the first callback, so the reader sees two separate
		// chunks rather than three bytes at once; ReadSocketData then returns one chunk per call,
		// oldest first.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 3 });
		await("IncomingDataCallback", 2);
		assertTrue(BluetoothManager.SocketDataAvailable(id));
		assertArrayEquals(new byte[] { 1, 2 }, BluetoothManager.ReadSocketData(id));
		assertArrayEquals(new byte[] { 3 }, BluetoothManager.ReadSocketData(id));
		assertFalse(BluetoothManager.SocketDataAvailable(id));

		assertTrue(BluetoothManager.WriteSocketData(id, new byte[] { 9, 8 }));
		byte[] written = new byte[2];
		// The sink holds exactly the two bytes that were written.
		assertEquals(2, shadowOf(socket).getOutputStreamSink().read(written));
		assertArrayEquals(new byte[] { 9, 8 }, written);
		BluetoothManager.CloseSocket(id);
		// After CloseSocket the ID is no longer known, so both writing and enabling reads fail.
		assertFalse(BluetoothManager.WriteSocketData(id, new byte[] { 1 }));
		assertFalse(BluetoothManager.EnableSocketRead(id));
	}

	@Test
	public void aSocketThatFailsTellsUnityItIsClosed() throws Exception
	{
		String id = connectSocket();
		BluetoothManager.EnableSocketRead(id);
		// The feeding thread writes and ends without closing, which breaks the pipe
		Thread feeder = new Thread(() -> {
			try {
				shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1 });
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		feeder.start();
		// Joining first means the writer has ended before the wait, so the reader runs into the
		// broken pipe rather than racing the write.
		feeder.join();
		// A failed read is reported as SocketClosedCallback, carrying the socket ID.
		assertEquals(id, await("SocketClosedCallback", 1));
	}

	@Test
	public void aSocketWhoseStreamEndsTellsUnityItIsClosed() throws Exception
	{
		String id = connectSocket();
		BluetoothManager.EnableSocketRead(id);
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1 });
		// Closing the feeder ends the stream; the byte sent before it stays queued and is still
		// readable after the close is reported.
		shadowOf(socket).getInputStreamFeeder().close();
		assertEquals(id, await("SocketClosedCallback", 1));
		assertArrayEquals(new byte[] { 1 }, BluetoothManager.ReadSocketData(id));
	}
}
