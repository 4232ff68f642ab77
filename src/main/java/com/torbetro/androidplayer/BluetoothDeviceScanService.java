/*
 * Bridges Unity to Android Bluetooth, sending events to the Unity object UxBluetoothManager. A
 * repeating LE cycle scans for a random window and queues new devices. When required service UUIDs
 * are set, it briefly connects to each queued device to check its services before adding it to
 * mLeDevices, the list Unity indexes. ConnectToDevice returns a BluetoothGatt hash code as
 * ConnectionID, services are cached per lowercase address, and reads and writes wait up to 250 ms
 * on conditions that the GATT callbacks signal. Classic RFCOMM sockets are keyed by hash code,
 * with received data queued per socket. InitializeBluetoothAdapter must run first, as it allocates
 * the callbacks and the adapter.
 */
package com.torbetro.androidplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs both as a bound service, handing out itself through LocalBinder, and as an IntentService
 * whose queued intents start a device scan. As an ActivityResultHandler it receives the answer to
 * the discoverability request.
 */
@SuppressLint("DefaultLocale")
public class BluetoothDeviceScanService extends IntentService implements ActivityResultHandler {
	
	/**
	 * Request code passed to startActivityForResult for the discoverability request, and the key
	 * under which this service registers as the handler of its result.
	 */
	private static final int INTENT_UID = 0x01010101;
	
	/**
	 * Standard Client Characteristic Configuration Descriptor. AddCharacteristicListener writes
	 * ENABLE_NOTIFICATION_VALUE to it so the remote device starts sending notifications.
	 */
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Timer that fires the pending stopScan task. The startScan task cancels the previous timer
	 * before StopScan creates a new one.
	 */
	private Timer scanTimer;

	/**
	 * True from the moment a scan cycle starts until scanLeDevice(false) ends it. It stays true
	 * through probing and while a connect holds phase 3, so it means the cycle is active rather
	 * than that the radio is scanning.
	 */
	private boolean mScanning;
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothManager mBluetoothManager = null;
	private BluetoothGattServer mBluetoothServer = null;
	private Thread mBluetoothListenThread = null;

	
	private boolean isInitialized = false;
	
	private boolean hasBluetoothLE = false;
	private boolean hasBluetooth = false;
	
	private boolean mIsConnecting = false;	// when attempting to establish a connection we want to have priority access to the bluetooth hardware
	
	/**
	 * The startScan task sets 0, the stopScan task moves to 1 for probing, a connect made during a
	 * cycle sets 3, and ReleaseConnectHold moves 3 back to 1. scanLeDevice(false) resets it to 0.
	 */
	private int mScanPhase = 0;				// 0 = lescan, 1 = device finder, 3 = connecting
	
	private BluetoothServerSocket mServerSocket = null;
	/**
	 * Open GATT connections keyed by BluetoothGatt hash code; that key is the ConnectionID handed
	 * to Unity and accepted by the connection methods.
	 */
	private SparseArray<BluetoothGatt> mConnections = new SparseArray<BluetoothGatt>();
	
	/**
	 * Devices reported to Unity, which refers to them by index, so indices change when
	 * scanLeDevice(true) removes entries that are not connected.
	 */
	private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Bonded devices cached by UpdateBondedDevices for the index-based classic socket methods.
	 */
	private ArrayList<BluetoothDevice> mBondedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Devices queued for, or under, a feature probe, so onLeScan doesn't queue them again.
	 */
	private HashSet<BluetoothDevice> mScanningDevices = new HashSet<BluetoothDevice>();
	/**
	 * FIFO of devices waiting to be probed; the stopScan task and the feature-check callback each
	 * take the head.
	 */
	private ArrayList<BluetoothDevice> mFoundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Service UUIDs of which a device must offer at least one; when empty, devices are reported
	 * without probing.
	 */
	private HashSet<UUID> mRequiredFeatures = new HashSet<UUID>();
	/**
	 * Bonded devices and devices that failed the feature check; cleared when a new scan cycle
	 * starts.
	 */
	private HashSet<BluetoothDevice> mIgnoreDevices = new HashSet<BluetoothDevice>();
	
	private HashMap<String,BluetoothSocket> mSocketList = new HashMap<String,BluetoothSocket>();	// map of sockets, keyed by socket hash code
	
	/**
	 * Services per device: the outer key is the address lowercased with Locale.US, the inner key
	 * the service UUID string lowercased. Both GATT callbacks fill it, and the accessors lowercase
	 * ServiceID before lookup, so any letter case of the same UUID matches.
	 */
	public HashMap<String, HashMap<String, BluetoothGattService>> mDeviceServices = new HashMap<String, HashMap<String, BluetoothGattService>>();
	/**
	 * Unity callback IDs keyed by the upper-cased join of ConnectionID, ServiceID and
	 * CharacteristicID; see AddCharacteristicListener.
	 */
	private HashMap<String, String> mCallbackIDMapping = new HashMap<String, String>();
	/**
	 * Received socket data rows per socket ID, oldest first.
	 */
	private HashMap<String, LinkedList<byte[]>> mIncomingData = new HashMap<String, LinkedList<byte[]>>();
	
	/**
	 * SyncObject serialises this class's callers around each GATT request. SyncLock is separate
	 * because the two Conditions need it, and the GATT callbacks, which never enter the monitor,
	 * take only the lock to signal.
	 */
	private Object SyncObject = new Object ();
	private Lock SyncLock = new ReentrantLock ();
	
	/**
	 * readAvailable is signalled by the characteristic and descriptor read callbacks,
	 * writeAvailable by the two write callbacks. Waiters use a 250 ms timeout, so a missing
	 * callback delays a caller rather than blocking it.
	 */
	private Condition readAvailable = SyncLock.newCondition();
	private Condition writeAvailable = SyncLock.newCondition();
	
	private BluetoothServerCallback mServerCallback = null;
	
	/**
	 * Each LE scan window lasts a random whole number of milliseconds between these bounds,
	 * inclusive; see StopScan.
	 */
	private int MinimumScanMS = 1000;
	private int MaximumScanMS = 3000;
	
	private int MinimumScanPauseMS = 4000;
	private int MaximumScanPauseMS = 8000;
	
	/**
	 * Time the last feature probe disconnected; onLeScan waits 1000 ms after it before queueing
	 * another device.
	 */
	private long LastTime = 0;
	
