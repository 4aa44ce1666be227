/*
 * An immutable value holding one device's display name, IP and MAC as plain strings; ResultAdapter
 * shows only the name and IP.
 */
package com.mellario.camerafind.bean;

/**
 * A suspicious device found on the LAN: its maker's name, IP and MAC.
 */
public class Result {
    private String name;
    private String IP;
    private String mac;

    public Result(String name, String IP, String mac) {
        this.name = name;
        this.IP = IP;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getIP() {
        return IP;
    }

    public String getMac() {
        return mac;
    }
}
