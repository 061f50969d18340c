package com.eldetix.stmanager;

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
     * Starts MainActivity, waits for its list and taps that row.
     */
    static ActivityController<DetailsActivity> openDetails(int row) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_firmware);
        idleUntil(() -> list.getAdapter() != null);
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
