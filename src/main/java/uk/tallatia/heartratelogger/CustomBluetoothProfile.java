package uk.tallatia.heartratelogger;

import java.util.UUID;

// The GATT services and characteristics of the MI Band 2 that BandMonitor uses.
public class CustomBluetoothProfile {

    /**
     * Standard heart rate service. The band sends its readings as notifications on the measurement
     * characteristic.
     */
    public static class HeartRate {
        public static final UUID service = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        public static final UUID measurementCharacteristic = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        // Client characteristic configuration, written to enable notifications
        public static final UUID descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // Heart rate control point, takes the measuring commands
        public static final UUID controlCharacteristic = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    }

    /**
     * When a band offers only this service on connection, BandMonitor closes the link without a
     * reading.
     */
    public static class Basic {
        public static final UUID service = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
        /**
         * Not built on the Bluetooth base UUID, so it has no 16-bit short form.
         */
        public static final UUID batteryCharacteristic = UUID.fromString("00000006-0000-3512-2118-0009af100700");
    }

    public static class AlertNotification {
        // Immediate alert service and its alert level characteristic
        public static final UUID service = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
        public static final UUID alertCharacteristic = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    }
}
