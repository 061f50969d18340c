/*
 * Drives a firmware update of a microcontroller over a CH340 USB serial adapter, using the shared
 * driver in MyApp. initCH340Device must run first: it creates the driver and, through openDevice,
 * configures the UART and sets isOpen, which startReceive requires before it starts ReceiveThread.
 * The receive thread parses each reply frame (header 0x5a 0xa5, length, command in byte 4, status
 * in byte 5) and answers by calling upgradeRequest, sendData or upgradeOver, so the update moves
 * forward one package per acknowledgement. Start, progress, failure, success and version are
 * reported to the UpgradeListener, and the firmware stream, counters and flags are shared between
 * the caller's thread and the receive thread.
 */
package com.eldetix.usb_update_mcu;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.eldetix.serialport_update_mcu.UpgradeListener;

import java.io.BufferedInputStream;
import java.io.IOException;

public class USBPortUtil {

    private static final String TAG = "MainActivity";

    private Context mContext;
    private UpgradeListener mListener;

    public static final String FIRMWARE_NAME = "LeoOne.bin";//固件文件名字

    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    /**
     * 串口配置参数：baudRate(波特率)、stopBit(停止位)、dataBit(数据位)、parity(校验)、flowControl(流控)
     */
    private int baudRate = 57600;
    private byte stopBit = 0;
    private byte dataBit = 8;
    private byte parity = 0;
    private byte flowControl = 0;
    /**
     * Firmware stream, opened lazily and kept across packages so each sendData call continues
     * where the previous one stopped; upgradeOver closes and nulls it.
     */
    private BufferedInputStream mBufferedInputStream = null;
    /**
     * Number of 1024-byte packages, rounded up; set by upgradeRequest.
     */
    private int totalPackageNum;
    /**
     * Index of the next package to send; the receive thread increments it after each send.
     */
    private int currentPackageNum = 0;
    private int fileSize;
    /**
     * Volatile because the receive thread polls it while closeReceive, or the thread itself,
     * clears it.
     */
    private volatile boolean isStart;
    private boolean isOpen = false;
    /**
     * Set after upgradeOver so that sendData reopens the firmware file before reading again.
     */
    private boolean isReUpgrade = false;
    /**
     * Chooses how 0xfe and 0xff replies are handled; true from the 0x80/0x01 start reply until
     * success.
     */
    private boolean isUpgrading;

    /**
     * The context serves the USB service lookup, the toasts and opening the firmware file.
     */
    public USBPortUtil(Context context) {
        mContext = context;
    }

    /**
     * 接收线程
     */
    class ReceiveThread extends Thread {
        /**
         * Holds at most one 10-byte frame; longer frames are cut to their first 10 bytes.
         */
        private byte[] data = new byte[10];

