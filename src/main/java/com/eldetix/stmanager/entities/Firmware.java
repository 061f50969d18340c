/*
 * Read-only holder for one firmware entry: the fields have no setters, so Gson sets them directly,
 * and keys missing from the JSON leave them null.
 */
package com.eldetix.stmanager.entities;

import java.io.Serializable;

/**
 * 固件信息，由Gson从firmware_specification.json解析
 */
public class Firmware implements Serializable {
    private String name;
    private String version;
    private String date;
    private String detail;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }

    public String getDetail() {
        return detail;
    }
}
