/*
 * Finds Bluetooth LE heart-rate sensors, connects to one, and passes its pulse readings to
 * WatchHeartListener. scan() reports each advertising sensor to the page. connect() then opens a
 * GATT link, and the callback turns on notifications for the measurement characteristic. Status,
 * found devices and errors go to the WebView through event(). The gatt, scan and wanted fields are
 * shared between the public calls and the Bluetooth callbacks. The chosen sensor's address and
 * name persist in the "ble-heart" preferences so connectSaved() can reuse them.
 */
package ru.pritelix.fit;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class BleHeart {
	/**
	 * These are the standard Heart Rate service, its Heart Rate Measurement characteristic, and
	 * the Client Characteristic Configuration descriptor that turns notifications on.
	 */
	static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * This request code is passed with every permission prompt that scan() and connect() raise.
	 */
	static final int REQUEST = 21;

	private final Activity activity;
	private final WebView web;
	/**
	 * The handler is bound to the main looper so that the scan timeout runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private ScanCallback scan;
	/**
	 * This holds the address the user asked to stay connected to. It is cleared by disconnect(),
	 * and the callback checks it to tell a lost link apart from a deliberate close.
	 */
	private String wanted;

	BleHeart(Activity activity, WebView web) {
		this.activity = activity;
		this.web = web;
	}

	/**
	 * On API 31 and up, BLE needs the scan and connect permissions; below that, scanning needs
	 * fine location.
	 */
	private String[] permissions() {
		if (Build.VERSION.SDK_INT >= 31) {
			return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		}
		return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
	}

	boolean allowed() {
		for (String permission : permissions()) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	String saved() {
		return activity.getSharedPreferences("ble-heart", Context.MODE_PRIVATE).getString("address", "");
	}

	String savedName() {
		return activity.getSharedPreferences("ble-heart", Context.MODE_PRIVATE).getString("name", "");
	}

	/**
	 * Each call stops any earlier scan first, so only one ScanCallback is ever registered. Without
	 * permission it only asks for it and returns, so the caller must call again after the user
	 * grants it.
	 */
	void scan() {
		if (!allowed()) {
			activity.requestPermissions(permissions(), REQUEST);
			return;
		}
		BluetoothAdapter bluetooth = adapter();
		if (bluetooth == null || !bluetooth.isEnabled()) {
			event("status", "Включи Bluetooth на телефоне");
			return;
		}
		BluetoothLeScanner scanner = bluetooth.getBluetoothLeScanner();
		if (scanner == null) {
			event("status", "Bluetooth недоступен");
			return;
		}
		stopScan();
		scan = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				try {
					BluetoothDevice device = result.getDevice();
					String name = device.getName();
					// One "found" event is sent for each advertisement, so the page may see the
					// same address many times with changing RSSI. A missing name is shown as
					// "Пульсометр".
					event("found", new JSONObject()
						.put("address", device.getAddress())
						.put("name", name == null ? "Пульсометр" : name)
						.put("rssi", result.getRssi()));
				} catch (Exception ignored) {
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				event("status", "Поиск не удался (" + errorCode + ")");
			}
		};
		/* Only devices advertising the Heart Rate service 0x180D are reported. */
		List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
			.setServiceUuid(new ParcelUuid(SERVICE)).build());
		scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
		event("status", "Ищу пульсометры…");
		// The scan stops after 12 s, and the status is sent even if it was already stopped. A
		// later scan that is still running is left to its own timer.
		ScanCallback started = scan;
		handler.postDelayed(() -> { if (scan != null && scan != started) return; stopScan(); event("status", "Поиск закончен"); }, 12_000);
	}

	private void stopScan() {
		if (scan == null) return;
		try {
			BluetoothAdapter bluetooth = adapter();
			if (bluetooth != null && bluetooth.getBluetoothLeScanner() != null) bluetooth.getBluetoothLeScanner().stopScan(scan);
		} catch (Exception ignored) {
		}
		scan = null;
	}

	/**
	 * An earlier link is closed before the new one opens, so two GATT clients never stay open at
	 * once.
	 */
	void connect(String address, String name) {
		if (!allowed()) {
			activity.requestPermissions(permissions(), REQUEST);
			return;
		}
		BluetoothAdapter bluetooth = adapter();
		if (bluetooth == null || !bluetooth.isEnabled() || address == null || address.isEmpty()) return;
		stopScan();
		disconnect();
		wanted = address;
		// connectSaved passes a null name, which keeps the stored address and name unchanged. The
		// status then shows the saved name.
		if (name != null) activity.getSharedPreferences("ble-heart", Context.MODE_PRIVATE).edit().putString("address", address).putString("name", name).apply();
		try {
			// autoConnect is true, so the system connects when the device comes in range and may
			// link again after a drop. An address that is not a valid MAC throws
			// IllegalArgumentException.
			gatt = bluetooth.getRemoteDevice(address).connectGatt(activity, true, callback, BluetoothDevice.TRANSPORT_LE);
			event("status", "Подключаюсь к " + (name == null ? savedName() : name) + "…");
		} catch (IllegalArgumentException invalidAddress) {
			event("status", "Неверный адрес датчика");
		}
	}

	void connectSaved() {
		if (!saved().isEmpty() && allowed()) connect(saved(), null);
	}

	void disconnect() {
		// Clearing wanted first stops the disconnect callback from reporting a lost link.
		wanted = null;
		if (gatt != null) {
			try {
				gatt.disconnect();
				gatt.close();
			} catch (Exception ignored) {
			}
			gatt = null;
		}
	}

	void forget() {
		disconnect();
		activity.getSharedPreferences("ble-heart", Context.MODE_PRIVATE).edit().clear().apply();
		event("status", "Пульсометр забыт");
	}

	/** Parses 16-bit or 8-bit bpm from a Bluetooth Heart Rate Measurement value. */
	static int parse(byte[] data) {
		// For example, [0x00, 72] gives 72 bpm with an 8-bit value. [0x01, 0x2C, 0x01] has bit 0
		// set, so it gives 0x012C = 300. Data that is too short gives -1.
		if (data == null || data.length < 2) return -1;
		int flags = data[0] & 0xFF;
		boolean sixteen = (flags & 0x01) != 0;
		if (sixteen && data.length < 3) return -1;
		return sixteen ? ((data[1] & 0xFF) | ((data[2] & 0xFF) << 8)) : (data[1] & 0xFF);
	}

	private void deliver(byte[] value) {
		int bpm = parse(value);
		// Readings outside 30 to 240 bpm are dropped, and so is the -1 parse error.
		if (bpm < 30 || bpm > 240) return;
		WatchHeartListener.acceptExternal(activity, bpm, System.currentTimeMillis());
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt current, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				event("status", "Подключено · " + savedName());
				current.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && wanted != null) {
				event("status", "Связь с пульсометром потеряна — переподключаюсь");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt current, int status) {
			BluetoothGattService service = current.getService(SERVICE);
			if (service == null) {
				event("status", "Датчик не передаёт пульс. Включи трансляцию пульса в приложении часов");
				return;
			}
			BluetoothGattCharacteristic measurement = service.getCharacteristic(MEASUREMENT);
			if (measurement == null) return;
			// Enabling notification locally is not enough. The sensor only sends after the CCCD is
			// written with the enable value, and the API used for that write depends on the SDK
			// level.
			current.setCharacteristicNotification(measurement, true);
			BluetoothGattDescriptor configure = measurement.getDescriptor(CCCD);
			if (configure == null) return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				current.writeDescriptor(configure, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				configure.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				current.writeDescriptor(configure);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic characteristic, byte[] value) {
			deliver(value);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic characteristic) {
			// On API 33 and up the three-argument overload delivers the value. This guard keeps a
			// reading from being delivered twice there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) deliver(characteristic.getValue());
		}
	};

	private void event(String type, Object value) {
		try {
			String payload = new JSONObject().put(type, value).toString();
			// The JSON is quoted again into a JS string literal, so the page gets a string such as
			// {"status":"…"}. The guard skips the call while Kors.bleEvent is not defined.
			activity.runOnUiThread(() -> web.evaluateJavascript("window.Kors&&Kors.bleEvent&&Kors.bleEvent(" + JSONObject.quote(payload) + ")", null));
		} catch (Exception ignored) {
		}
	}
}