        @Override
        public void run() {

            while (true) {
                if (!isStart)
                    break;
                //驱动没有打开直接跳出
                if (!isOpen)
                    break;
                // Each ReadData fills data from offset 0 with the bytes that have arrived; a
                // result of 0 or less skips parsing.
                int length = MyApp.driver.ReadData(data, data.length);
                //一帧分几次到达时，读完帧长度（第3字节）所示的字节再处理
                while (isStart && length > 0 && length < Math.min(length < 4 ? 4 : data[2] & 0xFF, data.length)) {
                    byte[] rest = new byte[data.length - length];
                    // Negative results count as 0, so length never shrinks and the loop retries
                    // until enough bytes arrive or isStart is cleared.
                    int more = Math.max(MyApp.driver.ReadData(rest, rest.length), 0);
                    System.arraycopy(rest, 0, data, length, more);
                    length += more;
                }
                if (length > 0) {
                    if (data[0] == (byte) 0x5a && data[1] == (byte) 0xa5) {
                        // Command 0x80 is the upgrade handshake; the status byte selects
                        // re-request, start or retry.
                        if (data[4] == (byte) 0x80) {
                            if (data[5] == 0x00) {
                                Log.d(TAG, "");
                                try {
                                    // Waits 500 ms before answering status 0 with the upgrade
                                    // request.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                upgradeRequest(); // 打开升级文件并发送升级请求
                            } else if (data[5] == 0x01) {
                                Log.d(TAG, "");
                                mListener.onStart();
                                isUpgrading = true;
                                // Numbering restarts at package 0; afterwards the counter points
                                // at package 1 for the next acknowledgement.
                                currentPackageNum = 0;
                                sendData(currentPackageNum); // 发送第一个升级包
                                currentPackageNum++;
                            } else if (data[5] == 0x02) {
                                Log.d(TAG, "");
                                upgradeRequest(); // 打开升级文件并发送升级请求
                            }
                        } else if (data[4] == (byte) 0xfe) {
                            if (isUpgrading) {
                                if (data[5] == 0x00) {
                                    Log.d(TAG, "");
                                    upgradeOver();
                                    isReUpgrade = true; // 如果重新升级，重新打开升级文件
                                } else if (data[5] == 0x01) {
                                    // Example: with 3 packages, the acknowledgements of packages 0
                                    // and 1 send packages 1 and 2, and the one for package 2 sends
                                    // the end frame.
                                    if (currentPackageNum < totalPackageNum) {
                                        Log.d(TAG, "");
                                        sendData(currentPackageNum++);
                                    } else {
                                        Log.d(TAG, "");
                                        upgradeOver(); // 如果所有包都发送完成，发送结束包
                                        isReUpgrade = true;
                                    }
                                } else if (data[5] == 0x02) {
                                    Log.d(TAG, "");
                                    upgradeOver();
                                    isReUpgrade = true;
                                }
                            } else {
                                // Outside an upgrade, a 0xfe reply with status 0 starts the
                                // handshake again.
                                if (data[5] == 0x00) {
                                    Log.d(TAG, "");
                                    upgradeRequest(); // 打开升级文件并发送升级请求
                                }
                            }
                        } else if (data[4] == (byte) 0xff) {
                            if (isUpgrading) {
                                if (data[5] == 0x00) {
                                    Log.d(TAG, "");
                                    mListener.onFailed();
                                    currentPackageNum = 0;
                                    sendData(currentPackageNum); // 从第一个升级包重新发送
                                    currentPackageNum++;
                                } else if (data[5] == 0x01) {
                                    Log.d(TAG, "run: 升级成功，mcu已进入APP.");
                                    isUpgrading = false;
                                    isStart = false;
                                    mListener.onSuccess();
                                }
                            }
                        } else if (data[4] == (byte) 0xa0) {
                            // Bytes 5 to 7 are joined as signed decimal numbers, so 1, 2 and 10
                            // give "1.2.10".
                            String ver = data[5]
                                    + "."
                                    + data[6]
                                    + "."
                                    + data[7];
                            mListener.onVersion(ver);
                            isStart = false;
                            // isStart is already false, so the loop ends at its next check.
                            interrupt(); // 版本号获取成功即关闭接收线程
                        } else {
                            Log.d(TAG, "");
                        }

                    }
                }
            }
        }
    }


    /**
     * 开启接收线程
     */
    public void startReceive(UpgradeListener upgradeListener) {
        // The listener is stored even when the device is closed, but no thread starts then.
        mListener = upgradeListener; // 初始化监听器
        if (isOpen) {//设备已打开
            isStart = true;
            new ReceiveThread().start();
        }

    }

    /**
     * 初始化CH340设备
     */
    public void initCH340Device() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Replaces any earlier driver in MyApp.driver, which every call in this class uses.
        MyApp.driver = new CH34xUARTDriver(usbManager, mContext,
                ACTION_USB_PERMISSION);


