package com.eldetix.stmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.eldetix.serialport_update_mcu.SerialPortUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Mcu;

/**
 * The app's start here, not a test (Surefire's default run leaves it out): Robolectric hosts the app,
 * the manifest's launcher starts against the stand-in firmware server and an MCU (version 1.0.3) on
 * the serial port, and the screens print what they show. Run: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends StandIns {
    @Test
    public void run() throws Exception {
        Mcu.attach(SerialPortUtil.SERIAL_PORT_NAME, 1, 0, 3);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("[" + main.getLocalClassName() + "] toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("options menu: " + shadowOf(main).getOptionsMenu().findItem(R.id.item_debug).getTitle());
        ListView list = loadedList(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.txt_firmware_name) + "  " + text(row, R.id.txt_date));
        }
        Activity details = openDetails(main, 0).get();
        idleUntil(() -> !text(details, R.id.text_current_version).isEmpty());
        System.out.println("[DetailsActivity] " + text(details, R.id.text_name) + " " + text(details, R.id.text_version)
                + ": " + text(details, R.id.text_detail) + " / " + text(details, R.id.text_current_version));
    }
}
