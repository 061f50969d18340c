/*
 * Holds the CH34x driver that USBPortUtil creates and uses for serial I/O.
 */
package com.eldetix.usb_update_mcu;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

class MyApp extends Application {

    public static CH34xUARTDriver driver;
}
