/*
 * Connects to one thermometer through the platform GATT client and turns what it sends into
 * broadcasts for this app. A caller binds, gets the service from LocalBinder, calls initialize and
 * then connect. From there each step is started from the previous step's callback: connection,
 * service discovery, enabling measurement notifications or indications, then a battery read.
 * Measurements are parsed to Celsius and sent as ACTION_TEMPERATURE_NOTIFY, or as
 * ACTION_TEMPERATURE_HISTORY when time-stamped, and the battery read gives ACTION_BATTERY_LEVEL.
 * mBluetoothGatt is replaced by connect and released on unbind, while mConnected follows the
 * callback.
 */
package cn.com.brinetec.basictemperature.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Talks to the thermometer over Bluetooth LE: the standard Health Thermometer service for the
 * readings and the Battery service for the charge, and tells MainActivity through broadcasts.
 */
public class BluetoothLeService extends Service {
    /**
     * Every action and extra name below is this prefix plus its own name, so receivers must
     * register these exact strings.
     */
    private static final String PREFIX = "cn.com.brinetec.hailifethermometer.bluetooth.";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_TEMPERATURE_NOTIFY = PREFIX + "ACTION_TEMPERATURE_NOTIFY";
    public static final String ACTION_TEMPERATURE_HISTORY = PREFIX + "ACTION_TEMPERATURE_HISTORY";
    public static final String ACTION_BATTERY_LEVEL = PREFIX + "ACTION_BATTERY_LEVEL";
    public static final String EXTRA_TEMPERATURE = PREFIX + "EXTRA_TEMPERATURE";
    public static final String BATTERY_LEVEL = PREFIX + "BATTERY_LEVEL";

    /**
     * Standard 16-bit assigned numbers, widened to full UUIDs by uuid() so they compare equal to
     * the UUIDs the platform reports for the device's services.
     */
    public static final UUID HEALTH_THERMOMETER_SERVICE = uuid(0x1809);
    public static final UUID TEMPERATURE_MEASUREMENT = uuid(0x2A1C);
    public static final UUID BATTERY_SERVICE = uuid(0x180F);
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = uuid(0x2A19);
    /**
     * Client Characteristic Configuration descriptor: writing it is what makes the device start
     * sending measurements.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid(0x2902);

    // Temperature Measurement flags
    private static final int FLAG_FAHRENHEIT = 0x01;
    /**
     * Bit 1 of the flags byte; bit 0 (FLAG_FAHRENHEIT) picks the unit.
     */
    private static final int FLAG_TIME_STAMP = 0x02;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only from the connection callback, so it turns true once the link is up, not when
     * connect returns.
     */
    private boolean mConnected;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Runs on a Binder thread, not the main thread, and every result leaves it as a broadcast.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not checked: only the new state decides what is broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts right after connecting, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService thermometer = gatt.getService(HEALTH_THERMOMETER_SERVICE);
            // Either lookup may come back null when the device lacks the service or
            // characteristic; then no subscription is made, but discovery is still reported.
            BluetoothGattCharacteristic measurement = thermometer == null ? null
                    : thermometer.getCharacteristic(TEMPERATURE_MEASUREMENT);
            if (measurement != null) {
                // This only enables local delivery; the device starts sending after the descriptor
                // write below.
                gatt.setCharacteristicNotification(measurement, true);
                BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (config != null) {
                    // Indications are chosen when the characteristic supports them, otherwise
                    // notifications.
                    config.setValue((measurement.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                            ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
            }
            // Sent on every successful discovery, whether or not the thermometer service was
            // found.
            broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        // Fires for the configuration write whatever its status. When no descriptor was written,
        // this step never runs, so the battery read depends on it.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // the link does one operation at a time: the charge is read once notifications are set up
            readBatteryLevel();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without a broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristic(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified and indicated measurements arrive here and share the parsing path with
            // reads.
            onCharacteristic(characteristic.getUuid(), characteristic.getValue());
        }
    };

    private void onCharacteristic(UUID uuid, byte[] value) {
        // Empty or missing values produce no broadcast at all.
        if (value == null || value.length == 0) {
            return;
        }
        if (BATTERY_LEVEL_CHARACTERISTIC.equals(uuid)) {
            // Masking turns the signed byte into 0..255; for example, a byte 0x64 gives 100.
            broadcast(new Intent(ACTION_BATTERY_LEVEL).putExtra(BATTERY_LEVEL, value[0] & 0xff));
        } else if (TEMPERATURE_MEASUREMENT.equals(uuid) && value.length >= 5) {
            // a measurement with a time stamp is one the thermometer stored earlier
            String action = (value[0] & FLAG_TIME_STAMP) != 0 ? ACTION_TEMPERATURE_HISTORY : ACTION_TEMPERATURE_NOTIFY;
            broadcast(new Intent(action).putExtra(EXTRA_TEMPERATURE, parseTemperature(value)));
        } else {
            // Also reached by a Temperature Measurement shorter than the five bytes
            // parseTemperature reads; no value is attached.
            broadcast(new Intent(ACTION_DATA_AVAILABLE));
        }
    }

    /**
     * The Celsius reading of a Temperature Measurement value: a flags byte, then an IEEE-11073
     * 32-bit FLOAT (24-bit signed mantissa, 8-bit signed exponent, little-endian).
     */
    public static float parseTemperature(byte[] value) {
        // The low two bytes are masked and the top byte is not, so its sign extends and the 24-bit
        // mantissa keeps its sign. Bytes 0x71 0x01 0x00 give 369, and a top byte of 0xFF makes the
        // mantissa negative.
        int mantissa = (value[1] & 0xff) | (value[2] & 0xff) << 8 | value[3] << 16;
        // value[4] is a signed byte, so the exponent runs from -128 to 127; mantissa 369 with
        // exponent byte 0xFF (-1) gives 36.9.
        float temperature = (float) (mantissa * Math.pow(10, value[4]));
        if ((value[0] & FLAG_FAHRENHEIT) != 0) {
            // Fahrenheit readings are converted: mantissa 984 with exponent -1 is 98.4, giving
            // (98.4 - 32) * 5 / 9 ≈ 36.89.
            temperature = (temperature - 32f) * 5f / 9f;
        }
        return temperature;
    }

    private void broadcast(Intent intent) {
        // setPackage keeps the broadcast within this app's own receivers.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /**
     * Must succeed before connect, which refuses while the adapter is null; false means no
     * Bluetooth manager or adapter was available.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // A previous connection is closed before it is replaced, so at most one GATT client is
        // held.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt. A true return only means the
        // client object exists; the outcome comes later through onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The client stays open so that connect can replace it or onUnbind can close it; the
            // state change arrives through the callback.
            mBluetoothGatt.disconnect();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void readBatteryLevel() {
        // getService finds nothing before discovery has run or without a client, and then the call
        // does nothing; a read result is broadcast as ACTION_BATTERY_LEVEL.
        BluetoothGattService battery = mBluetoothGatt == null ? null : mBluetoothGatt.getService(BATTERY_SERVICE);
        if (battery != null && battery.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC) != null) {
            mBluetoothGatt.readCharacteristic(battery.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT client and nulls it, so later calls to readBatteryLevel or
        // disconnect do nothing.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    private static UUID uuid(int shortUuid) {
        // Puts a 16-bit number into the Bluetooth base UUID: uuid(0x2902) gives
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
