/*
 * Stand-in for WCH's CH34xUARTDriver, the vendor's USB driver for real CH340 hardware:
 * the device it finds and opens is the stand-in MCU attached on USB (standin.Mcu.USB).
 */
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import standin.Mcu;

public class CH34xUARTDriver {
    private final Context mContext;
    private Mcu found;
    private volatile Mcu device;

    public CH34xUARTDriver(UsbManager manager, Context context, String permission) {
        mContext = context;
    }

    public boolean UsbFeatureSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * @return 0 when a device is found, -1 when none
     */
    public int ResumeUsbList() {
        found = Mcu.at(Mcu.USB);
        return found == null ? -1 : 0;
    }

    public boolean UartInit() {
        device = found;
        return device != null;
    }

    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return device != null;
    }

    /**
     * @return the bytes read, 0 when none came, -1 when no device is open
     */
    public int ReadData(byte[] data, int length) {
        Mcu mcu = device;
        return mcu == null ? -1 : mcu.read(data, 0, length);
    }

    public int WriteData(byte[] data, int length) {
        Mcu mcu = device;
        if (mcu == null) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            mcu.receive(data[i] & 0xFF);
        }
        return length;
    }

    public void CloseDevice() {
        device = null;
    }
}
