/*
 * Holds one list row: a device's address, display name and BluetoothDevice.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.bluetooth.BluetoothDevice;

        public class DeviceData{
            public String macaddress;
            public String name;
            public BluetoothDevice mdevice;
        }
