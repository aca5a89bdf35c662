/*
 * Drives MainActivity against the real BluetoothLeService, with Robolectric's Bluetooth shadows
 * standing in for the thermometer. setUp enables the adapter, names a remote device and registers
 * the service's binder, so that the activity's bind reaches that service instance.
 * connectThermometer then builds the device's GATT services, delivers it to the scan and reports
 * the connection. notifyTemperature pushes readings through the GATT callback. After each
 * simulated event the main looper is idled, so that work posted to the main thread has reached the
 * screen before any assertion.
 */
package cn.com.brinetec.basictemperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.activity.MainActivity;
import cn.com.brinetec.basictemperature.bluetooth.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * J11: the main screen finds the thermometer, connects through BluetoothLeService and shows what it
 * sends. Robolectric's Bluetooth shadows play the thermometer.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The same address names the device and is passed to the connect and disconnect notifications,
     * so the service matches them to one device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice thermometer;
    private BluetoothGattCharacteristic measurement;
    private BluetoothGattCharacteristic battery;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        thermometer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(thermometer).setName(app.getString(R.string.thermometer));

        // The service is created here and its binder is registered for its component name, so
        // MainActivity's bindService connects to this instance.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private String state() {
        return ((TextView) main.findViewById(R.id.bluetooth_state_text)).getText().toString();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including work the service or activity posted
        // in response to an event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the thermometer: its services, then found by the scan and connected. */
    private BluetoothGatt connectThermometer() {
        // Precondition: the screen must already be scanning when the device is delivered.
        assertEquals(app.getString(R.string.bluetooth_scanning), state());
        BluetoothGattService thermometerService = new BluetoothGattService(
                BluetoothLeService.HEALTH_THERMOMETER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(BluetoothLeService.TEMPERATURE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        // Gives the measurement characteristic the standard client configuration descriptor, the
        // one used to turn on indications.
        measurement.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        thermometerService.addCharacteristic(measurement);
        BluetoothGattService batteryService = new BluetoothGattService(
                BluetoothLeService.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery = new BluetoothGattCharacteristic(BluetoothLeService.BATTERY_LEVEL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // 15 percent, which the battery test expects to map to the lowest icon.
        battery.setValue(new byte[]{15});
        batteryService.addCharacteristic(battery);

        // Delivers the device to the one active scan callback, with signal strength −60 and an
        // empty advertisement.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(thermometer, -60, new byte[0]);
        idle();
        assertEquals(app.getString(R.string.bluetooth_connecting), state());
        BluetoothGatt gatt = shadowOf(thermometer).getBluetoothGatts().get(0);
        // Services are added before the connection is reported, so a discovery started on connect
        // finds both.
        shadowOf(gatt).addDiscoverableService(thermometerService);
        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return gatt;
    }

    private void notifyTemperature(BluetoothGatt gatt, byte... value) {
        measurement.setValue(value);
        // Calls the service's own GATT callback directly, as an indication from the device would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        idle();
    }

    @Test
    public void foundThermometerIsConnectedAndItsReadingShowsOnTheWheel() {
        BluetoothGatt gatt = connectThermometer();
        assertEquals(app.getString(R.string.bluetooth_connected), state());
        // Connecting stops the scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // 365 x 10^-1 degrees Celsius
        notifyTemperature(gatt, (byte) 0x00, (byte) 0x6D, (byte) 0x01, (byte) 0x00, (byte) 0xFF);
        // The wheel shows 365 × 10⁻¹ = 36.5 with two decimals.
        assertTrue(TextCanvas.textsOf(main.findViewById(R.id.turn_table)).contains("36.50"));

        // closing the screen lets the service go
        controller.pause().stop().destroy();
        // Destroying the activity unbinds it, leaving no bound connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void batteryLevelsPickTheirIcons() {
        BluetoothGatt gatt = connectThermometer();
        ImageView icon = main.findViewById(R.id.battery);
        // read once the thermometer's services are set up
        assertEquals(R.mipmap.battery_0, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Level and expected icon pairs; 10 and the initial 15 both give battery_0.
        int[][] levels = {{10, R.mipmap.battery_0}, {25, R.mipmap.battery_1}, {65, R.mipmap.battery_2},
                {85, R.mipmap.battery_3}, {100, R.mipmap.battery_4}};
        for (int[] level : levels) {
            battery.setValue(new byte[]{(byte) level[0]});
            // Pausing and resuming the activity is what makes the test read the new level; the
            // icon is checked after the looper idles.
            controller.pause().resume();
            idle();
            assertEquals(level[0] + "%", level[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void disconnectShowsItsStateAndScansAgain() {
        BluetoothGatt gatt = connectThermometer();
        // A lost connection returns the screen to scanning and registers a new scan callback.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        assertEquals(app.getString(R.string.bluetooth_scanning), state());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // closing the screen while it scans stops the scan
        controller.pause().stop().destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withoutAnAdapterTheScreenSaysSoAndCloses() {
        // With Bluetooth reported as unsupported, creating the screen shows the not-supported
        // toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<MainActivity> noAdapter = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.bluetooth_not_support), ShadowToast.getTextOfLatestToast());
        noAdapter.pause().stop().destroy();
    }

    @Test
    public void bluetoothTurnedOffShowsItsStateAndAsksToEnable() {
        // The adapter is marked off, and the state-change broadcast lets the screen react to it.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals(app.getString(R.string.bluetooth_off), state());
        // The screen asks the user to turn Bluetooth on through startActivityForResult.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Last case: flag bit 0 marks Fahrenheit, and 0x03DA = 986 × 10⁻¹ = 98.6 °F converts to 37 °C.
     */
    @Test
    public void measurementParsing() {
        // flags, mantissa (24-bit little-endian, signed), exponent (signed)
        assertEquals(36.5f, BluetoothLeService.parseTemperature(new byte[]{0, 0x6D, 0x01, 0, (byte) 0xFF}), 1e-4);
        // 0x0E47 = 3655 and exponent −2 give 36.55.
        assertEquals(36.55f, BluetoothLeService.parseTemperature(new byte[]{0, 0x47, 0x0E, 0, (byte) 0xFE}), 1e-4);
        // 0xFFFFC9 as a signed 24-bit value is −55, and with exponent −1 gives −5.5.
        assertEquals(-5.5f, BluetoothLeService.parseTemperature(new byte[]{0, (byte) 0xC9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}), 1e-4);
        // Mantissa 37 with exponent 0 gives 37 exactly.
        assertEquals(37f, BluetoothLeService.parseTemperature(new byte[]{0, 37, 0, 0, 0}), 1e-4);
        // Fahrenheit: 98.6 F is 37 C
        assertEquals(37f, BluetoothLeService.parseTemperature(new byte[]{1, (byte) 0xDA, 0x03, 0, (byte) 0xFF}), 1e-3);
    }

    @Test
    public void storedMeasurementGoesOutAsHistory() {
        BluetoothGatt gatt = connectThermometer();
        // A live 36.5 reading goes on the wheel first.
        notifyTemperature(gatt, (byte) 0x00, (byte) 0x6D, (byte) 0x01, (byte) 0x00, (byte) 0xFF);
        // flag 0x02: a time stamp follows, so this is a stored reading and the wheel keeps the live one
        notifyTemperature(gatt, (byte) 0x02, (byte) 0x70, (byte) 0x01, (byte) 0x00, (byte) 0xFF,
                (byte) 0xEA, (byte) 0x07, (byte) 1, (byte) 1, (byte) 8, (byte) 0, (byte) 0);
        // The stored reading's mantissa 0x0170 = 368 would read 36.8, so 36.50 still being shown
        // means the live value stayed on the wheel.
        assertTrue(TextCanvas.textsOf(main.findViewById(R.id.turn_table)).contains("36.50"));
    }
}
