package com.eldetix.stmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldetix.serialport_update_mcu.SerialPortUtil;
import com.eldetix.serialport_update_mcu.UpgradeListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.FirmwareServer;
import standin.Mcu;

/**
 * What the tests and the start share: the stand-in firmware server that the app is pointed at
 * (one port for the whole run, as MainActivity reads the setting once), and waiting on the app's threads.
 * A thread that dies of an exception ends the app on Android: here it fails the test.
 */
public abstract class StandIns {
    static final File FIRMWARE_DIR = new File("stubs/firmware");
    private static HttpServer server;
    private static int port;
    private static volatile Throwable crash;

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            serve(FIRMWARE_DIR);
        }
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
    }

    /**
     * Has the server serve that folder from now on.
     */
    static void serve(File dir) throws IOException {
        if (server != null) {
            stopServer();
        }
        server = FirmwareServer.start(port, dir);
        port = server.getAddress().getPort();
        System.setProperty("stmanager.server", "http://127.0.0.1:" + port);
    }

    static void stopServer() {
        server.stop(0);
        server = null;
    }

    @After
    public void detachMcus() {
        Mcu.detachAll();
        assertNull("a thread of the app died", crash);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * MainActivity's firmware list, once the server's answer has filled it.
     */
    static ListView loadedList(Activity main) throws InterruptedException {
        ListView list = main.findViewById(R.id.list_view_firmware);
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Starts MainActivity, waits for its list and taps that row.
     */
    static ActivityController<DetailsActivity> openDetails(int row) throws InterruptedException {
        return openDetails(Robolectric.buildActivity(MainActivity.class).setup().get(), row);
    }

    static ActivityController<DetailsActivity> openDetails(Activity main, int row) throws InterruptedException {
        shadowOf(loadedList(main)).performItemClick(row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup();
    }

    /**
     * Opens that row's details, waits for the MCU's version, taps Upgrade, sees the download start
     * and waits for "upgrade complete".
     */
    static DetailsActivity upgrade(int row) throws InterruptedException {
        DetailsActivity activity = openDetails(row).get();
        idleUntil(() -> !text(activity, R.id.text_current_version).isEmpty());
        activity.findViewById(R.id.btn_upgrade).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_progress).getVisibility());
        assertEquals("Downloading...", text(activity, R.id.text_status));
        idleUntil(() -> "upgrade complete".equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    /**
     * Saves a random image of that size as the downloaded firmware.
     */
    static byte[] firmware(int size) throws IOException {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(SerialPortUtil.FIRMWARE_NAME, Context.MODE_PRIVATE)) {
            out.write(image);
        }
        return image;
    }

    /**
     * What an upgrade reports to its listener.
     */
    static class Upgrade implements UpgradeListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile int failures;
        volatile boolean done;

        public void onStart() {}

        public void onProgress(int percent) {
            progress.add(percent);
        }

        public void onSuccess() {
            done = true;
        }

        public void onFailed() {
            failures++;
        }

        public void onVersion(String versionNumber) {}
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
