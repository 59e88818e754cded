package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A BLE pulse sensor, found, connected and read, its pulse reaching the page. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static JSONObject bleEvent(Phone phone, int count) throws Exception {
        return new JSONObject(phone.awaitKors("Kors.bleEvent", count).getString(0));
    }

    @Test public void sensorIsFoundConnectedAndItsPulseReachesThePage() throws Exception {
        Phone phone = Phone.start();
        shadowOf(phone.activity.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = phone.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        phone.call("bleScan");
        Phone.idle();
        assertEquals("Ищу пульсометры…", bleEvent(phone, 1).getString("status"));
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Polar H10");
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -58, 0));
        Phone.idle();
        JSONObject found = bleEvent(phone, 2).getJSONObject("found");
        assertEquals("00:11:22:33:44:55", found.getString("address"));
        assertEquals("Polar H10", found.getString("name"));

        phone.call("bleConnect", "00:11:22:33:44:55", "Polar H10");
        Phone.idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleHeart.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BleHeart.MEASUREMENT,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(BleHeart.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
        measurement.addDescriptor(cccd);
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Phone.idle();
        assertEquals("Подключено · Polar H10", bleEvent(phone, 4).getString("status"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCallback sensor = shadowOf(gatt).getGattCallback();
        sensor.onCharacteristicChanged(gatt, measurement, new byte[]{0x00, 72});
        sensor.onCharacteristicChanged(gatt, measurement, new byte[]{0x01, (byte) 0xFA, 0x00});
        Phone.idle();
        assertEquals(1, phone.page.calls("Kors.watchEvent").size());
        assertEquals(72, new JSONObject(phone.awaitKors("Kors.watchEvent", 1).getString(0)).getInt("bpm"));
        String csv = Files.readString(new File(phone.activity.getFilesDir(), "watch-heart.csv").toPath());
        assertTrue(csv, csv.matches("\\d+,72\\n"));

        assertEquals("Polar H10", phone.call("bleSaved"));
        phone.call("bleForget");
        Phone.idle();
        assertEquals("", phone.call("bleSaved"));
    }

    @Test public void parseReadsEightAndSixteenBitPulses() {
        assertEquals(72, BleHeart.parse(new byte[]{0x00, 72}));
        assertEquals(72, BleHeart.parse(new byte[]{0x16, 72}));
        assertEquals(300, BleHeart.parse(new byte[]{0x01, 0x2C, 0x01}));
        assertEquals(-1, BleHeart.parse(new byte[]{0x01, 72}));
        assertEquals(-1, BleHeart.parse(new byte[]{0x00}));
        assertEquals(-1, BleHeart.parse(null));
    }
}
