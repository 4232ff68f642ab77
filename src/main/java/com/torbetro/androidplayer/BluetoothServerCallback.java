/*
 * GATT server callback that logs each event under the Unity tag and sends GATT_SUCCESS with a null
 * value for every characteristic and descriptor read or write and every execute-write. The request
 * offset is echoed back, or 0 for execute-write. Responses go out whether or not responseNeeded is
 * set, and written values are dropped. Connection changes and added services are only logged.
 * mServer must be assigned before any request arrives, because each response is sent through it.
 */
package com.torbetro.androidplayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

public class BluetoothServerCallback extends BluetoothGattServerCallback
{
	/**
	 * Public and set from outside; it stays null until then.
	 */
	public BluetoothGattServer mServer;
	
	@Override
	public void onCharacteristicReadRequest(BluetoothDevice device,
			int requestId, int offset,
			BluetoothGattCharacteristic characteristic) 
	{
		Log.e("Unity", "Server: onCharacteristicReadRequest");
		// A null value means the reader gets success with no bytes.
		mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
	}

	@Override
	public void onCharacteristicWriteRequest(BluetoothDevice device,
			int requestId, BluetoothGattCharacteristic characteristic,
			boolean preparedWrite, boolean responseNeeded, int offset,
			byte[] value) 
	{
		Log.e("Unity", "Server: onCharacteristicWriteRequest");
		// The incoming value and preparedWrite flag are ignored; only success is reported.
		mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
	}

	@Override
	public void onConnectionStateChange(BluetoothDevice device, int status,
			int newState) 
	{
		Log.e("Unity", "Server: onConnectionStateChange");		
	}

	@Override
	public void onDescriptorReadRequest(BluetoothDevice device,
			int requestId, int offset,
			BluetoothGattDescriptor descriptor) 
	{
		Log.e("Unity", "Server: onDescriptorReadRequest");
		mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
	}

	@Override
	public void onDescriptorWriteRequest(BluetoothDevice device,
			int requestId, BluetoothGattDescriptor descriptor,
			boolean preparedWrite, boolean responseNeeded, int offset,
			byte[] value) 
	{
		Log.e("Unity", "Server: onDescriptorWriteRequest");
		mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
	}

	@Override
	public void onExecuteWrite(BluetoothDevice device, int requestId,
			boolean execute) 
	{
		Log.e("Unity", "Server: onExecuteWrite");
		mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
	}

	@Override
	public void onServiceAdded(int status, BluetoothGattService service) 
	{
		Log.e("Unity", "Server: onServiceAdded");
	}	
}
