package com.torbetro.androidplayer;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Blocking reader for one socket, meant to run on its own thread. Each burst of data is forwarded
 * under the socket's hashCode as a string.
 */
public class BluetoothSocketListener implements Runnable
{
	private BluetoothSocket socket;
	BluetoothDeviceScanService service;

	public BluetoothSocketListener(BluetoothSocket socket, BluetoothDeviceScanService service)
	{
		this.socket = socket;
		this.service = service;
	}

	@Override
	public void run()
	{
		int bufferSize = 1024;
		int bytes = 0;
		byte[] buffer = new byte[bufferSize];
		InputStream instream = null;
		ByteArrayOutputStream readBuffer;

		try
		{
			instream = socket.getInputStream();
			readBuffer = new ByteArrayOutputStream();
			
			while(bytes != -1)
			{
				// Blocks until data arrives. A result of -1 means the stream has ended.
				bytes = instream.read(buffer);		        
				
				if(bytes != -1)
				{					
					// A completely filled buffer means more data may follow
					while(bytes == bufferSize)
					{
						// A 2500-byte burst reads as 1024, 1024 and 452 bytes and is delivered as
						// one array. If a burst is an exact multiple of 1024, the last read waits
						// for more data.
						readBuffer.write(buffer, 0, bytes);						
						bytes =  instream.read(buffer);
					}
					
					// A read that ends the stream after a full buffer adds nothing.
					readBuffer.write(buffer, 0, Math.max(bytes, 0));
										
					service.IncomingSocketRead("" + socket.hashCode(), readBuffer.toByteArray());
					
					readBuffer = new ByteArrayOutputStream();
				}
			}
			// The end of the stream is reported as a closure too.
			service.SocketClosed("" + socket.hashCode());
		}
		catch(IOException e)
		{
			Log.d("BLUETOOTH_COMMS", e.getMessage());
			// Any IOException ends the loop and reports closure under the same hashCode key used
			// for reads.
			service.SocketClosed("" + socket.hashCode());
		}
	}
}
