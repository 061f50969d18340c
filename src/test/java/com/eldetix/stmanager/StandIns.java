package com.eldetix.stmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.FirmwareServer;
import standin.Mcu;

/**
 * What the tests and the start share: the stand-in firmware server that the app is pointed at
 * (one port for the whole run, as MainActivity reads the setting once), and waiting on the app's threads.
 */
public abstract class StandIns {
    static final File FIRMWARE_DIR = new File("stubs/firmware");
    private static HttpServer server;
    private static int port;

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            server = FirmwareServer.start(port, FIRMWARE_DIR);
            port = server.getAddress().getPort();
            System.setProperty("stmanager.server", "http://127.0.0.1:" + port);
        }
    }

    static void stopServer() {
        server.stop(0);
        server = null;
    }

    @After
    public void detachMcus() {
        Mcu.detachAll();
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

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
