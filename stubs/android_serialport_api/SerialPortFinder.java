/*
 * Stand-in for android_serialport_api.SerialPortFinder, a JNI library that can't load on the JVM:
 * lists the serial port paths where a stand-in MCU (standin.Mcu) is attached.
 */
package android_serialport_api;

import standin.Mcu;

public class SerialPortFinder {
    public String[] getAllDevices() {
        return Mcu.serialPorts();
    }
}
