package com.eldetix.stmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.eldetix.serialport_update_mcu.SerialPortUtil;
import com.eldetix.stmanager.entities.Firmware;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Mcu;

@RunWith(RobolectricTestRunner.class)
public class SerialPortJobsTest extends StandIns {
    /**
     * Starts 55 AA, not 5A A5; bytes 2 and 3 give its length, 8, low byte first, so Mcu keeps it
     * as one frame but answers nothing, as it answers only frames starting 0x5A.
     */
    static final byte[] DEBUG_FRAME = {0x55, (byte) 0xAA, 0x08, 0x00, 0x00, 0x00, 0x00, 0x07};

    @Test
    public void listShowsTheServersFirmwaresAndStaysEmptyWhenTheServerIsDownOrAnswersNoList() throws Exception {
        // No server and no Mcu yet: no serial port is listed, so the app picks USB.
        stopServer();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing turns true to wait on, so a fixed pause lets the request fail before the looper
        // runs.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USB", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) offline.findViewById(R.id.list_view_firmware)).getAdapter());
        assertFalse(offline.isFinishing());

        File errorPage = Files.createTempDirectory("error").toFile();
        Files.write(new File(errorPage, "firmware_specification.json").toPath(), "<html>502 Bad Gateway</html>".getBytes());
        // serve reuses the first port, so the address MainActivity read once still points here.
        serve(errorPage);
        MainActivity answered = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // An answer that isn't the JSON list leaves the adapter unset, as no answer does.
        assertNull(((ListView) answered.findViewById(R.id.list_view_firmware)).getAdapter());
        serve(FIRMWARE_DIR);

        Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("SERIAL PORT", ShadowToast.getTextOfLatestToast());
        ListView list = loadedList(main);
        // Row 0 of the two is LeoOne_1.2.0.bin, which the details tests use.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("LeoOne_1.1.0.bin", text(row, R.id.txt_firmware_name));
        assertEquals("2026-03-02", text(row, R.id.txt_date));
    }

    @Test
    public void tappingARowShowsTheFirmwareAndTheMcusCurrentVersion() throws Exception {
        Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
        ActivityController<DetailsActivity> details = openDetails(0);
        DetailsActivity activity = details.get();
        assertEquals("LeoOne_1.2.0.bin", text(activity, R.id.text_name));
        assertEquals("1.2.0", text(activity, R.id.text_version));
        assertEquals("Smoother motor start, fixes the stall at low battery.", text(activity, R.id.text_detail));
        // The version comes from the Mcu's answer to the 0xA0 query after the screen is up, so the
        // test waits for it.
        idleUntil(() -> text(activity, R.id.text_current_version).equals("current version:1.0.3"));
        details.destroy();
    }

