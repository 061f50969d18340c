/*
 * Shows one firmware entry handed over by the list screen, downloads its file into the app's files
 * directory, and then runs an upgrade over whichever link MainActivity chose (serial port or USB).
 * onCreate opens that link, registers mUpgradeListener and asks the device for its current
 * version. Pressing upgrade starts a DownloadTask. When the download succeeds, its listener
 * registers the upgrade listener again and sends the upgrade request. The listener callbacks touch
 * views only through runOnUiThread, so they can be invoked from worker threads. The port helper
 * created in onCreate is kept in a field and closed in onDestroy, picked by the same usedDevice
 * test.
 */
package com.eldetix.stmanager;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eldetix.firmwaredownload.DownloadListener;
import com.eldetix.firmwaredownload.DownloadTask;
import com.eldetix.serialport_update_mcu.SerialPortUtil;
import com.eldetix.serialport_update_mcu.UpgradeListener;
import com.eldetix.stmanager.entities.Firmware;
import com.eldetix.usb_update_mcu.USBPortUtil;

public class DetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "DetailsActivity";
    /**
     * The firmware file URL is this prefix plus the firmware name. For example, the name "a.bin"
     * gives SERVER + "/download/STFirmware/a.bin". This is the same server directory that holds
     * the list JSON fetched by MainActivity.
     */
    private static final String FIRMWARE_DIR_URL = MainActivity.SERVER + "/download/STFirmware/";

    private ProgressBar mProgressBar;
    private TextView progressText;
    private TextView statusText;
    private LinearLayout progressLayout;

    private Button upgradeBtn;
    private TextView nameText;
    private TextView versionText;
    private TextView detailText;
    private TextView currentVersionText;
    /**
     * Read from the intent extra. The upgrade button gets its click listener only when this is
     * non-null, so onClick can dereference it.
     */
    private Firmware mFirmware;

    /**
     * Exactly one of these two helpers is created in onCreate, chosen by MainActivity.usedDevice,
     * and the other stays null. Every later use repeats the same usedDevice test so that only the
     * created helper is touched.
     */
    private SerialPortUtil mSerialPortUtil;
    private USBPortUtil mUSBPortUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        initView();

        // usedDevice is the static choice made in MainActivity.checkDevice. If it holds neither
        // value, no port is opened here.
        if (MainActivity.usedDevice == MainActivity.SERIAL_PORT) {
            // 设置接收回应
            mSerialPortUtil = new SerialPortUtil(this);
            // The port is initialised, then the listener is registered, then the version is
            // requested. The device's reply is shown by mUpgradeListener.onVersion.
            mSerialPortUtil.initSerialPort();
            mSerialPortUtil.startReceive(mUpgradeListener);
            // 获取当前版本
            mSerialPortUtil.requestCurrentVersion();
        } else if (MainActivity.usedDevice == MainActivity.USB) {
            // 设置接收回应
            mUSBPortUtil = new USBPortUtil(this);
            mUSBPortUtil.initCH340Device();
            mUSBPortUtil.startReceive(mUpgradeListener);
            // 获取当前版本
            mUSBPortUtil.requestCurrentVersion();
        }

        // MainActivity puts the tapped Firmware here as a Serializable under FIRMWARE_DATA.
        mFirmware = (Firmware) getIntent().getSerializableExtra(MainActivity.FIRMWARE_DATA);
        if (mFirmware != null) {
            nameText.setText(mFirmware.getName());
            versionText.setText(mFirmware.getVersion());
            detailText.setText(mFirmware.getDetail());
            upgradeBtn.setOnClickListener(this);
        }
    }

    private void initView() {
        upgradeBtn = findViewById(R.id.btn_upgrade);
        nameText = findViewById(R.id.text_name);
        versionText = findViewById(R.id.text_version);
        detailText = findViewById(R.id.text_detail);
        currentVersionText = findViewById(R.id.text_current_version);

        mProgressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.text_status);
        progressText = findViewById(R.id.text_progress);
        progressLayout = findViewById(R.id.layout_progress);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_upgrade) {
            // The download goes to app-private storage. DownloadTask receives the URL and the save
            // directory as its two parameters, in that order.
            String saveDir = getApplicationContext().getFilesDir().getPath();
            String url = FIRMWARE_DIR_URL + mFirmware.getName();
            // The task runs asynchronously, so the panel below is reset to 0% after it has
            // started. A second press therefore restarts the display from zero.
            new DownloadTask(mDownloadListener).execute(url, saveDir);
            progressLayout.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            progressText.setText("0%");
            statusText.setText("Downloading...");
        }
    }

    /**
     * Reports download percentage and outcome. Pause and cancel are ignored.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onProgress(int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                }
            });
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "onSuccess: download success,upgrade will start.");

            // This callback touches no views, so it skips runOnUiThread. The listener is
            // registered again before the request so that the upgrade's start, progress and result
            // arrive at this screen.
            if (MainActivity.usedDevice == MainActivity.SERIAL_PORT) {
                // 固定升级状态接收
                mSerialPortUtil.startReceive(mUpgradeListener);
                // 发送升级请求
                mSerialPortUtil.upgradeRequest();
            } else if (MainActivity.usedDevice == MainActivity.USB) {
                // 固定升级状态接收
                mUSBPortUtil.startReceive(mUpgradeListener);
                // 发送升级请求
                mUSBPortUtil.upgradeRequest();
            }
        }

        @Override
        public void onFailed() {
            Log.d(TAG, "onSuccess: download failed***");
            // On failure only a toast is shown. The progress panel stays visible at its last
            // percentage.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DetailsActivity.this, "Download failed, please check the network", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onCanceled() {

        }
    };

    /**
     * Handles replies from the port helper: the version answer, and the upgrade sequence of start,
     * then progress, then success or failure.
     */
    private UpgradeListener mUpgradeListener = new UpgradeListener() {
        @Override
        public void onStart() {
            Log.d(TAG, "upgrade: start...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same bar and text were showing the download percentage, so they are
                    // reset to zero for the flashing phase.
                    mProgressBar.setProgress(0);
                    progressText.setText("0%");
                    statusText.setText("Updating...");
                }
            });
        }

        @Override
        public void onProgress(int progress) {
            Log.d(TAG, "upgrade: progress..." + progress + "%");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                }
            });
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "upgrade: success...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The version shown is the target firmware's version, not a fresh reading from
                    // the device. The panel is then hidden.
                    currentVersionText.setText("current version:" + mFirmware.getVersion());
                    progressLayout.setVisibility(View.INVISIBLE);
                    Toast.makeText(DetailsActivity.this, "upgrade complete", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onFailed() {
            Log.d(TAG, "upgrade: failed...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The panel is left as it is. Pressing upgrade again repeats the whole
                    // download and then the upgrade request.
                    Toast.makeText(DetailsActivity.this, "upgrade failed, please upgrade again.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onVersion(String version) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentVersionText.setText("current version:" + version);
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Closes the helper that onCreate created for the same usedDevice value.
        if (MainActivity.usedDevice == MainActivity.SERIAL_PORT) {
            mSerialPortUtil.closeReceive();
        } else if (MainActivity.usedDevice == MainActivity.USB) {
            mUSBPortUtil.closeReceive();
        }
        Log.d(TAG, "onDestroy: closeReceive");
        super.onDestroy();
    }
}