	// Notifies Unity when the bluetooth adapter is switched on or off
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// With Integer.MIN_VALUE as default, an intent without the extra falls to the
				// default branch and sends nothing.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						UnityPlayer.UnitySendMessage("UxBluetoothManager", "BluetoothStateChangedCallback", "AdapterDisabled");
						break;
					case BluetoothAdapter.STATE_ON:
						UnityPlayer.UnitySendMessage("UxBluetoothManager", "BluetoothStateChangedCallback", "AdapterEnabled");
						break;
					default:
						break;
				}
			}
		}
	};
	
	/**
	 * Tasks of the scan cycle; each is cancelled and replaced whenever a new one is made, so a
	 * superseded stopScan can't fire later.
	 */
	TimerTask startScan;
	TimerTask stopScan;
	
	public BluetoothDeviceScanService() {
		super("BluetoothDeviceScanService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered here and unregistered in onDestroy, so adapter on/off changes reach Unity for
		// the whole life of the service.
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Handed to bound clients by onBind; getService is package-private, so only code in this
	 * package can reach the service through it.
	 */
	public class LocalBinder extends Binder {
		BluetoothDeviceScanService getService() {
			return BluetoothDeviceScanService.this;
		}
	}
	
	/**
	 * Reports whether the class loads on this device and picks API-dependent paths. Class.forName
	 * also initialises the class it finds.
	 */
	public boolean ClassExists(String className) {
		boolean exist = false;
		try {
			Class.forName(className);
			exist = true;
		} catch (ClassNotFoundException e) {
			exist = false;
		}
		return exist;
	}
	
	/**
	 * Begins one LE scan window unless a connect holds the hardware. The guard skips the call
	 * while mIsConnecting is set, in phase 3, and while a phase 0 scan is already running. For
	 * example, mScanning true in phase 1, after probing ends, passes and restarts scanning. The
	 * task is run at once on the calling thread rather than scheduled, and it also requires
	 * hasBluetoothLE.
	 */
	public void StartScan() {
		if (!mIsConnecting &&
			(!mScanning ||
			mScanPhase != 0) &&
			mScanPhase != 3) {
			if (startScan != null) {
				startScan.cancel();
				startScan = null;
			}
			startScan = new TimerTask() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				public void run() {
					if (hasBluetoothLE && !mIsConnecting && mScanPhase != 3) {
						mScanning = true;
						mScanPhase = 0;
						// The scan stays on until the stopScan task, scanLeDevice(false) or a
						// connect in phase 0 stops it with the same callback.
						mBluetoothAdapter.startLeScan(mLeScanCallback);
						if (scanTimer != null) {
							scanTimer.cancel();
							scanTimer = null;
						}
						// StopScan schedules the end of this window on a new timer, since the old
						// one was cancelled just above.
						StopScan();
					}
				}
			};
			startScan.run();
		}
	}
	
	/**
	 * Schedules the end of the current scan window after 1000 + nextInt(2001) ms, so 1000 to 3000
	 * ms with the default bounds. When it fires while the cycle is active and no connect holds
	 * phase 3, scanning stops and phase 1 begins. The head of mFoundDevices is then probed with
	 * the feature-check callback; with nothing queued a new window starts at once, so the cycle
	 * repeats until mScanning is cleared.
	 */
	public void StopScan() {
		if (stopScan != null) {
			stopScan.cancel();
			stopScan = null;
		}
		stopScan = new TimerTask() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			public void run() {
				if (hasBluetoothLE && mScanning && mScanPhase != 3) {
					mScanPhase = 1;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					// Only one device is probed here; the feature-check callback takes the rest
					// from mFoundDevices one by one as each probe changes state.
					if (mFoundDevices.size() > 0) {
						BluetoothDevice device = mFoundDevices.remove(0);
						device.connectGatt(BluetoothDeviceScanService.this, false, mBluetoothFeatureCheckCallback);
					}
					else {
						StartScan();
					}
				}
			}
		};
		scanTimer = new Timer();
		scanTimer.schedule(stopScan, MinimumScanMS + (new Random()).nextInt (MaximumScanMS - MinimumScanMS + 1));
	}

	/**
	 * Releases the hold a connect puts on connecting and scanning. StartScan refuses to run in
	 * phase 3 or while connecting, so both are released before scanning resumes.
	 */
	private void ReleaseConnectHold() {
		mIsConnecting = false;
		// Scanning resumes only if a cycle was running when the connect began: both
		// ConnectToDevice overloads set phase 3 only when mScanning is true.
		if (mScanning && mScanPhase == 3) {
			mScanPhase = 1;
			StartScan();
		}
	}

	/**
	 * Runs on the IntentService worker thread for each started intent; StartDeviceScan ignores it
	 * if LE is missing or a cycle is already active.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		StartDeviceScan();
	}

	/**
	 * Probes the Bluetooth and LE system features, allocates the three callbacks and finds the
	 * adapter, once; isInitialized makes later calls return true at once. Returns false when the
	 * package manager is missing, neither feature exists or no adapter is found. mBluetoothManager
	 * is set only on the BluetoothManager path, and the LE scan, connect and read methods call it.
	 */
	@SuppressLint("NewApi")
	public boolean InitializeBluetoothAdapter() {
		boolean returnValue = false;
		PackageManager packageManager = this.getPackageManager();
		
		if (isInitialized) {
			returnValue = true;
		}
		else {
			if (packageManager == null) {
				Log.e("Unity", "packageManager is null");
				isInitialized = true;
			} else {
				if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
					Log.e("Unity", "No bluetooth!");
					hasBluetooth = false;
				}
				else {
					hasBluetooth = true;
				}
				
				if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					Log.e("Unity", "no bluetooth LE");
					hasBluetoothLE = false;
				}
				else {
					hasBluetoothLE = true;
				}
				
				if (!hasBluetooth && !hasBluetoothLE) {
					Log.e("Unity", "Neither Bluetooth nor BLE are supported!");
					isInitialized = true;
				} else {

					// Allocate the GATT callback if it hasn't been allocated yet
					AllocateBluetoothDeviceCallback();
					// Each allocator returns early once its callback exists, so repeated setup
					// reuses the same objects; stopLeScan must get the same callback instance that
					// startLeScan got.
					AllocateBluetoothFeatureCheckCallback();
					AllocateLeScanCallback ();
					
					if(mBluetoothAdapter == null) {
						// BluetoothManager exists from API 18; without it the default adapter is
						// used and mBluetoothManager stays null.
						if (ClassExists("android.bluetooth.BluetoothManager")) {
							mBluetoothManager =
									(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);						
							mBluetoothAdapter = mBluetoothManager.getAdapter();
						}
						else {
							mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						}
							
						if (mBluetoothAdapter == null) {
							Log.e("Unity", "bluetooth adapter is not supported");
							isInitialized = true;
							return false;
						}
					} 
					returnValue = true;
					isInitialized = true;
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Asks the user, through the Unity activity, to make the device discoverable for
	 * DurationInSeconds. It returns true once the request is started, not when the user agrees,
	 * and onActivityResult does not pass the answer on.
	 */
	public boolean EnableDiscoverability(int DurationInSeconds) {
		boolean returnValue = false;

		if (mBluetoothAdapter != null && hasBluetooth) {
		    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DurationInSeconds);

	        TorbeTroUnityActivity.thisActivity.registerActivityResultCallback(INTENT_UID, this);
	        TorbeTroUnityActivity.thisActivity.startActivityForResult(discoverableIntent, INTENT_UID);
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Registers an accepted socket under its hash code string, the same ID scheme
	 * ConnectToBondedDevice uses, and gives Unity that ID for EnableSocketRead, WriteSocketData or
	 * CloseSocket.
	 */
	private void SetIncomingConnection(BluetoothSocket incomingSocket) {
		// add the socket to the list of sockets we are waiting on
		mSocketList.put("" + incomingSocket.hashCode(), incomingSocket);

		// call an Unity message when a new socket is created
		UnityPlayer.UnitySendMessage ("UxBluetoothManager", "IncomingSocketConnection", "" + incomingSocket.hashCode());
	}

	/**
	 * Starts a BluetoothSocketListener thread for a registered socket and returns true; unknown
	 * IDs return false.
	 */
	public boolean EnableSocketRead(String SocketID) {
		boolean returnValue = false;

		if (mSocketList.containsKey(SocketID)) {
			BluetoothSocket socket = mSocketList.get(SocketID);


			// start a read thread from the socket
			BluetoothSocketListener listener = new BluetoothSocketListener(socket, this);
			Thread listenthread = new Thread (listener);
			listenthread.start();
			
			returnValue = true;
		}
		
		return returnValue;
	}
	
	/**
	 * Writes the whole array to the socket's output stream on the calling thread, so it blocks as
	 * long as the stream does; returns false for an unknown ID or an IOException.
	 */
	public boolean WriteSocketData (String SocketID, byte[] Data) {
		boolean returnValue = false;
		
		if (mSocketList.containsKey (SocketID)) {
			BluetoothSocket socket = mSocketList.get(SocketID);
			try {
				OutputStream output = socket.getOutputStream();
				output.write (Data);
				returnValue = true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}						
		}
		
		return returnValue;
	}
	
	/**
	 * Forgets the socket before closing it, so a failed close still removes it, and discards any
	 * unread rows queued under the same ID.
	 */
	public void CloseSocket(String SocketID) {
		if (mSocketList.containsKey(SocketID)) {
			BluetoothSocket socket = mSocketList.get(SocketID);
			mSocketList.remove(SocketID);
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (mIncomingData.containsKey(SocketID)) {
			mIncomingData.remove(SocketID);
		}
	}
	
	// Called by a socket as data is read.  Add it to a list of data rows that can be read in the same way as the
	// characteristic/descriptor read/write.
	public void IncomingSocketRead(String SocketID, byte[] readBuffer) {
		if (!mIncomingData.containsKey(SocketID)){	// if a list does not already exist, create it
			mIncomingData.put (SocketID, new LinkedList<byte[]>());
		} 
		// Each buffer stays one row: ReadSocketData returns rows in arrival order, one per call,
		// and Unity is told after every row.
		mIncomingData.get (SocketID).addLast (readBuffer);

		UnityPlayer.UnitySendMessage("UxBluetoothManager", "IncomingDataCallback", SocketID);
	}
	
	/**
	 * Only notifies Unity; the socket stays registered until CloseSocket is called with its ID.
	 */
	public void SocketClosed(String SocketID) {		
		UnityPlayer.UnitySendMessage("UxBluetoothManager", "SocketClosedCallback", SocketID);
	}
	
	public boolean SocketDataAvailable (String SocketID) {
		return (mIncomingData.containsKey (SocketID) && mIncomingData.get(SocketID).size() > 0);
	}
	
	/**
	 * Pops the oldest queued row, or returns null when the ID is unknown or its queue is empty.
	 * Rows are not merged, so data split across reads arrives as several rows.
	 */
	public byte[] ReadSocketData (String SocketID) {
		return (mIncomingData.containsKey (SocketID) && mIncomingData.get(SocketID).size() > 0) ? mIncomingData.get(SocketID).removeFirst() : null;
	}
	
	/**
	 * Opens an RFCOMM server socket advertised under name and uuid and accepts on a background
	 * thread. While one server socket is open, a second call returns false. The thread registers
	 * the first accepted socket through SetIncomingConnection and then ends, so each call accepts
	 * one connection. Closing the server socket makes accept throw, which ends the thread without
	 * a callback.
	 */
	public boolean EnableBluetoothListenSocket(String name, UUID uuid) {
		boolean returnValue = false;
		
		// EnableBluetooth both initialises the adapter and asks the user to switch Bluetooth on if
		// needed.
		if (mBluetoothAdapter == null) {
			EnableBluetooth();
		}
		
		if (mBluetoothAdapter != null && hasBluetooth) {
			if (mServerSocket == null) {
				try {
					mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(name, uuid);
				} 
				catch (IOException e) {
					e.printStackTrace();
					return returnValue;
				}
				if (mServerSocket != null) {
					mBluetoothListenThread = new Thread() {
						public void run() {
							BluetoothSocket socket = null;
					         // This will block while listening until a BluetoothSocket is returned
					         // or an exception occurs
					         try {
					            // accept blocks until a client connects; the loop repeats rather
					            // than registering a null socket.
					            do {
					                socket = mServerSocket.accept();
					            } while (socket == null);
					         } catch (IOException e) {
					            return;
					         }
					         SetIncomingConnection (socket);
						}
					};
					
					mBluetoothListenThread.start();
					returnValue = true;
				}
			}
	
			
		}
		
		return returnValue;
	}

	/**
	 * Returns true only if the close succeeded, but clears both references either way, so a later
	 * EnableBluetoothListenSocket can open a new server socket.
	 */
	public boolean DisableBluetoothListenSocket() {
		boolean returnValue = false;
		
		if (mServerSocket != null && mBluetoothListenThread != null) {
			try {
				mServerSocket.close();
				returnValue = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
			mBluetoothListenThread = null;
		}
		
		return returnValue;
	}

	/**
	 * Opens a GATT server holding one empty primary service. It needs LE, an enabled adapter, and
	 * mBluetoothManager from InitializeBluetoothAdapter. An existing server makes it return true
	 * without change, and a failed addService is only logged, still returning true.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean EnableBluetoothLEServer() {
		boolean returnValue = false;
		Log.e("Unity", "Attempting server enabled!!!!");
		
		PackageManager packageManager = this.getPackageManager();
		if (packageManager == null) {
			Log.e("Unity", "packageManager is null");
		}
		else if (hasBluetoothLE && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (!(mBluetoothAdapter.isEnabled())) {
				Log.e("Unity", "Bluetooth server not enabled!");
			} 
			else {
				if (mBluetoothServer != null) {
					returnValue = true;
				} else {
					mServerCallback = new BluetoothServerCallback ();
					mBluetoothServer = mBluetoothManager.openGattServer(this.getApplicationContext(), mServerCallback);
					// The callback can receive the server only here, after openGattServer has
					// created it.
					mServerCallback.mServer = mBluetoothServer;
					
					BluetoothGattService service = new BluetoothGattService (UUID.fromString("E873B858-A5BA-4F85-9E7E-E762972A496E"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
					
					if (mBluetoothServer.addService(service)) {
						Log.e ("Unity", "Bluetooth server service added!");
					} else {
						Log.e ("Unity", "Bluetooth server service add failed!");
					}
					
					returnValue = true;
				}
			}
		}
		else {
			Log.e("Unity", "no bluetooth LE");
		}
		return returnValue;
	}
	
	public boolean IsInitialized() {
		return isInitialized;
	}
	
	public boolean HasBluetooth() {
		return hasBluetooth;
	}
	
	public boolean HasBluetoothLE() {
		return hasBluetoothLE;
	}
	
	/**
	 * Replaces the cache with the adapter's current bonded set; without an adapter the cache stays
	 * empty. The index methods below rely on this order staying fixed until the next refresh.
	 */
	public void UpdateBondedDevices() {
		mBondedDevices.clear();
		if (mBluetoothAdapter != null)
		{
			Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
			for (BluetoothDevice thisDevice : bondedDevices) {
				mBondedDevices.add (thisDevice);
			}
		}
	}
	
	/**
	 * The cache is refreshed here only when empty, so devices bonded after the first fill appear
	 * only after an explicit UpdateBondedDevices.
	 */
	public int GetBondedDeviceCount() {
		if (mBondedDevices == null || mBondedDevices.size() == 0) {
			UpdateBondedDevices();
		}
		return mBondedDevices == null ? 0 : mBondedDevices.size();
	}
	
	public String GetBondedDeviceName(int DeviceIndex) {
		if (mBondedDevices == null || mBondedDevices.size() == 0) {
			UpdateBondedDevices();
		}
		// An index past the end gives null; a negative index throws IndexOutOfBoundsException.
		return DeviceIndex >= mBondedDevices.size() ? null : mBondedDevices.get(DeviceIndex).getName();
	}

	/**
	 * Creates an RFCOMM socket to the bonded device at DeviceIndex for the UUID, registers it and
	 * returns its ID at once. The blocking connect runs on its own thread, and Unity learns the
	 * outcome through the success or failure callback carrying the same ID. Returns null for an
	 * index past the end or when the socket can't be created; a malformed UUIDString makes
	 * UUID.fromString throw IllegalArgumentException.
	 */
	public String ConnectToBondedDevice(int DeviceIndex, String UUIDString) {
		String returnValue = null;
		// get the paired device with a given index
		if (mBondedDevices == null || mBondedDevices.size() == 0) {
			UpdateBondedDevices();
		}
		
		if (DeviceIndex < mBondedDevices.size()) {
			BluetoothDevice device = mBondedDevices.get (DeviceIndex);
			try {
				final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(UUIDString));
				// Registering before the connect lets Unity use the ID, and WriteSocketData or
				// CloseSocket find the socket, while the connect is still running.
				mSocketList.put("" + socket.hashCode(), socket);
				
			         Thread connectThread = new Thread(){
			         public void run() {
			         
			           // Cancel discovery because it will slow down the connection
						mBluetoothAdapter.cancelDiscovery();
			            
						try {
							socket.connect();
							UnityPlayer.UnitySendMessage ("UxBluetoothManager", "OutgoingSocketConnectionSuccessCallback", "" + socket.hashCode());
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
							UnityPlayer.UnitySendMessage ("UxBluetoothManager", "OutgoingSocketConnectionFailedCallback", "" + socket.hashCode());
						}
			            
			         } };
		         connectThread.start();
				returnValue = "" + socket.hashCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnValue;
	}
	
	/**
	 * Returns the adapter's state at call time. The enable request is asynchronous, so the result
	 * right after showing it is still false, and Unity learns of the change from mReceiver's
	 * AdapterEnabled message.
	 */
	public boolean EnableBluetooth() {
		boolean returnValue = false;
		InitializeBluetoothAdapter();
		
		if (mBluetoothAdapter == null) {
			Log.e("Unity", "Bluetooth Adapter not found!");
			return false;
		}
		
		if(!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// A service is not an activity context, so the activity must be started in a new task.
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent);
		}
		returnValue = mBluetoothAdapter.isEnabled();
		
		return returnValue;
	}

	/**
	 * Starts a cycle through scanLeDevice only when LE exists and no cycle is active;
	 * StopDeviceScan below mirrors it.
	 */
	public void StartDeviceScan() {
		if(hasBluetoothLE) {
			if (!mScanning) {
				Log.e("Unity", "starting a scan");
				scanLeDevice(true);
			}
		}
	}
	
	public void StopDeviceScan() {
		if(hasBluetoothLE) {
			if (mScanning) {
				Log.e("Unity", "stopping a scan");
				scanLeDevice(false);
			}
		}
	}
	
	public boolean IsScanning() {
		return mScanning;
	}
	
	public void ClearRequiredFeatures() {
		mRequiredFeatures.clear();
	}
	
	public int GetDeviceCount() {
		return mLeDevices.size();
	}
	
	/**
	 * Matches addresses case-insensitively and returns -1 when absent; onLeScan also uses it to
	 * skip listed devices.
	 */
	public int GetDeviceIndex(String DeviceAddress) {
		for (int i = 0; i < mLeDevices.size(); i++) {
			if (mLeDevices.get(i).getAddress().compareToIgnoreCase(DeviceAddress) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * These index getters throw IndexOutOfBoundsException outside mLeDevices, and indices shift
	 * when scanLeDevice(true) prunes entries.
	 */
	public String GetDeviceName(int DeviceIndex) {
		return mLeDevices.get (DeviceIndex).getName();
	}
	
	public String GetDeviceAddress(int DeviceIndex) {
		return mLeDevices.get (DeviceIndex).getAddress();
	}
	
	/**
	 * Answers from the services cached by a connect or a feature probe, so it is false until one
	 * of them has run discovery on the device.
	 */
	public boolean GetDeviceServiceAvailable(int DeviceIndex, String ServiceID) {
		boolean returnValue = false;
		BluetoothDevice device = mLeDevices.get(DeviceIndex);
		HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(device.getAddress().toLowerCase(Locale.US));
		if (currentServices == null) {
			Log.e("Unity", "device services not yet availabl");			
		} else if (currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Required UUIDs switch onLeScan from reporting a device at once to probing it, and a device
	 * passes when any one of them is among its services.
	 */
	public void AddRequiredFeature(UUID FeatureToRequire) {
		if (mRequiredFeatures == null) {
			mRequiredFeatures = new HashSet<UUID>();
		}
		if (!mRequiredFeatures.contains(FeatureToRequire)) {
			mRequiredFeatures.add(FeatureToRequire);
		}
	}

	public void RemoveRequiredFeature(UUID FeatureToRequire) {
		if (mRequiredFeatures != null) {
			mRequiredFeatures.remove(FeatureToRequire);
		}
	}

	
	/**
	 * Starting clears the ignore list so devices rejected earlier get probed again. It drops
	 * cached devices that are not GATT-connected and clears the in-probe set before StartScan.
	 * Stopping clears mScanning and the phase and stops the LE scan; a pending stopScan task then
	 * finds mScanning false and does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mIgnoreDevices.clear();
			// Walks backwards so a removal doesn't shift the entries not yet visited.
			for (int i = mLeDevices.size()-1; i >= 0; i--) {
				if (mBluetoothManager.getConnectionState(mLeDevices.get(i), BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) { 
					mLeDevices.remove (i);	// remove the currently cached device
				}
			}
			mScanningDevices.clear();
			
			// Required features are applied per device in onLeScan and in the feature-check
			// callback.
			StartScan();
			Log.e("Unity", "lescan starting now");
		} else {
			mScanning = false;
			mScanPhase = 0;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * The device callback serves connections from ConnectToDevice; the feature-check callback
	 * serves the scan cycle's short probe connections. Both stay null until
	 * InitializeBluetoothAdapter allocates them.
	 */
	private BluetoothGattCallback mBluetoothDeviceCallback = null;
	private BluetoothGattCallback mBluetoothFeatureCheckCallback = null;
	
	/**
	 * Connects to the device at DeviceIndex in mLeDevices and returns the BluetoothGatt hash code
	 * used as ConnectionID later; 0 means the request was refused because mIsConnecting was set.
	 * During a cycle, a phase 0 scan is stopped and phase 3 blocks StartScan and the stopScan task
	 * until ReleaseConnectHold. An already connected device is only logged; connectGatt is still
	 * called.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int ConnectToDevice(final int DeviceIndex) {
		int hashCode = 0;
		if(mIsConnecting) {
			Log.e("Unity", "We are still scanning/connecting, aborting new connect request");
		} else {
			if (mScanning) {
				if (mScanPhase == 0) {
					mBluetoothAdapter.stopLeScan (mLeScanCallback);
				}
				mIsConnecting = true;
				mScanPhase = 3;
			}
			Log.e("Unity", "Someone is calling connect to device");
			
	        synchronized (SyncObject)
	        {
        		SyncLock.lock();
				try {
		        	if (mBluetoothManager.getConnectionState(mLeDevices.get(DeviceIndex), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
		        		Log.e("Unity", "Starting connect, but connection already established!");
		        	}
					// Set even when no cycle runs, so another ConnectToDevice(int) is refused
					// until the device callback reports discovery, a disconnect or error 133.
					mIsConnecting = true;
					// autoConnect false makes a direct attempt instead of waiting in the
					// background for the device to appear.
					BluetoothGatt connection = mLeDevices.get(DeviceIndex).connectGatt(this, false, mBluetoothDeviceCallback); 
					mConnections.put (connection.hashCode(), connection);
					hashCode = connection.hashCode();
				} finally {
					SyncLock.unlock();
				}
	        }
		}
        return hashCode;
	}

	
	/**
	 * Looks the address up case-insensitively and connects with autoConnect true, so the system
	 * connects whenever the device becomes reachable. Unlike the index overload it neither checks
	 * nor sets mIsConnecting, and it takes phase 3 only when the device is found. Returns 0 when
	 * the address is not in mLeDevices.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int ConnectToDevice(String DeviceAddress) {
		int hash = 0;
		Log.e("Unity", "Someone is calling connect to device2");
		int DeviceIndex = -1;
		for (int i = 0; i < mLeDevices.size(); i++) {
			if (mLeDevices.get(i).getAddress().compareToIgnoreCase (DeviceAddress) == 0) {
				DeviceIndex = i;
				break;
			}
		}
			
		if (mScanning && DeviceIndex != -1) {
			if (mScanPhase == 0) {
				mBluetoothAdapter.stopLeScan (mLeScanCallback);
			}
			mScanPhase = 3;
		}

		if (DeviceIndex != -1) {
	        // lock before connecting to make sure we get it into the mConnections list before it completes
	        synchronized (SyncObject)
	        {
	    		SyncLock.lock();
				try {
		        	if (mBluetoothManager.getConnectionState(mLeDevices.get(DeviceIndex), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
		        		Log.e("Unity", "Starting connect, but connection already established!");
		        	}
					BluetoothGatt connection = mLeDevices.get(DeviceIndex).connectGatt(this, true, mBluetoothDeviceCallback);
					mConnections.put (connection.hashCode(), connection);
					hash = connection.hashCode();
				} finally {
					SyncLock.unlock();
				}
	        }
		} else {
			Log.e("Unity", "Unable to find connection");
		}
		return hash;
	}
	
	/**
	 * Maps a ConnectionID back to its device's current index in mLeDevices by address, falling
	 * back to 0 when the connection is unknown or its device isn't listed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int GetConnectedDeviceIndex(int ConnectionID) {
		BluetoothGatt connection = mConnections.get(ConnectionID);
		
    	if (connection != null) {
    		for (int i = 0; i < mLeDevices.size(); i++) {
        		if (mLeDevices.get(i).getAddress().compareToIgnoreCase(connection.getDevice().getAddress()) == 0) {
        			return i;
        		}
        	}
    	} else {
			Log.e("Unity", "connection was not found");    		
    	}
		return 0;
	}
	
	/**
	 * Returns the ConnectionID of the first stored connection to the address, in SparseArray key
	 * order, or 0 when none matches.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int GetConnectionIDFromAddress(String DeviceAddress) {
		for (int i = 0; i < mConnections.size(); i++) {
			BluetoothGatt connection = mConnections.valueAt (i);
			if (connection.getDevice().getAddress().compareToIgnoreCase (DeviceAddress) == 0) {
				return connection.hashCode();
			}
		}
		
		// no entry matches device address
		return 0;
	}
	
	/**
	 * Disconnects, closes and forgets the connection; the services cached for its address stay in
	 * mDeviceServices.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean DisconnectFromDevice(int ConnectionID) {
		boolean returnValue = false;
		if (mConnections.get(ConnectionID) == null) {
			returnValue = false;
		} 
		else {
			mConnections.get(ConnectionID).disconnect();
			mConnections.get(ConnectionID).close();
			mConnections.remove(ConnectionID);
			returnValue = true;
		}
		
		return returnValue;
	}
	
	/**
	 * Lookup chain: ConnectionID to BluetoothGatt, its lowercased address to the cached services,
	 * the lowercased ServiceID to the service, and CharacteristicID parsed as a UUID to the
	 * characteristic. The whole array is queued for writing, and true is returned once
	 * writeCharacteristic has been called, without waiting for onCharacteristicWrite.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean SetCharacteristic(int ConnectionID, String ServiceID, String CharacteristicID, byte[] sendData) {
		boolean returnValue = false;
		Log.e("Unity", "Got multibyte set characteristic!");
		BluetoothGatt connection = mConnections.get(ConnectionID);
		
		if(connection == null) {
			Log.e("Unity", "connection " + ConnectionID + " was not found");
		} else {
			HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(connection.getDevice().getAddress().toLowerCase(Locale.US));
			if (currentServices == null || !currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
				Log.e("Unity", "Service was not found");
			}
			else {
				BluetoothGattService currentService = currentServices.get(ServiceID.toLowerCase(Locale.US));
				if (currentService == null) {
					Log.e("Unity", "Service was null");
				}
				else {
					BluetoothGattCharacteristic currentChar = currentService.getCharacteristic(UUID.fromString(CharacteristicID));
					if (currentChar == null) {
						Log.e("Unity", "Current characteristic was null");
					}
					else {
				        synchronized (SyncObject) {
							currentChar.setValue(sendData);
							connection.writeCharacteristic(currentChar);
							returnValue = true;
				        }
					}
				}
			}		
		}
		
		return returnValue;
	}
	
	/**
	 * Writes one byte at offset 0 and waits up to 250 ms for onCharacteristicWrite. The result is
	 * true once the wait ends, by signal or by timeout; only an interrupt gives false. A null
	 * ServiceID or CharacteristicID is rejected with a log line before any lookup.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean SetCharacteristic(int ConnectionID, String ServiceID, String CharacteristicID, byte sendData) {
		boolean returnValue = false;
		
			if (ServiceID == null) {
				Log.e("Unity", "ServiceID was null!");
			}
			else if (CharacteristicID == null) {
				Log.e("Unity", "CharacteristicID was null!");
			}			
			else {
				BluetoothGatt connection = mConnections.get(ConnectionID);
				if (connection == null) {
					Log.e("Unity", "connection was not found");
				} else {
					HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(connection.getDevice().getAddress().toLowerCase(Locale.US));
					if (currentServices == null) {
						Log.e("Unity", "Service list unavailable");
					} else if (!currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
						Log.e("Unity", "Service was not found");
					} else {
						BluetoothGattService currentService = currentServices.get(ServiceID.toLowerCase(Locale.US));
						if (currentService == null) {
							Log.e("Unity", "Service was null");
						} else {
							BluetoothGattCharacteristic currentChar = currentService.getCharacteristic(UUID.fromString(CharacteristicID));
							if (currentChar == null) {
								Log.e("Unity", "Current characteristic was null");
							} else {
						        // The request is sent while SyncLock is held, so the callback
						        // thread's lock() blocks until await releases the lock, and the
						        // signal can't come before the wait begins.
						        synchronized (SyncObject) {
									SyncLock.lock();
									// FORMAT_UINT8 keeps the low eight bits, so a sendData of -1
									// is sent as 0xFF.
									currentChar.setValue(sendData,  BluetoothGattCharacteristic.FORMAT_UINT8, 0);
									try {
										connection.writeCharacteristic(currentChar);										
										writeAvailable.await(250, TimeUnit.MILLISECONDS);
										returnValue = true;
										Log.e("Unity","succeeded on write");
									} catch (InterruptedException e) {
										Log.e("Unity","failed on write");
									} finally {
										SyncLock.unlock();
									}
								}
							}
						}
					}		
				}
			}
		
		return returnValue;
	}

	
	/**
	 * Returns the characteristic's cached value after waiting up to 250 ms for the read, or null
	 * when a lookup fails or the device isn't connected. After a timeout the array is whatever
	 * value the characteristic held before, possibly null. setCharacteristicNotification only
	 * enables local delivery; device-side notifications also need the descriptor write done in
	 * AddCharacteristicListener.
	 */
	@SuppressWarnings("null")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public byte[] GetCharacteristicAsByteArray(int ConnectionID, String ServiceID, String CharacteristicID) {
		
		byte[] returnValue = null;
		
		BluetoothGatt connection = mConnections.get(ConnectionID);
		if (connection == null) {
			Log.e("Unity", "get connection not found");
		} else if (mBluetoothManager.getConnectionState(connection.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(connection.getDevice().getAddress().toLowerCase(Locale.US));
			if (currentServices == null) {
				Log.e("Unity", "device services not yet availabl");			
			} else if (!currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
				Log.e("Unity", "get service not found");
			} else {
				BluetoothGattService currentService = currentServices.get(ServiceID.toLowerCase(Locale.US));
				if (currentService == null) {
					Log.e("Unity", "Get service failed!");
				} else {
					BluetoothGattCharacteristic currentChar = currentService.getCharacteristic(UUID.fromString(CharacteristicID));
					if (currentChar == null) {
						Log.e("Unity", "Failed to get characteristic!");
					} else {
						Log.e("Unity", "Reading characteristics as byte array");
						// read the characteristic and wait for the read callback to signal
				        synchronized (SyncObject)
				        {
							SyncLock.lock();
							connection.setCharacteristicNotification(currentChar, true);
							connection.readCharacteristic(currentChar);
							try {
								// readCharacteristic is issued under SyncLock, so
								// onCharacteristicRead's signal waits until await releases the
								// lock.
								readAvailable.await(250, TimeUnit.MILLISECONDS);
								returnValue = currentChar.getValue();
							} catch (InterruptedException e) {
								Log.e("Unity","failed on read");
							} finally {
								SyncLock.unlock();
							}
				        }
					}
				}
			}		
		}
		return returnValue;
	}

	/**
	 * Reads the first byte of a characteristic, waiting up to 250 ms. Returns 0 when a lookup
	 * fails, the device isn't connected, the read can't be issued or no value arrives. The finally
	 * covers the early return inside try, and the else branch releases the lock when
	 * readCharacteristic returns false.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public byte GetCharacteristicAsByte(int ConnectionID, String ServiceID, String CharacteristicID) {
		
		byte returnValue = 0;
		
		BluetoothGatt connection = mConnections.get(ConnectionID);
		if (connection == null) {
			Log.e("Unity", "get connection not found");
		} else if (mBluetoothManager.getConnectionState(connection.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(connection.getDevice().getAddress().toLowerCase(Locale.US));
			if (currentServices == null) {
				Log.e("Unity", "device services not yet availabl");			
			}
			else if (!currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
				Log.e("Unity", "get service not found");
			}
			else {
				BluetoothGattService currentService = currentServices.get(ServiceID.toLowerCase(Locale.US));
				if (currentService == null) {
					Log.e("Unity", "Get service failed!");
				}
				else {
					BluetoothGattCharacteristic currentChar = currentService.getCharacteristic(UUID.fromString(CharacteristicID));
					if (currentChar == null) {
						Log.e("Unity", "Failed to get characteristic!");
					}
					else {
						connection.setCharacteristicNotification(currentChar, true);

						// read the characteristic and wait for the read callback to signal
						Log.e("Unity", "Reading characteristics as byte");
				        synchronized (SyncObject) {
				        	SyncLock.lock();
				        	connection.setCharacteristicNotification(currentChar, true);
							if (connection.readCharacteristic(currentChar)) {
									try {
										readAvailable.await(250, TimeUnit.MILLISECONDS);
										if (currentChar.getValue() == null) {
											Log.e("Unity", "Error in read");
											return returnValue;
										}
										// FORMAT_UINT8 yields 0 to 255 and byteValue narrows it,
										// so a byte 0xC8 reads as 200 and is returned as -56.
										returnValue = currentChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,  0).byteValue();
									} catch (InterruptedException e) {
										Log.e("Unity", "Read interrupted");
									} finally {
										SyncLock.unlock();
									}
								}
							 else {
								SyncLock.unlock ();
								Log.e ("Unity", "failed to read characteristic");
							}
						}
				    }
				}
			}		
		}
		
		return returnValue;
	}
	
	/**
	 * Follows the same read sequence as GetCharacteristicAsByte but decodes a signed 16-bit value.
	 * Null IDs and a device without an address are rejected before any lookup, and any failure or
	 * timeout returns 0.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public short GetCharacteristicAsShort(int ConnectionID, String ServiceID, String CharacteristicID) {
		
		short returnValue = 0;
		
		BluetoothGatt connection = mConnections.get(ConnectionID);
		if (connection == null) {
			Log.e("Unity", "get connection not found");
		} else if (mBluetoothManager.getConnectionState(connection.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			if (ServiceID == null || CharacteristicID == null) {
				Log.e("Unity","ServiceID or characteristicID is null");
			}
			else {
				if (connection.getDevice() == null || connection.getDevice().getAddress() == null) {
					Log.e("Unity", "Unable to get device or address!");
				}
				else{
					HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(connection.getDevice().getAddress().toLowerCase(Locale.US));
					if (currentServices == null) {
						Log.e("Unity", "device services not yet availabl");			
					}
					else if (!currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
						Log.e("Unity", "get service not found");
					}
					else {
				
						BluetoothGattService currentService = currentServices.get(ServiceID.toLowerCase(Locale.US));
						if (currentService == null) {
							Log.e("Unity", "Get service failed!");
						}
						else {
							BluetoothGattCharacteristic currentChar = currentService.getCharacteristic(UUID.fromString(CharacteristicID));
							if (currentChar == null) {
								Log.e("Unity", "Failed to get characteristic!");
							}
							else {
								connection.setCharacteristicNotification(currentChar, true);
	
								// read the characteristic and wait for the read callback to signal
								Log.e("Unity", "Reading characteristics as short");
						        synchronized (SyncObject) {
									Log.e("Unity", "Starting Reading characteristics as short");
									SyncLock.lock();
						        	connection.setCharacteristicNotification(currentChar, true);
						        	if (connection.readCharacteristic(currentChar)) {
										Log.e("Unity","about to read");
										try {
											readAvailable.await(250, TimeUnit.MILLISECONDS);
											Log.e("Unity","read signalled");
											Log.e("Unity", "Finished Reading characteristics as short");
											if (currentChar.getValue() == null) {
												Log.e("Unity", "Error in read");								
												return returnValue;
											}
											// Values are little-endian: bytes 0x34 0x12 give 4660,
											// and 0xFF 0xFF give -1. getIntValue returns null when
											// fewer than two bytes are present, so it is checked
											// before unboxing.
											if (currentChar.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,0) == null) {
												Log.e("Unity","failed to read as int value");
												return returnValue;
											}
											else {
												returnValue = currentChar.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,0).shortValue();
											}
										} catch (InterruptedException e) {
											Log.e("Unity", "Read interrupted");
										} finally {
											SyncLock.unlock();
		
										}
									} else {
										Log.e ("Unity", "failed to read characteristic");
										SyncLock.unlock();
									}
								}
							}
						}
					}
				}
			}
		}

		return returnValue;
	}
	
	/**
	 * Subscribes to a characteristic's notifications and records the Unity callback ID to report
	 * them under. It enables local delivery, writes ENABLE_NOTIFICATION_VALUE to the configuration
	 * descriptor and waits up to 250 ms for onDescriptorWrite. The mapping is stored only when
	 * that descriptor exists and the write was issued. Returns false without an adapter,
	 * connection or cached service.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean AddCharacteristicListener (int ConnectionID, String ServiceID, String CharacteristicID, String CallbackID) {
		boolean returnValue = false;
		
		if (mBluetoothAdapter == null) {
			Log.e("Unity","No bluetooth adapter");
			return returnValue;
		}
		BluetoothGatt connection = mConnections.get(ConnectionID);
		if (connection == null) {
			Log.e("Unity", "get connection not found");
			return returnValue;
		}
		
		HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(connection.getDevice().getAddress().toLowerCase(Locale.US));
		if (currentServices == null || !currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
			Log.e("Unity", "get service not found");
			return returnValue;
		}
		
		BluetoothGattService currentService = currentServices.get(ServiceID.toLowerCase(Locale.US));
       	BluetoothGattCharacteristic currentChar = currentService.getCharacteristic(UUID.fromString(CharacteristicID));
		
       	connection.setCharacteristicNotification(currentChar, true);
        BluetoothGattDescriptor gattDescriptor = currentChar.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if(gattDescriptor != null) {
        	gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        synchronized (SyncObject) {
	        	SyncLock.lock();
				if (connection.writeDescriptor(gattDescriptor)) {
					try {
						writeAvailable.await(250, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Log.e ("Unity", "Write descriptor interrupted");
						return false;
					} finally {
						SyncLock.unlock();
					}
				}
				else {
					SyncLock.unlock();
					Log.e ("Unity", "failed to write descriptor");
					return false;
				}
	        }
	
	        
	        // The key joins the three IDs upper-cased, as onCharacteristicChanged does with the
	        // gatt hash code and UUID strings, so it matches regardless of case if IDs use the
	        // dashed UUID form. ConnectionID 12345 gives a key starting 12345.
	        mCallbackIDMapping.put(("" + ConnectionID + ServiceID + CharacteristicID).toUpperCase(Locale.US), CallbackID);
	        
	        returnValue = true;
        }
        else {
        	Log.e ("Unity", "Service " + ServiceID + " doesn't have change descriptor");
        }
		return returnValue;
	}
	
	/**
	 * Stops local delivery and drops the callback mapping, so further notifications are not
	 * reported; the descriptor on the device keeps the value AddCharacteristicListener wrote.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean RemoveCharacteristicListener (int ConnectionID, String ServiceID, String CharacteristicID) {
		boolean returnValue = false;
		BluetoothGatt connection = mConnections.get(ConnectionID);
		if (connection == null) {
			Log.e("Unity", "get connection not found");
		} else {
			HashMap<String,BluetoothGattService> currentServices = mDeviceServices.get(connection.getDevice().getAddress().toLowerCase(Locale.US));
			if (currentServices == null || !currentServices.containsKey(ServiceID.toLowerCase(Locale.US))) {
				Log.e("Unity", "get service not found");
			}
			else {
				BluetoothGattService currentService = currentServices.get(ServiceID.toLowerCase(Locale.US));
		       	BluetoothGattCharacteristic currentChar = currentService.getCharacteristic(UUID.fromString(CharacteristicID));
				
		       	connection.setCharacteristicNotification(currentChar, false);
		       	mCallbackIDMapping.remove(("" + ConnectionID + ServiceID + CharacteristicID).toUpperCase(Locale.US));
		       	returnValue = true;
			}

		}
		
		return returnValue;
	}
	
	/**
	 * Builds the callback for ConnectToDevice connections: a connect starts service discovery, and
	 * discovery fills mDeviceServices and tells Unity the device is connected. Reads and writes
	 * wake the threads waiting in the getters and setters. Discovery results, disconnects and
	 * error 133 each call ReleaseConnectHold so the scan cycle can resume.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void AllocateBluetoothDeviceCallback() {
		if (mBluetoothDeviceCallback == null && ClassExists ("android.bluetooth.BluetoothGattCallback")) {
			mBluetoothDeviceCallback = new BluetoothGattCallback()
			{
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
				{
					if (status == 133) {  // 0x85, generic GATT error
	        			Log.e("Unity", "Device is in error state, just disconnect it");
	        			UnityPlayer.UnitySendMessage ("UxBluetoothManager", "DeviceDisconnectedCallback", gatt.getDevice().getAddress());
	        			// Reports the disconnect to Unity, releases the gatt and lets scanning resume.
	        			gatt.disconnect();
	        			gatt.close();
	        			ReleaseConnectHold();
					}
					else if (newState == BluetoothProfile.STATE_CONNECTED)
	        		{
	        			Log.e("Unity", "connected to gatt server: connection " + gatt.hashCode());

	        			// attempt to discover services on the GATT server because we connected to it
	        			if (!gatt.discoverServices()) {
	        				Log.e("Unity", "Discovering services failed");
	        			}
	        		}
					else if (newState == BluetoothProfile.STATE_DISCONNECTED)
					{
	                	ReleaseConnectHold();
		    			Log.e("Unity", "disconnected from gatt server: connection " + gatt.hashCode());
		    			UnityPlayer.UnitySendMessage ("UxBluetoothManager", "DeviceDisconnectedCallback", gatt.getDevice().getAddress());
		    			// The closed gatt stays in mConnections, so its ConnectionID still
		    			// resolves until DisconnectFromDevice removes it.
		    			gatt.disconnect();
		    			gatt.close();
					}
				}
				
				@SuppressLint("DefaultLocale")
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status)
				{
					// A repeated discovery for the same address replaces the earlier service map
					// rather than adding to it.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						// Save the service and characteristic data in Java for later (just simpler than passing it to unity and us not polling unity constantly)
						
						if (!mDeviceServices.containsKey(gatt.getDevice().getAddress().toLowerCase(Locale.US))) {
							mDeviceServices.put (gatt.getDevice().getAddress().toLowerCase(Locale.US), new HashMap<String,BluetoothGattService> ());
						}
						else {
							mDeviceServices.get (gatt.getDevice().getAddress().toLowerCase(Locale.US)).clear();
						}
						
						for (BluetoothGattService gattService : gatt.getServices()) {
							mDeviceServices.get (gatt.getDevice().getAddress().toLowerCase(Locale.US)).put(gattService.getUuid().toString().toLowerCase(Locale.US), gattService);
						}					
	
						// Callback to notify unity that we have discovered a device and can command it
						UnityPlayer.UnitySendMessage ("UxBluetoothManager", "DeviceConnectedCallback", gatt.getDevice().getAddress());
					}
	    			else
	    			{
	    				Log.e("Unity", "Failed to discover service with error " + status);
	    			}
	            	// Releases the hold ConnectToDevice put on connecting and scanning, whether
	            	// discovery succeeded or not.
	            	ReleaseConnectHold();
				}
	
				// Any status wakes the waiting reader; only statuses other than success and
				// generic failure are logged. The reader never sees the status, only the
				// characteristic's value.
				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
				{
	    	        if (status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_FAILURE) {
	    	            Log.e("Unity", "Got callback with status " + status);
	    	        }
	    	        
	    	        SyncLock.lock();
	    	        readAvailable.signalAll();
	    	        SyncLock.unlock();
				}
	
				 // Wakes the thread waiting in SetCharacteristic(byte); signalAll wakes every
				 // waiter on writeAvailable, descriptor writers included.
				 @Override
				 public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
				 {
					  if (status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_FAILURE) {
				          Log.e("Unity", "write failed in callback with result " + status);
				      }
					  
					  SyncLock.lock();
					  writeAvailable.signalAll();					  
					  SyncLock.unlock();

				 }
				 
				 // Shares readAvailable with characteristic reads, so it wakes those waiters too.
				 @Override
				 public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					 if (status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_FAILURE) {
				          Log.e("Unity", "Got callback with status " + status);
				      }
					  
					  SyncLock.lock();
					  readAvailable.signalAll();					  
					  SyncLock.unlock();					 
				 }
				 
				 // Ends the wait in AddCharacteristicListener once the configuration descriptor is
				 // written.
				 @Override
				 public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					  if (status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_FAILURE) {
				          Log.e("Unity", "write failed in callback with result " + status);
				      }
					  
					  SyncLock.lock();
					  writeAvailable.signalAll();					  
					  SyncLock.unlock();	
				 }			 

				
				// Runs for each notification; the new value stays in the characteristic object and
				// only the upper-cased callback ID goes to Unity.
				@Override
				public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic) {
					  Log.e("Unity", "Got notification for " + characteristic.getUuid().toString().toLowerCase());
			          
					 // look up the Unity callback ID registered for this connection/service/characteristic;
					 // a characteristic that no listener was added for is not reported
					 String CallbackKey = ("" + connection.hashCode() + characteristic.getService().getUuid().toString() + characteristic.getUuid().toString()).toUpperCase(Locale.US);
					 
					 if (mCallbackIDMapping.containsKey(CallbackKey)) {
						 UnityPlayer.UnitySendMessage ("UxBluetoothManager", "CharacteristicChangedCallback", mCallbackIDMapping.get(CallbackKey).toUpperCase());
					 }
				}
			};
		}
	}

	/**
	 * Builds the callback for the scan cycle's probe connections. A probe connects, discovers
	 * services and is disconnected; the device joins mLeDevices and is reported to Unity only if
	 * it offers a required service.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void AllocateBluetoothFeatureCheckCallback() {
		if (mBluetoothFeatureCheckCallback == null && ClassExists ("android.bluetooth.BluetoothGattCallback")) {
			mBluetoothFeatureCheckCallback = new BluetoothGattCallback()
			{
				@Override
				public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
				{
					if (newState == BluetoothProfile.STATE_CONNECTED)
	        		{
	        			Log.e("Unity", "Connected to device, discovering services");
	        			String name = gatt.getDevice().getName();
	        			if (!gatt.discoverServices()) {
	        				// A device whose discovery can't start is still accepted when its
	        				// lower-cased name has one of these prefixes.
	        				if (name != null && (name.toLowerCase().startsWith("peripheral") || name.toLowerCase().startsWith("lyter") || name.toLowerCase().startsWith("lytestrip"))) {
	        					// failed to discover services but we want to connect to it anyway, pretending this is the case
		        				Log.e ("Unity", "Notifying Unity of device discovered");
			        			gatt.disconnect();
		        				mScanningDevices.remove(gatt.getDevice());
		        				mLeDevices.add (gatt.getDevice());
			        			UnityPlayer.UnitySendMessage ("UxBluetoothManager", "DeviceDiscoveredCallback", gatt.getDevice().getAddress());
			        			gatt.close();
	        				}
	        				else {
	        					gatt.disconnect();
	        					gatt.close();
	        				}
	        			}
	        		}
					else if (newState == BluetoothProfile.STATE_DISCONNECTED)
					{
						// Marks when a probe ended, for the 1000 ms gate in onLeScan.
						LastTime = System.currentTimeMillis();
						Log.e("Unity", "Scan disconnected");
		        		mScanningDevices.remove(gatt.getDevice());
		        		gatt.disconnect();
		    			gatt.close();
					}
	        		// Runs after every state change, including a connect whose discovery is still
	        		// under way, so the next probe may start before the current one disconnects.
	        		if (mFoundDevices.size() > 0) {
	        			Log.e ("Unity","Starting next device scan " + mFoundDevices.size() + " devices left");
	        			BluetoothDevice device = mFoundDevices.remove(0);
	        			device.connectGatt(BluetoothDeviceScanService.this, false, mBluetoothFeatureCheckCallback);
	        		}
	        		else
	        		{
	        			// With the queue empty the hold is dropped and scanning restarts, but
	        			// StartScan still refuses while a ConnectToDevice holds phase 3.
	        			if (mIsConnecting) {
	        				mIsConnecting = false;
	        			}
	        			Log.e ("Unity", "Restarting scan for new devices");
	        			StartScan();
	        		}
				}
				
				// Caches the device's services, then checks whether any of them is in
				// mRequiredFeatures. A match adds the device to mLeDevices and reports it; a miss
				// puts it on mIgnoreDevices until the next scanLeDevice(true). The probe is
				// disconnected and closed on all three paths, and the disconnect drives the next
				// step of the cycle.
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status)
				{
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.e ("Unity", "Services discovered, polling them");
						HashSet<UUID> hasServices = new HashSet<UUID> ();

						// Save the service and characteristic data in Java for later (just simpler than passing it to unity and us not polling unity constantly)

						if (!mDeviceServices.containsKey(gatt.getDevice().getAddress().toLowerCase(Locale.US))) {
							mDeviceServices.put (gatt.getDevice().getAddress().toLowerCase(Locale.US), new HashMap<String,BluetoothGattService> ());
						}
						else {
							mDeviceServices.get (gatt.getDevice().getAddress().toLowerCase(Locale.US)).clear();
						}
						
						for (BluetoothGattService gattService : gatt.getServices()) {
							mDeviceServices.get (gatt.getDevice().getAddress().toLowerCase(Locale.US)).put(gattService.getUuid().toString().toLowerCase(Locale.US), gattService);
							hasServices.add(gattService.getUuid());
						}
					
						Log.e ("Unity", "Services discovered, disconnecting");
						
						boolean FoundServices = false;
						for (UUID currentUUID : hasServices) {
	        				if (mRequiredFeatures.contains(currentUUID)) {
	        					FoundServices = true;
	        					break;
	        				}
						}
						if (FoundServices) {
							Log.e ("Unity", "Notifying Unity of device discovered");
		        			gatt.disconnect();
		        			mScanningDevices.remove(gatt.getDevice());
		        			mLeDevices.add (gatt.getDevice());
		        			UnityPlayer.UnitySendMessage ("UxBluetoothManager", "DeviceDiscoveredCallback", gatt.getDevice().getAddress());
		        			gatt.close();
						}
						else {
							Log.e ("Unity", "Does not have required services, disconnecting");
							mIgnoreDevices.add (gatt.getDevice());
		        			gatt.disconnect();
		        			gatt.close();
						}
					}
	    			else
	    			{
	        			Log.e("Unity", "Failed to discover service with status " + status);
	        			gatt.disconnect();
	        			gatt.close();
	    			}
				}			
			};
		}
	}

	// Callback for when the bluetooth activity completes as called from the intent
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true without reading requestCode or resultCode, so the discoverability answer
		// goes nowhere.
		return true;
	}

	
	
	/**
	 * Null until AllocateLeScanCallback runs; every startLeScan and stopLeScan here passes this
	 * same instance.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

	/**
	 * Filters scan results: devices already ignored, listed or under probe are skipped, and bonded
	 * devices are ignored until the next cycle. With no required features a new device is reported
	 * and listed at once. Otherwise it is queued for a probe only when 1000 ms have passed since
	 * the last probe ended and no connect runs. A device skipped during that pause is not
	 * recorded, so a later advertisement can still queue it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void AllocateLeScanCallback() {
		if (mLeScanCallback == null && ClassExists("android.bluetooth.BluetoothGattCallback")) {
			mLeScanCallback = new BluetoothAdapter.LeScanCallback()
			{
				
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
				{
					if (!mIgnoreDevices.contains(device) && 
							!mLeDevices.contains(device) && 
							GetDeviceIndex(device.getAddress()) == -1 && 
							!mScanningDevices.contains(device))
				     {

						 if (device.getBondState() != BluetoothDevice.BOND_NONE) {
							 Log.e ("Unity", "Ignoring previously bonded device, we can't do anything with it");
		        				mIgnoreDevices.add (device);
						 }
						 else {
							 Log.e ("Unity", "Found device, starting scan");
					         if (mRequiredFeatures.size() == 0) {
					        	Log.e ("Unity", "Sending device discovered notification");
			        			UnityPlayer.UnitySendMessage ("UxBluetoothManager", "DeviceDiscoveredCallback", device.getAddress());
			        			mLeDevices.add (device);
					         }
					         else if ((System.currentTimeMillis() - LastTime) >= 1000 && !mIsConnecting) { // wait at least a second after the last poll disconnected
					        	 Log.e ("Unity", "Polling device");
					        	 
					        	 // Marking the device first keeps later advertisements from
					        	 // queueing it twice while it waits in mFoundDevices or is under
					        	 // probe.
					        	 mScanningDevices.add (device);
			        			 mFoundDevices.add(device);
			        		 }
						 }
		        	 }				 
				}
			};
		}
	}
	
}
