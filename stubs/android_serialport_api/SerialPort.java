/*
 * Stand-in for android_serialport_api.SerialPort, a JNI library that can't load on the JVM:
 * opening a path connects to the stand-in MCU attached there (standin.Mcu).
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.Mcu;

public class SerialPort {
    private final Mcu mcu;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        mcu = Mcu.at(device.getPath());
        if (mcu == null) {
            throw new IOException("no device at " + device);
        }
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                return mcu.available();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return mcu.read(b, off, len);
            }

            @Override
            public int read() {
                byte[] b = new byte[1];
                return mcu.read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                mcu.receive(b & 0xFF);
            }
        };
    }
}
