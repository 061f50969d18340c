/*
 * Start screen. It decides which link the device uses (serial port if any is listed, USB
 * otherwise), fetches the firmware list JSON from the server on a background thread, and shows the
 * list. Tapping an entry opens DetailsActivity with that Firmware. usedDevice is static, so
 * DetailsActivity reads the same choice later. The options menu's debug item opens a port helper,
 * sends a debug command and closes it again.
 */
package com.eldetix.stmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import android_serialport_api.SerialPortFinder;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.eldetix.serialport_update_mcu.SerialPortUtil;
import com.eldetix.stmanager.entities.Firmware;
import com.eldetix.stmanager.entities.FirmwareAdapter;
import com.eldetix.usb_update_mcu.USBPortUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    static final String FIRMWARE_DATA = "firmware_data";
    /**
     * The base address comes from the JVM system property "stmanager.server", or the literal
     * default when that property is unset. DetailsActivity builds its download URLs from it too.
     */
    static final String SERVER = System.getProperty("stmanager.server", "http://203.0.113.10:8080");
    private static final String URL = SERVER + "/download/STFirmware/firmware_specification.json";
    /**
     * Holds 0 until checkDevice runs. It is then set to SERIAL_PORT or USB each time this activity
     * is created.
     */
    public static int usedDevice;
    public static final int USB = 2;
    public static final int SERIAL_PORT = 1;

    private List<Firmware> mFirmwareList;
    private ListView firmwareListView;

    private FirmwareAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before the list can be tapped, so usedDevice is set before DetailsActivity opens.
        checkDevice();

        firmwareListView = findViewById(R.id.list_view_firmware);
        // init returns at once. The list stays empty until the background fetch finishes.
        init();
        firmwareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, DetailsActivity.class);
                // position indexes mFirmwareList, which the adapter shows in the same order.
                intent.putExtra(FIRMWARE_DATA, mFirmwareList.get(position));
                startActivity(intent);
            }
        });
    }

    private void checkDevice() {
        SerialPortFinder portFinder = new SerialPortFinder();
        String[] allDevices = portFinder.getAllDevices();
        // Any serial device listed picks the serial path; for example, one device found gives
        // SERIAL_PORT. An empty list falls back to USB.
        if (allDevices.length > 0) {
            usedDevice = MainActivity.SERIAL_PORT;
            Toast.makeText(this, "SERIAL PORT", Toast.LENGTH_SHORT).show();
        } else {
            usedDevice = USB;
            Toast.makeText(this, "USB", Toast.LENGTH_SHORT).show();
        }
    }

    private void init() {
        // Network I/O runs on a worker thread because Android rejects network calls on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取firmware_specification.json文本信息
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(URL)
                            .build();
                    // execute blocks until the response arrives, which is acceptable on this
                    // worker thread.
                    Response response = client.newCall(request).execute();

                    //Json字符串
                    String jsonData = Objects.requireNonNull(response.body()).string();

                    //使用Gson解析json数据，并转换成List集合
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic List<Firmware> type, so
                    // Gson builds Firmware objects rather than maps.
                    mFirmwareList = gson.fromJson(jsonData, new TypeToken<List<Firmware>>() {}.getType());
                    if (mFirmwareList == null) { //空的应答
                        return;
                    }

                    // The adapter is built here. Only attaching it to the ListView is posted to
                    // the UI thread.
                    mAdapter = new FirmwareAdapter(MainActivity.this, R.layout.firmware_item, mFirmwareList);
                    //运行于主线程中
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            firmwareListView.setAdapter(mAdapter);
                        }
                    });
                } catch (IOException | JsonParseException e) {
                    // Network and JSON errors are only logged. The list stays empty and there is
                    // no retry.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper is created, used and closed within this call, on the main thread.
        if (item.getItemId() == R.id.item_debug) {
            Toast.makeText(this, "debug device", Toast.LENGTH_SHORT).show();
            if (MainActivity.usedDevice == MainActivity.SERIAL_PORT) {
                SerialPortUtil portUtil = new SerialPortUtil(this);
                // 初始化串口信息
                portUtil.initSerialPort();
                portUtil.sendDebug();
                portUtil.closeReceive();
            } else if (MainActivity.usedDevice == MainActivity.USB) {
                USBPortUtil portUtil = new USBPortUtil(this);
                portUtil.initCH340Device();
                portUtil.sendDebug();
                portUtil.closeReceive();
            }
        }
        // Returns the superclass result for every item, including the debug item.
        return super.onOptionsItemSelected(item);
    }
}
