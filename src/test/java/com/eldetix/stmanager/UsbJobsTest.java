package com.eldetix.stmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.eldetix.usb_update_mcu.USBPortUtil;

import org.junit.Before;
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

/**
 * No serial port is listed, so MainActivity picks USB: every device step goes through the CH340.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest extends StandIns {
    @Before
    public void usbHost() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    @Test
    public void detailsShowTheMcusCurrentVersion() throws Exception {
        // Row 1 is LeoOne_1.1.0.bin; the Mcu answers version 2.1.0.
        Mcu.attach(Mcu.USB, 2, 1, 0);
        ActivityController<DetailsActivity> details = openDetails(1);
        idleUntil(() -> text(details.get(), R.id.text_current_version).equals("current version:2.1.0"));
        details.destroy();
    }

    @Test
    public void upgradeFlashesTheDownloadedFirmwareIntoTheMcu() throws Exception {
        Mcu mcu = Mcu.attach(Mcu.USB, 2, 1, 0);
        DetailsActivity activity = upgrade(1);
        assertArrayEquals(Files.readAllBytes(new File(FIRMWARE_DIR, "LeoOne_1.1.0.bin").toPath()), mcu.image());
        assertEquals("current version:1.1.0", text(activity, R.id.text_current_version));
    }

    /**
     * Over 127 packets, the MCU's answers in pieces and its first flashing failed: the upgrade
     * sends every packet again, with rising progress, and ends whole.
     */
    @Test
    public void upgradeOfOver127PacketsGetsThroughAnswersInPiecesAndAFlashTheMcuRejects() throws Exception {
        Mcu mcu = Mcu.attach(Mcu.USB, 2, 1, 0);
        mcu.answerInPieces(2);
        mcu.failNextFlash();
        // 130 packets: the count and packet numbers 128 and 129 have the top bit set, so Mcu reads
        // them with & 0xFF.
        byte[] image = firmware(130 * 1024);
        USBPortUtil portUtil = new USBPortUtil(RuntimeEnvironment.getApplication());
        portUtil.initCH340Device();
        Upgrade upgrade = new Upgrade();
        portUtil.startReceive(upgrade);
        portUtil.upgradeRequest();
        idleUntil(() -> upgrade.done);
        portUtil.closeReceive();
        assertArrayEquals(image, mcu.image());
        // One failure from the rejected flash, then the resend succeeds.
        assertEquals(1, upgrade.failures);
        // 130 packets sent twice, one progress report each.
        assertEquals(260, upgrade.progress.size());
        for (int i = 0; i < 260; i++) {
            // Progress restarts with the resend: i 0 gives 100/130 = 0, i 64 gives 50, i 129 gives
            // 100, i 130 gives 0 again.
            assertEquals((i % 130 + 1) * 100 / 130, (int) upgrade.progress.get(i));
        }
    }

    @Test
    public void debugMenuItemSendsTheDebugFrame() {
        Mcu mcu = Mcu.attach(Mcu.USB, 2, 1, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No serial port is attached, so the app picked USB.
        assertEquals("USB", ShadowToast.getTextOfLatestToast());
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.item_debug));
        List<byte[]> frames = mcu.frames();
        assertArrayEquals(SerialPortJobsTest.DEBUG_FRAME, frames.get(frames.size() - 1));
    }

    @Test
    public void withNoCh340DetailsSayNoSerialDeviceWasFoundAndStayUp() throws Exception {
        // No Mcu at all: the driver finds no USB device, yet the app still picks USB.
        DetailsActivity activity = openDetails(0).get();
        assertEquals("没检测到串口设备", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("", text(activity, R.id.text_current_version));
    }
}
