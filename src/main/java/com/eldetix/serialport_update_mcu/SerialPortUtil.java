/*
 * Drives a firmware update of a device over the serial port /dev/ttyS4 at 57600 baud using frames
 * that start with 0x5A 0xA5, and can also query the device's version. Callers open the port with
 * initSerialPort, start ReceiveThread with startReceive, then call upgradeRequest or
 * requestCurrentVersion; every later step is triggered by replies the thread parses, dispatching
 * on the command byte at index 4 and the status byte at index 5. The firmware stream, the package
 * counter and the isUpgrading and isReUpgrade flags are shared between these calls and the thread,
 * and the UpgradeListener callbacks fired from the thread's handlers run on that thread.
 */
package com.eldetix.serialport_update_mcu;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialPortUtil {
    private static final String TAG = "SerialPortUtil";
    public static final String SERIAL_PORT_NAME = "/dev/ttyS4";
    public static final int BAUD_RATE = 57600;
    public static final String FIRMWARE_NAME = "LeoOne.bin";
    private Context mContext;
    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * 固件文件的输入流
     */
    private BufferedInputStream mBufferedInputStream = null;
    /**
     * Keeps the receive loop running; it is cleared by closeReceive, by a success reply and by a
     * version reply, so startReceive must be called again afterwards.
     */
    private volatile boolean isStart;
    private UpgradeListener mListener;
    /**
     * 固件文件总大小
     */
    private int fileSize;
    /**
     * 当前发送包序号
     */
    private int currentPackageNum = 0;
    /**
     * 升级包总数
     */
    private int totalPackageNum;
    /**
     * 是否正在进行升级
     */
    private boolean isUpgrading;
    /**
     * 重新升级第1个包
     */
    private boolean isReUpgrade = false;

    public SerialPortUtil(Context context) {
        mContext = context;
    }

    /**
     * 对固定长度的字节数组做异或处理
     */
    byte XORChecksum(byte[] data, int length) {
        // XOR of the first length bytes; sendData applies it to the payload only, not to the
        // header or package number, e.g. bytes 0x01 and 0x03 give 0x02.
        byte chk = 0;
        for (int i = 0; i < length; i++) {
            chk ^= data[i];
        }
        return chk;
    }

    /**
     * 打开串口
     */
    public void initSerialPort() {
        try {
            File device = new File(SERIAL_PORT_NAME);
            // On failure serialPort stays null, which makes startReceive, upgradeRequest,
            // sendDebug and requestCurrentVersion do nothing.
            serialPort = new SerialPort(device, BAUD_RATE, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "没检测到串口设备", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开启串口接受线程
     *
     * @param listener 升级监听类
     */
    public void startReceive(UpgradeListener listener) {
        mListener = listener;
        // Without an open port no thread is started, though the listener is still stored.
        if (serialPort != null) {//串口已打开
            isStart = true;
            new ReceiveThread().start();
        }
    }

    class ReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Polls without sleeping until at least four bytes, the two header bytes and the two
            // length bytes, are buffered.
            while (isStart) {  //host 接收mcu发送回来的指令
                try {
                    if (inputStream.available() > 3) { //帧头和帧长度已到
                        byte[] buffer = new byte[inputStream.available()];
                        int length = inputStream.read(buffer);
                        // The frame length is little-endian in bytes 2 and 3 and counts the whole
                        // frame, e.g. 0x07 0x00 gives 7.
                        int frameLength = (buffer[2] & 0xFF) | (buffer[3] & 0xFF) << 8;
                        // If a frame with a valid header arrived in pieces, the buffer is grown to
                        // the frame length and readFully blocks for the remaining bytes.
                        if (buffer[0] == 0x5A && buffer[1] == (byte) 0xA5 && length < frameLength) { //一帧分几次到达，读完余下的字节
                            buffer = Arrays.copyOf(buffer, frameLength);
                            new DataInputStream(inputStream).readFully(buffer, length, frameLength - length);
                        }
                        if (length > 0) {
                            if (buffer[0] != 0x5A || buffer[1] != (byte) 0xA5) {
                                //limit the header
                                continue;
                            }
                            if (buffer[4] == (byte) 0x80) { //升级请求应答
                                if (buffer[5] == (byte) 0x00) {
                                    Log.d(TAG, "run: ST正在复位...");
                                    // Sleeping here blocks the receive loop, so no other frame is
                                    // handled during the 500 ms.
                                    Thread.sleep(500);
                                    upgradeRequest();
                                } else if (buffer[5] == (byte) 0x01) {  //握手成功，可以发第一包数据
                                    Log.d(TAG, "run: 开始升级，发第一包数据");
                                    mListener.onStart();
                                    isUpgrading = true;
                                    currentPackageNum = 0;
                                    sendData(currentPackageNum);

                                    // currentPackageNum always names the next package to send; the
                                    // 0xFE success branch compares it with totalPackageNum to
                                    // choose between another package and upgradeOver.
                                    currentPackageNum++;
                                } else if (buffer[5] == (byte) 0x02) {//握手错误
                                    Log.d(TAG, "run: 校验错误");
                                    upgradeRequest();  //重新请求升级
                                }
                            } else if (buffer[4] == (byte) 0xFE) {//收到发包成功，可以发下一包数据
                                // Acknowledgements only count once isUpgrading has been set by the
                                // 0x80 status 1 reply; before that, status 0 means the request
                                // frame was rejected.
                                if (isUpgrading) {
                                    if (buffer[5] == (byte) 0x00) {
                                        Log.d(TAG, "run: 接收失败，发送结束升级信号，然后等接收到来自mcu的升级不成功信号，再重新发送第一包数据");
                                        // A failed package ends the session with upgradeOver,
                                        // which closes the firmware stream; isReUpgrade then makes
                                        // sendData reopen the file when the device reports failure
                                        // with 0xFF and package 0 is resent.
                                        upgradeOver();
                                        isReUpgrade = true;
                                    } else if (buffer[5] == (byte) 0x01) {
                                        if (currentPackageNum < totalPackageNum) { //固件包未发完，继续发送
                                            Log.d(TAG, "run: 接收成功,发送下一包数据");
                                            sendData(currentPackageNum);
                                            currentPackageNum++;
                                        } else { //固件包已经全部发完，发送升级结束信号
                                            Log.d(TAG, "run: 接收固件包全部成功,发送升级结束通知");
                                            upgradeOver();
                                            isReUpgrade = true;
                                        }
                                    } else if (buffer[5] == (byte) 0x02) {
                                        //校验错误
                                        Log.d(TAG, "run: 校验错误");
                                        upgradeOver();
                                        isReUpgrade = true;
                                    }
                                } else {
                                    //接收的升级请求帧错误，重新发送请求
                                    if (buffer[5] == (byte) 0x00) {
                                        Log.d(TAG, "升级请求帧错误，重新发送请求");
                                        upgradeRequest();
                                    }
                                }
                            } else if (buffer[4] == (byte) 0xFF) {//升级成功/失败
                                if (isUpgrading) { //仅在升级过程中处理，防止干扰
                                    if (buffer[5] == (byte) 0x00) { //整包升级失败，需要重新升级
                                        Log.d(TAG, "run: 升级失败，重新升级，发送第一帧数据");
                                        mListener.onFailed();
                                        // Restarts from package 0 and relies on isReUpgrade, set
                                        // by an earlier upgradeOver, to reopen the firmware from
                                        // its start.
                                        currentPackageNum = 0;
                                        sendData(currentPackageNum);

                                        currentPackageNum++;
                                    } else if (buffer[5] == (byte) 0x01) { //整包升级成功
                                        Log.d(TAG, "run: 升级成功，mcu已进入APP.");
                                        isUpgrading = false;
                                        isStart = false;
                                        mListener.onSuccess();
                                    }
                                }
                            } else if (buffer[4] == (byte) 0xA0) {
                                // Joins bytes 5 to 7 with dots, e.g. 1, 2, 3 gives 1.2.3, then
                                // ends the loop, so a version query stops the receive thread.
                                String version = buffer[5] + "." + buffer[6] + "." + buffer[7];
                                mListener.onVersion(version);
                                isStart = false;
                                interrupt();
                            } else {
                                Log.d(TAG, "CMD无法识别！");
                            }
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a fixed eight-byte sequence one byte at a time, stopping at the first write error; it
     * does nothing when the port is not open.
     */
    public void sendDebug() {
        if (serialPort == null) {
            return;
        }
        int[] data = new int[]{0x55, 0xAA, 0x08, 0x00, 0x00, 0x00, 0x00, 0x07};
        for (int d : data) {
            try {
                outputStream.write(d);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * 发送升级请求,请求分包数量
     */
    public void upgradeRequest() {
        if (serialPort == null) {
            return;
        }
        try {
            // The firmware is read from the app's private files and opened once per session;
            // upgradeOver clears it so the next request reopens it. available() is taken as the
            // file size.
            if (mBufferedInputStream == null) {
                mBufferedInputStream = new BufferedInputStream(mContext.openFileInput(FIRMWARE_NAME));
                fileSize = mBufferedInputStream.available();
                Log.d(TAG, "onCreate: upgrade file's size is " + fileSize);
            }
            // Ceiling division into 1024-byte packages, e.g. 2500 bytes gives 3.
            if ((fileSize % 1024) > 0) {
                totalPackageNum = fileSize / 1024 + 1;
            } else {
                totalPackageNum = fileSize / 1024;
            }
            // write(int) sends only the low eight bits of each value, so the package count
            // occupies a single byte.
            int[] data = new int[]{0x5A, 0xA5, 0x07, 0x00, 0x80, totalPackageNum, 0x88};
            for (int d : data) {
                outputStream.write(d);
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the next block of up to 1024 bytes from the shared firmware stream, so packages must
     * be sent in order; currentNum only labels the frame.
     */
    void sendData(int currentNum) {
        try {
            if (isReUpgrade) {
                if (mBufferedInputStream == null) {
                    mBufferedInputStream = new BufferedInputStream(mContext.openFileInput(FIRMWARE_NAME));
                }
                isReUpgrade = false;
            }
            byte[] tmp = new byte[1024];
            // The frame length is the payload plus six, for two header bytes, two length bytes,
            // the package number and the checksum; e.g. 1024 bytes give 1030, sent as 0x06 0x04.
            int length = mBufferedInputStream.read(tmp);
            //send header
            int[] data = new int[]{0x5A, 0xA5, (length + 6) % 256, (length + 6) / 256, currentNum};
            for (int d : data) {
                outputStream.write(d);
                outputStream.flush();
            }
            //send data
            outputStream.write(tmp, 0, length);
            outputStream.flush();
            //send checksum
            byte[] chk = new byte[1];
            chk[0] = XORChecksum(tmp, length);
            outputStream.write(chk);
            outputStream.flush();

            // Percentage of packages sent, e.g. package 0 of 3 gives 33.
            int progress = ((currentNum + 1) * 100) / totalPackageNum;
            mListener.onProgress(progress);
        } catch (IOException e) {
            e.printStackTrace();
            mListener.onFailed();
        }
    }

    /**
     * Sends the end-of-upgrade frame, then closes and clears the firmware stream so the next
     * upgradeRequest or resend starts from the file's beginning.
     */
    void upgradeOver() {
        int[] data = new int[]{0x5A, 0xA5, 0x06, 0x00, 0xFF, 0x89};
        for (int d : data) {
            try {
                outputStream.write(d);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (mBufferedInputStream != null) {
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the version query; the 0xA0 reply is delivered through onVersion by ReceiveThread,
     * which must already be running.
     */
    public void requestCurrentVersion() {
        if (serialPort == null) {
            return;
        }
        int[] data = new int[]{0x5A, 0xA5, 0x07, 0x00, 0xA0, 0x00, 0x00};
        for (int d : data) {
            try {
                outputStream.write(d);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the receive loop at its next check and closes the port; it does not reset the upgrade
     * state.
     */
    public void closeReceive() {
        isStart = false;
        if (serialPort != null) {
            serialPort.close();
        }
    }
}