        if (!MyApp.driver.UsbFeatureSupported())// 判断系统是否支持USB HOST
        {
            Toast.makeText(mContext, "设备不支持USB HOST！", Toast.LENGTH_SHORT).show();
            // Exits the whole process when USB host mode is unsupported.
            System.exit(0);
        }
        if (!isOpen) {
            // 打开设备
            int retval = MyApp.driver.ResumeUsbList();
            // -1 means no device was found and 0 means connected, which leads to openDevice; other
            // values only show a toast.
            if (retval == -1) {
                // 打开设备失败
                Toast.makeText(mContext, "没检测到串口设备", Toast.LENGTH_SHORT).show();

            } else if (retval == 0) {
                Toast.makeText(mContext, "设备连接成功", Toast.LENGTH_SHORT).show();

                openDevice();//打开设备
            } else {
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 初始化并配置串口
     */
    private void openDevice() {
        if (!MyApp.driver.UartInit()) {//对串口设备进行初始化操作
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            return;
        }
        // 57600 baud and 8 data bits, with stop bit, parity and flow control values of 0.
        MyApp.driver.SetConfig(baudRate, dataBit, stopBit, parity, flowControl);

        Toast.makeText(mContext, "打开设备成功", Toast.LENGTH_SHORT).show();
        // Set only after UartInit succeeds; startReceive and the receive loop both require it.
        isOpen = true;
    }

    /**
     * @Title: closeReceive
     * @Description: 关闭接收
     */
    public void closeReceive() {
        // The receive loop sees this after its current ReadData returns and exits.
        isStart = false;
        MyApp.driver.CloseDevice();
    }

    /**
     * @Title: sendDebug
     * @Description: 发送调试指令
     */
    public void sendDebug() {
        // Uses header 0x55 0xaa, unlike the 0x5a 0xa5 frames of the update protocol.
        byte[] to_send = {0x55, (byte) 0xaa, 0x08, 0x00, 0x00, 0x00, 0x00, 0x07};
        MyApp.driver.WriteData(to_send, 8);
    }


    /**
     * 异或求校验
     *
     * @param arr 数据
     * @param len 参与校验的长度
     * @return 校验值
     */
    byte XORChecksum(byte arr[], int len) {
        // XOR of the first len bytes; for example 0x01, 0x03 and 0x04 give 0x06.
        byte checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum ^= arr[i];
        }
        return checksum;
    }

    /**
     * 升级请求
     */
    public void upgradeRequest() {
        try {
            // Opened only once; available() is taken as the whole file size, read before any
            // package is consumed.
            if (mBufferedInputStream == null) { // 获得要升级的文件
                mBufferedInputStream = new BufferedInputStream(mContext.openFileInput(FIRMWARE_NAME));
                fileSize = mBufferedInputStream.available(); // 获得文件大小
                Log.d(TAG, "onCreate: upgrade file's size is " + fileSize);
            }
            // Rounds up: a 2500-byte file gives 2 full packages plus one of 452 bytes, so 3.
            if (fileSize % 1024 > 0) {
                totalPackageNum = (fileSize / 1024) + 1;
            } else {
                totalPackageNum = fileSize / 1024;
            }
            // Only the low 8 bits of the package count fit in byte 5.
            byte[] txBuf = {(byte) 0x5a, (byte) 0xa5, 0x07, 0x00, (byte) 0x80, (byte) totalPackageNum, (byte) 0x88};
            MyApp.driver.WriteData(txBuf, 7);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送升级包
     *
     * @param packageNum 包序号
     */
    void sendData(int packageNum) {//发送数据
        try {
            // After upgradeOver closed the stream, this reopens the file so reading starts at its
            // first byte.
            if (isReUpgrade) {
                if (mBufferedInputStream == null) {
                    mBufferedInputStream = new BufferedInputStream(mContext.openFileInput(FIRMWARE_NAME));
                }
                isReUpgrade = false;
            }

            byte[] dataOut = new byte[1024]; // 1K

            // Reads up to 1024 bytes; the last package may be shorter.
            int data_len = mBufferedInputStream.read(dataOut); // 读取数据，返回数据大小

            // Frame length covers the 5-byte header, the payload and the 1-byte checksum: 1024
            // bytes give 1030, sent low byte first as 0x06, 0x04.
            int frameLength = data_len + 6;

            // The package index is cut to one byte.
            byte[] txBuf = { // 包头、长度和包序号
                    (byte) 0x5a, (byte) 0xa5, (byte) (frameLength % 256), (byte) (frameLength / 256), (byte) packageNum
            };

            // Header, payload and checksum go out as three separate writes.
            MyApp.driver.WriteData(txBuf, 5);


            MyApp.driver.WriteData(dataOut, data_len); // 发送数据

            // The checksum covers only the payload, not the header.
            byte[] txBuf2 = {
                    XORChecksum(dataOut, data_len)
            };

            MyApp.driver.WriteData(txBuf2, 1); // 发送校验码

            // Percentage after this package, rounded down: package 1 of 3 gives 2 * 100 / 3 = 66.
            int percent = (packageNum + 1) * 100 / totalPackageNum;

            mListener.onProgress(percent);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新结束
     */
    void upgradeOver() {

        // Command byte 0xff marks the end of the transfer.
        byte[] txBuf = {(byte) 0x5a, (byte) 0xa5, 0x06, 0x00, (byte) 0xff, (byte) 0x89};

        MyApp.driver.WriteData(txBuf, 6);
        try {
            if (mBufferedInputStream != null) {
                mBufferedInputStream.close();
                // Nulling lets upgradeRequest or sendData reopen the file from the start.
                mBufferedInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求当前版本号
     */
    public void requestCurrentVersion() {
        // Asks for the version; ReceiveThread parses the 0xa0 reply and then stops.
        byte[] txBuf = {(byte) 0x5a, (byte) 0xa5, 0x07, 0x00, (byte) 0xa0, 0x00, 0x00};
        MyApp.driver.WriteData(txBuf, 7);
    }
}
