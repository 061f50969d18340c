/*
 * Stand-in for the STM32 MCU (a device) and its bootloader, as the app's frames describe them.
 * A run or a test attaches it at a serial port path (SerialPort, SerialPortFinder) or on USB
 * (CH34xUARTDriver), with its current version. It reads the bytes the app writes one by one and
 * answers each whole frame in the app's format: 5A A5, length (low, high), command, status, XOR.
 * It keeps every frame it read, and the image of its last upgrade that ended whole. A test may
 * have its answers come in pieces, as a serial line delivers them, or its next flashing fail.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Mcu {
    public static final String USB = "usb";
    private static final Map<String, Mcu> ATTACHED = new ConcurrentHashMap<>();

    private final int[] version;
    private final byte[] frame = new byte[0x10000];
    private int count;
    private final List<byte[]> frames = new ArrayList<>();
    private final ArrayDeque<Byte> answers = new ArrayDeque<>();
    private int piece;
    private int arrived;
    private boolean failNextFlash;
    private byte[][] packets;
    private byte[] image;

    private Mcu(int[] version) {
        this.version = version;
    }

    /**
     * Attaches an MCU at a serial port path, or on USB with {@link #USB}.
     */
    public static Mcu attach(String port, int major, int minor, int patch) {
        Mcu mcu = new Mcu(new int[]{major, minor, patch});
        ATTACHED.put(port, mcu);
        return mcu;
    }

    public static void detachAll() {
        ATTACHED.clear();
    }

    /**
     * The MCU attached at that port, or null.
     */
    public static Mcu at(String port) {
        return ATTACHED.get(port);
    }

    /**
     * From now on, each look at the line (available or read) lets at most that many more of the
     * answered bytes arrive.
     */
    public synchronized void answerInPieces(int bytes) {
        piece = bytes;
    }

    /**
     * The next whole upgrade fails to flash: the MCU answers "upgrade failed" and wants every packet again.
     */
    public synchronized void failNextFlash() {
        failNextFlash = true;
    }

    public static String[] serialPorts() {
        return ATTACHED.keySet().stream().filter(port -> !port.equals(USB)).toArray(String[]::new);
    }

    public synchronized void receive(int b) {
        if (count == 0 && b != 0x5A && b != 0x55) {
            return; // not a frame header: wait for one
        }
        frame[count++] = (byte) b;
        if (count < 4 || count < ((frame[2] & 0xFF) | (frame[3] & 0xFF) << 8)) {
            return;
        }
        byte[] f = Arrays.copyOf(frame, count);
        count = 0;
        frames.add(f);
        if (f[0] == 0x5A && f.length > 5) {
            answer(f);
        }
    }

    private void answer(byte[] f) {
        switch (f.length > 7 ? 0 : f[4]) { // a data packet's number may equal a command
            case (byte) 0xA0:
                reply(0xA0, version[0], version[1], version[2]);
                break;
            case (byte) 0x80:
                packets = new byte[f[5] & 0xFF][];
                reply(0x80, 0x01);
                break;
            case (byte) 0xFF:
                if (packets == null || Arrays.asList(packets).contains(null)) {
                    reply(0xFF, 0x00);
                    break;
                }
                if (failNextFlash) {
                    failNextFlash = false;
                    packets = new byte[packets.length][];
                    reply(0xFF, 0x00);
                    break;
                }
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                for (byte[] packet : packets) {
                    whole.write(packet, 0, packet.length);
                }
                image = whole.toByteArray();
                reply(0xFF, 0x01);
                break;
            default: // a data packet, numbered at byte 4
                int n = f[4] & 0xFF;
                byte chk = 0;
                for (int i = 5; i < f.length - 1; i++) {
                    chk ^= f[i];
                }
                if (packets == null || n >= packets.length || chk != f[f.length - 1]) {
                    reply(0xFE, 0x02);
                } else {
                    packets[n] = Arrays.copyOfRange(f, 5, f.length - 1);
                    reply(0xFE, 0x01);
                }
        }
    }

    private void reply(int... body) {
        int chk = 0;
        answers.add((byte) 0x5A);
        answers.add((byte) 0xA5);
        answers.add((byte) (body.length + 5));
        answers.add((byte) 0x00);
        for (int b : body) {
            answers.add((byte) b);
            chk ^= b;
        }
        answers.add((byte) chk);
    }

    public synchronized int available() {
        return arrive();
    }

    private int arrive() {
        arrived = piece == 0 ? answers.size() : Math.min(answers.size(), arrived + piece);
        return arrived;
    }

    /**
     * Reads up to len answered bytes; 0 when there are none.
     */
    public synchronized int read(byte[] b, int off, int len) {
        int n = Math.min(len, arrive());
        for (int i = 0; i < n; i++) {
            b[off + i] = answers.poll();
        }
        arrived -= n;
        return n;
    }

    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    public synchronized byte[] image() {
        return image;
    }
}
