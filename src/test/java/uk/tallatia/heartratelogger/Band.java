package uk.tallatia.heartratelogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

// Plays a bonded MI Band 2 with Robolectric's Bluetooth shadows, and runs the app's checks against it.
class Band {
    static final String ADDRESS = "C8:0F:10:12:34:56";
    final BluetoothDevice device;
    /**
     * Every value set on the control point, in order, so tests can check each command BandMonitor
     * sends.
     */
    final List<byte[]> commands = new ArrayList<>();
    final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(
            CustomBluetoothProfile.HeartRate.controlCharacteristic,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
        // Each later write replaces the characteristic's value, so only this list keeps the full
        // history.
        @Override
        public boolean setValue(byte[] value) {
            commands.add(value);
            return super.setValue(value);
        }
    };
    final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
            CustomBluetoothProfile.HeartRate.measurementCharacteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final BluetoothGattDescriptor notifications = new BluetoothGattDescriptor(
            CustomBluetoothProfile.HeartRate.descriptor, BluetoothGattDescriptor.PERMISSION_WRITE);
    /**
     * The GATT from the last connect(). drop() and measure() use it, so they need a connect()
     * first.
     */
    BluetoothGatt gatt;

    Band() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("MI Band 2");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        // The descriptor has to sit on the measurement characteristic, where notifications are
        // enabled.
        measurement.addDescriptor(notifications);
    }

    // The alarm's broadcast reaches OnAlarmReceiver, and the BandMonitor it starts does its work.
    static void check() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
        // The receiver must run before the service it started can be read.
        Screens.idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(BandMonitor.class, service).create().handleIntent();
    }

    // The connection the last check asked for comes up and the band's heart rate service is found.
    void connect() {
        BluetoothGattService service = new BluetoothGattService(
                CustomBluetoothProfile.HeartRate.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(control);
        service.addCharacteristic(measurement);
        connect(service);
    }

    // The connection the last check asked for comes up and this service is found.
    void connect(BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Every check opens a new GATT and the earlier ones stay in the list, so the last one is
        // the live one.
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        // Lets BandMonitor enable notifications on the measurement in the shadow.
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        // The connection is reported last, once the service is in place, because services are
        // discovered after connecting.
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    // The band goes out of range: the link is already down when Android reports it.
    void drop() {
        // A private shadow field set by reflection. It only works while the field keeps this name.
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    // The band notifies a measurement: flags, then the BPM.
    void measure(int bpm) {
        // A flags byte of 0 means the BPM is one unsigned byte, so values above 255 wrap (256
        // arrives as 0).
        measurement.setValue(new byte[]{0, (byte) bpm});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
    }

    // Each row of the query as its columns joined by commas.
    static List<String> rows(SQLiteOpenHelper helper, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // A null first column throws here, while later nulls are appended as "null".
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) row.append(',').append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        // This closes the helper, so every call needs a fresh one, as the callers pass.
        helper.close();
        return rows;
    }
}
