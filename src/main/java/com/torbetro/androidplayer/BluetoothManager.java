/*
 * Static bridge that binds once to BluetoothDeviceScanService and forwards each Bluetooth call to
 * it. The shared bluetoothService field is filled by the ServiceConnection and cleared on
 * disconnect, and every forwarder reads it through getBluetoothService. Initialize must run after
 * the activity's onCreate has published TorbeTroUnityActivity.thisActivity, and the service only
 * becomes usable after Unity receives BluetoothInitializedCallback. Most forwarders return a fixed
 * default when no service is bound, but a few dereference it directly and need HasBluetoothService
 * to be true first.
 */
package com.torbetro.androidplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class BluetoothManager 
{	
    /**
     * Class.forName loads and initializes the named class, so the name must be fully qualified.
     * Only ClassNotFoundException maps to false; other loading or initializer errors propagate to
     * the caller.
     */
    public static boolean ClassExists(String className)
	{
		boolean exist;
		
		try	{
		    Class.forName(className);
		    exist = true;		    
		} 
		catch (ClassNotFoundException e) {
		    exist = false;		    
		}
		
		return exist;
	}
    
    /**
     * Binding starts only when no service is held, so calls made before onServiceConnected still
     * see null. It needs TorbeTroUnityActivity.thisActivity to be set, which happens in
     * onCreate.
     */
    public static void Initialize()
    {
    	if (bluetoothService == null)
    	{
    		// The explicit intent names the service class inside this app, so binding needs no
    		// intent filter.
    		Intent bluetoothIntent = new Intent(TorbeTroUnityActivity.thisActivity, BluetoothDeviceScanService.class);  
    		// bindService returns before the connection exists; the service reference arrives
    		// later through mConnection. BIND_AUTO_CREATE starts the service if it is not already
    		// running.
    		TorbeTroUnityActivity.thisActivity.bindService(bluetoothIntent, mConnection, Context.BIND_AUTO_CREATE);
    	}
    }
    
    
    /**
     * The single service reference shared by every forwarder; it is null before the first
     * connection and after a disconnect.
     */
    private static BluetoothDeviceScanService bluetoothService = null;  
    /**
     * Connection callbacks fill and clear bluetoothService, so it changes only here.
     */
    private static ServiceConnection mConnection = new ServiceConnection() 
    {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The cast expects the service's own LocalBinder, as a local binding returns. Any
			// other binder type would throw ClassCastException.
			BluetoothDeviceScanService.LocalBinder binder = (BluetoothDeviceScanService.LocalBinder)service;
			bluetoothService = binder.getService();			
			// The service is stored before Unity is notified, so the handler of the
			// UxBluetoothManager object can call the forwarders at once. The message body is
			// empty.
			UnityPlayer.UnitySendMessage("UxBluetoothManager", "BluetoothInitializedCallback", "");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			Log.e("Unity", "Bluetooth service disconnected!");
			// After this, guarded forwarders fall back to their defaults, and Initialize will bind
			// again because the field is null.
			bluetoothService = null;
		}    	
    };
    
    public static BluetoothDeviceScanService getBluetoothService()
    {
    	return bluetoothService;    	
    }
    
    /**
     * Callers use this as the check before calling the forwarders that have no null guard.
     */
    public static boolean HasBluetoothService()
    {
    	return getBluetoothService() != null;
    }
    
    /**
     * Needs a bound service, because the call goes through getBluetoothService without a null
     * check.
     */
    public static boolean EnableBluetooth()
    {    	
    	return getBluetoothService().EnableBluetooth();
    }
    
    public static boolean EnableBluetoothServer(String name, String uuidAsString)
    {
    	Log.e("Unity", "Bluetooth server enabled");
    	
    	// UUID.fromString expects the 8-4-4-4-12 hex group form and throws
    	// IllegalArgumentException otherwise. The server is logged as enabled before this parse
    	// and the enable call run.
    	UUID uuid = UUID.fromString(uuidAsString);
    	return getBluetoothService().EnableBluetoothListenSocket(name, uuid);    	
    }
    
    /**
     * Same service call as DisableBluetoothListenSocket, but it adds a log line and has no null
     * guard.
     */
    public static boolean DisableBluetoothServer()
    {
    	Log.e("Unity", "Bluetooth server disabled");
    	
    	return getBluetoothService().DisableBluetoothListenSocket();
    }
    
    /**
     * Needs a bound service. The string is parsed to a UUID before the service sees it, so a
     * malformed value throws here.
     */
    public static void AddRequiredFeature(String UUIDString)
    {    
    	getBluetoothService().AddRequiredFeature(UUID.fromString(UUIDString));
    }
    
    public static void RemoveRequiredFeature(String UUIDString)
    {
    	getBluetoothService().RemoveRequiredFeature(UUID.fromString(UUIDString));
    }
    
    public static void ClearRequiredFeatures()
    {
    	getBluetoothService().ClearRequiredFeatures();
    }
    
    /**
     * Does nothing when no service is bound, so a scan request made before binding is lost.
     */
    public static void StartDeviceScan()
	{
    	if (getBluetoothService() != null)
    		getBluetoothService().StartDeviceScan();
	}
    
    public static void EndDeviceScan()
	{
    	if (getBluetoothService() != null)
    		getBluetoothService().StopDeviceScan();
	}
    
    public static boolean IsScanning()
    {
    	return getBluetoothService() != null ? getBluetoothService().IsScanning() : false;
    }
    
    public static int GetDeviceCount()
    {
    	// Returns 0 without a service, so index loops over the devices run zero times.
    	return getBluetoothService() != null ? getBluetoothService().GetDeviceCount() : 0;
    }
    
    public static String GetDeviceAddress(int DeviceIndex)
    {
    	return getBluetoothService() != null ? getBluetoothService().GetDeviceAddress(DeviceIndex) : "";
    }
    
    public static boolean GetDeviceServiceAvailable(int DeviceIndex, String ServiceID)
    {    	
    	return getBluetoothService() != null ? getBluetoothService().GetDeviceServiceAvailable(DeviceIndex, ServiceID) : false;
    }
    
    public static int GetDeviceIndex(String DeviceAddress)
    {
    	// -1 is the fallback here, while the index-based lookups fall back to an empty string.
    	return getBluetoothService() != null ? getBluetoothService().GetDeviceIndex(DeviceAddress) : -1;    	
    }

    public static String GetDeviceName(int DeviceIndex)
    {
    	return getBluetoothService() != null ? getBluetoothService().GetDeviceName(DeviceIndex) : "";    	
    }

    public static int ConnectToDevice(int DeviceIndex)
    {
    	// Both connect overloads fall back to 0 when no service is bound.
    	return getBluetoothService() != null ? getBluetoothService().ConnectToDevice(DeviceIndex) : 0;
    }
    
    public static int ConnectToDevice(String DeviceAddress)
    {
    	return getBluetoothService() != null ? getBluetoothService().ConnectToDevice(DeviceAddress) : 0;
    }    
    
    public static boolean DisconnectFromDevice(int ConnectionID)
    {
    	return getBluetoothService() != null ? getBluetoothService().DisconnectFromDevice(ConnectionID) : false;
    }
    
    public static int GetConnectedDeviceIndex(int ConnectionID)
    {
    	return getBluetoothService() != null ? getBluetoothService().GetConnectedDeviceIndex(ConnectionID) : 0;
    }
    
    public static boolean SetCharacteristic(int ConnectionID, String ServiceID, String CharacteristicID, byte sendData)
    {
    	return getBluetoothService() != null ? getBluetoothService().SetCharacteristic(ConnectionID, ServiceID, CharacteristicID, sendData) : false;
    }
    
    /**
     * Array overload; the one above sends a single byte through the service's matching overload.
     */
    public static boolean SetCharacteristic(int ConnectionID, String ServiceID, String CharacteristicID, byte[] sendData)
    {    	
    	return getBluetoothService() != null ? getBluetoothService().SetCharacteristic(ConnectionID, ServiceID, CharacteristicID, sendData) : false;
    }
    
    /**
     * Declared as Object but forwards the service's byte-array read; null when no service is
     * bound.
     */
    public static Object GetCharacteristicAsByteArray(int ConnectionID, String ServiceID, String CharacteristicID)
    {
    	return getBluetoothService() != null ? getBluetoothService().GetCharacteristicAsByteArray(ConnectionID, ServiceID, CharacteristicID) : null;    	    	
    }
    
    public static byte GetCharacteristicAsByte(int ConnectionID, String ServiceID, String CharacteristicID)
    {
    	return getBluetoothService() != null ? getBluetoothService().GetCharacteristicAsByte(ConnectionID, ServiceID, CharacteristicID) : 0;
    }

    /**
     * Unlike its neighbours, this catches NullPointerException from the service call, logs the
     * message and every stack frame under the Unity tag, and returns 0. Any other exception still
     * propagates.
     */
    public static short GetCharacteristicAsShort(int ConnectionID, String ServiceID, String CharacteristicID)
    {
    	try
    	{
	    	if (getBluetoothService() != null)
	    		return getBluetoothService().GetCharacteristicAsShort(ConnectionID, ServiceID, CharacteristicID);
    	}
    	catch (NullPointerException e)
    	{
    		Log.e("Unity", "Got null pointer exception!");
    		
    		for (int i = 0; i < e.getStackTrace().length; i++)
    			Log.e("Unity", "Element " + i + " " + e.getStackTrace()[i].toString());
    	}
    	
    	return 0;    	
    }
    
    public static boolean AddCharacteristicListener(int ConnectionID, String ServiceID, String CharacteristicID, String CallbackID)
    {
    	return getBluetoothService() != null ? getBluetoothService().AddCharacteristicListener(ConnectionID, ServiceID, CharacteristicID, CallbackID) : false;
    }
    
    public static int GetConnectionIDFromAddress(String Address)
    {
    	return getBluetoothService() != null ? getBluetoothService().GetConnectionIDFromAddress(Address) : 0;
    }
    
    public static boolean EnableBluetoothListenSocket(String SocketName, String SocketUUID)
    {
    	// The ternary evaluates only the chosen branch, so with no service a malformed UUID string
    	// returns false instead of throwing.
    	return getBluetoothService() != null ? getBluetoothService().EnableBluetoothListenSocket(SocketName, UUID.fromString(SocketUUID)) : false;
    }
    
    public static boolean DisableBluetoothListenSocket()
    {
    	return getBluetoothService() != null ? getBluetoothService().DisableBluetoothListenSocket() : false;
    }
    
    /**
     * The duration is passed through unchanged; false without a service.
     */
    public static boolean EnableDiscoverability(int DurationInSeconds)
    {
    	return getBluetoothService() != null ? getBluetoothService().EnableDiscoverability(DurationInSeconds) : false;
    }
  
    public static boolean EnableSocketRead(String SocketID)
    {
    	return getBluetoothService() != null ? getBluetoothService().EnableSocketRead(SocketID) : false;
    }

    public static boolean WriteSocketData(String SocketID, byte[] Data)
    {
    	return getBluetoothService() != null ? getBluetoothService().WriteSocketData(SocketID, Data) : false;
    }
    
    public static void CloseSocket(String SocketID)
    {
    	if (getBluetoothService() != null)
    		getBluetoothService().CloseSocket(SocketID);
    }
    
    public static boolean SocketDataAvailable(String SocketID)
    {
    	return getBluetoothService() != null ? getBluetoothService().SocketDataAvailable(SocketID) : false;
    }
    
    public static byte[] ReadSocketData(String SocketID)
    {
    	// null when no service is bound, so callers must check before reading the bytes.
    	return getBluetoothService() != null ? getBluetoothService().ReadSocketData(SocketID) : null;
    }
    
    /**
     * Does nothing without a service; the bonded-device getters then return their defaults.
     */
    public static void UpdateBondedDevices()
    {
    	if (getBluetoothService() != null)
    		getBluetoothService().UpdateBondedDevices();
    }
    
	public static int GetBondedDeviceCount()
	{
		return getBluetoothService() != null ? getBluetoothService().GetBondedDeviceCount() : 0;
	}
	
	public static String GetBondedDeviceName(int DeviceIndex)
	{
		// Falls back to null, unlike GetDeviceName, which falls back to an empty string.
		return getBluetoothService() != null ? getBluetoothService().GetBondedDeviceName(DeviceIndex) : null;		
	}
    
	public static String ConnectToBondedDevice(int DeviceIndex, String UUIDString)
	{
		return getBluetoothService() != null ? getBluetoothService().ConnectToBondedDevice(DeviceIndex, UUIDString) : null;
	}
	
	/**
	 * Stricter than HasBluetoothService: it is false both when nothing is bound and when the bound
	 * service reports itself not initialized.
	 */
	public static boolean IsInitialized()
	{
		return getBluetoothService() != null ? getBluetoothService().IsInitialized() : false;
	}
	
	public static boolean HasBluetooth()
	{
		return getBluetoothService() != null ? getBluetoothService().HasBluetooth() : false;
	}

	public static boolean HasBluetoothLE()
	{
		return getBluetoothService() != null ? getBluetoothService().HasBluetoothLE() : false;
	}
}