    @Test
    public void upgradeDownloadsTheFirmwareAndFlashesItIntoTheMcu() throws Exception {
        Mcu mcu = Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
        DetailsActivity activity = upgrade(0);
        byte[] served = Files.readAllBytes(new File(FIRMWARE_DIR, "LeoOne_1.2.0.bin").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(activity.getFilesDir(), "LeoOne.bin").toPath()));
        assertArrayEquals(served, mcu.image());
        // The Mcu still answers 1.0.3 to a version query, so this label shows the flashed
        // firmware's version, not a new query.
        assertEquals("current version:1.2.0", text(activity, R.id.text_current_version));
        assertEquals("100%", text(activity, R.id.text_progress));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_progress).getVisibility());
    }

    /**
     * The MCU's answers come in pieces, and its first flashing of the image fails: the upgrade
     * sends every packet again and ends whole.
     */
    @Test
    public void upgradeGetsThroughAnswersInPiecesAndAFlashTheMcuRejects() throws Exception {
        Mcu mcu = Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
        // Each look at the line lets at most 2 more answer bytes arrive, so the app must join each
        // answer from several reads.
        mcu.answerInPieces(2);
        // The first 0xFF frame after all packets makes the Mcu drop them and answer 0x00; the app
        // must then send every packet again.
        mcu.failNextFlash();
        upgrade(0);
        // The latest toast is upgrade complete, so any toast shown during the run counts.
        assertTrue(ShadowToast.showedToast("upgrade failed, please upgrade again."));
        assertArrayEquals(Files.readAllBytes(new File(FIRMWARE_DIR, "LeoOne_1.2.0.bin").toPath()), mcu.image());
    }

    @Test
    public void withNoDeviceAtTheSerialPortDetailsSaySoAndStayUp() throws Exception {
        Mcu.attach("/dev/ttyS0", 1, 0, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("SERIAL PORT", ShadowToast.getTextOfLatestToast());
        ActivityController<DetailsActivity> details = openDetails(main, 0);
        assertEquals("没检测到串口设备", ShadowToast.getTextOfLatestToast());
        assertFalse(details.get().isFinishing());
        assertEquals("", text(details.get(), R.id.text_current_version));
        details.destroy();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.item_debug));
    }

    @Test
    public void aFirmwareTheServerLacksEndsInTheDownloadFailedToast() throws Exception {
        Mcu mcu = Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
        // Only name and version are set, so date and detail stay null; the server has no such file
        // and answers 404.
        Firmware missing = new Gson().fromJson("{\"name\":\"LeoOne_9.9.9.bin\",\"version\":\"9.9.9\"}", Firmware.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra(MainActivity.FIRMWARE_DATA, missing);
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idleUntil(() -> !text(activity, R.id.text_current_version).isEmpty());

        activity.findViewById(R.id.btn_upgrade).performClick();
        idleUntil(() -> "Download failed, please check the network".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(mcu.image());
    }

    @Test
    public void debugMenuItemSendsTheDebugFrame() throws Exception {
        Mcu mcu = Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.item_debug));
        List<byte[]> frames = mcu.frames();
        assertArrayEquals(DEBUG_FRAME, frames.get(frames.size() - 1));
    }

    /**
     * The upgrade request announces one packet for each started kilobyte, and the last packet
     * carries only the rest, with the XOR of its data.
     */
    @Test
    public void upgradeSendsOnePacketAKilobyteAndAShortLastPacket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 2048 fills 2 packets exactly; 1025 gives one full packet and a 1-byte last one, so both
        // runs send 2.
        for (int size : new int[]{2048, 1025}) {
            // Attaching at the same port replaces the last run's Mcu, so its frames and image
            // start empty.
            Mcu mcu = Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
            byte[] image = firmware(size);
            SerialPortUtil portUtil = new SerialPortUtil(context);
            portUtil.initSerialPort();
            Upgrade upgrade = new Upgrade();
            portUtil.startReceive(upgrade);
            portUtil.upgradeRequest();
            idleUntil(() -> upgrade.done);

            List<byte[]> frames = mcu.frames();
            int packets = size / 1024 + (size % 1024 > 0 ? 1 : 0);
            // The request, one frame per packet and a closing frame; the fresh Mcu fails no flash,
            // so nothing is resent.
            assertEquals(packets + 2, frames.size());
            assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, 0x07, 0x00, (byte) 0x80, (byte) packets, (byte) 0x88}, frames.get(0));
            // Index 0 is the request. At 1025 this packet is 7 bytes, so Mcu switches on byte 4,
            // packet number 1, which matches no command and falls to the data branch.
            byte[] last = frames.get(packets);
            int rest = size - (packets - 1) * 1024;
            // Header 2, length 2, packet number 1, XOR 1: 1025 gives rest 1 and 7 bytes, 2048
            // gives rest 1024 and 1030 bytes.
            assertEquals(rest + 6, last.length);
            byte chk = 0;
            for (int i = size - rest; i < size; i++) {
                chk ^= image[i];
            }
            assertEquals(chk, last[last.length - 1]);
            assertArrayEquals(image, mcu.image());
        }
    }
}
