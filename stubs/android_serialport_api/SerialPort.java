/*
 * Stand-in for android_serialport_api.SerialPort, a JNI library that can't load on the JVM:
 * opening a path connects to the stand-in MCU attached there (standin.Mcu); once closed, its
 * streams throw.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.Mcu;

public class SerialPort {
    private final Mcu mcu;
    private volatile boolean closed;

    /**
     * Baud rate and flags are ignored here; the real library opens the device with them.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        mcu = Mcu.at(device.getPath());
        if (mcu == null) {
            throw new IOException("no device at " + device);
        }
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() throws IOException {
                open();
                return mcu.available();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                open();
                return mcu.read(b, off, len);
            }

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                open();
                mcu.receive(b & 0xFF);
            }
        };
    }

    private void open() throws IOException {
        if (closed) {
            throw new IOException("serial port closed");
        }
    }

    public void close() {
        closed = true;
    }
}
